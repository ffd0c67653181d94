/*
 * Stand-in for the HListView library's HListView (it.sephiroth.android.library.widget), which no
 * registry serves: a small working horizontal list. It shows the adapter's rows side by side,
 * reuses row views, scrolls by dragging, reports taps on enabled rows to the item click listener,
 * keeps one checked row, and jumps to a position (its "smooth" scrolls jump without animation).
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /** Left edge of the first child relative to the left padding: 0 or less once laid out. */
    private int firstLeft;
    /** A position to show at the right edge on the next layout, or INVALID_POSITION. */
    private int alignEndPosition = INVALID_POSITION;
    private boolean dataChanged;
    private int checkedPosition = INVALID_POSITION;
    /** Rows are marked activated only once setItemChecked has been called. */
    private boolean choiceInUse;

    /** Row views off screen, by view type, given back to the adapter as convert views. */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
    private final Map<View, Integer> viewTypes = new HashMap<View, Integer>();

    private final int touchSlop;
    private boolean touching;
    private boolean dragging;
    private float downX;
    private float lastX;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /** Drops every row view, shown or kept for reuse, and starts at the first item. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        removeAllViewsInLayout();
        scrap.clear();
        viewTypes.clear();
        firstPosition = 0;
        firstLeft = 0;
        alignEndPosition = INVALID_POSITION;
        checkedPosition = INVALID_POSITION;
        dataChanged = true;
        requestLayout();
        invalidate();
    }

    /** Shows the given position as the first one. */
    public void setSelection(int position) {
        smoothScrollToPositionFromLeft(position, 0, 0);
    }

    /** Shows the given position with its left edge at offset pixels from the list's left edge. */
    public void smoothScrollToPositionFromLeft(int position, int offset, int duration) {
        firstPosition = position;
        firstLeft = offset;
        alignEndPosition = INVALID_POSITION;
        requestLayout();
        invalidate();
    }

    /**
     * Brings the position into view: one before the first shown becomes the first, one past the
     * last shown becomes the last. Positions past the end mean the last item.
     */
    public void smoothScrollToPosition(int position) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        position = Math.max(0, Math.min(position, count - 1));
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int index = position - firstPosition;
        if (index >= 0 && index < getChildCount()) {
            View child = getChildAt(index);
            if (child.getLeft() >= left && child.getRight() <= right) {
                return;
            }
        }
        if (position <= firstPosition) {
            setSelection(position);
        } else {
            alignEndPosition = position;
            requestLayout();
            invalidate();
        }
    }

    public void setItemChecked(int position, boolean value) {
        choiceInUse = true;
        if (value) {
            checkedPosition = position;
        } else if (checkedPosition == position) {
            checkedPosition = INVALID_POSITION;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setActivated(firstPosition + i == checkedPosition);
        }
    }

    /** A click also moves the checked row, once rows are checked at all. */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (choiceInUse) {
            setItemChecked(position, true);
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getSuggestedMinimumWidth();
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // As tall as the first row.
            int rowHeight = 0;
            if (getChildCount() > 0) {
                rowHeight = getChildAt(0).getMeasuredHeight();
            } else if (getCount() > 0) {
                View row = obtainView(0, null);
                measureRow(row, height - getPaddingTop() - getPaddingBottom(), heightMode == MeasureSpec.UNSPECIFIED);
                rowHeight = row.getMeasuredHeight();
                addScrap(row);
            }
            int wanted = Math.max(getSuggestedMinimumHeight(), rowHeight + getPaddingTop() + getPaddingBottom());
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows();
    }

    /**
     * Lays the rows out from firstPosition and firstLeft. Rows still at their position are kept
     * unless the data changed; the end of the list never stops short of the right edge while items
     * are hidden on the left.
     */
    private void layoutRows() {
        SparseArray<View> active = new SparseArray<View>();
        for (int i = 0; i < getChildCount(); i++) {
            active.put(firstPosition + i, getChildAt(i));
        }
        removeAllViewsInLayout();
        if (dataChanged) {
            for (int i = 0; i < active.size(); i++) {
                addScrap(active.valueAt(i));
            }
            active.clear();
            dataChanged = false;
        }

        int count = getCount();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        if (count == 0 || right <= left) {
            for (int i = 0; i < active.size(); i++) {
                addScrap(active.valueAt(i));
            }
            if (count == 0) {
                firstPosition = 0;
                firstLeft = 0;
            }
            return;
        }

        int x;
        if (alignEndPosition != INVALID_POSITION) {
            firstPosition = Math.min(alignEndPosition, count - 1);
            View row = addRow(firstPosition, 0, active);
            x = right - row.getMeasuredWidth();
            alignEndPosition = INVALID_POSITION;
        } else {
            firstPosition = Math.max(0, Math.min(firstPosition, count - 1));
            x = left + firstLeft;
        }
        // Rows to the right edge.
        int end = x + totalWidth();
        int next = firstPosition + getChildCount();
        while (end < right && next < count) {
            end += addRow(next++, getChildCount(), active).getMeasuredWidth();
        }
        if (next == count && end < right) {
            x += right - end;
        }
        // Rows hidden on the left come back while the first one starts right of the left edge.
        while (x > left && firstPosition > 0) {
            firstPosition--;
            x -= addRow(firstPosition, 0, active).getMeasuredWidth();
        }
        if (x > left) {
            x = left;
        }
        // Rows wholly past the left edge go.
        while (getChildCount() > 1 && x + getChildAt(0).getMeasuredWidth() <= left) {
            View gone = getChildAt(0);
            x += gone.getMeasuredWidth();
            removeViewInLayout(gone);
            addScrap(gone);
            firstPosition++;
        }

        int top = getPaddingTop();
        int cx = x;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(cx, top, cx + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            cx += child.getMeasuredWidth();
        }
        firstLeft = x - left;
        for (int i = 0; i < active.size(); i++) {
            addScrap(active.valueAt(i));
        }
    }

    private int totalWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    /** Adds the row for the position at the child index, measured, and returns it. */
    private View addRow(int position, int index, SparseArray<View> active) {
        View row = active.get(position);
        if (row != null) {
            active.remove(position);
        } else {
            row = obtainView(position, active);
        }
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        addViewInLayout(row, index, params, true);
        measureRow(row, getHeight() - getPaddingTop() - getPaddingBottom(), false);
        row.setActivated(choiceInUse && position == checkedPosition);
        return row;
    }

    private View obtainView(int position, SparseArray<View> active) {
        int type = adapter.getItemViewType(position);
        View convertView = null;
        ArrayList<View> views = type >= 0 ? scrap.get(type) : null;
        if (views != null && !views.isEmpty()) {
            convertView = views.remove(views.size() - 1);
        }
        View row = adapter.getView(position, convertView, this);
        if (convertView != null && row != convertView) {
            addScrap(convertView);
        }
        if (active != null) {
            // A row the adapter handed back while it is still kept for another position is taken
            // from there.
            int kept = active.indexOfValue(row);
            if (kept >= 0) {
                active.removeAt(kept);
            }
        }
        viewTypes.put(row, type);
        return row;
    }

    private void measureRow(View row, int height, boolean unboundedHeight) {
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        int widthSpec = params.width >= 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (params.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (unboundedHeight) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height),
                    params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        row.measure(widthSpec, heightSpec);
    }

    private void addScrap(View row) {
        Integer type = viewTypes.remove(row);
        if (type == null || type < 0) {
            return;
        }
        ArrayList<View> views = scrap.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            scrap.put(type, views);
        }
        views.add(row);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Moves the rows by dx pixels (positive to the right), within the ends of the list. */
    private void scrollRowsBy(int dx) {
        if (getChildCount() == 0 || dx == 0) {
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        if (firstPosition == 0) {
            dx = Math.min(dx, Math.max(0, left - getChildAt(0).getLeft()));
        }
        if (firstPosition + getChildCount() == getCount()) {
            dx = Math.max(dx, Math.min(0, right - getChildAt(getChildCount() - 1).getRight()));
        }
        if (dx != 0) {
            firstLeft = getChildAt(0).getLeft() - left + dx;
            layoutRows();
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                touching = true;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                touching = true;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    break;
                }
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                if (dragging) {
                    int dx = (int) (ev.getX() - lastX);
                    lastX += dx;
                    scrollRowsBy(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touching && !dragging) {
                    clickAt((int) ev.getX());
                }
                touching = false;
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void clickAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                int position = firstPosition + i;
                if (adapter != null && adapter.isEnabled(position)) {
                    performItemClick(child, position, adapter.getItemId(position));
                }
                return;
            }
        }
    }
}
