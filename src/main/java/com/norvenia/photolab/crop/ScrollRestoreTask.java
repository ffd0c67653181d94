/*
 * Posted after the recent list is rebuilt to scroll back to the saved first position at its saved
 * left offset; duration 0 makes the jump immediate.
 */
package com.norvenia.photolab.crop;

class ScrollRestoreTask implements Runnable {

    final RecentScrollListener listener;
    final int position;
    final int offset;

    ScrollRestoreTask(RecentScrollListener listener, int position, int offset) {
        this.listener = listener;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public void run() {
        listener.list.smoothScrollToPositionFromLeft(position, offset, 0);
    }
}
