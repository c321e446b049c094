/*
 * Drives the waiting screen, TaxiWaehlenActivity, after an order is placed. It covers the ticker
 * of backend messages, acceptance with the driver's details, calls to the driver or the firm, a
 * rejected or lost job, the map following the taxi, and the back button. Each test starts
 * registered, and taxisFree resets the backend's taxis through Flows.allFree afterwards, so a test
 * that limits free taxis with Flows.onlyFree does not affect the next one. Much of the checked
 * state lives in static DataManager fields such as token, taxiFound and followTaxi, read directly
 * once the app has updated them.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elledor.tb234.activities.SplashActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;

import host.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;

import taxibackend.TaxiBackend;

@RunWith(RobolectricTestRunner.class)
public class WaitingTest {
	Device d;

	@Before
	public void registered() throws Exception {
		d = Device.boot();
		Flows.register(d);
	}

	@After
	public void taxisFree() {
		Flows.allFree();
	}

	/**
	 * Reads the ticker: each child of waehlen_content is a TextView holding one message line, in
	 * the order the lines were added.
	 */
	List<String> tickerLines() {
		List<String> lines = new ArrayList<String>();
		ViewGroup content = (ViewGroup) d.view(R.id.waehlen_content);
		for (int i = 0; i < content.getChildCount(); i++) lines.add(((TextView) content.getChildAt(i)).getText().toString());
		return lines;
	}

	@Test
	public void pendingJobShowsProgressAndTheTickerLines() throws Exception {
		Flows.order(d);
		// The answer to the first poll confirms that the order was received.
		d.until("first ticker line", () -> tickerLines().contains("Ihre Bestellung für Jungfernstieg 30, Hamburg ist eingegangen."));
		assertEquals(View.VISIBLE, d.view(R.id.waehlen_scroll).getVisibility());
		assertEquals(View.VISIBLE, d.view(R.id.Taxi_waehlen_progress).getVisibility());
		assertEquals(d.app.getString(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS), d.text(R.id.Taxi_waehlen_text));
		d.home();
		// 2.5 s in the background and then a reopen, which polls at once, so the backend has seen
		// exactly two polls.
		d.pass(2500);
		d.reopen(); // polls at once
		d.until("second ticker line", () -> tickerLines().toString().contains("Taxis in Ihrer Nähe werden angefragt."));
		assertEquals(2, Flows.lastJob().polls);
		d.home();
		// Reopening within two seconds of the last poll still leads to a third poll, which a taxi
		// accepts.
		d.reopen(); // within two seconds of that poll
		d.until("the third poll, which a taxi accepts", () -> DataManager.taxiFound);
	}

	@Test
	public void acceptanceShowsTheDriverStoresTheTaxiAndDropsTheToken() throws Exception {
		Flows.acceptedOrder(d);
		TaxiBackend.Taxi taxi = Flows.lastJob().taxi;
		assertEquals(String.format(d.app.getString(R.string.Alert_SelectTaxiConfirmation_Message), taxi.name),
				d.dialogTitled(R.string.Alert_SelectTaxiConfirmation_Title));
		assertEquals(View.VISIBLE, d.view(R.id.wDriverAnsicht).getVisibility());
		assertEquals(taxi.name, d.text(R.id.wDrivername));
		assertEquals(d.app.getString(R.string.Title_CallDriver) + ": " + taxi.phone, d.text(R.id.waehlen_phonetext));
		assertEquals(View.GONE, d.view(R.id.Taxi_waehlen_progress).getVisibility());
		// The driver's photo loads asynchronously and is set as the image view's background.
		d.until("photo", () -> d.view(R.id.wImageIcon).getBackground() != null);
		// After acceptance the app keeps the accepted taxi as the actual driver request. It also
		// drops the request token, both from DataManager.token and from the shared preferences
		// under PARAM_REQUESTTOKEN.
		Map<String, String> last = Flows.app(d).getActualDriverRequest();
		assertEquals(taxi.name, last.get("nickName"));
		assertEquals(taxi.plate, last.get("licenseplate"));
		assertNull(DataManager.token);
		assertNull(Flows.app(d).getSharedPreferences().getString(DataManager.PARAM_REQUESTTOKEN, null));
	}

	@Test
	public void aDriverWithoutPhoneGivesAndCallsTheFirmsPhone() throws Exception {
		// Only this taxi is free, and it has no phone of its own, so the phone line and the call
		// fall back to the firm's number. The negative button places the call, and the dialled URI
		// encodes spaces as %20.
		Flows.onlyFree("Taxi Elbe 3");
		Flows.acceptedOrder(d);
		assertEquals(d.app.getString(R.string.Title_CallStation) + ": 040 211 211", d.text(R.id.waehlen_phonetext));
		d.tap(R.id.waehlen_phone);
		assertTrue(d.dialogMessage(), d.dialogMessage().contains("040 211 211"));
		d.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("tel:040 211 211", d.lastExternal().getDataString().replace("%20", " "));
	}

	@Test
	public void rejectedJobOffersThePhoneListOfOtherFirms() throws Exception {
		// With no free taxi the job is rejected; up to three 5 s steps are allowed for the info
		// dialog to appear.
		Flows.onlyFree("none");
		Flows.orderForm(d, "Jungfernstieg", "30", "Hamburg");
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
		// The token is read now because the phone list page is reached by a path built from it.
		String token = DataManager.token;
		for (int i = 0; i < 3 && d.dialogTitled(R.string.DialogTitle_Info) == null; i++) d.pass(5000);
		assertEquals(d.app.getString(R.string.Message_PhoneList), d.dialogTitled(R.string.DialogTitle_Info));
		assertEquals(d.app.getString(R.string.Button_PhoneList), ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertTrue(Flows.lastJob().rejected);
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, d.lastExternal().getAction());
		assertEquals("http://localhost:8234/jobs/" + token + "/alt", d.lastExternal().getDataString());
		// Opening the list in another app leaves the waiting screen.
		assertFalse(d.top() instanceof TaxiWaehlenActivity);
	}

	/** The backend has lost the job: the next poll answers with a polling error. */
	void lostJob() throws Exception {
		Flows.order(d);
		// Removing the job from the backend by its token makes the next poll fail; up to two 5 s
		// steps bring the info dialog.
		TaxiBackend.JOBS.remove(DataManager.token);
		for (int i = 0; i < 2 && d.dialogTitled(R.string.DialogTitle_Info) == null; i++) d.pass(5000);
		assertNotNull(d.dialogTitled(R.string.DialogTitle_Info));
	}

	@Test
	public void pollingErrorCallsTheFirmOrSearchesTheWebAndCancelGoesToTheSplash() throws Exception {
		lostJob();
		d.press(DialogInterface.BUTTON_POSITIVE);
		// The positive button calls the firm's phone while DataManager.strPhone is known.
		assertEquals(Intent.ACTION_CALL, d.lastExternal().getAction());
		assertEquals("tel:040 211 211", d.lastExternal().getDataString().replace("%20", " "));

		// Each further round starts again from the overview, reached by tapping the splash.
		d.launch();
		d.tap(R.id.relativeLayout1);
		lostJob();
		// With no firm phone, the positive button opens a web search for taxis in the order's city
		// instead.
		DataManager.strPhone = null;
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, d.lastExternal().getAction());
		assertEquals(d.app.getString(R.string.TaxiSearch_Url_part1) + "Hamburg" + d.app.getString(R.string.TaxiSearch_Url_part2), d.lastExternal().getDataString());

		d.launch();
		d.tap(R.id.relativeLayout1);
		lostJob();
		// The negative button drops the job and returns to the splash.
		d.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(String.valueOf(d.top()), d.top() instanceof SplashActivity);
	}

	/**
	 * Finds the map marker at a position by comparing in E6 microdegrees with a tolerance under 2,
	 * which absorbs rounding (1.5 degrees is 1500000 E6). Returns null when no marker is there.
	 */
	OverlayItem markerAt(TaxiWaehlenActivity w, double lat, double lon) {
		for (OverlayItem item : Flows.markers(w.mMap)) {
			IGeoPoint p = item.getPoint();
			if (Math.abs(p.getLatitudeE6() - lat * 1e6) < 2 && Math.abs(p.getLongitudeE6() - lon * 1e6) < 2) return item;
		}
		return null;
	}

	@Test
	public void theTaxiMovesOnTheMapUntilItIsThereAndIsThenHidden() throws Exception {
		Flows.acceptedOrder(d);
		TaxiWaehlenActivity w = (TaxiWaehlenActivity) d.top();
		TaxiBackend.Job job = Flows.lastJob();
		// Captures the first followed position; on the next poll the marker must move away from
		// it.
		double lat = DataManager.followTaxiLatitude, lon = DataManager.followTaxiLongitude;
		assertNotNull(markerAt(w, lat, lon));
		assertEquals(d.app.getResources().getColor(R.color.blue), Flows.route(w.mMap).getPaint().getColor());
		d.pass(5000);
		d.until("next position", () -> DataManager.followTaxiLatitude != lat || DataManager.followTaxiLongitude != lon);
		assertEquals(job.taxi.lat, DataManager.followTaxiLatitude, 1e-6);
		assertNotNull(markerAt(w, DataManager.followTaxiLatitude, DataManager.followTaxiLongitude));
		assertNull(markerAt(w, lat, lon));
		IGeoPoint centre = w.mMap.getMapCenter();
		// The map is centred midway between the user's location and the taxi; only latitude is
		// checked, within 5e-4 degrees.
		assertEquals((TaxiApplication.currentLocation.latitude + DataManager.followTaxiLatitude) / 2, centre.getLatitudeE6() / 1e6, 5e-4);
		// Up to six 5 s steps let the backend finish the ride. After that the followed taxi is
		// cleared, its marker removed and the phone button hidden.
		for (int i = 0; i < 6 && !job.done; i++) d.pass(5000);
		assertTrue(job.done);
		d.until("hidden taxi", () -> DataManager.followTaxi == null);
		assertNull(markerAt(w, job.address.lat, job.address.lon));
		assertEquals(View.INVISIBLE, d.view(R.id.waehlen_phone).getVisibility());
	}

	@Test
	public void phoneButtonAsksThenCallsTheDriver() throws Exception {
		Flows.acceptedOrder(d);
		TaxiBackend.Taxi taxi = Flows.lastJob().taxi;
		// Calling the driver needs confirmation; the negative button is the one that places the
		// call with ACTION_CALL.
		d.tap(R.id.waehlen_phone);
		assertEquals(d.app.getString(R.string.Title_CallDriver2), shadowOf((AlertDialog) d.dialog()).getTitle());
		assertTrue(d.dialogMessage().contains(taxi.phone));
		d.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_CALL, d.lastExternal().getAction());
		assertEquals("tel:" + taxi.phone, d.lastExternal().getDataString().replace("%20", " "));
	}

	@Test
	public void backAsksForReadinessWhileWaitingAndGoesToTheSplashAfterAcceptance() throws Exception {
		Flows.order(d);
		d.pass(1500); // so the next poll falls due shortly before the reopened screen's first poll
		// Back while waiting asks whether to alert when ready. The negative button ("Yes please")
		// closes the app and leaves polling on, with flagPolling at 1.
		d.back();
		assertEquals(d.app.getString(R.string.MESSAGE_ALARMIFREADY), d.dialogMessage());
		assertEquals(d.app.getString(R.string.Button_YesPlease), ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals(d.app.getString(R.string.Button_NoThanks), ((AlertDialog) d.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText());
		d.press(DialogInterface.BUTTON_NEGATIVE);
		assertNull("the app closes", d.top());
		assertEquals(1, TaxiApplication.flagPolling);

		// Relaunching resumes the waiting screen, and polling goes on until a taxi is found within
		// four 5 s steps.
		d.launch();
		d.pass(4000);
		assertTrue(d.top() instanceof TaxiWaehlenActivity);
		for (int i = 0; i < 4 && !DataManager.taxiFound; i++) d.pass(5000);
		assertTrue(DataManager.taxiFound);
		while (d.dialog() != null) d.press(DialogInterface.BUTTON_POSITIVE); // acceptance and push
		// After acceptance, back goes straight to the splash instead of asking.
		d.back();
		assertTrue(String.valueOf(d.top()), d.top() instanceof SplashActivity);
	}
}
