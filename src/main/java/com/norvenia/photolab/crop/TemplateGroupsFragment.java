/*
 * Shows template groups in a grid loaded through one cursor loader, id 99000, built on
 * templateDao. Loaded cursors are swapped into a GroupAdapter. Taps go to GroupItemClickListener.
 * After layout, onGlobalLayout sizes the columns and the item height from the grid's measured
 * width and the dimension resources.
 */
package com.norvenia.photolab.crop;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.adapters.ThumbnailCursorAdapter;
import com.norvenia.photolab.loader.PhotoCursorLoader;
import com.norvenia.photolab.utils.ErrorDisplay;

public class TemplateGroupsFragment extends PagedGridFragment {

    @Override
    protected int getLoaderId() {
        // The same id is checked in onCreateLoader and onCursorLoaded; other ids get a null loader
        // and their results are ignored.
        return 99000;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        try {
            // Null or closed cursors, and results from other loaders, are skipped and the current
            // cursor stays.
            if (cursor != null && !cursor.isClosed() && loader.getId() == 99000) {
                adapter.swapCursor(cursor);
            }
        } catch (Throwable e) {
            ErrorDisplay.showErrorToast(getActivity(), "TemplateGroupsFragment", e);
        }
    }

    @Override
    protected ThumbnailCursorAdapter createAdapter() {
        // Starts with no cursor; the loaded one arrives later through swapCursor.
        return new GroupAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
        Loader<Cursor> loader = null;
        if (id == 99000) {
            loader = new PhotoCursorLoader(getActivity(), templateDao);
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        gridView = (GridView) inflater.inflate(R.layout.group_grid, container, false);
        // Taps go to GroupItemClickListener, which requires a MainActivity host.
        gridView.setOnItemClickListener(new GroupItemClickListener(this));
        return gridView;
    }

    @Override
    public void onGlobalLayout() {
        // Calculate ideal column width
        Resources res = getResources();
        int colNum = res.getInteger(R.integer.group_col_num);
        adapter.setItemWidth(colNum);
        // The width is divided by the column count in int before the float spacing is subtracted:
        // 1000 / 3 gives 333, minus 8.0 gives 325.
        int colWidth = (int) (gridView.getMeasuredWidth() / colNum - res.getDimension(R.dimen.group_col_space));
        gridView.setColumnWidth(colWidth);

        float imageRatio = res.getDimension(R.dimen.group_content_h)
                / res.getDimension(R.dimen.group_content_w);
        float imageW = ((colWidth) - getResources().getDimension(R.dimen.group_border_w));
        // Keeps the content's aspect ratio: ratio 0.75 with colWidth 325 and border width 5 gives
        // imageW 320 and imageH 240; adding border height 5 makes the item 245 high.
        float imageH = imageRatio * imageW;
        float itemHeight = imageH + res.getDimension(R.dimen.group_border_h);
        adapter.setItemHeight((int) itemHeight);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onCursorLoaded(loader, cursor);
    }
}
