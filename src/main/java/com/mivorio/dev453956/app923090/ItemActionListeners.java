/*
 * Groups the two callbacks a track row uses to report taps and long-presses to its screen; both
 * pass only the row's position, which the screen maps to its own item.
 */
package com.mivorio.dev453956.app923090;

import android.view.ContextMenu;

/** Holder of the callbacks a track row sends to its screen; never instantiated. */
public final class ItemActionListeners {

    private ItemActionListeners() {
    }

    /** A row was tapped. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** A row was long-pressed: fill its context menu (groupId = action, itemId = position). */
    public interface ItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
