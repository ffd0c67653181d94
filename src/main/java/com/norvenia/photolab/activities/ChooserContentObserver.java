/*
 * Keeps the chooser's favorite flag in step with the favorites store whenever observed content
 * changes, rebuilding the options menu only when the flag flips.
 */
package com.norvenia.photolab.activities;

import android.database.ContentObserver;
import android.os.Handler;

class ChooserContentObserver extends ContentObserver
{
	final PhotoChooserActivity activity;

	ChooserContentObserver(final PhotoChooserActivity activity, final Handler handler)
	{
		super(handler);
		this.activity = activity;
	}

	@Override
	public void onChange(final boolean selfChange)
	{
		final boolean favorite = this.activity.favoritesDb.isFavorite(this.activity.template.templateId);
		// Compared first so that a notification that leaves the flag unchanged does not rebuild
		// the menu.
		if (this.activity.favorite != favorite)
		{
			this.activity.favorite = favorite;
			this.activity.supportInvalidateOptionsMenu();
		}
	}
}
