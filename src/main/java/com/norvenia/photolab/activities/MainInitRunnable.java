/*
 * A Runnable that calls MainActivity.ensureSyncAccount on whatever thread it is run on.
 */
package com.norvenia.photolab.activities;

class MainInitRunnable implements Runnable {
    final MainActivity activity;

    MainInitRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.ensureSyncAccount();
    }
}
