/*
 * Callback interface reporting a view and its new checked state.
 */
package com.norvenia.photolab.controls;

import android.view.View;

public interface OnViewToggleListener {
    void onViewToggled(View view, boolean checked);
}
