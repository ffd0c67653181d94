/*
 * Runs the main screen: bottom tabs and a category drawer both choose a Page, and changePage swaps
 * the matching fragment into content_frame. changePage also records the page, the selection and
 * the title state in the activity's intent. onSaveInstanceState adds the checked drawer row to the
 * same intent, so the intent doubles as the page state that CursorLoaderCallbacks and a later
 * onCreate read. Title, subtitle and icon are held in fields and pushed to the action bar by
 * updateActionBar. ensureSyncAccount creates the sync account when none exists and turns on
 * automatic sync for it.
 */
package com.norvenia.photolab.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.crop.TemplateGridFragment;
import com.norvenia.photolab.crop.TemplateGroupsFragment;
import com.norvenia.photolab.sync.AccountAuthenticator;
import com.norvenia.photolab.utils.AnalyticsHelper;

/**
 * The main screen: template pages chosen by the bottom tabs, and the category drawer.
 */
public class MainActivity extends SherlockFragmentActivity {
    static final String TAG = MainActivity.class.getSimpleName();

    boolean drawerClosed;
    DrawerLayout drawerLayout;
    ListView navigationList;
    RadioGroup navigationTabs;
    /**
     * Starts with a null cursor. The loader started in onCreate supplies the rows through
     * CursorLoaderCallbacks.
     */
    GroupCursorAdapter categoryAdapter;
    /**
     * These four hold the page's action bar state, which updateActionBar applies. actionBarIcon is
     * the fallback used when no drawable is set.
     */
    CharSequence actionBarTitle;
    CharSequence actionBarSubtitle;
    Drawable actionBarIconDrawable;
    int actionBarIcon;

    /**
     * Stays null when the layout has no drawer_layout, and every use checks for that.
     */
    private NavigationDrawerToggle drawerToggle;
    /**
     * Runs MainInitRunnable after onCreate returns, and delivers sync setup errors to
     * MainErrorRunnable.
     */
    private final Handler handler = new Handler();

    /**
     * Passed in intents both as the page extra and as a Parcelable. Each tab page carries the id
     * of its radio button.
     */
    public enum Page implements Parcelable {
        Popular(R.id.tabPopular),
        Favorites(R.id.tabFavorites),
        Seasonal(R.id.tabSeasonal),
        Groups(R.id.tabGroups),
        /**
         * Category has no tab; 0 marks it so getPage never returns it.
         */
        Category(0);

        public static final String EXTRA = "page";

        public static final Parcelable.Creator<Page> CREATOR = new PageParcelCreator();

        final int tabId;

        Page(int tabId) {
            this.tabId = tabId;
        }

        /**
         * The page of a tab, or null for an id that is no tab.
         */
        public static Page getPage(int radioButtonId) {
            for (Page page : values()) {
                // The tabId != 0 test keeps Category from matching an argument of 0.
                if (page.tabId != 0 && page.tabId == radioButtonId) {
                    return page;
                }
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so a parcelled page's meaning depends on the order of
            // the constants.
            dest.writeInt(ordinal());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navigationTabs = (RadioGroup) findViewById(R.id.navigationTabs);
        navigationList = (ListView) findViewById(R.id.navigationList);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Row 0 is the header, so the categories start at position 1.
        navigationList.addHeaderView(getLayoutInflater().inflate(R.layout.side_header, navigationList, false), null, false);
        // The header added above occupies row 0, so adapter row n appears at list position n + 1.
        categoryAdapter = new GroupCursorAdapter(this, null, 0);
        navigationList.setAdapter(categoryAdapter);
        navigationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        navigationList.setOnItemClickListener(new CategoryClickListener(this));

        actionBarIcon = R.drawable.ic_launcher;
        ActionBar bar = getSupportActionBar();
        // Without a drawer layout, the home button is not enabled and no toggle exists.
        if (drawerLayout != null) {
            drawerToggle = new NavigationDrawerToggle(this, this, drawerLayout, R.drawable.ic_drawer,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.setDrawerListener(drawerToggle);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        navigationTabs.setOnCheckedChangeListener(new NavigationCheckListener(this));
        // 99000 is the loader's id; the callbacks fill categoryAdapter and mark the current
        // category row.
        getSupportLoaderManager().initLoader(99000, null, new CursorLoaderCallbacks(this));

        // Only on a fresh start: after recreation, the fragment manager restores the shown page.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent.getBooleanExtra("notification", false)) {
                AnalyticsHelper.getTracker(this).a(new com.google.android.gms.analytics.f()
                        .a("ui_action")
                        .b("open_seasonal_notification")
                        .a());
            }
            // null when the intent has no page extra.
            Page page = intent.getParcelableExtra(Page.EXTRA);
            // A Category page opens only when a selection is also given; getIntExtra defaults to 1
            // here, though hasExtra guarantees the extra exists.
            if (page == Page.Category && intent.hasExtra("selection")) {
                changePage(Page.Category, TemplateGridFragment.createTitledArgs(this,
                        intent.getIntExtra("selection", 1), 0));
            } else {
                // A missing page, or a Category page without a selection, falls back to Popular.
                // Checking the tab runs the check listener set above.
                navigationTabs.check((page == null || page == Page.Category ? Page.Popular : page).tabId);
            }
        }

        // Posting defers the rest of the setup until the current message, including onCreate, has
        // finished.
        handler.post(new MainInitRunnable(this));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Called after restore so the drawer indicator matches whether the drawer is open.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The checked category row is kept in the intent, where CursorLoaderCallbacks looks for it.
        if (navigationTabs.getCheckedRadioButtonId() == -1) {
            // -1 means no tab is checked, so a category page is shown and its drawer row is worth
            // keeping.
            getIntent().putExtra("category_position", navigationList.getCheckedItemPosition());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The drawer toggle takes a platform MenuItem, which ActionBarSherlock does not pass on, so
     * the home button opens and closes the drawer here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a drawer, home falls through to the default handling.
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(navigationList)) {
                drawerLayout.closeDrawer(navigationList);
            } else {
                drawerLayout.openDrawer(navigationList);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void changePage(Page page, Bundle args) {
        Fragment fragment;
        Intent intent = getIntent();
        // Page is both a Serializable enum and a Parcelable, so the cast picks the Parcelable
        // overload of putExtra.
        intent.putExtra(Page.EXTRA, (Parcelable) page);
        // A row saved for an earlier category must not be applied to the new page.
        intent.removeExtra("category_position");
        actionBarSubtitle = null;
        actionBarIconDrawable = null;
        if (page == Page.Groups) {
            fragment = new TemplateGroupsFragment();
        } else {
            fragment = new TemplateGridFragment();
            // For tab pages, the args passed in are replaced with the fixed args of that tab. Only
            // Category and Groups keep what the caller passed, and Groups ignores it.
            if (page == Page.Popular) {
                args = TemplateGridFragment.popularArgs();
            } else if (page == Page.Favorites) {
                args = TemplateGridFragment.favoritesArgs();
            } else if (page == Page.Seasonal) {
                args = TemplateGridFragment.seasonalArgs();
            }
            fragment.setArguments(args);
        }
        if (page == Page.Category) {
            // Category needs non-null args here. The selection goes into the intent next to the
            // page, where onCreate reads it back.
            intent.putExtra("selection", args.getInt("selection"));
            actionBarTitle = args.getString(Intent.EXTRA_TITLE);
        } else {
            intent.removeExtra("selection");
            actionBarTitle = null;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
        // Applies the reset subtitle and icon, and the new title.
        updateActionBar();
    }

    /**
     * Opens a group's page from outside the drawer and checks its row there.
     */
    public void showCategory(int groupId, Bundle args) {
        // Clearing the tabs makes onSaveInstanceState keep the category row in the intent.
        navigationTabs.clearCheck();
        changePage(Page.Category, args);
        if (categoryAdapter.getCursor() != null) {
            // Reapplying the current cursor lets the drawer mark the new category's row. When no
            // cursor has loaded yet, the loader's own callback does this later.
            new CursorLoaderCallbacks(this).applyCursor(null, categoryAdapter.getCursor());
        }
    }

    public void setActionBarTitles(String title, String subtitle) {
        actionBarTitle = title;
        actionBarSubtitle = subtitle;
        updateActionBar();
    }

    public void setActionBarIcon(BitmapDrawable icon) {
        actionBarIconDrawable = icon;
        updateActionBar();
    }

    /**
     * Shows the page's title, subtitle and icon, unless the open drawer shows the app's.
     */
    private void updateActionBar() {
        // While the drawer is open, the fields are still updated but not shown. A later call shows
        // them.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationList)) {
            return;
        }
        ActionBar bar = getSupportActionBar();
        if (actionBarTitle != null) {
            bar.setTitle(actionBarTitle);
        } else {
            bar.setTitle(R.string.app_name);
        }
        // A null subtitle removes the one shown before.
        bar.setSubtitle(actionBarSubtitle);
        if (actionBarIconDrawable != null) {
            bar.setIcon(actionBarIconDrawable);
        } else {
            bar.setIcon(actionBarIcon);
        }
    }

    /**
     * Makes sure the app's sync account exists and that the seasonal feed syncs for it.
     */
    void ensureSyncAccount() {
        try {
            String type = getString(R.string.account_type);
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccountsByType(type);
            Account account;
            // When no account of this type exists, the authenticator creates one, and its name is
            // taken from the returned bundle.
            if (accounts.length == 0) {
                Bundle result = new AccountAuthenticator(this).addAccount(null, type, null, null, null);
                account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), type);
            } else {
                // With several accounts, only the first one is configured.
                account = accounts[0];
            }
            String authority = getString(R.string.sync_authority);
            // 1 marks the account as syncable for the authority.
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
        } catch (Exception e) {
            // Any failure, including a missing account name, is reported through the handler
            // instead of being thrown from here.
            handler.post(new MainErrorRunnable(this, e));
        }
    }

    /**
     * Adds the app's account and answers as an authenticator's addAccount does once the account
     * exists: its name and type.
     */
    public static Bundle createAccountBundle(Context context) {
        Account account = new Account(context.getString(R.string.app_name), context.getString(R.string.account_type));
        // Null password and user data; addAccountExplicitly returns false when the account already
        // exists, and the bundle is built either way.
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }
}
