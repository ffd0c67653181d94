package com.norvenia.photolab.crop;

/**
 * Page and flags are fixed at construction; the pager only moves when run() is called.
 */
class DelayedPageLoad implements Runnable {
    final PageHost host;
    final int page;
    final int flags;

    DelayedPageLoad(PageHost host, int page, int flags) {
        this.host = host;
        this.page = page;
        this.flags = flags;
    }

    @Override
    public void run() {
        host.owner.pager.moveTo(page, flags, 0);
    }
}
