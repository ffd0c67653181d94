/*
 * Opens the photo chooser for a tapped template, passing the template's uid, title, maximum count
 * and face and animated flags read from its cursor row. Before that, it sends an event through the
 * tracker from AnalyticsHelper.
 */
package com.norvenia.photolab.crop;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.utils.AnalyticsHelper;

public class TemplateClickListener implements AdapterView.OnItemClickListener {
    /**
     * Page selection code; it is used only to pick the category name.
     */
    private final int selection;

    public TemplateClickListener(int selection) {
        this.selection = selection;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Context context = view.getContext();
        // The adapter item is the cursor moved to the tapped row, so every read below applies to
        // that row.
        Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
        String title = cursor.getString(1);

        com.google.android.gms.analytics.f builder = new com.google.android.gms.analytics.f();
        AnalyticsHelper.getTracker(context).a(builder.a("template_selected").b(AnalyticsHelper.getCategoryName(selection)).c(title).a());

        Intent intent = new Intent(context.getApplicationContext(), PhotoChooserActivity.class);
        // Column 0 is read as a long here, although the adapters read it as an int.
        intent.putExtra(Intent.EXTRA_UID, cursor.getLong(0));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra("max", cursor.getInt(2));
        // Only a column value of exactly 1 becomes true; any other value gives false.
        intent.putExtra("is_face_detect", cursor.getInt(3) == 1);
        intent.putExtra("is_animated", cursor.getInt(5) == 1);
        context.startActivity(intent);
    }

}
