/*
 * Runnable that shows the font list popup and then marks the font picker as the activity's open
 * popup.
 */
package com.norvenia.photolab.activities;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;

class FontPickerRunnable implements Runnable
{
	final StickersActivity activity;
	final IcsListPopupWindow window;
	
	
	FontPickerRunnable(final StickersActivity activity, final IcsListPopupWindow window)
	{
		this.activity = activity;
		this.window = window;
	}

	@Override
	public void run()
	{
		this.window.show();
		this.activity.setPopup(StickersActivity.Popups.FontPicker);
	}
}
