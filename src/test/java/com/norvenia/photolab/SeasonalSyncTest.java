package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.sync.SeasonalSyncAdapter;
import com.norvenia.photolab.sync.SyncService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The seasonal sync against the feed stand-in, and the main screen it feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class SeasonalSyncTest {
    private Context context;
    private File feed;
    private Account account;
    private String authority;

    @Before
    public void setUp() throws IOException {
        File data = TestServers.start().dataDir;
        context = RuntimeEnvironment.getApplication();
        Locale locale = context.getResources().getConfiguration().locale;
        // For an en_US device locale this is feed/en/US.json.
        feed = new File(data, "feed/" + locale.getLanguage() + "/" + locale.getCountry() + ".json");
        feed.getParentFile().mkdirs();
        // The sync account is named by app_name and typed by account_type, matching what the main
        // screen creates.
        account = new Account(context.getString(R.string.app_name), context.getString(R.string.account_type));
        authority = context.getString(R.string.sync_authority);
        new TemplateDao(context).replaceSeasonal(null);
    }

    @After
    public void removeFeed() {
        feed.delete();
    }

    /**
     * templates is inserted as raw JSON, so callers pass an array literal such as "[101, 303]";
     * the title and text are fixed.
     */
    private void writeFeed(String etag, String templates, String ticker) throws IOException {
        String json = "{\"Etag\": \"" + etag + "\", \"templates\": " + templates + ", \"title\": \"Winter\","
                + " \"text\": \"New winter effects\", \"ticker\": \"" + ticker + "\"}";
        // lastModified is 0 for a file that does not exist yet.
        long previous = feed.lastModified();
        Files.write(feed.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // A rewrite is always a second newer, as HTTP dates count seconds.
        feed.setLastModified(Math.max(System.currentTimeMillis(), previous + 2000));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("seasonal", Context.MODE_PRIVATE);
    }

    private void expire() {
        // commit writes at once, so the next sync sees the feed as expired.
        prefs().edit().putLong("Expires", 0).commit();
    }

    private SyncResult sync() {
        SyncResult result = new SyncResult();
        // Runs the sync on the test thread with a null provider client and returns the SyncResult
        // for error checks.
        new SeasonalSyncAdapter(context, true).onPerformSync(account, new Bundle(), authority, null, result);
        return result;
    }

    private List<Long> seasonalIds() {
        List<Long> ids = new ArrayList<>();
        // Ids come from column 0 in cursor order; try-with-resources closes the cursor.
        try (Cursor cursor = new TemplateDao(context).querySeasonal()) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(10001);
    }

    @Test
    public void startCreatesTheSyncAccount() throws Exception {
        // Launching twice must still leave exactly one account.
        MainScreenTest.launch(MainScreenTest.launcherIntent());
        MainScreenTest.launch(MainScreenTest.launcherIntent());

        Account[] accounts = AccountManager.get(context).getAccountsByType(account.type);
        assertEquals(Arrays.asList(account), Arrays.asList(accounts));
        assertEquals(1, ContentResolver.getIsSyncable(account, authority));
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
    }

    @Test
    public void syncFillsSeasonalPageAndNotifies() throws Exception {
        writeFeed("winter-1", "[101, 303]", "Winter is here");

        // The way the system runs it: bound to SyncService, with a provider of the authority.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        // startSync returns before the sync ends, so the latch waits up to 20 s for onFinished,
        // and the one-element array carries its result out of the callback.
        CountDownLatch done = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                done.countDown();
            }
        }, authority, account, new Bundle());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The result's text becomes the failure message.
        assertFalse(result[0].toString(), result[0].hasError());

        assertEquals("Winter is here", prefs().getString("ETicker", null));
        // Ids follow the order of the feed's templates array.
        assertEquals(Arrays.asList(101L, 303L), seasonalIds());
        Notification notification = notification();
        assertEquals("Winter", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New winter effects", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Winter is here", notification.tickerText.toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());

        MainActivity activity = MainScreenTest.launch(MainScreenTest.launcherIntent()).get();
        ((RadioGroup) activity.findViewById(R.id.navigationTabs)).check(R.id.tabSeasonal);
        assertEquals(Arrays.asList(101L, 303L), MainScreenTest.shownIds(activity, 2));
        TextView ticker = MainScreenTest.page(activity).getView().findViewById(R.id.seasonalTicker);
        assertEquals("Winter is here", ticker.getText().toString());

        // Before the feed expires, a new feed is not asked for.
        writeFeed("winter-2", "[102]", "Later");
        sync();
        // The stored ETag still names the first feed, so the unexpired sync did not fetch.
        assertEquals("winter-1", prefs().getString("ETag", null));
        assertEquals(Arrays.asList(101L, 303L), seasonalIds());
    }

    @Test
    public void notificationOpensSeasonalPage() throws Exception {
        writeFeed("winter-1", "[101, 303]", "Winter is here");
        sync();

        Intent sent = shadowOf(notification().contentIntent).getSavedIntent();
        MainActivity activity = MainScreenTest.launch(sent).get();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(activity.getIntent().getBooleanExtra("notification", false));
        assertEquals(R.id.tabSeasonal, ((RadioGroup) activity.findViewById(R.id.navigationTabs)).getCheckedRadioButtonId());
        assertEquals(10003, MainScreenTest.selection(activity));
        assertEquals(Arrays.asList(101L, 303L), MainScreenTest.shownIds(activity, 2));
    }

    @Test
    public void expiredFeedFollowsTheServersAnswer() throws Exception {
        writeFeed("winter-1", "[101, 303]", "Winter is here");
        sync();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing notifications lets later checks tell whether a sync posted a new one.
        manager.cancelAll();

        // 304: the feed has not changed since.
        expire();
        assertFalse(sync().hasError());
        assertEquals(Arrays.asList(101L, 303L), seasonalIds());
        assertEquals("Winter is here", prefs().getString("ETicker", null));

        // A newer file with the same Etag is the same feed.
        writeFeed("winter-1", "[102]", "Other");
        expire();
        sync();
        assertEquals(Arrays.asList(101L, 303L), seasonalIds());
        assertNull(notification());

        // 204: no feed for this place any more; the bundled seasonal list comes back.
        feed.delete();
        expire();
        sync();
        // The stored ticker becomes the empty string.
        assertEquals("", prefs().getString("ETicker", null));
        assertEquals(Arrays.asList(401L, 402L, 403L), seasonalIds());
        MainActivity activity = MainScreenTest.launch(MainScreenTest.launcherIntent()).get();
        ((RadioGroup) activity.findViewById(R.id.navigationTabs)).check(R.id.tabSeasonal);
        // Called only to wait until three seasonal items are shown.
        MainScreenTest.shownIds(activity, 3);
        assertEquals(android.view.View.GONE,
                MainScreenTest.page(activity).getView().findViewById(R.id.seasonalTicker).getVisibility());
    }

    @Test
    public void anotherPlaceAsksBeforeExpiry() throws Exception {
        writeFeed("winter-1", "[101, 303]", "Winter is here");
        sync();
        // A stored country that differs from the device's locale makes the next sync fetch even
        // though the feed has not expired.
        prefs().edit().putString("Country", "ZZ").commit();

        writeFeed("winter-2", "[102]", "Later");
        sync();

        assertEquals("winter-2", prefs().getString("ETag", null));
        assertEquals(Arrays.asList(102L), seasonalIds());
    }
}
