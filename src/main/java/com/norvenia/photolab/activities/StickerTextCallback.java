/*
 * Handles the text editor's results for stickers: cancelling with nothing to edit closes the
 * screen, and entered text adds, changes, or removes a sticker.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Parcelable;

import com.norvenia.photolab.controls.StickerBorderDrawable;
import com.norvenia.photolab.crop.TextEntryListener;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.TextSticker;

class StickerTextCallback implements TextEntryListener
{
	final StickersActivity activity;

	StickerTextCallback(final StickersActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancelled()
	{
		// On API 17 and up a destroyed activity is also skipped, and the version check runs first.
		if (this.activity.isFinishing() || DeviceUtils.isJellyBeanMr1() && this.activity.isDestroyed())
			return;
		
		// The activity finishes only when the view holds no stickers and the intent passed none,
		// so a cancelled first entry exits.
		if (this.activity.stickersView.getStickersCount() == 0)
		{
			final Parcelable[] stickerParcels = this.activity.getIntent().getParcelableArrayExtra(TextSticker.NAME);
			if (stickerParcels == null || stickerParcels.length == 0)
				this.activity.finish();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onTextEntered(final String textArg)
	{
		if (this.activity.isFinishing() || DeviceUtils.isJellyBeanMr1() && this.activity.isDestroyed())
			return;
		
		final StickerBorderDrawable drawable = this.activity.stickersView.getFocusedSticker();
		// With no focused sticker, non-empty trimmed text adds a new sticker, while null or blank
		// text adds nothing.
		if (drawable == null)
		{
			if (textArg == null)
				return;
			
			final String text = textArg.trim();
			if (text.length() > 0)
				this.activity.stickersView.addTextSticker(text);
		}
		else
		{
			final TextSticker sticker = drawable.getSticker();
			final String text = (textArg == null) ? null : textArg.trim();
			if (text != null && text.length() > 0)
			{
				// The sticker is rebuilt and redrawn only when the trimmed text differs, so "Hi "
				// over "Hi" does nothing.
				if (!sticker.getText().equals(text))
				{
					sticker.setText(text);
					drawable.updateTextPath();
					this.activity.stickersView.invalidate();
				}
			}
			else
			{
				// empty text removes the focused sticker
				this.activity.stickersView.removeFocusedSticker();
			}
		}
	}
}
