/*
 * Reacts to a navigation tab becoming checked in MainActivity. It unchecks any drawer list row,
 * marks the drawer closed and closes it, and maps the tab id to a Page. It then passes the page
 * name to the analytics tracker and switches to that page.
 */
package com.norvenia.photolab.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvenia.photolab.utils.AnalyticsHelper;

class NavigationCheckListener implements RadioGroup.OnCheckedChangeListener {
    final MainActivity activity;

    NavigationCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // RadioGroup.clearCheck reports -1, so clearing the tabs from the category listener does
        // nothing here.
        if (checkedId >= 0) {
            View child = group.findViewById(checkedId);

            if (child instanceof RadioButton) {
                // Only a button that is actually checked switches the page.
                if (((RadioButton) child).isChecked()) {
                    int checked = activity.navigationList.getCheckedItemPosition();
                    if (checked != ListView.INVALID_POSITION) {
                        activity.navigationList.setItemChecked(checked, false);
                    }
                    activity.drawerClosed = true;
                    if (activity.drawerLayout != null) {
                        activity.drawerLayout.closeDrawer(activity.navigationList);
                    }

                    MainActivity.Page page = MainActivity.Page.getPage(checkedId);

                    // Every tab id must map to a Page. An unmapped id throws instead of leaving
                    // the page unchanged.
                    if (page == null) {
                        throw new UnsupportedOperationException("Navigation tab checked: " + checkedId);
                    }

                    AnalyticsHelper.getTracker(activity).a(new com.google.android.gms.analytics.f()
                            .a("ui_action")
                            .b("navbar_item_selected")
                            .c(page.name())
                            .a());
                    activity.changePage(page, null);
                }
            }
        }
    }
}
