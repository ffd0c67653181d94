/*
 * Binds group rows from a cursor whose column 0 is the group id and column 4 a count of new items.
 * The thumbnail comes from the shared cache or from an asynchronous resource-path load. Each row's
 * views are looked up once in newView and then reused through the holder stored in the view's tag.
 */
package com.norvenia.photolab.crop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.adapters.ThumbnailCursorAdapter;
import com.norvenia.photolab.loader.BitmapLoadTask;
import com.norvenia.photolab.loader.ResourcePathTask;

class GroupAdapter extends ThumbnailCursorAdapter {

    private final String[] groupNames;

    public GroupAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        groupNames = context.getResources().getStringArray(R.array.group_names);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GroupViewHolder item = (GroupViewHolder) view.getTag();
        // A view without a holder is left unbound.
        if (item == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Recycled views can keep an older height, so the item layout is reapplied only when the
        // height differs from the current item height.
        if (params.height != itemHeight) {
            view.setLayoutParams(itemLayoutParams); 
        }

        int groupId = cursor.getInt(0);
        item.title.setText(getGroupName(groupId));
        int newCount = cursor.getInt(4);
        // The "+n" text is still set while hidden, so it is correct as soon as the count turns
        // positive.
        item.count.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
        item.count.setText("+" + newCount);

        Bitmap bitmap = cache.get(groupId);
        // Runs before the cache check; its result alone decides whether a cache miss starts a new
        // load.
        boolean needLoad = BitmapLoadTask.cancelIfDifferent(groupId, item.thumbnail);
        if (bitmap != null) {
            item.thumbnail.setImageBitmap(bitmap);
        } else if (needLoad) {
            Drawable background = item.thumbnail.getBackground();
            // With no background, no load is started and the thumbnail keeps whatever it last
            // showed.
            if (background != null) {
                Rect padding = new Rect();
                background.getPadding(padding);
                // The target is the item height less the background's vertical padding, e.g. 200 -
                // 8 - 8 = 184.
                int target = itemHeight - padding.top - padding.bottom;
                new ResourcePathTask(context, densityDpi, cache, item.thumbnail, target, groupId, placeholder).execute();
            }
        }
    }

    public String getGroupName(int groupId) {
        // Group ids start at 1, so id 1 reads the first entry of group_names; an id of 0 or above
        // the array length throws.
        return groupNames[groupId - 1];
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.templ_group_item, parent, false);
        GroupViewHolder item = new GroupViewHolder();
        item.title = (TextView) view.findViewById(android.R.id.title);
        item.thumbnail = (ImageView) view.findViewById(android.R.id.primary);
        item.count = (TextView) view.findViewById(android.R.id.text1);
        view.setTag(item);
        return view;
    }

}
