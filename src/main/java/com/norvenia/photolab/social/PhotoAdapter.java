/*
 * Feeds photo thumbnails to a grid. Each cell reuses a view holder stored in its tag, takes its
 * bitmap from the memory cache or starts a background load, and colors its background when the
 * callbacks report the photo as selected. The photo list is set from outside and may be null,
 * which counts as empty.
 */
package com.norvenia.photolab.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.loader.BitmapLoadTask;
import com.norvenia.photolab.social.data.Photo;
import com.norvenia.photolab.utils.BitmapMemoryCache;

import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {

    /**
     * setPhotos stores the caller's list reference itself, so after changing that list the caller
     * must call notifyDataSetChanged.
     */
    public ArrayList<Photo> photos;
    private final BitmapMemoryCache<Uri> imageCache;
    private LayoutInflater inflater;
    private final SocialCallbacks callbacks;
    private final Context context;

    public PhotoAdapter(Context ctx, SocialCallbacks callbacks) {
        this.callbacks = callbacks;
        this.context = ctx.getApplicationContext();
        imageCache = BitmapMemoryCache.getInstance(context);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        photos = new ArrayList<Photo>();
    }

    /**
     * Evicts every bitmap from the cache obtained in the constructor. Later getView calls fetch
     * thumbnails again from their URLs.
     */
    public void clearCache() {
        imageCache.evictAll();
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos == null ? null : photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;
        // A recycled view is reused only if its tag is a PhotoViewHolder. Any other view is
        // replaced by a freshly inflated cell.
        if (convertView == null || !(convertView.getTag() instanceof PhotoViewHolder)) {
            convertView = inflater.inflate(R.layout.social_photo_item, null);
            holder = new PhotoViewHolder(this);
            holder.imageView = (ImageView) convertView.findViewById(android.R.id.primary);
            convertView.setTag(holder);

        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        Photo photo = (Photo) getItem(position);
        if (photo != null) {
            Uri uri = Uri.parse(photo.getThumbnailUrl());
            Bitmap icon = imageCache.get(uri);
            // The load task starts only on a cache miss and only when cancelIfDifferent returns
            // true for this URI and image view.
            boolean startTask = BitmapLoadTask.cancelIfDifferent(uri, holder.imageView);
            if (icon != null) {
                holder.imageView.setImageBitmap(icon);

            } else if (startTask) {
                new SocialImageLoadTask(context, imageCache, holder.imageView, uri, null, null).execute();
            }

            // With no callbacks, every cell stays transparent. A selected photo gets a partly
            // transparent colored background, so the selection shows in the grid.
            if (callbacks == null || !callbacks.isPhotoSelected(photo)) {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                convertView.setBackgroundColor(0x550098d9);
            }
        }

        return convertView;
    }

}
