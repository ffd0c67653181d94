/*
 * Receives sticker events from StickersImageView: focus, tap, double tap, unfocus and removal of a
 * single sticker, plus a general notice that the set changed.
 */
package com.norvenia.photolab.controls;

/**
 * 
 * Sticker selector listener<br />
 *
 */
public interface OnStickerStateChangeListener {

    void onStickersChanged();

    void onStickerFocused(StickerBorderDrawable sticker);

    void onStickerTapped(StickerBorderDrawable sticker);

    void onStickerDoubleTapped(StickerBorderDrawable sticker);

    void onStickerUnfocused(StickerBorderDrawable sticker);

    void onStickerRemoved(StickerBorderDrawable sticker);

}
