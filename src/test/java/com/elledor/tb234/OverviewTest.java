/*
 * Tests of the map overview for a registered user: markers for taxis, stands and places, the
 * address of the map centre and of the own position, route and price, the buttons that open the
 * order form, the driver view after acceptance, the config message and the more-options bar. o is
 * the overview reached by registration, and markers are found in its maps through key. Tests that
 * move taxis in the shared TaxiBackend.TAXIS put them back in finally blocks so later tests see
 * the original positions.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elledor.tb234.activities.AboutActivity;
import com.elledor.tb234.activities.FavoritenActivity;
import com.elledor.tb234.activities.HelpActivity;
import com.elledor.tb234.activities.OverviewActivity;
import com.elledor.tb234.activities.ProfileActivity;
import com.elledor.tb234.activities.RatingActivity;
import com.elledor.tb234.activities.TaxiRufenActivity;

import host.Device;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;

import taxibackend.TaxiBackend;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
	Device d;
	OverviewActivity o;

	@Before
	public void registered() throws Exception {
		d = Device.boot();
		Flows.register(d);
		o = (OverviewActivity) d.top();
	}

	static String key(double lat, double lon) {
		// Longitude first, then latitude, each with six decimals and Locale.ROOT for a dot
		// separator; for example lat 53.5527, lon 10.0067 gives "10.00670053.552700".
		return String.format(java.util.Locale.ROOT, "%.6f%.6f", lon, lat);
	}

	static void assertAt(OverlayItem item, double lat, double lon) {
		// Compares in micro-degrees, for example 53.5527 gives 53552700, with one unit of
		// tolerance for rounding.
		assertEquals(Math.round(lat * 1e6), item.getPoint().getLatitudeE6(), 1);
		assertEquals(Math.round(lon * 1e6), item.getPoint().getLongitudeE6(), 1);
	}

	/** Touches the map and lets go, as a finger does. */
	void touch(int x, int y) {
		long t = SystemClock.uptimeMillis();
		o.mOSMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up at the same point 50 ms later, so the gesture is a touch with no drag; settle then
		// runs what the release posted.
		o.mOSMap.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		d.settle();
	}

	@Test
	public void taxisStandsAndPlacesNearbyAppearAndFollowTheRadar() throws Exception {
		d.pass(5000);
		d.until("all taxis", () -> o.mapTaxiKoordObject.size() == TaxiBackend.TAXIS.size());
		for (TaxiBackend.Taxi t : TaxiBackend.TAXIS) assertAt(o.mapTaxiKoordObject.get(key(t.lat, t.lon)), t.lat, t.lon);
		// The config allows at most two stands on the map, whatever the backend has.
		assertEquals("capped by the config", 2, o.mapStationKoordObject.size());
		assertEquals(1, o.mapObjectKoordObject.size());
		TaxiBackend.Place harbour = TaxiBackend.OBJECTS.get(0);
		assertAt(o.mapObjectKoordObject.get(key(harbour.lat, harbour.lon)), harbour.lat, harbour.lon);

		TaxiBackend.Taxi moving = TaxiBackend.TAXIS.get(2);
		OverlayItem before = o.mapTaxiKoordObject.get(key(moving.lat, moving.lon));
		double oldLat = moving.lat;
		// Moving the taxi north by 0.002 degrees gives it a new key; the finally block puts it
		// back.
		moving.lat += 0.002;
		try {
			d.pass(5000);
			d.until("moved taxi", () -> o.mapTaxiKoordObject.containsKey(key(moving.lat, moving.lon)));
			assertFalse(o.mapTaxiKoordObject.containsKey(key(oldLat, moving.lon)));
			// The old marker must leave the overlays, not just the key map.
			assertFalse(Flows.markers(o.mOSMap).contains(before));
			assertTrue(Flows.markers(o.mOSMap).contains(o.mapTaxiKoordObject.get(key(moving.lat, moving.lon))));
		} finally {
			moving.lat = oldLat;
		}

		// Copied first, because the map empties once every taxi is far away.
		java.util.List<OverlayItem> taxis = new java.util.ArrayList<OverlayItem>(o.mapTaxiKoordObject.values());
		// One degree of latitude is roughly 111 km, far outside the radar.
		for (TaxiBackend.Taxi t : TaxiBackend.TAXIS) t.lat += 1; // every taxi far away: the radar has none nearby
		try {
			d.pass(5000);
			d.until("no taxi left on the map", () -> o.mapTaxiKoordObject.isEmpty());
			for (OverlayItem t : taxis) assertFalse(Flows.markers(o.mOSMap).contains(t));
		} finally {
			for (TaxiBackend.Taxi t : TaxiBackend.TAXIS) t.lat -= 1;
		}
	}

	@Test
	public void releasingTheMapShowsTheAddressOfItsCentre() throws Exception {
		d.pass(3000);
		touch(160, 200);
		d.until("address", () -> d.text(R.id.abholort_strasse_text).length() > 0);
		// The centre address has two lines, street and then postcode and city, while the address
		// bar shows only the first line.
		assertEquals("Mönckebergstraße 7\n20095 Hamburg", d.text(R.id.abholort_strasse_text));
		assertEquals("Mönckebergstraße 7", d.text(R.id.textAdressBalken));
	}

	@Test
	public void ownPositionCentresTheMapAndShowsItsAddress() throws Exception {
		d.pass(3000);
		d.tap(R.id.abholort_aktuelle_pos_btn);
		d.fix(53.5527, 10.0067);
		assertEquals(d.app.getString(R.string.TOAST_LocatingSuccess), d.toast());
		// The fix is also stored as a float preference, compared here within 1e-4.
		assertEquals(53.5527f, Flows.app(d).getSharedPreferences().getFloat("latitude", 0), 1e-4);
		d.until("address", () -> d.text(R.id.abholort_strasse_text).startsWith("Steintorplatz 1"));
		assertEquals(53.5527, TaxiApplication.currentLocation.latitude, 1e-4);
	}

	@Test
	public void startAndDestinationGiveRouteDistanceAndPrice() throws Exception {
		d.pass(3000);
		// Start and destination at the same map centre give no route, so the toast appears and the
		// overlay dialog is closed.
		d.tap(R.id.buttonStart);
		d.tap(R.id.buttonZiel);
		d.until("refusal", () -> d.app.getString(R.string.TOAST_NoRoute).equals(d.toast()));
		assertFalse(o.overlayDialog.isShowing());

		d.tap(R.id.abholort_aktuelle_pos_btn);
		d.fix(53.5527, 10.0067);
		d.tap(R.id.buttonZiel);
		d.until("route", () -> d.view(R.id.textRouteCost).getVisibility() == View.VISIBLE);
		// routeDistance is in metres; the test expects it to match the straight-line distance from
		// the start to the fix within 10 m.
		double km = DataManager.routeDistance / 1000;
		float[] metres = new float[1];
		android.location.Location.distanceBetween(DataManager.startLatitude, DataManager.startLongitude, 53.5527, 10.0067, metres);
		assertEquals(metres[0] / 1000, km, 0.01);
		// The price is 3.50 plus 2.20 per km; for example 2 km gives 7.90.
		assertEquals(3.50 + 2.20 * km, DataManager.routeCost, 0.01);
		// Formatted in the default locale, the same one the app's text is expected to use.
		assertEquals(String.format(" ca. %.2f €", DataManager.routeCost), d.text(R.id.textRouteCost));
		assertEquals(String.format(" %.2f km ", km), d.text(R.id.textRouteDistance));
		assertEquals(20, DataManager.routePoints.size());
		assertEquals(d.app.getResources().getColor(R.color.blue), Flows.route(o.mOSMap).getPaint().getColor());
		assertFalse(o.overlayDialog.isShowing());
	}

	@Test
	public void okHomeAndManualEntryOpenTheOrderForm() throws Exception {
		d.pass(3000);
		d.tap(R.id.buttonStart);
		d.tap(R.id.abholort_ok_btn);
		d.until("order form", () -> d.top() instanceof TaxiRufenActivity);
		assertEquals("Mönckebergstraße", d.text(R.id.editstrasse));
		assertEquals("7", d.text(R.id.edithouse));
		assertEquals("Hamburg", d.text(R.id.editstadt));
		d.back();

		d.tap(R.id.btnHome);
		assertTrue(d.top() instanceof TaxiRufenActivity);
		// Home opens the form with the house number field focused.
		assertTrue(d.view(R.id.edithouse).isFocused());
		d.back();

		d.tap(R.id.BtnManuellEingabe);
		assertTrue(d.top() instanceof TaxiRufenActivity);
		// Manual entry opens the form with street, house and city all empty.
		assertEquals("", d.text(R.id.editstrasse) + d.text(R.id.edithouse) + d.text(R.id.editstadt));
	}

	@Test
	public void driverViewAfterAcceptanceAndCalls() throws Exception {
		Flows.acceptedOrder(d);
		Map<String, String> taxi = Flows.app(d).getActualDriverRequest();
		while (d.dialog() != null) d.press(DialogInterface.BUTTON_POSITIVE); // acceptance and push
		d.back();
		d.tap(R.id.relativeLayout1);
		assertTrue(d.top() instanceof OverviewActivity);
		o = (OverviewActivity) d.top();
		assertEquals(View.VISIBLE, d.view(R.id.DriverAnsicht).getVisibility());
		assertEquals(taxi.get("nickName"), d.text(R.id.ovDrivername));
		assertEquals(d.app.getString(R.string.Message_ShortConfirmation), d.text(R.id.ovTextLabel1));
		// The motto and the photo arrive only later, so the test waits for them.
		d.pass(3000);
		assertEquals(taxi.get("motto"), d.text(R.id.ovTextLabel2));
		d.until("photo", () -> d.view(R.id.ovImageIcon).getBackground() != null);

		d.tap(R.id.btnCallDriver);
		assertEquals(d.app.getString(R.string.Title_CallDriver2), shadowOf((AlertDialog) d.dialog()).getTitle());
		// Here the negative button is the one that places the call.
		d.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Intent.ACTION_CALL, d.lastExternal().getAction());
		// Spaces in the phone number come back as %20 in the data string, so they are decoded
		// before the comparison.
		assertEquals("tel:" + taxi.get("phone"), d.lastExternal().getDataString().replace("%20", " "));

		d.tap(R.id.button1);
		// button1 always dials the fixed number 040 211 211.
		assertEquals("tel:040 211 211", d.lastExternal().getDataString().replace("%20", " "));
	}

	@Test
	public void configToastIsShownOnceFiveSecondsAfterTheOverviewStarts() throws Exception {
		d.pass(3000);
		// Three seconds in, no dialog yet; the message is due five seconds after the overview
		// starts.
		assertNull(d.dialogMessage(), d.dialog());
		d.pass(2500);
		assertEquals("Neu: Bestellen Sie Ihr Taxi jetzt auch mit Ziel und Festpreis-Schätzung.", d.dialogMessage());
		d.press(DialogInterface.BUTTON_POSITIVE);
		d.tap(R.id.abholort_mehroptionen);
		d.tap(R.id.abholort_help);
		d.back();
		assertSame(o, d.top());
		// After a round trip to help and six more seconds, no second message appears, so it is
		// shown only once.
		d.pass(6000);
		assertNull(d.dialog());
	}

	@Test
	public void moreSwapsStartAndDestinationForTheMenuWhoseButtonsOpenTheirScreens() throws Exception {
		d.tap(R.id.abholort_mehroptionen);
		// The more-options bar takes the place of the start and destination buttons.
		assertEquals(View.VISIBLE, d.view(R.id.abholort_buttonbar2).getVisibility());
		assertEquals(View.INVISIBLE, d.view(R.id.buttonStart).getVisibility());
		int[] buttons = { R.id.abholort_help, R.id.abholort_impressum, R.id.abholort_book, R.id.abholort_profil, R.id.abholort_fav_hinzufuegen_btn };
		Class<?>[] screens = { HelpActivity.class, AboutActivity.class, FavoritenActivity.class, ProfileActivity.class, RatingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			d.tap(buttons[i]);
			assertEquals(screens[i], d.top().getClass());
			d.back();
			// Each screen opened from the bar returns to the same overview instance, not a new
			// one.
			assertSame(o, d.top());
		}
		d.tap(R.id.abholort_mehroptionen);
		// A second tap hides the bar and brings the destination button back.
		assertEquals(View.INVISIBLE, d.view(R.id.abholort_buttonbar2).getVisibility());
		assertEquals(View.VISIBLE, d.view(R.id.buttonZiel).getVisibility());
	}
}
