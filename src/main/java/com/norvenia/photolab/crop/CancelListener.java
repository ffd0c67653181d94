/*
 * Single callback that ProgressDialogFragment calls when its dialog is cancelled.
 */
package com.norvenia.photolab.crop;

public interface CancelListener {
    public void onCancelled();
}
