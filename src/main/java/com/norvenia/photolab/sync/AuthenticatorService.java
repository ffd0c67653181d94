/*
 * Hands out the binder of the AccountAuthenticator made in onCreate, which the Service lifecycle
 * runs before onBind.
 */
package com.norvenia.photolab.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Dummy service. Provides linkage interface
 */
public class AuthenticatorService extends Service
{
	private AccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent)
	{
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate()
	{
		authenticator = new AccountAuthenticator(this);
	}
}
