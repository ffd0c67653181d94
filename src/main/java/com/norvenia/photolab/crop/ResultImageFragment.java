/*
 * Shows a finished result image with its stickers and an optional saved zoom or pan state, in a
 * view that cannot be edited. onViewCreated reads the arguments and starts a ResultImageLoadTask.
 * That task fills bitmap, calls showBitmap and invalidates the menu. The share menu appears only
 * once a bitmap exists. The view's transform data is saved with the instance state and applied
 * again when the view is recreated.
 */
package com.norvenia.photolab.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.norvenia.photolab.controls.StickersImageView;
import com.norvenia.photolab.models.TransformData;
import com.norvenia.photolab.utils.ArrayUtils;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.TextSticker;

public class ResultImageFragment extends SherlockFragment {
    public static final String TAG = ResultImageFragment.class.getSimpleName();
    private StickersImageView imageView;
    /**
     * Package-private so ResultImageLoadTask can set it; null until a load succeeds.
     */
    Bitmap bitmap;
    /**
     * Only the latest load is kept; loadImage cancels a running one before starting another.
     */
    private AsyncTask<String, Void, Bitmap> loadTask;
    private String filePath;
    /**
     * Restored in onCreate and applied only in onViewCreated; saved back as is when there is no
     * view.
     */
    private TransformData transformData;
    private MenuItem shareMenuItem;

    private void loadImage(final String filePath, final double sessionId) {
        // The cancelled task's late result is also dropped by the isCancelled check in
        // ResultImageLoadTask.onPostExecute.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = new ResultImageLoadTask(this, sessionId).execute(filePath);
    }

    final void showBitmap() {
        // Does nothing until both the view and an unrecycled bitmap exist.
        if (imageView != null && bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setStickers(TextSticker[] stickers) {
        // Replaces rather than adds, by clearing old stickers first; before the view exists the
        // call is ignored.
        if (imageView != null) {
            imageView.clearStickers();
            imageView.setStickers(stickers);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            transformData = savedInstanceState.getParcelable(TransformData.className);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu until a bitmap is loaded; the load task's supportInvalidateOptionsMenu brings
        // this back with the bitmap set.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        inflater.inflate(R.menu.result, menu);
        shareMenuItem = menu.findItem(R.id.menu_share);
        if (shareMenuItem != null) {
            ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();
            provider.setShareHistoryFileName("share_image.xml");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The intent carries only a type; no content is attached here.
            shareIntent.setType("text/plain");
            provider.setShareIntent(shareIntent);
            // The host activity must implement OnShareTargetSelectedListener, or this cast throws
            // ClassCastException.
            provider.setOnShareTargetSelectedListener((OnShareTargetSelectedListener) getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.result, parent, false);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live view state wins; without a view, the state restored in onCreate is passed on,
        // so it survives repeated recreation.
        outState.putParcelable(TransformData.className,
                imageView != null ? imageView.getTransformData() : transformData);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fragment must be created with arguments, since args is used without a null check.
        Bundle args = getArguments();
        imageView = (StickersImageView) view.findViewById(android.R.id.primary);
        imageView.setEditable(false);
        // Zoom is on unless the args set zoom_support to false; a missing key counts as true.
        imageView.setSupportZoom(!args.containsKey("zoom_support") || args.getBoolean("zoom_support"));
        if (transformData != null) {
            imageView.setTransformData(transformData.toView());
        }

        Parcelable[] stickers = args.getParcelableArray(TextSticker.NAME);
        if (stickers != null && stickers.length > 0) {
            // The bundle's Parcelable[] is copied into a TextSticker[] because the view takes that
            // type.
            imageView.setStickers(ArrayUtils.copyOf(stickers, stickers.length, TextSticker[].class));
        }

        filePath = args.getString("file_path");
        // A missing session_id reads as 0.0.
        loadImage(filePath, args.getDouble("session_id"));
    }
}
