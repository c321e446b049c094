/*
 * Tests of the order form: what an order sends to the backend, checks of missing fields, refusal
 * by the backend, pickups outside the service area, the pickup time dialog and the configurable
 * extra options. toOrderFormAt locates the device at a given point, waits for its address and
 * opens the form. order taps the order button and checks the busy dialog before any validation
 * runs. DataManager keeps static state across tests in the same process, which is why the chosen
 * date and time are reset in boot.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.elledor.tb234.activities.MoreOptionsActivity;
import com.elledor.tb234.activities.TaxiRufenActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;
import com.elledor.tb234.dialogs.TimeDialog;

import host.Device;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxibackend.TaxiBackend;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	Device d;

	@Before
	public void boot() throws Exception {
		d = Device.boot();
		// A pickup time chosen in an earlier test would otherwise stay in these static fields and
		// change the form's default.
		DataManager.dateTime = null;
		DataManager.strTime = null;
	}

	void toOrderFormAt(double lat, double lon) throws Exception {
		d.pass(3000);
		d.tap(R.id.abholort_aktuelle_pos_btn);
		d.fix(lat, lon);
		d.until("address", () -> d.text(R.id.abholort_strasse_text).length() > 0);
		d.tap(R.id.abholort_ok_btn);
		// Unlike Flows.orderForm, the form is expected on top right after the tap, without
		// waiting.
		assertTrue(d.top() instanceof TaxiRufenActivity);
	}

	/** Taps the order button; returns the busy dialog it shows. */
	Dialog order() throws Exception {
		d.tap(R.id.taxi_rufen_anfordern_btn);
		// Captured before time passes so the tests can check later that the app closed it again.
		Dialog busy = d.dialog();
		assertEquals(d.app.getString(R.string.BusyMsg_TaxiEvaluate), d.dialogMessage());
		d.pass(500);
		return busy;
	}

	@Test
	public void orderSendsAddressPassengersTimeAndDestinationAndOpensTheWaitingScreen() throws Exception {
		Flows.register(d);
		d.pass(3000);
		d.tap(R.id.abholort_aktuelle_pos_btn);
		// The first fix, confirmed with buttonZiel, becomes the destination; the second fix, in
		// toOrderFormAt, becomes the pickup.
		d.fix(53.5720, 10.0690);
		d.tap(R.id.buttonZiel);
		toOrderFormAt(53.5527, 10.0067);
		assertEquals("Steintorplatz", d.text(R.id.editstrasse));
		assertEquals("1", d.text(R.id.edithouse));
		assertEquals("Hamburg", d.text(R.id.editstadt));
		assertEquals(d.app.getString(R.string.TaxiCall_Time_Now), d.text(R.id.taxi_rufen_zeit));
		Spinner passengers = (Spinner) d.view(R.id.taxi_rufen_personen_spinner);
		assertEquals(8, passengers.getCount());
		// Index 2 of the eight choices is sent as "3", one more than the index.
		passengers.setSelection(2);
		int jobs = TaxiBackend.JOBS.size();
		long before = System.currentTimeMillis();
		Dialog busy = order();
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
		assertFalse(busy.isShowing());
		assertEquals(jobs + 1, TaxiBackend.JOBS.size());
		TaxiBackend.Job job = Flows.lastJob();
		assertEquals("Steintorplatz 1", job.street);
		assertEquals("Hamburg", job.city);
		assertEquals("3", job.passengers);
		assertEquals("53.572,10.069", job.destination);
		long pickup = new SimpleDateFormat(TaxiBackend.ISO).parse(job.pickuptime).getTime();
		// With "now" shown in the form, the pickup time sent is 15 minutes after the order; for
		// example an order at 12:00:00 must give 12:15 within one minute.
		assertEquals(before + 15 * 60000, pickup, 60000);
		assertEquals(job.token, DataManager.token);
		Store store = Flows.app(d).getStore();
		// The ordered address becomes the first favourite with a count of 1.
		assertEquals("Steintorplatz", store.favorits.get(0).street);
		assertEquals(1, store.favcounters.get(0).counter);
	}

	@Test
	public void missingStreetHouseOrCityIsToldAndNothingIsSent() throws Exception {
		Flows.register(d);
		toOrderFormAt(53.5527, 10.0067);
		int jobs = TaxiBackend.JOBS.size();
		int[] fields = { R.id.editstrasse, R.id.edithouse, R.id.editstadt };
		int[] toasts = { R.string.TOAST_CallTaxi_MissingStreet, R.string.TOAST_CallTaxi_MissingHouse, R.string.TOAST_CallTaxi_MissingCity };
		for (int i = 0; i < fields.length; i++) {
			String kept = d.text(fields[i]);
			// A single space counts as missing, so the check works on trimmed text.
			d.type(fields[i], " ");
			Dialog busy = order();
			// The busy dialog appeared first, because order() already checked its message, and the
			// validation closed it again after showing the toast.
			assertEquals(d.app.getString(toasts[i]), d.toast());
			assertFalse("the form stays usable", busy.isShowing());
			// The old value is put back so that in each round only one field is blank.
			d.type(fields[i], kept);
		}
		assertEquals(jobs, TaxiBackend.JOBS.size());
		assertTrue(d.top() instanceof TaxiRufenActivity);
	}

	@Test
	public void refusedOrderShowsTheBackendsMessage() throws Exception {
		Flows.register(d);
		// A wrong stored password makes the backend refuse the order with its own message.
		Flows.app(d).getStore().userData.password = "vergessen";
		toOrderFormAt(53.5527, 10.0067);
		Dialog busy = order();
		d.until("refusal", () -> d.dialogMessage() != null && d.dialogMessage().startsWith("Unbekannter Benutzer"));
		assertEquals(d.app.getString(R.string.Title_Failed), shadowOf((AlertDialog) d.dialog()).getTitle());
		assertFalse(busy.isShowing());
		// The job block is released after the refusal, so a new order can be placed.
		assertFalse(TaxiApplication.blockJobsFlag);
	}

	@Test
	public void pickupOutsideTheServiceAreaAsksBackLeavesTheFormAndOkOrders() throws Exception {
		// an answer to the options stored by an earlier start, and a new process
		JSONArray form = new JSONObject(TaxiBackend.config()).getJSONArray("form");
		// Group 2, entry 1 of the config form gets the answer "1", as if an earlier start had
		// chosen it.
		form.getJSONArray(2).getJSONObject(1).put("answer", "1");
		Flows.app(d).getSharedPreferences().edit().putString(TaxiApplication.TREE_NAME, form.toString()).commit();
		// Clearing the static regions makes them load again, as they would in a fresh process.
		DataManager.jarrRegions = null;
		Flows.register(d);
		// A pickup in Lübeck lies outside the service area.
		toOrderFormAt(53.8690, 10.6860);
		assertEquals("Lübeck", d.text(R.id.editstadt));
		int jobs = TaxiBackend.JOBS.size();
		Dialog busy = order();
		assertEquals(d.app.getString(R.string.STR_MESSAGE_TITLE_OUTOFREGION), shadowOf((AlertDialog) d.dialog()).getTitle());
		// Going back closes the question and leaves the form open, with the busy dialog closed and
		// no job block.
		d.back();
		assertFalse(busy.isShowing());
		assertFalse(TaxiApplication.blockJobsFlag);
		assertTrue(d.top() instanceof TaxiRufenActivity);
		// The second attempt asks again, and no job exists until OK is pressed.
		order();
		assertTrue(d.dialogMessage(), d.dialogMessage().contains("außerhalb"));
		assertEquals(jobs, TaxiBackend.JOBS.size());
		d.press(DialogInterface.BUTTON_POSITIVE);
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
		assertEquals(jobs + 1, TaxiBackend.JOBS.size());
		assertEquals("Breite Straße 62", Flows.lastJob().street);
	}

	/** Turns the date picker to the day so many days from today; returns that day. */
	static Calendar pick(DatePicker date, int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		// Calendar months start at 0, as updateDate expects, so they pass straight through.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return day;
	}

	@Test
	public void pickupTimeStaysBetweenTheLimitsAndGoesIntoTheOrder() throws Exception {
		Flows.register(d);
		toOrderFormAt(53.5527, 10.0067);
		d.tap(R.id.taxi_rufen_zeit_button);
		assertTrue(d.top() instanceof TimeDialog);
		DatePicker date = (DatePicker) d.view(R.id.datePicker1);
		TimePicker time = (TimePicker) d.view(R.id.dialog_abholzeit_timepicker);
		Calendar tomorrow = pick(date, 1);
		time.setCurrentHour(10);
		time.setCurrentMinute(30);
		// Eight days ahead is past the limit, so the picker snaps back to the last valid day.
		pick(date, 8);
		assertEquals("back to the last valid day", tomorrow.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
		// Yesterday is also refused and the day goes back to tomorrow, while the chosen hour is
		// kept.
		pick(date, -1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
		assertEquals(10, (int) time.getCurrentHour());
		d.tap(R.id.dialog_abholzeit_ok_btn);
		assertTrue(d.top() instanceof TaxiRufenActivity);
		String shown = new SimpleDateFormat("dd.MM.yyyy").format(tomorrow.getTime()) + " 10:30";
		assertEquals(shown, d.text(R.id.taxi_rufen_zeit));
		order();
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
		// The pickup time sent, read back from the ISO format, must show the same day and minute
		// as the form.
		assertEquals(shown, new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new SimpleDateFormat(TaxiBackend.ISO).parse(Flows.lastJob().pickuptime)));
	}

	View row(int index) {
		return ((ViewGroup) d.view(R.id.optionslayout)).getChildAt(index);
	}

	void done(View row, int editId, String text) {
		EditText e = (EditText) row.findViewById(editId);
		e.setText(text);
		// The done action is what commits the typed text; settle runs the work that it posts.
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		d.settle();
	}

	@Test
	public void moreOptionsAreStoredShownAgainAndSentWithTheOrder() throws Exception {
		Flows.register(d);
		toOrderFormAt(53.5527, 10.0067);
		d.tap(R.id.optionbutton);
		assertTrue(d.top() instanceof MoreOptionsActivity);
		// Six rows come from the config form: remark, return date, toggle, select, multiple choice
		// and languages.
		assertEquals(6, ((ViewGroup) d.view(R.id.optionslayout)).getChildCount());
		done(row(0), R.id.editText1, "Bitte klingeln");
		done(row(1), R.id.dynDateEdit, "24.12.2099");
		row(2).findViewById(R.id.dynSwitchToggle).performClick();
		((Spinner) row(3).findViewById(R.id.dynSelSpinner)).setSelection(2);
		d.pass(100);
		row(4).findViewById(R.id.dynMultiButton).performClick();
		AlertDialog multi = (AlertDialog) d.dialog();
		// Checking positions 0 and 1 shows "Tier,Gepäck" and later goes into the order as
		// extras=1,2.
		multi.getListView().performItemClick(multi.getListView(), 0, 0);
		multi.getListView().performItemClick(multi.getListView(), 1, 1);
		d.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Tier,Gepäck", ((TextView) row(4).findViewById(R.id.dynMultiAuswahl)).getText().toString());
		row(5).findViewById(R.id.dynMultiButton).performClick();
		AlertDialog languages = (AlertDialog) d.dialog();
		// The languages field opens its own dialog, not the one used for the other multiple-choice
		// field.
		assertNotSame(multi, languages);
		assertFalse("nothing chosen for the languages yet", languages.getListView().isItemChecked(0));
		d.press(DialogInterface.BUTTON_POSITIVE);
		d.tap(R.id.optionsBackButton);

		d.tap(R.id.optionbutton);
		assertEquals("Bitte klingeln", ((TextView) row(0).findViewById(R.id.editText1)).getText().toString());
		assertEquals("24.12.2099", ((TextView) row(1).findViewById(R.id.dynDateEdit)).getText().toString());
		assertTrue(((ToggleButton) row(2).findViewById(R.id.dynSwitchToggle)).isChecked());
		assertEquals(2, ((Spinner) row(3).findViewById(R.id.dynSelSpinner)).getSelectedItemPosition());
		assertEquals("Tier,Gepäck", ((TextView) row(4).findViewById(R.id.dynMultiAuswahl)).getText().toString());
		d.tap(R.id.optionsBackButton);

		order();
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
		// The languages field, never answered, does not appear in the options string.
		assertEquals("remark=Bitte klingeln; returndate=24.12.2099; childseat=1; cartype=van; extras=1,2", Flows.lastJob().options);
		String stored = Flows.app(d).getSharedPreferences().getString(TaxiApplication.TREE_NAME, "");
		// The remark is not kept in the stored form, while the return date is kept.
		assertFalse("the remark was for this ride only", stored.contains("Bitte klingeln"));
		assertTrue(stored.contains("24.12.2099"));
	}

	@Test
	public void uncheckingEveryOptionOfAMultipleFieldClearsItsAnswer() throws Exception {
		Flows.register(d);
		toOrderFormAt(53.5527, 10.0067);
		d.tap(R.id.optionbutton);
		for (int i = 0; i < 2; i++) { // checks Tier, then unchecks it
			row(4).findViewById(R.id.dynMultiButton).performClick();
			d.pass(100);
			AlertDialog multi = (AlertDialog) d.dialog();
			// In the first round nothing is checked; in the second, position 0 is checked from the
			// first round and gets unchecked.
			assertEquals(i == 1, multi.getListView().isItemChecked(0));
			multi.getListView().performItemClick(multi.getListView(), 0, 0);
			d.press(DialogInterface.BUTTON_POSITIVE);
		}
		d.tap(R.id.optionsBackButton);
		d.tap(R.id.optionbutton);
		// With every option unchecked, the answer is empty instead of keeping the last choice.
		assertEquals("", ((TextView) row(4).findViewById(R.id.dynMultiAuswahl)).getText().toString());
	}

	@Test
	public void datesInThePastOrNotDatesAreToldAndNotStored() throws Exception {
		Flows.register(d);
		toOrderFormAt(53.5527, 10.0067);
		d.tap(R.id.optionbutton);
		done(row(1), R.id.dynDateEdit, "morgen");
		assertEquals(d.app.getString(R.string.TOAST_NoValidDate), d.toast());
		done(row(1), R.id.dynDateEdit, "31.12.2000");
		assertEquals(d.app.getString(R.string.TOAST_DateInPast), d.toast());
		// Day 32 and month 13 must be refused instead of being rolled over into a later valid
		// date.
		done(row(1), R.id.dynDateEdit, "32.13.2027");
		assertEquals(d.app.getString(R.string.TOAST_NoValidDate), d.toast());
		assertFalse(Flows.app(d).getSharedPreferences().getString(TaxiApplication.TREE_NAME, "").contains("returndate\",\"label\":\"Rückfahrt am (TT.MM.JJJJ)\",\"deleteflag\":\"0\",\"answer"));
		// Group 1, entry 1 of the options is the return date, which must still have no answer
		// after the three bad inputs.
		assertFalse(DataManager.jarrMoreOptions.getJSONArray(1).getJSONObject(1).has("answer"));
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
		done(row(1), R.id.dynDateEdit, today);
		// The past-date check compares whole days, so today's date is accepted.
		assertEquals("a return trip today is no past date", today, DataManager.jarrMoreOptions.getJSONArray(1).getJSONObject(1).getString("answer"));
	}
}
