/*
 * Abstract ContentProvider base that holds a per-thread Boolean transaction flag.
 */
package com.mivorio.dev453956.app923090;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
