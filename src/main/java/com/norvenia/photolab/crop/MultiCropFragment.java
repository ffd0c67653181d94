/*
 * Crop screen for several images: a horizontal strip lists every model, and tapping one stores the
 * current crop and loads the tapped image through ImageLoadTask. No aspect buttons are shown,
 * since each image keeps the aspect the base onCreate took from the template. It saves and
 * restores activeIndex itself, next to the base class's models.
 */
package com.norvenia.photolab.crop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.adapters.ImageStackAdapter;
import com.norvenia.photolab.models.CropNRotateModel;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

public class MultiCropFragment extends CropNRotateFragment
        implements AdapterView.OnItemClickListener {
    public static final String TAG_MULTI = MultiCropFragment.class.getSimpleName();

    /**
     * The latest load started from the strip, kept so that a newer tap can cancel it.
     */
    private ImageLoadTask loadTask;

    private ImageStackAdapter<CropNRotateModel> adapter;

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.crop_n_rotate_multi, container, false);

        HListView listView = (HListView) view.findViewById(R.id.imageStack);
        // The base onCreate has filled models before onCreateView runs, so the adapter receives
        // the full image list.
        adapter = new ImageStackAdapter<>(getActivity(), models);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
        // Marks the first strip item as checked.
        listView.setItemChecked(0, true);

        return view;
    }

    @Override
    protected void setupAspectButtons(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != activeIndex) {
            // Saves the current crop before switching, if an image is shown: while a load runs the
            // model still holds its own. An unfinished earlier load is cancelled, so its result is
            // dropped and can't overwrite the new image.
            if (cropView.hasImage()) {
                models[activeIndex].cropNRotate = cropView.getCropNRotate();
            }
            cropView.clear();

            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(false);
            }

            loadTask = new ImageLoadTask(this, position, cropSize);
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            activeIndex = 0;
        } else {
            // Restores the active image; the base onStart then loads it.
            activeIndex = savedInstanceState.getInt("activeIndex");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (adapter != null) {
            // Under memory pressure the strip adapter is asked to clear its cache.
            adapter.clearCache();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the base class stores the models and the aspect selection.
        outState.putInt("activeIndex", activeIndex);
        super.onSaveInstanceState(outState);
    }
}
