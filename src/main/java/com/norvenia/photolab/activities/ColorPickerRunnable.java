package com.norvenia.photolab.activities;

import android.view.View;

class ColorPickerRunnable implements Runnable
{
	final StickersActivity activity;
	final View anchorView;
	final View popupView;
	
	ColorPickerRunnable(final StickersActivity activity, final View anchorView, final View popupView)
	{
		this.activity = activity;
		this.anchorView = anchorView;
		this.popupView = popupView;
	}

	/**
	 * Shows the popup first, then records ColorPicker as the open popup for the activity's popup
	 * state.
	 */
	@Override
	public void run()
	{
		this.activity.showPopup(this.anchorView, this.popupView);
		this.activity.setPopup(StickersActivity.Popups.ColorPicker);
	}
}
