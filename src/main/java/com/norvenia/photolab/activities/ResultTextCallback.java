/*
 * Handles text typed on the result screen: it rejects unchanged or empty input, resets the shown
 * result, and starts the processing service again with the new text.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.AnalyticsHelper;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.crop.TextEntryListener;

class ResultTextCallback implements TextEntryListener
{
	final ResultActivity activity;

	ResultTextCallback(final ResultActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancelled()
	{
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onTextEntered(final String textArg)
	{
		// On API 17 and up a destroyed activity is also skipped; the version check short-circuits
		// before isDestroyed on older devices.
		if (this.activity.isFinishing() || DeviceUtils.isJellyBeanMr1() && this.activity.isDestroyed())
			return;
		
		final String text = textArg.trim();
		// Trimmed before comparing, so " hi " matches a current text of "hi" and nothing is
		// redone.
		if (text.equals(this.activity.movieText))
			return;

		// Empty text is ignored only when no text was set before; clearing an existing text passes
		// through and reprocesses with "".
		if (this.activity.movieText == null && text.length() <= 0)
			return;
		
		AnalyticsHelper
				.getTracker(this.activity)
				.a(new com.google.android.gms.analytics.f()
						.a("ui_action")
						.b("add_text")
						.c(this.activity.template.name)
						.a());

		// The result is reset and the fragment shown before the service starts, so the screen
		// shows the new run rather than the old output.
		this.activity.resetResult();
		this.activity.movieText = text;
		this.activity.showResultFragment();
		
		final Intent intent = new Intent(this.activity, OpeProcessor.class);
		final Bundle bundle = this.activity.getIntent().getExtras();
		// The activity's original extras are copied, then the text and session id are added to
		// them.
		intent.putExtras(bundle);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("session_id", this.activity.sessionId);
		this.activity.startService(intent);
	}
}
