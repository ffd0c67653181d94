/*
 * Base for fragments that show a loader's cursor in a grid of thumbnails. Subclasses supply the
 * adapter and loader id and must assign gridView before onViewCreated, which asserts that it and
 * the adapter exist and then connects them. The loader starts in onStart, and the fragment listens
 * for global layouts from onStart until onStop. Subclasses supply the remaining loader callbacks
 * and the layout callback.
 */
package com.norvenia.photolab.crop;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvenia.photolab.adapters.ThumbnailCursorAdapter;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.utils.DeviceUtils;

import junit.framework.Assert;

public abstract class PagedGridFragment
        extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewTreeObserver.OnGlobalLayoutListener {
    protected TemplateDao templateDao;

    protected ThumbnailCursorAdapter adapter;

    protected GridView gridView;

    protected abstract ThumbnailCursorAdapter createAdapter();

    protected abstract int getLoaderId();

    public void clearAdapter() {
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity containerActivity = getActivity();

        // The DAO is created before createAdapter runs, so a subclass's adapter factory can use
        // it.
        templateDao = new TemplateDao(containerActivity);
        adapter = createAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Detaches the cursor so the adapter no longer holds it once the fragment is
            // destroyed.
            adapter.swapCursor(null);
        }

        adapter = null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's data goes away; the adapter must drop its cursor here.
        adapter.swapCursor(null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();

        getLoaderManager().initLoader(getLoaderId(), null, this);
        // Added on each start and removed in onStop, so the listener never stays on the view tree
        // while stopped.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStop() {
        ViewTreeObserver vto = getView().getViewTreeObserver();
        if (vto != null) {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions use the
            // older method name.
            if (!DeviceUtils.isJellyBean()) {
                vto.removeGlobalOnLayoutListener(this);
            } else {
                vto.removeOnGlobalLayoutListener(this);
            }
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Assert.assertNotNull(gridView);
        Assert.assertNotNull(adapter);
        gridView.setAdapter(adapter);
    }
}
