/*
 * Forwards each int value reported by a color control to the held picker so the picker shows that
 * color.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.controls.OnIntValueListener;
import com.norvenia.photolab.controls.SVColorPicker;

class ColorPickerListener implements OnIntValueListener
{
	final StickersActivity activity;
	final SVColorPicker picker;
	
	ColorPickerListener(final StickersActivity activity, final SVColorPicker picker)
	{
		this.activity = activity;
		this.picker = picker;
	}

	@Override
	public void onIntValueChanged(final int value)
	{
		// The value is applied as is, with no range or alpha check.
		this.picker.setColor(value);
	}
}
