package com.norvenia.photolab.activities;

import com.norvenia.photolab.controls.OnStickerStateChangeListener;
import com.norvenia.photolab.controls.StickerBorderDrawable;
import com.norvenia.photolab.utils.TextSticker;

/**
 * Reacts to sticker view events: a change hides the button menu, focus shows it with the sticker's
 * color, and a double tap moves focus and opens the text editor.
 */
class StickerSelectionListener implements OnStickerStateChangeListener
{
	final StickersActivity activity;

	StickerSelectionListener(final StickersActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onStickersChanged()
	{
		this.activity.hideButtonMenu();
	}

	@Override
	public void onStickerTapped(final StickerBorderDrawable drawable)
	{
	}

	@Override
	public void onStickerDoubleTapped(final StickerBorderDrawable drawable)
	{
		TextSticker sticker = drawable.getSticker();
		// Only an inactive sticker takes focus here; a double tap on an active one goes straight
		// to the editor.
		if (!sticker.isActive())
		{
			final StickerBorderDrawable currentDrawable = this.activity.stickersView.getFocusedSticker();
			if (currentDrawable != null)
			{
				sticker = currentDrawable.getSticker();
				// The old focused sticker is cleared before the new one is focused, and the view
				// is redrawn once after both are updated.
				sticker.setState(TextSticker.State.NONE);
				currentDrawable.updateTextPath();
			}

			sticker = drawable.getSticker();
			sticker.setState(TextSticker.State.FOCUSE);
			drawable.updateTextPath();
			this.activity.stickersView.invalidate();
		}

		this.activity.showTextEditor();
	}

	@Override
	public void onStickerFocused(final StickerBorderDrawable drawable)
	{
		final TextSticker sticker = drawable.getSticker();
		// The swatch is synced to the newly focused sticker before the menu is shown.
		this.activity.colorView.setBackgroundColor(sticker.getTextColor());
		this.activity.showButtonMenu();
	}

	@Override
	public void onStickerUnfocused(final StickerBorderDrawable drawable)
	{
	}

	@Override
	public void onStickerRemoved(final StickerBorderDrawable drawable)
	{
	}
}
