/*
 * Loads the category cursor for MainActivity's navigation drawer and restores which row is
 * checked. onCreateLoader builds a PhotoCursorLoader over a TemplateDao for a single loader id.
 * onLoadFinished hands the result to applyCursor, which picks a position, swaps the cursor into
 * categoryAdapter and only then checks the row. onLoaderReset detaches the cursor from the
 * adapter.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.loader.PhotoCursorLoader;
import com.norvenia.photolab.utils.ErrorDisplay;

class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    final MainActivity activity;

    CursorLoaderCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 99000 is served; any other id returns null.
        switch (id) {
            case 99000: {
                return new PhotoCursorLoader(activity, new TemplateDao(activity));
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        applyCursor(cursorLoader, cursor);
    }

    public void applyCursor(Loader<Cursor> loader, Cursor cursor) {
        // Any failure while reading the cursor or updating the list is shown as an error toast
        // instead of propagating.
        try {
            // A null, closed or empty cursor leaves the adapter and the checked row untouched.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                int position = ListView.INVALID_POSITION;
                Intent intent = activity.getIntent();

                // A row is chosen only while no navigation tab is checked. Otherwise position
                // stays INVALID_POSITION and no row gets checked.
                if (activity.navigationTabs.getCheckedRadioButtonId() == -1) {
                    // An already checked row takes priority over the intent extras. Its choice is
                    // cleared here and set again after the swap below. Next comes the
                    // "category_position" extra, then a search for the "selection" id.
                    position = activity.navigationList.getCheckedItemPosition();
                    if (position != ListView.INVALID_POSITION) {
                        activity.navigationList.clearChoices();
                    } else if (intent.hasExtra("category_position")) {
                        position = intent.getIntExtra("category_position", -1);
                    } else if (intent.hasExtra("selection")) {
                        int id = activity.getIntent().getIntExtra("selection", -1);

                        // list positions of the categories start after the first item
                        int i = 1;
                        do {
                            long catId = cursor.getLong(0);

                            if (id == catId) {
                                // If the matching row is already checked, position stays invalid
                                // and the existing check is left as it is.
                                if (i != activity.navigationList.getCheckedItemPosition()) {
                                    position = i;
                                }

                                break;
                            }
                            i++;
                        } while (cursor.moveToNext());
                    }
                }

                // The cursor is swapped in before setItemChecked so that the list holds the rows
                // being checked.
                activity.categoryAdapter.swapCursor(cursor);

                if (position != ListView.INVALID_POSITION) {
                    activity.navigationList.setItemChecked(position, true);
                }
            }
        } catch (Throwable th) {
            ErrorDisplay.showErrorToast(activity, MainActivity.TAG, th);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        activity.categoryAdapter.swapCursor(null);
    }
}
