/*
 * Feeds album rows to a grid: getView reuses or inflates a row, fills the title and count text,
 * and shows the thumbnail from a shared bitmap memory cache or starts a SocialImageLoadTask to
 * fetch it into that same cache. The list is swapped wholesale through setAlbums (null reads as
 * zero rows), and callers call notifyDataSetChanged afterwards; clearCache empties the shared
 * cache that the load tasks fill.
 */
package com.norvenia.photolab.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.loader.BitmapLoadTask;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.utils.BitmapMemoryCache;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

    private final Context context;

    private final BitmapMemoryCache<Uri> imageCache;

    public ArrayList<Album> albums;

    private LayoutInflater inflater;

    public AlbumAdapter(Context context) {
        // Keeping the application context rather than the one passed in means this adapter does
        // not hold the calling activity alive; the cache instance is fetched with it too.
        this.context = context.getApplicationContext();
        imageCache = BitmapMemoryCache.getInstance(this.context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        albums = new ArrayList<Album>();
    }

    public void clearCache() {
        imageCache.evictAll();
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
    }

    @Override
    public int getCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums == null ? null : albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;
        // A recycled view is reused only when its tag is a holder; otherwise a new row is inflated
        // and its three child views are looked up once and stored in the tag.
        if ((convertView == null) || (!(convertView.getTag() instanceof AlbumViewHolder))) {
            convertView = inflater.inflate(R.layout.social_album_item, null);
            holder = new AlbumViewHolder(this);
            holder.imageView = (ImageView) convertView.findViewById(android.R.id.primary);
            holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
            holder.subtitleView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }
        Album album = (Album) getItem(position);
        if (album != null) {
            if (album.getThumbnail() != null) {
                Uri uri = Uri.parse(album.getThumbnail());
                Bitmap bitmap = imageCache.get(uri);
                // cancelIfDifferent runs even on a cache hit, so a load still pending on this
                // recycled image view is dealt with before a cached bitmap is shown; its boolean
                // result gates starting a new task on a cache miss.
                boolean load = BitmapLoadTask.cancelIfDifferent(uri, holder.imageView);
                if (bitmap != null) {
                    holder.imageView.setImageBitmap(bitmap);
                } else if (load) {
                    new SocialImageLoadTask(context, imageCache, holder.imageView, uri, null, null).execute();
                }
            }
            // The subtitle holds the count only when it is above zero, so a count of 12 shows "12"
            // and a count of 0 shows an empty line.
            String subtitle = "";
            if (album.getCount() > 0) {
                subtitle = subtitle + album.getCount();
            }
            holder.titleView.setText(album.getName());
            holder.subtitleView.setText(subtitle);
        }
        return convertView;
    }
}
