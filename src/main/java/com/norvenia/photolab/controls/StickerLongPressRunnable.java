/*
 * Runs after the long-press timeout and focuses the held sticker only if the view's pressTime
 * still equals the captured one. Any touch that resets or replaces pressTime therefore cancels the
 * press.
 */
package com.norvenia.photolab.controls;

import com.norvenia.photolab.utils.TextSticker;

class StickerLongPressRunnable implements Runnable {

    final StickersImageView view;
    private final long pressTime;
    private final StickerBorderDrawable border;

    public StickerLongPressRunnable(StickersImageView view, long pressTime, StickerBorderDrawable border) {
        this.view = view;
        this.pressTime = pressTime;
        this.border = border;
    }

    @Override
    public void run() {
        if (pressTime == view.pressTime) {
            final TextSticker sticker = border.getSticker();
            if (!sticker.isActive() && border.containsPoint(view.lastPoint.x, view.lastPoint.y)) {
                view.deselectFocusedSticker(true, false);
                sticker.setState(TextSticker.State.FOCUSE);
                // After the deselect, the front sticker is inactive unless it is this one, so a
                // lower sticker is moved to the front, where focus is read.
                if (view.getFocusedSticker() != border) {
                    view.stickers.remove(border);
                    view.stickers.addFirst(border);
                }

                if (view.stickerListener != null)
                    view.stickerListener.onStickerFocused(border);

                border.updateTextPath();
                view.invalidate();
            }
            view.pressTime = -1L;
        }
    }
}
