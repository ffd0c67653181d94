/*
 * Plays a result GIF from the file_path argument and offers a share menu only when a path is
 * given. The "has_text" argument decides whether the add_text item is shown. Playback follows the
 * fragment lifecycle: resume, pause and stop are passed to the GifView. The GifView is released
 * when the view is made again or when the fragment is destroyed.
 */
package com.norvenia.photolab.crop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.actionbarsherlock.widget.ShareActionProvider.OnShareTargetSelectedListener;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.controls.GifView;

public class ResultVideoFragment extends SherlockFragment {
    public static final String TAG = ResultVideoFragment.class.getSimpleName();
    private GifView gifView;
    private MenuItem shareMenuItem;
    private String filePath;
    /**
     * Read once in onCreate; a missing key reads as false.
     */
    private boolean hasText;

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with arguments; a missing file_path leaves filePath null,
        // which hides the menu and leaves the GifView empty.
        filePath = args.getString("file_path");
        hasText = args.getBoolean("has_text");

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (filePath == null) {
            return;
        }
        inflater.inflate(R.menu.result, menu);
        shareMenuItem = menu.findItem(R.id.menu_share);
        if (shareMenuItem != null) {
            ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
            provider.setShareHistoryFileName("share_image.xml");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            provider.setShareIntent(shareIntent);
            // The host activity must implement OnShareTargetSelectedListener, or this cast throws
            // ClassCastException.
            provider.setOnShareTargetSelectedListener((OnShareTargetSelectedListener) getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.result_video, parent, false);
        // A view made again replaces the GifView, so the old one is released first.
        if (gifView != null) {
            gifView.release();
        }
        gifView = (GifView) view.findViewById(android.R.id.primary);

        if (filePath != null) {
            gifView.setGif(filePath);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last GifView is released here; an earlier one when the view was made again. Nulling
        // it makes a second call do nothing.
        if (gifView != null) {
            gifView.release();
            gifView = null;
        }
    }

    @Override
    public void onDetach() {
        // Drops the provider's reference to the activity before detaching.
        if (shareMenuItem != null) {
            ((ShareActionProvider) shareMenuItem.getActionProvider())
                    .setOnShareTargetSelectedListener(null);
            shareMenuItem = null;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // gifView is used without a null check here and in onResume and onStop, so these need
        // onCreateView to have run; playback pauses before the superclass pauses.
        gifView.pause();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // add_text comes with R.menu.result, inflated only with a file path, and it is visible
        // only when "has_text" was true.
        if (filePath != null) {
            menu.findItem(R.id.add_text).setVisible(hasText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        gifView.resume();
    }

    @Override
    public void onStop() {
        // Playback stops before the superclass's onStop; release happens only in onDestroy or when
        // the view is made again.
        gifView.stop();
        super.onStop();
    }
}
