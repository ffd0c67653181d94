/*
 * Runnable that opens the color picker popup anchored to a button and then records it as the
 * activity's open popup.
 */
package com.norvenia.photolab.activities;

import android.view.View;

class ColorPickerRunnable implements Runnable
{
	final StickersActivity activity;
	final View pickerView;
	final View buttonView;
	
	ColorPickerRunnable(final StickersActivity activity, final View pickerView, final View buttonView)
	{
		this.activity = activity;
		this.pickerView = pickerView;
		this.buttonView = buttonView;
	}

	@Override
	public void run()
	{
		this.activity.showPopup(this.pickerView, this.buttonView);
		// Runs after the popup is shown, so the recorded state matches what is on screen.
		this.activity.setPopup(StickersActivity.Popups.ColorPicker);
	}
}
