/*
 * Clears the activity's popup state when the font popup window is dismissed.
 */
package com.norvenia.photolab.activities;

import android.widget.PopupWindow;

class FontDismissListener implements PopupWindow.OnDismissListener
{
	final StickersActivity activity;

	FontDismissListener(final StickersActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onDismiss()
	{
		this.activity.resetPopup();
	}
}
