/*
 * Tests that drive MainActivity under Robolectric over the templates bundled with the app. Each
 * test starts the activity from a launcher intent through launch, then reads the page fragment in
 * content_frame, its grid, the drawer list and the action bar through small static helpers. Grid
 * and drawer rows come from loaders and arrive after the first looper pass, so checks on them go
 * through waitUntil. That helper keeps polling for up to ten seconds and idles the main looper
 * between polls. The template data and the DbHelper singleton persist across tests, so
 * resetTemplates runs before each one.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.PhotoChooserActivity;
import com.norvenia.photolab.crop.TemplateGridFragment;
import com.norvenia.photolab.crop.TemplateGroupsFragment;
import com.norvenia.photolab.db.TemplateDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen, started as the launcher starts it, over the templates of assets/db.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The database helper outlives a test, so each starts without favourites or synced seasonals. */
    @Before
    public void resetTemplates() {
        // Clears each favourite row by row; column 0 of each favourite row is read as the template
        // id that setFavorite takes.
        TemplateDao dao = new TemplateDao(RuntimeEnvironment.getApplication());
        try (Cursor favorites = dao.queryFavorites()) {
            while (favorites.moveToNext()) {
                dao.setFavorite(favorites.getLong(0), false);
            }
        }
        dao.replaceSeasonal(null);
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in order; the idle that follows
     * runs whatever those callbacks posted, such as fragment transactions, before any assertion.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER and an explicit class, as a home screen starts the app.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * The condition is checked before the first idle, so a condition that already holds returns at
     * once without running the looper.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop; the deadline is ten seconds
                // after the call.
                fail("timed out");
            }
            // Idling delivers results that background loaders posted to the main thread; the 5 ms
            // sleep gives those threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt becomes a test failure rather than letting the wait run on.
                throw new AssertionError(e);
            }
        }
    }

    static Fragment page(MainActivity activity) {
        // findFragmentById returns null when no fragment sits in the frame, and the helpers below
        // would then throw.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static int selection(MainActivity activity) {
        Fragment page = page(activity);
        // Fails on the groups page, which is not a TemplateGridFragment and so has no selection
        // argument to read.
        assertTrue(page instanceof TemplateGridFragment);
        return page.getArguments().getInt("selection");
    }

    static GridView grid(MainActivity activity) {
        // The groups page's root is its grid (the fragment manager wraps it).
        View root = page(activity).getView();
        // Grid pages hold a view with id gridView; when that lookup finds nothing, the first child
        // of the page root is used, which is where the groups page keeps its grid.
        View grid = root.findViewById(R.id.gridView);
        return (GridView) (grid != null ? grid : ((ViewGroup) root).getChildAt(0));
    }

    /** The ids of the grid's rows once its loader has delivered them. */
    static List<Long> shownIds(MainActivity activity, int count) {
        // The wait needs both an adapter and the exact row count, so a wrong expected count ends
        // in a timeout. shownIds(activity, 0) just waits for an empty adapter to be set.
        waitUntil(() -> grid(activity).getAdapter() != null && grid(activity).getAdapter().getCount() == count);
        // The adapter is read again after the wait, so the ids come from the same adapter that
        // passed the count check.
        ListAdapter adapter = grid(activity).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    static void clickItem(AdapterView<?> view, int position) {
        // A fresh row view is built with getView(position, null, view), so the click does not
        // depend on the row being laid out. performItemClick hands the listener that view, the
        // position and the adapter's id.
        View child = view.getAdapter().getView(position, null, view);
        view.performItemClick(child, position, view.getAdapter().getItemId(position));
        // Runs whatever the click listener posted, such as a page switch, before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CharSequence title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle();
    }

    static CharSequence subtitle(MainActivity activity) {
        // Returns null when no subtitle is set, which drawerCategoryShowsItsTemplates expects
        // after going back to a tab.
        return activity.getSupportActionBar().getSubtitle();
    }

    @Test
    public void startShowsPopularTemplates() {
        MainActivity activity = launch(launcherIntent()).get();

        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.navigationTabs);
        assertEquals(R.id.tabPopular, tabs.getCheckedRadioButtonId());
        assertEquals(10001, selection(activity));
        // The order matters: a change to how the popular page sorts its rows breaks this list even
        // when the same five templates are shown.
        assertEquals(Arrays.asList(101L, 201L, 301L, 103L, 302L), shownIds(activity, 5));
        assertEquals(activity.getString(R.string.app_name), title(activity));
        // The drawer lists every group of db.sql, one per group name, after its header row.
        ListView drawer = (ListView) activity.findViewById(R.id.navigationList);
        // The header row counts as one, so four group names would give five rows.
        waitUntil(() -> drawer.getCount() == 1 + activity.getResources().getStringArray(R.array.group_names).length);
    }

    @Test
    public void oldDatabaseWhoseUpgradeFailsIsRebuilt() throws Exception {
        // As after an update: a version 6 database whose templates table predates is_favorite, so
        // the upgrade's favourites copy fails; the next process's helper opens it.
        Context context = RuntimeEnvironment.getApplication();
        // Closes the live helper and nulls its static instance field through reflection. The next
        // database access then builds a new helper that opens the file from disk, as a new process
        // would.
        java.lang.reflect.Field helper = Class.forName("com.norvenia.photolab.db.DbHelper").getDeclaredField("instance");
        helper.setAccessible(true);
        ((SQLiteOpenHelper) helper.get(null)).close();
        helper.set(null, null);
        // The file is deleted and recreated by hand, with a templates table of just _id and title.
        context.deleteDatabase("photolab.db");
        SQLiteDatabase old = context.openOrCreateDatabase("photolab.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE templates (_id integer PRIMARY KEY, title TEXT)");
        // Version 6 makes the new helper run its upgrade from 6 against this table.
        old.setVersion(6);
        old.close();

        // The popular list can only show these five ids if the failed upgrade led to a full
        // rebuild from the bundled data.
        assertEquals(Arrays.asList(101L, 201L, 301L, 103L, 302L), shownIds(launch(launcherIntent()).get(), 5));
        try (SQLiteDatabase upgraded = context.openOrCreateDatabase("photolab.db", Context.MODE_PRIVATE, null)) {
            // The file now reports version 20 rather than 6, so the rebuild also wrote the new
            // version.
            assertEquals(20, upgraded.getVersion());
        }
    }

    @Test
    public void tabsSwitchPages() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes the ticker text synchronously before launch, so the seasonal page has
        // text to show when it loads.
        context.getSharedPreferences("seasonal", Context.MODE_PRIVATE).edit().putString("ETicker", "Holidays are here").commit();
        MainActivity activity = launch(launcherIntent()).get();
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.navigationTabs);

        tabs.check(R.id.tabFavorites);
        // Each tab switch is followed by an idle so the page replacement is done before
        // selection() reads the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10002, selection(activity));
        // Waits for the favourites grid to load empty; the empty-state view is checked only after
        // that.
        shownIds(activity, 0);
        assertEquals(View.VISIBLE, page(activity).getView().findViewById(R.id.favoriteEmpty).getVisibility());

        tabs.check(R.id.tabSeasonal);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10003, selection(activity));
        assertEquals(Arrays.asList(401L, 402L, 403L), shownIds(activity, 3));
        TextView ticker = page(activity).getView().findViewById(R.id.seasonalTicker);
        assertEquals(View.VISIBLE, ticker.getVisibility());
        assertEquals("Holidays are here", ticker.getText().toString());

        tabs.check(R.id.tabGroups);
        shadowOf(Looper.getMainLooper()).idle();
        // The groups page is not a grid page, so selection() would fail here. grid() finds its
        // grid through the first-child path instead.
        assertTrue(page(activity) instanceof TemplateGroupsFragment);
        // These are group ids, in the order the groups page lists them.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), shownIds(activity, 4));
    }

    @Test
    public void drawerCategoryShowsItsTemplates() {
        MainActivity activity = launch(launcherIntent()).get();
        ListView drawer = (ListView) activity.findViewById(R.id.navigationList);
        // Waits for five drawer rows so that row 2 exists before the click.
        waitUntil(() -> drawer.getCount() == 5);

        // Drawer row n opens group n because row 0 is the header, so row 2 gives selection 2.
        clickItem(drawer, 2);

        assertEquals(2, selection(activity));
        assertEquals(Arrays.asList(201L, 202L, 203L), shownIds(activity, 3));
        // -1 means no tab is checked while a category page is shown.
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.navigationTabs)).getCheckedRadioButtonId());
        assertEquals("Collages", title(activity));
        assertEquals("3 effects", subtitle(activity));

        // A tab takes the check back from the category row.
        drawer.setItemChecked(2, true);
        ((RadioGroup) activity.findViewById(R.id.navigationTabs)).check(R.id.tabPopular);
        shadowOf(Looper.getMainLooper()).idle();
        // After a tab is checked, the drawer has no checked row, even though row 2 was checked
        // just before.
        assertEquals(ListView.INVALID_POSITION, drawer.getCheckedItemPosition());
        assertEquals(activity.getString(R.string.app_name), title(activity));
        assertEquals(null, subtitle(activity));
    }

    @Test
    public void groupTapShowsCategoryWithCover() {
        MainActivity activity = launch(launcherIntent()).get();
        ((RadioGroup) activity.findViewById(R.id.navigationTabs)).check(R.id.tabGroups);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the four group cells before tapping one.
        shownIds(activity, 4);
        ListView drawer = (ListView) activity.findViewById(R.id.navigationList);
        // Waits for the drawer to fill so that the check on the group's row can be seen.
        waitUntil(() -> drawer.getCount() == 5);

        // Grid position 3 is the fourth group cell, which holds group id 4 in the 1, 2, 3, 4 order
        // shown by tabsSwitchPages.
        clickItem(grid(activity), 3);

        assertEquals(4, selection(activity));
        assertEquals(Arrays.asList(401L, 402L, 403L), shownIds(activity, 3));
        assertEquals("Holidays", title(activity));
        assertEquals("3 effects (2 new)", subtitle(activity));
        // The drawer checks the group's row (row 0 is the header).
        assertEquals(4, drawer.getCheckedItemPosition());
        // The group's cover becomes the action bar icon.
        waitUntil(() -> iconDrawable(activity) != null);
    }

    /**
     * Reads the private field actionBarIconDrawable through reflection. It stays null until the
     * cover has loaded, so the caller polls it with waitUntil, and a missing field turns into a
     * test failure.
     */
    private static Object iconDrawable(MainActivity activity) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("actionBarIconDrawable");
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void categoryPageComesBackAfterRecreate() {
        // The cast makes Java pick the Parcelable overload of putExtra for the Page value.
        Intent intent = launcherIntent()
                .putExtra(MainActivity.Page.EXTRA, (Parcelable) MainActivity.Page.Category)
                .putExtra("selection", 3);
        ActivityController<MainActivity> controller = launch(intent);
        ListView drawer = (ListView) controller.get().findViewById(R.id.navigationList);
        // Waits for the drawer to check row 3, which matches selection 3 given the header at row
        // 0.
        waitUntil(() -> drawer.getCheckedItemPosition() == 3);
        assertEquals(3, selection(controller.get()));
        assertEquals("Effects", title(controller.get()));

        // recreate() destroys the activity and builds a new one from its saved state, so views
        // taken from the old instance are not used after this.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        // The drawer is looked up again on the new instance.
        ListView list = (ListView) activity.findViewById(R.id.navigationList);
        waitUntil(() -> list.getCheckedItemPosition() == 3);
        assertEquals(3, selection(activity));
        assertEquals(Arrays.asList(301L, 302L, 303L), shownIds(activity, 3));
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.navigationTabs)).getCheckedRadioButtonId());
    }

    @Test
    public void longPressRemovesFavorite() {
        TemplateDao dao = new TemplateDao(RuntimeEnvironment.getApplication());
        // Favourites are written before launch, so the favourites page loads them on its first
        // query.
        dao.setFavorite(102, true);
        dao.setFavorite(303, true);
        MainActivity activity = launch(launcherIntent()).get();
        ((RadioGroup) activity.findViewById(R.id.navigationTabs)).check(R.id.tabFavorites);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(102L, 303L), shownIds(activity, 2));

        // A long press opens the context menu; its one item removes the pressed template.
        GridView grid = grid(activity);
        // Waits for both cells to be laid out, so that child 1, template 303, exists.
        waitUntil(() -> grid.getChildCount() == 2);
        // performLongClick returns true only when a handler took the press, here by opening the
        // context menu.
        assertTrue(grid.getChildAt(1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the context menu shows as an AlertDialog whose list rows are the menu
        // items.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals(activity.getString(R.string.remove_from_favorites), ((MenuItem) items.getAdapter().getItem(0)).getTitle().toString());
        // Clicking the single menu row removes the pressed template, 303, so only 102 remains.
        shadowOf(items).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(102L), shownIds(activity, 1));
        assertFalse(dao.isFavorite(303));
    }

    @Test
    public void templateTapOpensPhotoChooser() {
        MainActivity activity = launch(launcherIntent()).get();
        // Waits for all five rows so that position 4, template 302, exists before the click.
        shownIds(activity, 5);

        clickItem(grid(activity), 4);

        // getNextStartedActivity takes the recorded intent off the queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(PhotoChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(302L, chooser.getLongExtra(Intent.EXTRA_UID, 0));
        assertEquals("Cartoon face", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(1, chooser.getIntExtra("max", 0));
        // The default false means a missing extra fails this check.
        assertTrue(chooser.getBooleanExtra("is_face_detect", false));
        // The default true means a missing extra fails this check as well as a true one.
        assertFalse(chooser.getBooleanExtra("is_animated", true));
    }
}
