/*
 * Loads one image for a crop fragment in the background and applies it to the fragment's crop
 * view. doInBackground picks a source by URI scheme: bundled sample drawables, ImageCache for web
 * URIs, or BitmapUtils for anything else, and returns null on any failure. onPostExecute acts only
 * while the task is not cancelled and the activity is alive. It makes the loaded index active,
 * restores or records the rotation, then either restores a stored crop or chooses an aspect
 * highlight, and invalidates the options menu on every path inside its try block.
 */
package com.norvenia.photolab.crop;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.social.data.ImageCache;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.RotatableBitmap;

class ImageLoadTask extends AsyncTask<Void, Void, RotatableBitmap> {
    /**
     * Position in fragment.models to load; its bounds are checked only in onPostExecute.
     */
    private final int index;
    final CropNRotateFragment fragment;
    /**
     * Target size handed to the loaders, taken from the fragment's cropSize.
     */
    private final int size;

    public ImageLoadTask(CropNRotateFragment fragment, int index, int size) {
        this.fragment = fragment;
        this.index = index;
        this.size = size;
    }

    @Override
    protected RotatableBitmap doInBackground(Void... params) {
        try {
            FragmentActivity activity = fragment.getActivity();
            // A detached fragment has no activity, so the method returns null.
            if (activity != null) {
                Uri imageUri = fragment.models[index].imageUriPair.sourceUri;

                String scheme = imageUri.getScheme();
                // Sample images are taken from the bundled resources
                if ("http".equals(scheme)) {
                    String fileName = imageUri.getLastPathSegment();
                    // 0 means no sample name matched, so the URI falls through to web loading
                    // below.
                    int resId = 0;
                    if("1.jpg".equals(fileName)) {
                        resId = R.drawable.sample1;
                    } else if ("2.jpg".equals(fileName)) {
                        resId = R.drawable.sample2;
                    } else if ("3.jpg".equals(fileName)) {
                        resId = R.drawable.sample3;
                    }

                    if(resId != 0) {
                        return BitmapUtils.loadResource(activity, resId, size, 2);
                    }
                }

                // Web images are read through ImageCache from the pair's resultUri; a failure is
                // logged and null is returned.
                if ("https".equals(scheme) || "http".equals(scheme)) {
                    try {
                        return new RotatableBitmap(ImageCache.loadBitmapFromUri(fragment.getActivity().getApplicationContext(), fragment.models[index].imageUriPair.resultUri));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(CropNRotateFragment.TAG, "loadInBackground", e);
                    }
                } else {
                    // Any other scheme, or none at all, goes to BitmapUtils at the target size.
                    return BitmapUtils.loadUri(activity, imageUri, size, 2);
                }
            }
        }
        catch(Throwable t) {
            Log.e(CropNRotateFragment.TAG, "loadInBackground", t);
        }
        return null;
    }

    @Override
    protected void onPostExecute(RotatableBitmap bitmap) {
        FragmentActivity activity = fragment.getActivity();
        // Results for a cancelled task, which MultiCropFragment cancels when switching images, or
        // for a dead activity are dropped.
        if (!isCancelled() && activity != null && !activity.isFinishing() && (!DeviceUtils.isJellyBeanMr1() || !activity.isDestroyed())) {
            try {
                // A missing or recycled bitmap shows an error toast and leaves activeIndex
                // unchanged.
                if (bitmap == null || bitmap.getBitmap().isRecycled()) {
                    Log.e(CropNRotateFragment.TAG, "onLoadFinished without bitmap");
                    Toast.makeText(activity, R.string.error_no_image, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (index >= 0 && index < fragment.models.length) {
                    // activeIndex changes only here, so a switch whose load fails keeps the
                    // previous index.
                    fragment.activeIndex = index;
                } else {
                    throw new IndexOutOfBoundsException("bitmapId");
                }

                CropNRotateBase cropNRotate = fragment.models[fragment.activeIndex].cropNRotate;

                // A rotation stored in the model wins; otherwise the bitmap's own rotation is
                // recorded in the model.
                if (cropNRotate.hasRotation()) {
                    bitmap.setRotation(cropNRotate.rotation);
                } else {
                    cropNRotate.rotation = bitmap.getRotation();
                }

                fragment.cropView.setImageRotateBitmapResetBase(bitmap, true);

                // If the view did not take the bitmap, no crop or highlight is set.
                if (!fragment.cropView.hasImage()) {
                    return;
                }

                // A stored crop rect restores the earlier crop and skips aspect selection.
                if (cropNRotate.hasCropRect()) {
                    fragment.cropView.setCropNRotate(cropNRotate);
                    return;
                }

                if (fragment.template.maxPhotos <= 1) {
                    try {
                        // Select the template aspect ratio closest to the image's own
                        final float ratio = (float) bitmap.getRotatedWidth()
                                / bitmap.getRotatedHeight();
                        // Example: a 1600x1200 image gives ratio 1.333. Aspects {1.0, 1.5} give
                        // gaps 0.333 and 0.167, so index 1 (asp2) wins. Ties keep the earlier
                        // index because of the strict <.
                        int aspectCount = fragment.template.aspects.length;
                        int best = 0;
                        float bestGap = Float.MAX_VALUE;

                        for (int i = 0; i < aspectCount; i++) {
                            float gap = Math.abs(fragment.template.aspects[i] - ratio);

                            if (gap < bestGap) {
                                bestGap = gap;
                                best = i;
                            }
                        }

                        // Indices 3 and above map to asp1, while the fallback highlight below
                        // still uses aspects[best].
                        switch (best) {
                            case 1:
                                fragment.aspectId = R.id.asp2;
                                break;

                            case 2:
                                fragment.aspectId = R.id.asp3;
                                break;

                            case 0:
                            default:
                                fragment.aspectId = R.id.asp1;
                                break;
                        }

                        // Checking the button fires onCheckedChanged, which highlights from the
                        // button's ratio tag; the direct highlight below runs only when no group
                        // or visible button is found.
                        if (fragment.aspectGroup != null) {
                            RadioButton aspectButton = (RadioButton) fragment.aspectGroup.findViewById(fragment.aspectId);

                            if ((aspectButton != null) && (aspectButton.getVisibility() == View.VISIBLE)) {
                                aspectButton.setChecked(true);
                                return;
                            }
                        }

                        fragment.cropView.setHighlightView(fragment.template.aspects[best]);
                    } catch (Throwable th) {
                        Log.e(CropNRotateFragment.TAG, "crop buttons", th);
                    }
                } else {
                    // For maxPhotos above 1, the highlight uses the aspect set from the template
                    // aspects in onCreate.
                    fragment.cropView.setHighlightView(cropNRotate.aspect);
                }
            } finally {
                // Runs on every outcome past the liveness check, so onPrepareOptionsMenu
                // re-evaluates Done against the new image.
                activity.supportInvalidateOptionsMenu();
            }
        }
    }
}
