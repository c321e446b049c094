/*
 * Handles C2DM registration results: on success it stores the registration ID in default shared
 * preferences, sets TaxiApplication.c2dmSuccessFlag and passes the device's ANDROID_ID together
 * with the ID to the application singleton. Intents with other actions, and results carrying an
 * error or no ID, change nothing except a log line in the error case.
 */
package com.elledor.tb234;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

public class C2DMRegistrationReceiver extends BroadcastReceiver {

	public static final String TAG = "Taxi-eng";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			handleRegistration(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registration_id = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");

		// If an error is present, or no ID (an unregistration), nothing is saved and the success
		// flag stays unchanged.
		if (error != null) {
			Log.d(TAG, "C2DM Registration Error: " + error);
		} else if (registration_id != null) {
			String deviceid = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Saving and setting the flag happen before the application callback, so both are
			// already in place when doHandleC2DMRegistrationReceived runs.
			saveRegistrationId(context, registration_id);
			TaxiApplication.c2dmSuccessFlag = true;
			TaxiApplication app = TaxiApplication.getInstance(context);
			app.doHandleC2DMRegistrationReceived(deviceid, registration_id);
		}
	}

	private void saveRegistrationId(Context context, String registration_id) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("authentication", registration_id);
		// commit writes to storage synchronously on the receiver's thread before returning.
		edit.commit();
	}
}
