/*
 * Stand-in for GCMBaseIntentService of Google's GCM client library, which no registry serves. It
 * hands what the GCM host sends to the app's callbacks: REGISTRATION with registration_id,
 * unregistered or error, and RECEIVE for a message.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Passes REGISTRATION and RECEIVE intents to the abstract callbacks; unlike the library's service,
 * it takes no wake lock and has no retry or deleted-message handling.
 */
public abstract class GCMBaseIntentService extends IntentService
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction()))
		{
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else
			{
				onError(context, intent.getStringExtra("error"));
			}
		}
		else if (ACTION_RECEIVE.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
	}
}
