/*
 * Binds template cells from a cursor: column 0 is the uid and column 1 the title, and columns 3,
 * 5, 6 and 4 switch the face, animated, secondary and badge icons. Thumbnails come from the shared
 * cache or an asynchronous bitmap load. When a header offset is set, first-row cells get top
 * padding and taller layout params so a header fits above them; every other cell is reset to the
 * normal item size.
 */
package com.norvenia.photolab.crop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.adapters.ThumbnailCursorAdapter;
import com.norvenia.photolab.loader.BitmapLoadTask;
import com.norvenia.photolab.loader.ResourceBitmapTask;

class TemplateAdapter extends ThumbnailCursorAdapter {

    /**
     * Layout for first-row cells, full-size until setHeaderSpacer supplies a height.
     */
    private AbsListView.LayoutParams headerParams;
    private int headerOffset;

    public TemplateAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
    }

    /**
     * The height is the whole first-row cell height including the offset, and the offset becomes
     * its top padding. Cells that are already bound change only after the list is refreshed.
     */
    public void setHeaderSpacer(int height, int offset) {
        headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        headerOffset = offset;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TemplateViewHolder item = (TemplateViewHolder) view.getTag();
        if (item == null) {
            return;
        }

        int uid = cursor.getInt(0);
        String title = cursor.getString(1);
        item.title.setText(title);
        item.faceIcon.setVisibility(cursor.getInt(3) == 0 ? View.GONE : View.VISIBLE);
        item.animatedIcon.setVisibility(cursor.getInt(5) == 0 ? View.GONE : View.VISIBLE);
        item.secondaryIcon.setVisibility(cursor.getInt(6) == 0 ? View.GONE : View.VISIBLE);
        item.badge.setVisibility(cursor.getInt(4) != 0 ? View.VISIBLE : View.GONE);

        Bitmap bitmap = cache.get(uid);
        boolean needLoad = BitmapLoadTask.cancelIfDifferent(uid, item.image);
        if (bitmap != null) {
            item.image.setImageBitmap(bitmap);
        } else if (needLoad) {
            // The target is the item height less the image's own vertical padding.
            int target = itemHeight - item.image.getPaddingTop() - item.image.getPaddingBottom();
            new ResourceBitmapTask(context, densityDpi, cache, item.image, target, uid, placeholder).execute();
        }
        // Items of the first row are pushed down to leave room for the header
        if (headerOffset > 0) {
            int position = cursor.getPosition();
            // The position is compared with itemWidth, which must therefore hold the column count:
            // with 3 columns, positions 0 to 2 get the spacer.
            if (position >= 0 && position < itemWidth) {
                view.setPadding(0, headerOffset, 0, 0);
                view.setLayoutParams(headerParams);
                // Returns early so that the normal-size reset below cannot undo the spacer.
                return;
            }
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A recycled first-row cell still has spacer params, so its height differs and both
        // padding and size are reset; a cell already at item height is left alone.
        if (params.height != itemHeight) {
            view.setPadding(0, 0, 0, 0);
            view.setLayoutParams(itemLayoutParams);
        }
    }

    public int getHeaderOffset() {
        return headerOffset;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.templ_item, parent, false);
        TemplateViewHolder item = new TemplateViewHolder();
        item.title = (TextView) view.findViewById(android.R.id.title);
        item.image = (ImageView) view.findViewById(android.R.id.primary);
        item.faceIcon = (ImageView) view.findViewById(android.R.id.icon1);
        item.animatedIcon = (ImageView) view.findViewById(R.id.iconAnimated);
        item.badge = (ImageView) view.findViewById(android.R.id.icon);
        item.secondaryIcon = (ImageView) view.findViewById(android.R.id.icon2);
        item.frame = (ImageView) view.findViewById(R.id.frame_ef);
        view.setTag(item);
        return view;
    }

}
