/*
 * Account authenticator whose addAccount returns the bundle from MainActivity.createAccountBundle
 * and whose confirmCredentials returns null. Every other operation here throws
 * UnsupportedOperationException, so callers cannot edit properties, get tokens or labels, check
 * features or update credentials.
 */
package com.norvenia.photolab.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

import com.norvenia.photolab.activities.MainActivity;

public class AccountAuthenticator extends AbstractAccountAuthenticator
{
	/**
	 * Kept only for createAccountBundle in addAccount.
	 */
	private Context context;

	public AccountAuthenticator(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
	                         String accountType, String authTokenType, String[] requiredFeatures,
	                         Bundle options)
	{
		// Every argument is ignored, so any account type, feature list or options give the same
		// bundle.
		return MainActivity.createAccountBundle(context);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
	                                    Account account, Bundle options)
	{
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
	                             String accountType)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
	                           Account account, String authTokenType, Bundle options)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
	                          Account account, String[] features)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
	                                Account account, String authTokenType, Bundle options)
	{
		throw new UnsupportedOperationException();
	}
}
