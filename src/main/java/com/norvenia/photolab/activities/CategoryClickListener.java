/*
 * Opens the Category page for a tapped navigation-drawer row. It first marks the drawer closed and
 * closes it, and unchecks the tab group so that only the category shows as selected.
 */
package com.norvenia.photolab.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.norvenia.photolab.crop.TemplateGridFragment;

class CategoryClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    CategoryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.drawerClosed = true;
        if (activity.drawerLayout != null) {
            activity.drawerLayout.closeDrawer(activity.navigationList);
        }
        activity.navigationTabs.clearCheck();

        // The clicked item is read as a Cursor. The page arguments are built from the row id and
        // from column 4 of that row.
        Bundle args = TemplateGridFragment.createTitledArgs(view.getContext(),
                (int) id, ((Cursor) parent.getItemAtPosition(position)).getInt(4));
        activity.changePage(MainActivity.Page.Category, args);
    }
}
