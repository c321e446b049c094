/*
 * Shared steps that drive the emulated Device as a user would, plus helpers that set or read the
 * static state of the test backend. The steps build on each other: register ends on the overview,
 * order needs the overview, and acceptedOrder needs a registered user. TaxiBackend.TAXIS is shared
 * by all tests, so register calls allFree first and a taxi that an earlier onlyFree made busy does
 * not stay busy. markers and route look through the map's overlays for what the map actually
 * shows.
 */
package com.elledor.tb234;

import com.elledor.tb234.activities.OverviewActivity;
import com.elledor.tb234.activities.RegistrationActivity;
import com.elledor.tb234.activities.TaxiRufenActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;

import host.Device;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

import taxibackend.TaxiBackend;

/** Steps that many tests go through first, as a user does them. */
final class Flows {

	/** First start of a fresh install up to the registration form. */
	static void toRegistration(Device d) throws Exception {
		d.launch();
		d.pass(4000);
		// until keeps advancing the device until the condition holds; the fixed pass before it
		// only gives the start-up a head start.
		d.until("registration form", () -> d.top() instanceof RegistrationActivity);
	}

	/** Registers Erika Muster and lands on the map overview. */
	static void register(Device d) throws Exception {
		allFree();
		toRegistration(d);
		d.type(R.id.reg_name, "Muster");
		d.type(R.id.reg_vorname, "Erika");
		d.type(R.id.reg_telnr, "040 555 0101");
		d.tap(R.id.reg_savebutton);
		// An overview that is already finishing does not count, so the flow goes on only with one
		// that stays open.
		d.until("overview", () -> d.top() instanceof OverviewActivity && !d.top().isFinishing());
	}

	/** From the overview: OK, the address typed into the order form, order. Ends on the waiting screen. */
	static void order(Device d) throws Exception {
		// The fixed address Jungfernstieg 30, Hamburg is what the ride history and favourites
		// tests look for.
		orderForm(d, "Jungfernstieg", "30", "Hamburg");
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
	}

	/** From the overview: OK, the address typed into the order form, order. */
	static void orderForm(Device d, String street, String house, String city) throws Exception {
		d.tap(R.id.abholort_ok_btn);
		d.until("order form", () -> d.top() instanceof TaxiRufenActivity);
		d.type(R.id.editstrasse, street);
		d.type(R.id.edithouse, house);
		d.type(R.id.editstadt, city);
		d.tap(R.id.taxi_rufen_anfordern_btn);
		// Half a second lets the order request start; callers then wait for their own end state.
		d.pass(500);
	}

	/** At the backend, only the named taxi is free: the others are out on other rides. */
	static void onlyFree(String name) {
		// A busy taxi gets a fresh empty Job, while a null job means free.
		for (TaxiBackend.Taxi t : TaxiBackend.TAXIS) t.job = t.name.equals(name) ? null : new TaxiBackend.Job();
	}

	static void allFree() {
		for (TaxiBackend.Taxi t : TaxiBackend.TAXIS) t.job = null;
	}

	static TaxiBackend.Job lastJob() {
		TaxiBackend.Job last = null;
		// Returns the last value in JOBS' iteration order, which is the newest job only if that
		// map keeps insertion order; null when no job exists.
		for (TaxiBackend.Job j : TaxiBackend.JOBS.values()) last = j;
		return last;
	}

	/** Orders and waits on the waiting screen until a taxi has accepted (the third poll). */
	static void acceptedOrder(Device d) throws Exception {
		order(d);
		// Up to five 5-second steps, stopping early once DataManager.taxiFound is set; until then
		// covers any remaining wait.
		for (int i = 0; i < 5 && !DataManager.taxiFound; i++) d.pass(5000);
		d.until("acceptance", () -> DataManager.taxiFound);
	}

	/** Every marker on the map's icon overlays. */
	static List<OverlayItem> markers(MapView map) {
		List<OverlayItem> all = new ArrayList<OverlayItem>();
		for (Object o : map.getOverlays()) {
			// Only icon overlays hold markers, so the route line and other overlays are skipped.
			if (o instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> io = (ItemizedIconOverlay<?>) o;
				for (int i = 0; i < io.size(); i++) all.add(io.getItem(i));
			}
		}
		return all;
	}

	/** The route line on the map. */
	static PathOverlay route(MapView map) {
		// Returns the first path overlay, or null when no route is drawn.
		for (Object o : map.getOverlays()) if (o instanceof PathOverlay) return (PathOverlay) o;
		return null;
	}

	static TaxiApplication app(Device d) {
		return (TaxiApplication) d.app;
	}
}
