/*
 * Receives C2DM push intents and forwards the string extra "payload" to the application
 * singleton's doHandleC2DMPushMessage; intents with any other action are only logged.
 */
package com.elledor.tb234;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMMessageReceiver extends BroadcastReceiver {

	public static final String TAG = "Taxi-eng";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d(TAG, "Message Receiver called");
		Log.d(TAG, "" + intent.toString());

		final String action = intent.getAction();

		// The literal is placed first so a null action simply fails the match.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Log.d(TAG, "Received message");
			final String payload = intent.getStringExtra("payload");
			Log.d(TAG, "Payload: " + payload);

			TaxiApplication app = TaxiApplication.getInstance(context);
			app.doHandleC2DMPushMessage(payload);
		}
	}

}
