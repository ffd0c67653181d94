package com.norvenia.photolab.activities;

import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.norvenia.photolab.controls.StickerBorderDrawable;

/**
 * Applies the font picked in the list popup to the focused sticker, redraws, and closes the popup.
 */
class StickerItemClickListener implements AdapterView.OnItemClickListener
{
	final StickersActivity activity;
	final IcsListPopupWindow window;

	StickerItemClickListener(final StickersActivity activity, final IcsListPopupWindow window)
	{
		this.activity = activity;
		this.window = window;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final StickerBorderDrawable drawable = this.activity.stickersView.getFocusedSticker();
		// With no focused sticker the click does nothing and the popup stays open.
		if (drawable != null)
		{
			// The row id is used as the font id, narrowed to int.
			drawable.getSticker().setFontId((int) id);
			drawable.updateTextPath();
			this.activity.stickersView.invalidate();
			this.window.dismiss();
		}
	}
}
