/*
 * Checks registration and profile editing against the in-process TaxiBackend, whose USERS map is
 * read to see what the app sent. Flows.register drives the whole registration, while
 * Flows.toRegistration stops at the form; each test boots a fresh Device first.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elledor.tb234.activities.ProfileActivity;
import com.elledor.tb234.activities.RegistrationActivity;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taxibackend.TaxiBackend;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	Device d;

	@Before
	public void boot() throws Exception {
		d = Device.boot();
	}

	@Test
	public void registrationStoresTheIssuedCredentialsAndOpensTheOverview() throws Exception {
		Flows.register(d);
		Store.UserData user = Flows.app(d).getStore().userData;
		// The backend issues the user id, prefixed "kunde", and the password; the app stores both
		// and reuses the user id as its XMPP id.
		assertTrue(user.userId, user.userId.startsWith("kunde"));
		assertEquals("Muster", TaxiBackend.USERS.get(user.userId).lastname);
		assertEquals(TaxiBackend.USERS.get(user.userId).password, user.password);
		assertEquals(user.userId, user.androidPushRegistrationData.xmppid);
	}

	@Test
	public void missingLastNameOrPhoneIsToldAndNothingIsSent() throws Exception {
		Flows.toRegistration(d);
		int users = TaxiBackend.USERS.size();
		// A last name made only of a space counts as missing, just as an empty phone does below.
		d.type(R.id.reg_name, " ");
		d.type(R.id.reg_telnr, "040 1234");
		d.tap(R.id.reg_savebutton);
		assertEquals(d.app.getString(R.string.TOAST_Profile_MissingLastname), d.toast());
		d.type(R.id.reg_name, "Muster");
		d.type(R.id.reg_telnr, "");
		d.tap(R.id.reg_savebutton);
		assertEquals(d.app.getString(R.string.TOAST_Profile_MissingPhone), d.toast());
		assertNull(d.dialog());
		// Neither invalid form reached the backend: no dialog opened and the number of users is
		// unchanged.
		assertEquals(users, TaxiBackend.USERS.size());
	}

	@Test
	public void refusalShowsTheBackendsMessage() throws Exception {
		Flows.toRegistration(d);
		d.type(R.id.reg_name, "Muster");
		// The backend refuses this phone value; the app shows the refusal message it returns in a
		// dialog titled Title_Failed, and the form stays open.
		d.type(R.id.reg_telnr, "keine");
		d.tap(R.id.reg_savebutton);
		d.until("refusal", () -> d.dialogMessage() != null && d.dialogMessage().contains("Telefonnummer"));
		assertEquals(d.app.getString(R.string.Title_Failed), shadowOf((AlertDialog) d.dialog()).getTitle());
		assertTrue(d.top() instanceof RegistrationActivity);
	}

	@Test
	public void profileShowsTheStoredDataAndSavesChanges() throws Exception {
		Flows.register(d);
		d.tap(R.id.abholort_mehroptionen);
		d.tap(R.id.abholort_profil);
		assertTrue(d.top() instanceof ProfileActivity);
		// The form is filled from the stored data that Flows.register entered.
		assertEquals("Muster", d.text(R.id.reg_name));
		assertEquals("040 555 0101", d.text(R.id.reg_telnr));
		d.type(R.id.reg_vorname, "Erik");
		d.tap(R.id.reg_savebutton);
		String id = Flows.app(d).getStore().userData.userId;
		// Saving is asynchronous, so the wait covers both the backend's record and the local store
		// being updated; the user id stays the same.
		d.until("saved", () -> "Erik".equals(TaxiBackend.USERS.get(id).firstname) && "Erik".equals(Flows.app(d).getStore().userData.foreName));
		assertEquals(id, Flows.app(d).getStore().userData.userId);
	}

	@Test
	public void profileOfADeletedAccountWipesCredentialsAndGoesBackToRegistration() throws Exception {
		Flows.register(d);
		// A wrong stored password makes the backend reject the profile save. The app then clears
		// the stored user id to empty and, after OK, returns to registration.
		Flows.app(d).getStore().userData.password = "vergessen";
		d.tap(R.id.abholort_mehroptionen);
		d.tap(R.id.abholort_profil);
		d.tap(R.id.reg_savebutton);
		d.until("refusal", () -> d.dialogMessage() != null && d.dialogMessage().contains("Zugangsdaten"));
		assertEquals("", Flows.app(d).getStore().userData.userId);
		d.press(DialogInterface.BUTTON_POSITIVE);
		d.until("registration", () -> d.top() instanceof RegistrationActivity);
	}
}
