/*
 * Base activity for screens tied to an upload session. It keeps a session id across recreation,
 * and on an UploadErrorEvent for that session it shows a toast and usually finishes. It also
 * finishes at once when started without a network connection.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.events.TimedEvent;
import com.norvenia.photolab.events.UploadErrorEvent;
import com.norvenia.photolab.utils.ErrorDisplay;

import de.greenrobot.event.EventBus;

public abstract class UploaderSensitiveActivity extends IconActivity {

    /**
     * Compared by exact equality with each error event's id. It comes from the "session_id" extra
     * on first creation, and from saved state after recreation.
     */
    private double sessionId;

    public double getSessionId() {
        return sessionId;
    }

    public double generateSessionId() {
        sessionId = TimedEvent.nextRandom();
        return sessionId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // Without the extra, a fresh value from TimedEvent.nextRandom is used.
            sessionId = getIntent().getDoubleExtra("session_id", TimedEvent.nextRandom());
        } else {
            sessionId = savedInstanceState.getDouble("session_id");
        }

    }

    public void onEventMainThread(UploadErrorEvent event) {
        // only errors of this activity's upload session are handled
        if (event.getSessionId() == sessionId) {
            ErrorDisplay.showErrorToast(this, "UploadReceiver", event.throwable);
            // The handled sticky event is removed, so the next registerSticky does not deliver it
            // again.
            EventBus.getDefault().removeStickyEvent(UploadErrorEvent.class);
            // PhotoChooserActivity stays open after the toast; every other subclass finishes.
            if (!(this instanceof PhotoChooserActivity)) {
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("session_id", sessionId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // registerSticky also delivers an UploadErrorEvent that was posted while this activity was
        // stopped.
        EventBus.getDefault().registerSticky(this);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        // The connectivity check runs on every start, so a connection lost while stopped finishes
        // the activity with a toast.
        if (!isConnected) {
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
