/*
 * Keeps the seasonal ticker aligned with the top of the grid's first visible child while position
 * 0 is on screen, and hides it once that row has scrolled away. Callbacks are ignored while the
 * recorded state is idle, so the fragment sets a non-idle state before calling onScroll directly.
 */
package com.norvenia.photolab.crop;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.norvenia.photolab.utils.DeviceUtils;

class TickerScrollListener implements AbsListView.OnScrollListener {

    final TemplateGridFragment fragment;
    /**
     * Last state reported by onScrollStateChanged; it starts out idle.
     */
    private int scrollState;

    TickerScrollListener(TemplateGridFragment fragment) {
        this.fragment = fragment;
        this.scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || fragment.ticker == null) {
            return;
        }
        // Position 0 is still on screen, so the ticker follows the top of the first visible child.
        if (firstVisibleItem <= 0) {
            int childCount = absListView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = absListView.getChildAt(i);
                if (view.getVisibility() == View.VISIBLE) {
                    Rect rect = new Rect();
                    view.getHitRect(rect);
                    // The child's top relative to the grid's top padding, e.g. a child at 40 px
                    // with 16 px padding puts the ticker at 24.
                    int offset = rect.top - fragment.gridView.getPaddingTop();
                    // setY exists only from Honeycomb on; before that, the RelativeLayout top
                    // margin moves the ticker instead.
                    if (DeviceUtils.isHoneycomb()) {
                        fragment.ticker.setY(offset);
                    } else {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragment.ticker.getLayoutParams();
                        layoutParams.topMargin = offset;
                        fragment.ticker.setLayoutParams(layoutParams);
                    }
                    if (fragment.ticker.getVisibility() != View.VISIBLE) {
                        fragment.ticker.setVisibility(View.VISIBLE);
                    }
                    // Only the first visible child positions the ticker.
                    return;
                }
            }
        } else {
            // Position 0 has scrolled out of view, so the ticker is hidden until it returns.
            if (fragment.ticker.getVisibility() != View.GONE) {
                fragment.ticker.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        this.scrollState = scrollState;
    }
}
