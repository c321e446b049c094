/*
 * Checks what a launch shows: the splash timing, a tap on the splash, a backend status of inactive
 * or deprecated set through the taxibackend.status system property, and resuming a pending order.
 * activeAgain clears that property after each test so later tests see an active backend.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.elledor.tb234.activities.OverviewActivity;
import com.elledor.tb234.activities.SplashActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;

import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Device d;

	@Before
	public void boot() throws Exception {
		d = Device.boot();
	}

	@After
	public void activeAgain() {
		System.clearProperty("taxibackend.status");
	}

	@Test
	public void freshInstallShowsSplashThenOverviewThenRegistration() throws Exception {
		d.launch();
		assertTrue(String.valueOf(d.top()), d.top() instanceof SplashActivity);
		// The splash is still up at 3.5 s and gone by 4 s.
		d.pass(3500);
		assertTrue(d.top() instanceof SplashActivity);
		d.pass(500);
		Flows.toRegistration(d);
	}

	@Test
	public void tapOnSplashOpensOverview() throws Exception {
		Flows.register(d);
		d.launch();
		assertTrue(d.top() instanceof SplashActivity);
		d.tap(R.id.relativeLayout1);
		assertTrue(String.valueOf(d.top()), d.top() instanceof OverviewActivity);
	}

	@Test
	public void inactiveOrDeprecatedBackendShowsItsMessageAndOkCloses() throws Exception {
		for (String status : new String[] { "inactive", "deprecated" }) {
			System.setProperty("taxibackend.status", status);
			d.launch();
			// The backend's status message, held in DataManager.strMessage, is shown, and OK
			// closes the app; both statuses run on the same Device, one launch each.
			assertEquals(status, DataManager.strMessage, d.dialogMessage());
			d.press(DialogInterface.BUTTON_POSITIVE);
			assertNull(d.top());
		}
	}

	@Test
	public void pendingOrderResumesOnTheWaitingScreen() throws Exception {
		Flows.register(d);
		Flows.order(d);
		d.launch();
		d.pass(4000);
		assertTrue(String.valueOf(d.top()), d.top() instanceof TaxiWaehlenActivity);
		// Either a taxi was found or at least one ticker line was added, which shows that polling
		// resumed for the pending job.
		d.until("the job's next answer", () -> DataManager.taxiFound || ((ViewGroup) d.view(R.id.waehlen_content)).getChildCount() > 0);
	}
}
