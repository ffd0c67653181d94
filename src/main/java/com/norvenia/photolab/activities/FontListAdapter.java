/*
 * Lists the available fonts for a popup picker, one row per font index from FontLoader. Each row
 * shows the sample text "Abcd" in its typeface, and the row whose id equals selectedId gets a
 * highlight background. getMaxItemWidth renders every row off screen so the caller can size the
 * popup. The index list is fixed at construction, so observer registration does nothing and
 * isEmpty returns false.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.utils.FontLoader;

public class FontListAdapter implements ListAdapter {
    public static final String TAG = FontListAdapter.class.getName();

    private final Context context;
    private final int[] fontIds;
    protected final LayoutInflater inflater;
    private final int selectedId;

    public FontListAdapter(Context context, int selectedId) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fontIds = FontLoader.getFontIndices(context);
        this.selectedId = selectedId;
    }

    /**
     * Measures each row with unspecified specs inside a throwaway FrameLayout, reusing one view as
     * the convertView. It returns the widest measured width, or 0 when there are no fonts.
     */
    public int getMaxItemWidth() {
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final FrameLayout parent = new FrameLayout(context);
        View view = null;
        int max = 0;

        for (int i = getCount() - 1; i >= 0; i--) {
            view = getView(i, view, parent);
            view.measure(widthMeasureSpec, heightMeasureSpec);
            max = Math.max(max, view.getMeasuredWidth());
        }

        return  max;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public int getCount() {
        return fontIds.length;
    }

    @Override
    public Object getItem(int i) {
        // Item ids are the font indices, so the typeface is looked up by the same index that the
        // row's id reports.
        final long id = getItemId(i);
        return FontLoader.getTypeface(context, (int) id);
    }

    @Override
    public long getItemId(int i) {
        return fontIds[i];
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Rows are recycled: a supplied view is reused as is. For that reason its typeface, text
        // and background are all set again on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.popup_menu_list_item, viewGroup, false);
        }

        final Typeface typeface = (Typeface) getItem(i);
        final TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTypeface(typeface);
        textView.setText("Abcd");

        // Every other row passes 0, which clears a highlight left on a reused view. With no
        // focused sticker the activity passes -1 as selectedId.
        final int resId = getItemId(i) == selectedId ? R.drawable.abs__list_selector_background_transition_holo_light : 0;
        view.setBackgroundResource(resId);

        return view;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
