/*
 * Handles taps on the template group grid. It reads the tapped row's group id and its count of new
 * templates, builds titled arguments with TemplateGridFragment.createTitledArgs, and asks the
 * hosting MainActivity to show that category.
 */
package com.norvenia.photolab.crop;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.norvenia.photolab.activities.MainActivity;

class GroupItemClickListener implements AdapterView.OnItemClickListener {
    final TemplateGroupsFragment fragment;

    GroupItemClickListener(TemplateGroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FragmentActivity activity = fragment.getActivity();

        // Any other host fails fast, because only MainActivity offers showCategory.
        if (!(activity instanceof MainActivity)) {
            throw new IllegalStateException("This fragment must be contained in a "
                    + MainActivity.class.getSimpleName());
        }

        // The adapter's row id is used as the group id, narrowed to int.
        final int groupId = (int) id;
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        // Column index 4 of the group cursor holds its count of new templates.
        final int newCount = cursor.getInt(4);

        final Bundle params = TemplateGridFragment.createTitledArgs(activity, groupId, newCount);
        ((MainActivity) activity).showCategory(groupId, params);
    }
}
