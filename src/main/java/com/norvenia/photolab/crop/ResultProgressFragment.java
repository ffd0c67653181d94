/*
 * Shows a processing screen with one progress message given as a string resource id, and turns on
 * the action bar spinner when attached. setProgress stores the id and updates the text once the
 * view exists. The id is kept across recreation through the saved state.
 */
package com.norvenia.photolab.crop;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.utils.BitmapUtils;

public class ResultProgressFragment extends SherlockFragment {
    public static final String TAG = ResultProgressFragment.class.getSimpleName();
    private TextView progressText;
    /**
     * Always a usable string id, because setProgress maps invalid ids to progress_unknown.
     */
    private int progressResId = R.string.progress_unknown;

    public void setProgress(int progressResId) {
        // For example, setProgress(0) and setProgress(Integer.MAX_VALUE) both show
        // progress_unknown.
        this.progressResId =  ((progressResId == Integer.MAX_VALUE || progressResId <= 0 ) ? R.string.progress_unknown : progressResId);
        // Before the view exists, only the id is stored. onViewCreated then shows it, or the saved
        // id.
        if (progressText != null) {
            progressText.setText(this.progressResId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Turns the spinner on at attach; nothing in this class turns it off.
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        // Clears the shared cached bitmap each time this fragment attaches.
        BitmapUtils.setCachedBitmap(null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.i(ResultActivity.TAG, "ResultProgressFragment Created");
        View view = inflater.inflate(R.layout.result_processing, parent, false);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progress_res_id", progressResId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressText = (TextView) view.findViewById(android.R.id.text1);
        // Saved state wins over the field; a state without the key gives 0, which setProgress maps
        // to progress_unknown.
        setProgress(savedInstanceState != null ?
                savedInstanceState.getInt("progress_res_id") : progressResId);
    }
}
