package com.elledor.tb234;

import com.elledor.tb234.activities.OverviewActivity;
import com.elledor.tb234.activities.RegistrationActivity;
import com.elledor.tb234.activities.TaxiRufenActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;

import host.Device;

/** Steps that many tests go through first, as a user does them. */
final class Flows {

	/** First start of a fresh install up to the registration form. */
	static void toRegistration(Device d) throws Exception {
		d.launch();
		d.pass(4000);
		d.until("registration form", () -> d.top() instanceof RegistrationActivity);
	}

	/** Registers Erika Muster and lands on the map overview. */
	static void register(Device d) throws Exception {
		toRegistration(d);
		d.type(R.id.reg_name, "Muster");
		d.type(R.id.reg_vorname, "Erika");
		d.type(R.id.reg_telnr, "040 555 0101");
		d.tap(R.id.reg_savebutton);
		d.until("overview", () -> d.top() instanceof OverviewActivity && !d.top().isFinishing());
	}

	/** From the overview: OK, the address typed into the order form, order. Ends on the waiting screen. */
	static void order(Device d) throws Exception {
		d.tap(R.id.abholort_ok_btn);
		d.until("order form", () -> d.top() instanceof TaxiRufenActivity);
		d.type(R.id.editstrasse, "Jungfernstieg");
		d.type(R.id.edithouse, "30");
		d.type(R.id.editstadt, "Hamburg");
		d.tap(R.id.taxi_rufen_anfordern_btn);
		d.pass(500);
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
	}

	/** Orders and waits on the waiting screen until a taxi has accepted (the third poll). */
	static void acceptedOrder(Device d) throws Exception {
		order(d);
		for (int i = 0; i < 5 && !DataManager.taxiFound; i++) d.pass(5000);
		d.until("acceptance", () -> DataManager.taxiFound);
	}

	static TaxiApplication app(Device d) {
		return (TaxiApplication) d.app;
	}
}
