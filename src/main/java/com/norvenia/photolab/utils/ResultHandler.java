package com.norvenia.photolab.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main looper; a MESSAGE_POST_RESULT message carries an AsyncTaskResult and finishes
 * its task there.
 */
class ResultHandler extends Handler {

    ResultHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case AsyncTask.MESSAGE_POST_RESULT:
                AsyncTaskResult result = (AsyncTaskResult) msg.obj;
                result.mTask.finish(result.mData);
                break;
        }
    }
}
