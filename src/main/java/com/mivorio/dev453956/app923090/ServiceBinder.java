/*
 * Lets an in-process client reach the service object directly from the IBinder it is given.
 */
package com.mivorio.dev453956.app923090;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed out by local services; clients reach the service through serviceReference. */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so get() can return null once the service is gone; callers must check.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
