/*
 * Backs a grid of chosen photos with a capped list of image uris. While the list is below its cap,
 * one empty slot follows the photos. getView shows a placeholder in that slot and a numbered
 * thumbnail for each photo. Thumbnails come from a shared BitmapMemoryCache, and a
 * MediaThumbnailTask fills the cache when a bitmap is missing. setMaxCount must be called before
 * any uri is added.
 */
package com.norvenia.photolab.crop;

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
import com.norvenia.photolab.loader.MediaThumbnailTask;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.BitmapMemoryCache;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Cache loaded bitmaps and reuse views
 */
class PhotoChooserAdapter extends BaseAdapter {
    private final BitmapMemoryCache<Uri> bitmapCache;
    
	private final LayoutInflater inflater;
    private final Context appContext;
    public final LinkedList<Uri> uris;
	/**
	 * Zero until setMaxCount is called, so before then addUri throws and getCount shows no
	 * placeholder slot.
	 */
	private int maxCount = 0;
    /**
     * Kept equal to uris.size() by addUri and removeAt; it counts only real photos, never the
     * placeholder slot.
     */
    private int count = 0;

    public PhotoChooserAdapter(Context context) {
        bitmapCache = BitmapMemoryCache.getInstance(context);
        appContext = context.getApplicationContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        uris = new LinkedList<Uri>();
	}

	public void clearCache() {
		bitmapCache.evictAll();
	}
	
	public void setMaxCount(int max) {
		maxCount = max;
	}

	public void addUri(Uri uri) {
        // Throws instead of dropping the uri; tryAddUri checks the cap first and returns false
        // instead.
        if (count >= maxCount) {
            throw new ArrayIndexOutOfBoundsException("max child added");
        }
        count++;
        uris.add(uri);
	}

    public void addPairs(ArrayList<ImageUriPair> pairs) {
        for (ImageUriPair pair : pairs) {
            addUri(pair.sourceUri);
        }
        // Only this bulk path notifies; addUri, tryAddUri and removeAt do not call
        // notifyDataSetChanged themselves.
        notifyDataSetChanged();
    }
	
	public int getSelectedCount() {
		return count;
	}

	public boolean removeAt(int position) {
	    boolean removed = false;
		// Only a photo position is removed; the placeholder position, equal to count, returns
		// false.
		if (count > position) {
			count--;
			uris.remove(position);
			removed = true;
		}
		return removed;
	}

	public boolean tryAddUri(Uri uri) {
	    boolean added = false;
		if (count < maxCount) {
			addUri(uri);
			added = true;
		}
		return added;
	}
	
	@Override
	public int getCount() {
		// Adds one trailing slot while below the cap: with maxCount 3, two uris give 3 items, and
		// three uris also give 3, with no slot.
		return uris.size() + ((count < maxCount)? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// The trailing slot has no uri, so it yields null and getView shows the placeholder for
		// it.
		return uris.size() <= position ? null : uris.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Uri uri = (Uri)getItem(position);
		if (uri == null) {
			return inflater.inflate(R.layout.image_placeholder, parent, false);
		}
		
		ViewHolder holder;
        // Placeholder views carry no ViewHolder tag, so they are never reused as photo rows.
        if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
        	holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.photo_chooser_multi_item, parent, false);
            holder = new ViewHolder(this);
            holder.thumbnail = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);
            holder.label.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        }
		
        final Bitmap cachedImage = bitmapCache.get(uri);
        // Called before the cache check; a MediaThumbnailTask starts only when nothing is cached
        // and this returns true.
        boolean needLoad = BitmapLoadTask.cancelIfDifferent(uri, holder.thumbnail);
        if (cachedImage != null) {
            holder.thumbnail.setImageBitmap(cachedImage);
        } else if (needLoad) {
        	new MediaThumbnailTask<Uri>(appContext, bitmapCache, holder.thumbnail, uri, null, null).execute();
        }
        
        // Numbering is 1-based: position 0 shows "1".
        holder.label.setText(String.valueOf(position + 1));

		return convertView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Disables the placeholder slot, whose position equals count.
		return (position < count);
	}
}
