package com.norvenia.photolab.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.crop.CropNRotateFragment;
import com.norvenia.photolab.crop.MultiCropFragment;

/**
 * Crop-and-rotate screen for the photos picked in the chooser: CropNRotateFragment for one photo,
 * MultiCropFragment for several ("count" above 1), given the intent's extras as arguments.
 */
public class CropNRotateActivity extends UploaderSensitiveActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean multi = getIntent().getIntExtra("count", 1) > 1;
        String tag = multi ? MultiCropFragment.TAG_MULTI : CropNRotateFragment.TAG;
        FragmentManager fm = getSupportFragmentManager();

        // After recreation the restored fragment is kept.
        if (fm.findFragmentByTag(tag) == null) {
            CropNRotateFragment fragment = multi ? new MultiCropFragment() : new CropNRotateFragment();
            fragment.setArguments(getIntent().getExtras());
            fm.beginTransaction().add(R.id.content_frame, fragment, tag).commit();
        }
    }
}
