/*
 * Clears the activity's popup state when a stickers popup window is dismissed.
 */
package com.norvenia.photolab.activities;

import android.widget.PopupWindow;

class StickersDismissListener implements PopupWindow.OnDismissListener
{
	final StickersActivity activity;

	StickersDismissListener(final StickersActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onDismiss()
	{
		this.activity.resetPopup();
	}
}
