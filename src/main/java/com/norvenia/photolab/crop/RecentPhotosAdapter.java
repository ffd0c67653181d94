/*
 * Shows the recent-photos cursor as thumbnails, with column 0 as each row's image uri. bindView
 * looks first in the shared BitmapMemoryCache and otherwise starts a MediaThumbnailTask with an
 * error placeholder. The LoadingTracker listener puts uris whose load failed or was cancelled into
 * failedUris, and isEnabled uses that set to disable those rows.
 */
package com.norvenia.photolab.crop;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.loader.BitmapLoadTask;
import com.norvenia.photolab.loader.LoadCallback;
import com.norvenia.photolab.loader.MediaThumbnailTask;
import com.norvenia.photolab.utils.BitmapMemoryCache;

import java.util.HashSet;

class RecentPhotosAdapter extends CursorAdapter {

    /**
     * Holds uri strings; a row is disabled while its column-0 string is in the set, and a later
     * successful load removes it again.
     */
    final HashSet<String> failedUris = new HashSet<String>();
    private final Context appContext;
    private final Bitmap errorPlaceholder;
    private final BitmapMemoryCache<Uri> bitmapCache;
    private final LayoutInflater inflater;
    private final LoadCallback loadListener = new LoadingTracker(this);

    public RecentPhotosAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = LayoutInflater.from(context);
        appContext = context.getApplicationContext();
        bitmapCache = BitmapMemoryCache.getInstance(context);
        errorPlaceholder = BitmapFactory.decodeResource(appContext.getResources(),
                R.drawable.image_error_placeholder);
    }

    public void clearBitmapCache() {
        bitmapCache.evictAll();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.photo_item, parent, false);
        // The icon ImageView is kept as the view's tag, so bindView gets it without a lookup; a
        // layout without android.R.id.icon leaves the tag null and the row blank.
        view.setTag(view.findViewById(android.R.id.icon));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView icon = (ImageView) view.getTag();
        if (icon == null) {
            return;
        }

        String source = cursor.getString(0);
        Uri uri = null;
        if (!TextUtils.isEmpty(source)) {
            uri = Uri.parse(source);
        }
        if (uri == null) {
            icon.setImageBitmap(null);
            return;
        }

        // first check memory cache - fast operation
        Bitmap cachedBitmap = bitmapCache.get(uri);

        // we need cancel load if it`s another thumbnail
        boolean needLoad = BitmapLoadTask.cancelIfDifferent(uri, icon);
        if (cachedBitmap != null) {
            icon.setImageBitmap(cachedBitmap);
        } else {
            if (needLoad) {
                MediaThumbnailTask loadTask = new MediaThumbnailTask(appContext, bitmapCache,
                        icon, uri,
                        null, errorPlaceholder
                );
                loadTask.setListener(loadListener);
                loadTask.execute();
            }
        }
    }

    /**
     * Reads the row's column-0 string, the same text the tracker stores after parsing it to a Uri
     * and back.
     */
    @Override
    public boolean isEnabled(int position) {
        Cursor cursor = (Cursor)getItem(position);
        String imageUri = cursor.getString(0);
        return !failedUris.contains(imageUri);
    }
}
