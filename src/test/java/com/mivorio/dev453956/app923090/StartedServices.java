/*
 * Keeps one instance per service class and feeds it the app's started intents, giving each command
 * a rising start id. get creates an instance on first use, bindable registers its binder for two
 * bind intents, run drains Robolectric's started-service queue into onStartCommand, and pumpUntil
 * alternates run with main-looper idling until a condition holds. destroy and destroyAll call
 * onDestroy and drop instances, so a later get builds a new one.
 */
package com.mivorio.dev453956.app923090;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the services the app starts as the system would: one instance per class, commands in order. */
final class StartedServices {

    /**
     * Keyed by class, so every lookup of a class returns the same object until it is destroyed.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared across all services, so start ids rise over the whole test, beginning at 1.
     */
    private int startId;

    /** The one instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create runs onCreate before the instance is stored or returned.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** The service, whose binder answers bindService with the app's action or a bare intent. */
    <T extends Service> T bindable(Class<T> type, String action) {
        T service = get(type);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, type);
        // One intent carries the prefixed action and one has no action, so binds in either form
        // reach this instance.
        for (Intent bind : new Intent[] {
                new Intent("com.mivorio.dev453956.app923090." + action, null, app, type), new Intent(app, type)}) {
            // onBind is called once for each intent, and each binder is registered for its own
            // intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        }
        return service;
    }

    /**
     * Hands each started intent to its service. Robolectric also lists binds as starts: AudioService's
     * bind of the cache, with no action, is skipped.
     */
    void run() throws ClassNotFoundException {
        Intent intent;
        // Drains the queue, so intents started while earlier commands run are handled in the same
        // call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            // Such intents are skipped without a start id, so ids stay consecutive.
            if (type == AudioCacheService.class && intent.getAction() == null) continue;
            get(type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs started services and the main looper until done holds (10 s at most). */
    void pumpUntil(String what, BooleanSupplier done) throws Exception {
        // The deadline is fixed at the call, 10000 ms ahead.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails with the given description once the deadline passes and the condition still
            // does not hold.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Destroys the service, as the system does when it stops. */
    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type);
        // Removed before onDestroy, so a later get builds a fresh instance.
        if (service != null) service.onDestroy();
    }

    /** Destroys every service, so none hears the next test's broadcasts. */
    void destroyAll() {
        for (Service service : services.values()) service.onDestroy();
        // Cleared after every instance is destroyed, so the next test starts with none.
        services.clear();
    }
}
