/*
 * Switches the action bar between the app's own title and the current page's decoration as the
 * navigation drawer opens and closes. Opening shows the app name and launcher icon, clears the
 * subtitle and passes an event to the tracker. Closing restores the title, subtitle and icon held
 * in MainActivity's actionBar fields.
 */
package com.norvenia.photolab.activities;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.utils.AnalyticsHelper;

class NavigationDrawerToggle extends ActionBarDrawerToggle {
    final MainActivity activity;

    NavigationDrawerToggle(MainActivity activity,
                           Activity actionBarActivity, DrawerLayout drawerLayout,
                           int drawerImageRes,
                           int openDrawerContentDescRes,
                           int closeDrawerContentDescRes) {
        super(actionBarActivity, drawerLayout, drawerImageRes, openDrawerContentDescRes,
                closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        ActionBar bar = activity.getSupportActionBar();
        // The subtitle is always restored, even when it is null; the title is restored only when
        // one is set.
        bar.setSubtitle(activity.actionBarSubtitle);
        if (activity.actionBarTitle != null) {
            bar.setTitle(activity.actionBarTitle);
        }
        // A drawable icon takes precedence over a resource id. With neither a drawable nor a
        // positive resource id, the launcher icon set on opening stays.
        if (activity.actionBarIconDrawable != null) {
            bar.setIcon(activity.actionBarIconDrawable);
        } else if (activity.actionBarIcon > 0) {
            bar.setIcon(activity.actionBarIcon);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        ActionBar bar = activity.getSupportActionBar();
        bar.setTitle(R.string.app_name);
        bar.setSubtitle(null);
        bar.setIcon(R.drawable.ic_launcher);
        AnalyticsHelper.getTracker(drawerView.getContext()).a(new com.google.android.gms.analytics.f()
                .a("ui_action")
                .b("navbar_open")
                .a());
    }
}
