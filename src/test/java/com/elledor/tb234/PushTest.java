/*
 * Runs the app under Robolectric against the in-process TaxiBackend and checks the push paths.
 * These are XMPP pushes sent through TaxiBackend.PUSH, C2DM registration and messages delivered
 * through Device, the retry schedule of the push connection, and the conversion of an old-format
 * store file on first start. Each test gets a freshly booted Device from boot(), and Flows helpers
 * drive registration and orders before the push part. The next scheduled alarm on the AlarmManager
 * shadow is taken to be the push keep-alive, so keepAliveNow and keepAliveIn measure the delay the
 * service chose.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.elledor.tb234.activities.MainActivity;
import com.elledor.tb234.activities.PushAlert;
import com.elledor.tb234.activities.SplashActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;

import host.Device;
import host.ShadowLegacyServiceIntents;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import taxibackend.TaxiBackend;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyServiceIntents.class)
public class PushTest {
	/**
	 * Booted anew by boot() before each test; the tests reach the application object through it
	 * via Flows.app(d).
	 */
	Device d;

	@Before
	public void boot() throws Exception {
		d = Device.boot();
	}

	/**
	 * Shadow of the app's AlarmManager; peekNextScheduledAlarm on it gives the alarm due soonest,
	 * which these tests read as the push keep-alive.
	 */
	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Milliseconds from now until the keep-alive alarm. */
	long keepAliveNow() {
		ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
		// Returns -1 when no alarm is set, so callers testing > 0 read that as not yet scheduled.
		// triggerAtTime is on the elapsed-realtime clock, hence the subtraction: a trigger at
		// 660000 read at elapsedRealtime 60000 gives 600000, ten minutes.
		return a == null ? -1 : a.triggerAtTime - SystemClock.elapsedRealtime();
	}

	/** Milliseconds until the keep-alive alarm, once it is set. */
	long keepAliveIn() throws Exception {
		// Waits until the service has scheduled an alarm, so the read on the next line does not
		// meet null.
		d.until("keep-alive alarm", () -> alarms().peekNextScheduledAlarm() != null);
		return alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
	}

	@Test
	public void xmppPushesShowOnTheScreenOnTopOrAsPushAlert() throws Exception {
		Flows.register(d);
		// Lets 1.5 s of device time pass so the push service can connect before its alarm is
		// measured.
		d.pass(1500);
		// A connected session schedules its keep-alive ten minutes ahead; the 2000 ms delta
		// absorbs the time between scheduling and reading.
		assertEquals("connected to prosody: keep-alive in 10 minutes", 600000, keepAliveIn(), 2000);
		Flows.acceptedOrder(d);
		String accepted = Flows.lastJob().taxi.name + " hat Ihren Auftrag angenommen und ist unterwegs.";
		// With the waiting screen on top, the acceptance push appears as a dialog over it rather
		// than as a separate screen.
		d.until("push dialog", () -> d.showsDialog(accepted));
		assertTrue(d.top() instanceof TaxiWaehlenActivity);

		// After going home no app screen is in front, so the next push must open the PushAlert
		// activity instead of a dialog.
		d.home();
		// The push is addressed to the xmppid the registration stored, which is how it reaches
		// this device's session.
		TaxiBackend.PUSH.send(Flows.app(d).getStore().userData.androidPushRegistrationData.xmppid,
				"<pushmessage><message>Ihr Taxi wartet vor der Tür.</message></pushmessage>");
		d.until("push alert", () -> d.top() instanceof PushAlert);
		assertEquals("\nIhr Taxi wartet vor der Tür.\n", d.dialogMessage());
		d.press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the alert brings the app to the front at its SplashActivity.
		assertTrue(String.valueOf(d.top()), d.top() instanceof SplashActivity);
	}

	@Test
	public void aRestartedServiceTakesOverThePushSessionWithoutErrors() throws Exception {
		Flows.register(d);
		d.pass(1500);
		keepAliveIn();
		// System.err is captured because an exception in the old service's listener would only be
		// printed, not thrown into the test; the finally block restores it even if a wait fails.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream was = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			// Remembers the current keep-alive time; a later trigger time is taken as the sign
			// that the restarted service connected and scheduled its own.
			long keepAlive = alarms().peekNextScheduledAlarm().triggerAtTime;
			Flows.app(d).forceRestartOfService(); // as a profile save does
			d.pass(1500);
			d.until("the new service connected", () -> alarms().peekNextScheduledAlarm().triggerAtTime > keepAlive);
			TaxiBackend.PUSH.send(Flows.app(d).getStore().userData.androidPushRegistrationData.xmppid,
					"<pushmessage><message>Neu verbunden.</message></pushmessage>");
			d.until("push dialog", () -> "Neu verbunden.".equals(d.dialogMessage()));
			// Gives the old service's listener half a second of real time to fail, if it does,
			// before the captured output is checked.
			Thread.sleep(500);
		} finally {
			System.setErr(was);
		}
		assertFalse("the old service's push listener threw: " + err, err.toString().contains("NullPointerException"));
	}

	@Test
	public void failedConnectionsRetryAMinuteLaterEachTimeUpToHalfAnHour() throws Exception {
		Flows.register(d);
		// Changes the stored push port before the service connects, so that the connection fails,
		// as the next wait expects.
		Flows.app(d).getStore().userData.androidPushRegistrationData.xmpport = "9";
		d.pass(1500);
		// Waits for an alarm that differs from the ten-minute keep-alive by more than 5 s, meaning
		// a retry scheduled after a failure rather than after a connect.
		d.until("a retry after the failed connection", () -> keepAliveNow() > 0 && Math.abs(keepAliveNow() - 600000) > 5000);
		// Reports further failures straight to the application instead of waiting for real
		// retries; settle() lets the rescheduling run before the alarm is read.
		Flows.app(d).processPushConnectionEvent(false);
		d.settle();
		long in = keepAliveNow();
		// Retry delays are whole minutes, and by now at least two failures have counted, giving
		// two minutes or more.
		assertEquals("whole minutes", 0, in % 60000);
		assertTrue("a minute for each failure so far", in >= 120000);
		for (int failures = 0; failures < 31; failures++) {
			Flows.app(d).processPushConnectionEvent(false);
			d.settle();
			// Each failure adds one minute, capped at 30 minutes: from 29 min one failure gives
			// 30, and the next still 30. Thirty-one rounds reach the cap from any start of two
			// minutes or more.
			assertEquals(Math.min(in + 60000, 30 * 60000), keepAliveNow());
			in = keepAliveNow();
		}
		assertEquals(30 * 60000, in);
	}

	@Test
	public void c2dmRegistrationLetsTheStartGoOnAndPushesShow() throws Exception {
		d.addAccount("erika.muster@example.com");
		d.launch();
		// Launching with an account on the device sends the C2DM REGISTER intent to another app,
		// which Device records as the last external intent; the start then waits on MainActivity
		// until the registration comes back.
		Intent register = d.lastExternal();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertTrue(d.top() instanceof MainActivity);
		// Delivering the registration id lets the start go on to the splash. The id is stored both
		// in the default shared preferences under "authentication" and in
		// TaxiApplication.registration_id.
		d.c2dmRegistered("c2dm-42");
		assertTrue(String.valueOf(d.top()), d.top() instanceof SplashActivity);
		assertEquals("c2dm-42", PreferenceManager.getDefaultSharedPreferences(d.app).getString("authentication", null));
		assertEquals("c2dm-42", TaxiApplication.registration_id);

		// A C2DM message while the app is in front shows as a dialog; after home it opens
		// PushAlert, as XMPP pushes do.
		d.c2dmMessage("Ihr Taxi ist da.");
		assertTrue(d.showsDialog("\nIhr Taxi ist da.\n"));
		d.home();
		d.c2dmMessage("Ihr Taxi wartet.");
		assertTrue(d.top() instanceof PushAlert);
		assertEquals("\nIhr Taxi wartet.\n", d.dialogMessage());
	}

	@Test
	public void leavingAndReopeningTheStartWhileC2dmRegistersGoesOn() throws Exception {
		d.addAccount("erika.muster@example.com");
		d.launch();
		d.home();
		// Leaving and reopening while the registration is pending keeps MainActivity waiting, and
		// the late registration still moves the start on.
		d.reopen();
		assertTrue(d.top() instanceof MainActivity);
		d.c2dmRegistered("c2dm-42");
		assertTrue(String.valueOf(d.top()), d.top() instanceof SplashActivity);
		// 7.5 s passes the seven-second limit after which an unregistered start shows an error;
		// none may appear here.
		d.pass(7500);
		assertNull("registered: no error after seven seconds", d.dialog());
	}

	@Test
	public void withoutC2dmRegistrationTheStartEndsWithAnErrorAfterSevenSeconds() throws Exception {
		d.addAccount("erika.muster@example.com");
		d.launch();
		// At 6.5 s there is no error yet; one more second crosses seven seconds and the general
		// error appears. Pressing OK then closes the app, leaving no activity on top.
		d.pass(6500);
		assertNull(d.dialog());
		d.pass(1000);
		assertEquals(d.app.getString(R.string.Alert_GeneralError_Message), d.dialogMessage());
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertNull(d.top());
	}

	@Test
	public void anOldStoreIsConvertedOnTheFirstStartWithAllItsTaxis() throws Exception {
		// Builds a store in the old format and writes it as TaxiButtonData.xml in the app's files
		// directory, where the first start looks for it.
		OldStoreVC1TO8 old = new OldStoreVC1TO8();
		old.userData = new OldStoreVC1TO8.UserData();
		old.userData.userId = "kunde-alt";
		old.userData.password = "geheim";
		old.userData.lastName = "Muster";
		old.userData.phone = "040 1234";
		old.userData.androidPushRegistrationData = new com.elledor.tb234.service.TaxiButtonResponse.AndroidPushRegistrationData();
		old.userData.androidPushRegistrationData.xmppid = "kunde-alt";
		old.pollingStatus = new OldStoreVC1TO8.PollingStatus();
		old.FirstStartFlag = 1;
		old.taxis = new ArrayList<OldStoreVC1TO8.Taxi>();
		for (String name : new String[] { "Taxi Alt 1", "Taxi Alt 2", "Taxi Alt 3" }) {
			OldStoreVC1TO8.Taxi t = new OldStoreVC1TO8.Taxi();
			t.nickName = name;
			t.phone = "040 000";
			t.lastTour = new Date();
			old.taxis.add(t);
		}
		old.favorits = new ArrayList<OldStoreVC1TO8.FavouriteLocation>();
		OldStoreVC1TO8.FavouriteLocation fav = new OldStoreVC1TO8.FavouriteLocation();
		fav.street = "Reeperbahn";
		fav.streetNumber = "1";
		fav.city = "Hamburg";
		old.favorits.add(fav);
		old.favcounters = new ArrayList<OldStoreVC1TO8.Haeufigkeit>();
		try (FileOutputStream out = d.app.openFileOutput("TaxiButtonData.xml", 0)) {
			old.toXML(out);
		}

		// The launch converts the old file into the new store and deletes the file.
		d.launch();
		assertTrue(d.top() instanceof SplashActivity);
		assertFalse(d.app.getFileStreamPath("TaxiButtonData.xml").exists());
		Store store = Flows.app(d).getStore();
		assertEquals("kunde-alt", store.userData.userId);
		assertEquals("Muster", store.userData.lastName);
		assertEquals(1, store.FirstStartFlag);
		assertEquals("Reeperbahn", store.favorits.get(0).street);
		// The converted store has a counter of 1 for the one favourite, even though the old
		// favcounters list was empty.
		assertEquals(1, store.favcounters.get(0).counter);
		// The old taxis are not kept in the new store's list; they are moved to savedTaxis in
		// their original order, keyed by nickname.
		assertEquals(0, store.taxis.size());
		ArrayList<String> moved = new ArrayList<String>();
		for (java.util.Map<String, String> t : Flows.app(d).savedTaxis) moved.add(t.get(TaxiApplication.TaxiKeyNickname));
		assertEquals("[Taxi Alt 1, Taxi Alt 2, Taxi Alt 3]", moved.toString());
		// Four seconds lets the splash move on; a converted user who has an id must not be sent to
		// registration.
		d.pass(4000);
		assertFalse("registered: no registration form", d.top() instanceof com.elledor.tb234.activities.RegistrationActivity);
	}
}
