package com.norvenia.photolab.controls;

/**
 * The callback interface used by {@link SwipeDismissTouchListener} to inform its client
 * about the dismissal of a list item.
 */
public interface DismissCallback {
    /**
     * Called when the item at the given position has been dismissed.
     */

    void onDismiss(int position);
}
