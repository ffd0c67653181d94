/*
 * Creates one SeasonalSyncAdapter per process under a static lock, so later service instances
 * reuse it, and returns its sync binder to clients that bind.
 */
package com.norvenia.photolab.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service
{
	private static final Object lock = new Object();
	private static SeasonalSyncAdapter adapter = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return adapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate()
	{
		synchronized (lock)
		{
			if (adapter == null)
			{
				adapter = new SeasonalSyncAdapter(getApplicationContext(), true);
			}
		}
	}
}
