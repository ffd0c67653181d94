/*
 * Stops the Share service when the user cancels sharing from the result screen.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;

import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.crop.CancelListener;

class ResultShareCallback implements CancelListener
{
	final ResultActivity activity;

	ResultShareCallback(final ResultActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onCancelled()
	{
		// Uses the application context so the intent names the service independently of the
		// activity instance.
		this.activity.stopService(new Intent(this.activity.getApplicationContext(), Share.class));
	}
}
