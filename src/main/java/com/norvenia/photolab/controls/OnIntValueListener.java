/*
 * Callback interface reporting a changed int value to its receiver.
 */
package com.norvenia.photolab.controls;

public interface OnIntValueListener {
    void onIntValueChanged(int value);
}
