/*
 * Fetches a seasonal template feed for the device's language and country, stores it when it
 * changes and posts a notification. onPerformSync skips the network while the saved Expires time
 * is still ahead, a ticker is saved and the locale matches. Otherwise it sends a request with
 * If-Modified-Since. A 200 with a new ETag saves the headers and locale, replaces the seasonal
 * template ids through TemplateDao and calls showNotification. A 304 changes nothing, and a 204
 * empties the ticker and refreshes the seasonal set.
 */
package com.norvenia.photolab.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.facebook.internal.Utility;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.db.TemplateDao;
import com.norvenia.photolab.models.TemplateFeed;
import com.norvenia.photolab.utils.AnalyticsHelper;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.LocaleUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SeasonalSyncAdapter extends AbstractThreadedSyncAdapter
{
	/**
	 * The photolab.feed_url system property replaces the default base; the language and country
	 * are appended as path segments.
	 */
	public static final Uri BASE_URI = Uri.parse(System.getProperty("photolab.feed_url", "http://seasonal-feed.example"));

	public SeasonalSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
	}

    private void showNotification(TemplateFeed feed)
    {
	    Context context = getContext();
	    Intent intent = new Intent(context, MainActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The cast picks the Parcelable putExtra overload for Page.
	    intent.putExtra(MainActivity.Page.EXTRA, (Parcelable) MainActivity.Page.Seasonal);
	    intent.putExtra("notification", true);
	    AnalyticsHelper.getTracker(context).a(new com.google.android.gms.analytics.f()
			    .a("ui_action")
			    .b("show_seasonal_notification")
			    .c(feed.etag)
			    .a());
	    Notification notification = new NotificationCompat.Builder(context)
			    .setContentTitle(feed.title)
			    .setTicker(feed.ticker)
			    .setContentText(feed.text)
			    .setContentIntent(PendingIntent.getActivity(context, 10001, intent, 0))
			    .setSmallIcon(R.drawable.ic_notification)
			    .setStyle(new NotificationCompat.BigTextStyle().bigText(feed.text))
			    .build();
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // The PendingIntent and the notification both use 10001, so a newer feed replaces the
	    // earlier notification instead of adding one.
	    manager.notify(10001, notification);
    }

	@Override
	@SuppressLint("CommitPrefEdits")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onPerformSync(Account account, Bundle extras, String authority,
	                          ContentProviderClient provider, SyncResult syncResult)
	{
		Context context = getContext();
		SharedPreferences preferences = context.getSharedPreferences(
				"seasonal", DeviceUtils.isHoneycomb() ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		long expires = preferences.getLong("Expires", 0);
		String savedLang = preferences.getString("Language", null);
		String savedCountry = preferences.getString("Country", null);
		long now = System.currentTimeMillis();
		String lang = LocaleUtils.getLanguage(context);
		String country = LocaleUtils.getCountry(context);
		// A null language or country counts as a match. With Expires ahead, a ticker saved and
		// en/US both saved and current, the sync returns at once; a locale change forces a fetch
		// before expiry, and an Expires of 0 always fetches.
		if (now < expires && preferences.contains("ETicker")
				&& (lang == null || lang.equals(savedLang))
                && (country == null || country.equals(savedCountry)))
		{
            Log.i("SeasonalSyncAdapter", "is not expired yet, use old data");
            return;
		}

        HttpURLConnection connection = null;
		try
		{
			// The saved ETag is not sent as a header; it is only compared with the ETag in the
			// response body.
			long modified = preferences.getLong("Last-Modified", 0);
			String etag = preferences.getString("ETag", null);
			connection = (HttpURLConnection) (new URL(BASE_URI.buildUpon()
					.appendPath(LocaleUtils.getLanguage(context))
					.appendPath(country)
					.build().toString())).openConnection();
			connection.setIfModifiedSince(modified);
			connection.connect();
			TemplateDao dao = new TemplateDao(context);
			int responseCode = connection.getResponseCode();
			switch (responseCode)
			{
				case HttpURLConnection.HTTP_OK:
				{
					// assert is checked only when assertions are enabled; otherwise a non-JSON
					// body reaches the parser and ends in the JSONException handler.
					assert connection.getContentType().startsWith("application/json");
	                JSONObject json = new JSONObject(Utility.readStreamToString(connection.getInputStream()));
	                TemplateFeed feed = new TemplateFeed(json);
                    Log.i("SeasonalSyncAdapter", "seasonal #" + feed.etag);
	                // A repeated etag returns before Expires is updated, so the next sync requests
	                // the feed again.
	                if (feed.etag.equals(etag))
	                {
	                    Log.w("SeasonalSyncAdapter", "old tag in response, do nothing");
	                    return;
	                }
	                etag = feed.etag;
		            SharedPreferences.Editor editor = preferences.edit();
		            // getLastModified and getExpiration give 0 when the header is missing, and an
		            // Expires of 0 makes the next sync fetch.
		            editor.putLong("Last-Modified", connection.getLastModified());
		            editor.putLong("Expires", connection.getExpiration());
		            editor.putString("Language", lang);
		            editor.putString("Country", country);
			        editor.putString("ETag", etag);
		            editor.putString("ETicker", feed.ticker);
		            // commit is synchronous, so the new values are stored before the DAO update
		            // and the notification.
		            editor.commit();
			        dao.replaceSeasonal(feed.templateIds);
	                showNotification(feed);
					break;
				}
				case HttpURLConnection.HTTP_NOT_MODIFIED:
					break;
				case HttpURLConnection.HTTP_NO_CONTENT:
					// ETicker is kept as an empty string rather than removed, so the contains
					// check in the freshness test still passes.
					preferences.edit().putString("ETicker", "").commit();
					dao.refreshSeasonal();
					break;
				default:
                    // Other status codes are only logged; syncResult is not updated.
                    Log.e("SeasonalSyncAdapter", "server response:" + responseCode);
					break;
			}
		}
		catch (JSONException e)
		{
			// Parse and IO failures are counted in syncResult; other exceptions are only logged.
			syncResult.stats.numParseExceptions++;
            Log.e("SeasonalSyncAdapter", "parse exception", e);
		}
		catch (IOException e)
		{
			syncResult.stats.numIoExceptions++;
            Log.e("SeasonalSyncAdapter", "IO exception", e);
		}
		catch (Exception e)
		{
            Log.e("SeasonalSyncAdapter", "exception", e);
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every exit, including the early return for a repeated etag.
				connection.disconnect();
			}
		}
	}
}
