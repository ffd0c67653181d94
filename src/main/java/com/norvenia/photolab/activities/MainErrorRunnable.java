/*
 * Runnable that shows an error toast on the main activity for a stored exception, tagged with the
 * activity's log tag.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.utils.ErrorDisplay;

class MainErrorRunnable implements Runnable
{
	final MainActivity activity;
	final Exception error;
	
	MainErrorRunnable(final MainActivity activity, final Exception error)
	{
		this.activity = activity;
		this.error = error;
	}
	
	@Override
	public void run()
	{
		ErrorDisplay.showErrorToast(this.activity, MainActivity.TAG, this.error);
	}
}
