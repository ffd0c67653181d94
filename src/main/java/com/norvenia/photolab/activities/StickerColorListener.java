/*
 * Applies a chosen color to the focused text sticker, its color swatch, and the stickers view.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.controls.OnIntValueListener;
import com.norvenia.photolab.controls.StickerBorderDrawable;
import com.norvenia.photolab.utils.TextSticker;

class StickerColorListener implements OnIntValueListener
{
	final StickersActivity activity;
	final TextSticker sticker;
	final StickerBorderDrawable drawable;

	StickerColorListener(final StickersActivity activity, final TextSticker sticker, final StickerBorderDrawable drawable)
	{
		this.activity = activity;
		this.sticker = sticker;
		this.drawable = drawable;
	}

	@Override
	public void onIntValueChanged(final int value)
	{
		// The swatch is updated together with the sticker so the button shows the color just
		// applied.
		this.activity.colorView.setBackgroundColor(value);
		this.sticker.setTextColor(value);
		// The text path is rebuilt after the color change so the drawable does not draw with stale
		// data, and the view is redrawn last.
		this.drawable.updateTextPath();
		this.activity.stickersView.invalidate();
	}
}
