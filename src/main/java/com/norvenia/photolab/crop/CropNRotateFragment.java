/*
 * Runs the crop-and-rotate screen: it builds one CropNRotateModel per incoming image URI, or
 * restores them from saved state, loads the active image through ImageLoadTask on each start, and
 * lets the user pick an aspect ratio and rotate. The Done action goes through a LicenseChecker
 * whose CropCallback calls openResult, which sends every model to ResultActivity. The models
 * array, activeIndex and aspectId are shared with ImageLoadTask, which writes the latter two after
 * a load. The view's crop must be copied into models[activeIndex] before the models are saved or
 * sent on, since the view holds the only current copy.
 */
package com.norvenia.photolab.crop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.controls.CropImageView;
import com.norvenia.photolab.events.TimedEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ArrayUtils;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.ErrorDisplay;
import com.norvenia.photolab.utils.LicenseChecker;

public class CropNRotateFragment extends SherlockFragment
        implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = CropNRotateFragment.class.getSimpleName();
    /**
     * Target size for loaded bitmaps, handed to each ImageLoadTask.
     */
    protected int cropSize;
    protected TemplateModel template;
    /**
     * One entry per image, in the order of the incoming URIs; the entry at activeIndex is the one
     * shown in cropView.
     */
    protected CropNRotateModel[] models;
    /**
     * Changed by ImageLoadTask only after a bitmap has loaded for a valid index, so it always
     * points at the image the view shows.
     */
    protected int activeIndex;
    protected CropImageView cropView;
    /**
     * Assigned at the end of setupCropPanel and null until then; onSaveInstanceState and
     * ImageLoadTask both check for null.
     */
    RadioGroup aspectGroup;
    /**
     * View id of the aspect radio button to check, or 0 for none; restored from saved state or set
     * by ImageLoadTask to the button nearest the image's ratio.
     */
    int aspectId;
    /**
     * While true, onCheckedChanged ignores checks, so re-checking a button during setup does not
     * reset the highlight.
     */
    private boolean suppressChecks;
    /**
     * Created on the first Done, reused on later ones and released in onDestroy.
     */
    private LicenseChecker saveTask;

    /**
     * Uses the hosting UploaderSensitiveActivity's session id, or a fresh TimedEvent.nextRandom
     * value when the host is any other activity.
     */
    protected double getSessionId() {
        SherlockFragmentActivity activity = getSherlockActivity();
        return (activity instanceof UploaderSensitiveActivity)
                ? ((UploaderSensitiveActivity) activity).getSessionId()
                : TimedEvent.nextRandom();
    }

    /**
     * Layout hook; MultiCropFragment overrides it to add an image strip.
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.crop_n_rotate, container, false);
    }

    /**
     * Aspect buttons are set up only for templates with maxPhotos 1 or below. With fewer than two
     * aspects no button is shown, and aspects past the third are ignored.
     */
    protected void setupAspectButtons(View view) {
        if (template.maxPhotos <= 1) {
            int aspectCount = template.aspects.length;

            if (aspectCount > 1) {
                setupAspectButton(view, R.id.asp1, template.aspects[0]);
                setupAspectButton(view, R.id.asp2, template.aspects[1]);
            }

            if (aspectCount > 2) {
                setupAspectButton(view, R.id.asp3, template.aspects[2]);
            }
        }
    }

    /**
     * Shows the button, routes its checks to this fragment and stores the ratio as a Float tag,
     * which onCheckedChanged reads back.
     */
    protected void setupAspectButton(View view, int id, float ratio) {
        CompoundButton button = (CompoundButton) view.findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnCheckedChangeListener(this);
        button.setTag(ratio);
    }

    /**
     * Asks an UploaderSensitiveActivity host for a new session id; openResult calls this after
     * getSessionId has gone into the bundle, so the result screen receives the id from before the
     * change.
     */
    protected void notifyUploader() {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity instanceof UploaderSensitiveActivity) {
            ((UploaderSensitiveActivity) activity).generateSessionId();
        }
    }

    /**
     * Reached from CropCallback after a successful license check; does nothing once the activity
     * is gone or finishing.
     */
    final void openResult() {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Starts from a copy of the fragment arguments, so the result activity also receives the
        // template and URIs.
        Bundle bundle = new Bundle(getArguments());

        // Only the active image's edits live in the view; the other models already hold theirs.
        models[activeIndex].cropNRotate = cropView.getCropNRotate();
        bundle.putParcelableArray("CropNRotateModel", models);
        bundle.putDouble("session_id", getSessionId());

        Intent intent = new Intent(getActivity(), ResultActivity.class);

        intent.putExtras(bundle);

        notifyUploader();

        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Half the larger screen side, for example 1920 >> 1 = 960 pixels.
        cropSize = DeviceUtils.getMaxScreenDimension(activity) >> 1;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checks matter; the radio group's uncheck of the previous button is ignored.
        if (isChecked && !suppressChecks) {
            final Object tag = buttonView.getTag();

            if (tag instanceof Float) {
                final Float ratio = (Float) tag;

                // Without a loaded image no highlight is set; ImageLoadTask sets one when loading
                // finishes.
                if (cropView != null && cropView.hasImage()) {
                    cropView.setHighlightView(ratio);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        // The template is read from the arguments on every creation, restores included, since the
        // instance state does not store it.
        template = extras.getParcelable("template");

        if (savedInstanceState != null) {
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("models");

            // Reads 0 when no selection was saved, which happens when no aspect group existed at
            // save time.
            aspectId = savedInstanceState.getInt("aspect_selection");
            // Copies the restored Parcelable[] into a typed CropNRotateModel[] holding the crops
            // saved in onSaveInstanceState.
            models = ArrayUtils.copyOf(parcelables, parcelables.length, CropNRotateModel[].class);

            setHasOptionsMenu(true);
        } else {
            // A fresh start builds the models from the "uris" argument, each element an
            // ImageUriPair.
            Parcelable[] parcelables = extras.getParcelableArray("uris");

            models = new CropNRotateModel[parcelables.length];

            // For maxPhotos above 1, each image's crop aspect is its template aspect, and images
            // past the last aspect reuse it. For example, aspects {1.0, 0.75} with three images
            // give 1.0, 0.75, 0.75.
            if (template.maxPhotos > 1) {
                for (int i = 0; i < parcelables.length; i++) {
                    models[i] = new CropNRotateModel((ImageUriPair) parcelables[i]);
                    models[i].cropNRotate.aspect =
                            (i < template.aspects.length) ?
                                    template.aspects[i] :
                                    template.aspects[template.aspects.length - 1];
                }
            } else {
                for (int i = 0; i < parcelables.length; i++) {
                    models[i] = new CropNRotateModel((ImageUriPair) parcelables[i]);
                    // Aspect 0 here; for these templates the ratio comes from the aspect buttons or
                    // the image's shape.
                    models[i].cropNRotate.aspect = 0f;
                }
            }

            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.crop_n_rotate, menu);

        // When the menu offers a crop_panel item, the crop controls live in its action view, so
        // setupCropPanel runs on it as well as on the layout's own panel.
        MenuItem cropPanelItem = menu.findItem(R.id.crop_panel);

        if (cropPanelItem != null) {
            cropPanelItem.setActionView(R.layout.crop_n_rotate_panel);
            setupCropPanel(cropPanelItem.getActionView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (saveTask != null) {
            saveTask.destroy();
            saveTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.done:
                FragmentActivity activity = getActivity();
                // Done acts only with a loaded image and a live activity; isDestroyed is checked
                // only on Jelly Bean MR1 and later, where Activity has it.
                if (cropView.hasImage() && activity != null && !activity.isFinishing() && (!DeviceUtils.isJellyBeanMr1() || !activity.isDestroyed())) {
                    try {

                        // A repeated Done reruns the existing checker; the first one creates a
                        // checker wired to CropCallback.
                        if (saveTask != null) {
                            saveTask.checkLicense();
                        } else {
                            saveTask = new LicenseChecker(activity, new CropCallback(this), false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ErrorDisplay.showErrorToast(activity, TAG, ex);
                    }

                    result = true;
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            MenuItem item = menu.findItem(R.id.done);

            if (item != null) {
                // Done is visible only with a loaded image; ImageLoadTask invalidates the menu
                // after each load so this runs again.
                item.setVisible(cropView != null && cropView.hasImage());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The view's crop is stored first so the saved models include the edits on the active
        // image.
        models[activeIndex].cropNRotate = cropView.getCropNRotate();
        outState.putParcelableArray("models", models);
        // Without an aspect group nothing is saved, and onCreate then reads 0.
        if (aspectGroup != null) {
            outState.putInt("aspect_selection", aspectGroup.getCheckedRadioButtonId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (models != null && models.length > 0) {
            // Each start reloads the image at activeIndex; the task then reapplies that model's
            // stored rotation and crop.
            new ImageLoadTask(this, activeIndex, cropSize).execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must give the crop view the id android.R.id.primary.
        cropView = (CropImageView) view.findViewById(android.R.id.primary);

        // If the layout has no crop_n_rotate_root panel, setupCropPanel returns at once and only
        // the menu's action view holds the controls.
        setupCropPanel(view.findViewById(R.id.crop_n_rotate_root));
    }

    private void setupCropPanel(View view) {
        if (view == null) {
            return;
        }

        // Each panel passed here needs rotateRight and asp1 to asp3; all three aspect buttons are
        // hidden first, and setupAspectButtons reveals the ones the template uses.
        view.findViewById(R.id.rotateRight).setOnClickListener(new RotateRightClickListener(this));

        view.findViewById(R.id.asp1).setVisibility(View.GONE);
        view.findViewById(R.id.asp2).setVisibility(View.GONE);
        view.findViewById(R.id.asp3).setVisibility(View.GONE);

        setupAspectButtons(view);

        // A stored crop rect must not be replaced when the saved aspect button gets re-checked
        suppressChecks = models != null && models[activeIndex] != null && models[activeIndex].cropNRotate != null
                && models[activeIndex].cropNRotate.hasCropRect();

        // Re-checks the restored button; if the model has a crop rect, suppressChecks keeps that
        // crop from being replaced.
        if (aspectId != 0) {
            RadioButton aspectButton = (RadioButton) view.findViewById(aspectId);

            if (aspectButton != null) {
                aspectButton.setChecked(true);
            }
        }

        // Later taps by the user update the highlight again.
        suppressChecks = false;

        // Stored last, so ImageLoadTask finds the group only after the panel's buttons are set up.
        aspectGroup = (RadioGroup) view.findViewById(R.id.asp_radio_group);
    }
}
