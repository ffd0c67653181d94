package com.norvenia.photolab.activities;

import android.graphics.drawable.BitmapDrawable;

import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapUtils;

class StickerIconLoadTask extends AsyncTask<Long, Void, BitmapDrawable>
{
	final StickersActivity activity;

	StickerIconLoadTask(final StickersActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected BitmapDrawable doInBackground(final Long... params)
	{
		BitmapDrawable drawable = null;

		try
		{
			// The path depends on screen density and the template id. Any failure returns null and
			// leaves the current icon unchanged.
			final String path = BitmapUtils.getPreviewPath(this.activity.getResources().getDisplayMetrics().densityDpi, params[0]);
			drawable = BitmapUtils.createThumbnail(this.activity, path);
		}
		catch (final Exception error)
		{
		}

		return drawable;
	}

	@Override
	protected void onPostExecute(final BitmapDrawable result)
	{
		if (result != null)
			this.activity.getSupportActionBar().setIcon(result);
	}
}
