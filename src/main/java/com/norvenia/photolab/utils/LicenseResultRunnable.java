/*
 * Delivers one license result on the checker's handler thread: it hides the progress indicator,
 * calls the listener if one is still set, then dismisses the blocking dialog.
 */
package com.norvenia.photolab.utils;

class LicenseResultRunnable
        implements Runnable
{
    final boolean granted;
    final LicenseChecker owner;

    LicenseResultRunnable(LicenseChecker owner, boolean granted)
    {
        this.owner = owner;
        this.granted = granted;
    }

    @Override
    public void run() {
        this.owner.setProgressVisible(false);
        if (this.owner.resultListener != null) {
            this.owner.resultListener.onResult(this.granted);
        }
        this.owner.hideProgress();
    }
}
