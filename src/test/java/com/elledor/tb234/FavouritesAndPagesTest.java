/*
 * Tests for the favourites list, the help and about pages and the ride history, each starting from
 * a registered user on the overview. row builds a list row straight from the adapter and joins its
 * two lines. openFavourites reaches the list through the more-options bar. Deleting goes through
 * onContextItemSelected with a dynamic proxy MenuItem that answers only getMenuInfo, so no real
 * context menu is needed.
 */
package com.elledor.tb234;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TwoLineListItem;

import com.elledor.tb234.activities.AboutActivity;
import com.elledor.tb234.activities.FavoritenActivity;
import com.elledor.tb234.activities.HelpActivity;
import com.elledor.tb234.activities.OverviewActivity;
import com.elledor.tb234.activities.RatingActivity;
import com.elledor.tb234.activities.TaxiRufenActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;

import host.Device;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesAndPagesTest {
	Device d;

	@Before
	public void registered() throws Exception {
		d = Device.boot();
		Flows.register(d);
	}

	/**
	 * Builds an unsaved favourite that is always in Hamburg, so rows read "Hamburg street house
	 * (nx genutzt)".
	 */
	static Store.FavouriteLocation place(String street, String house, double lat, double lon) {
		Store.FavouriteLocation l = new Store.FavouriteLocation();
		l.street = street;
		l.streetNumber = house;
		l.city = "Hamburg";
		l.latitude = lat;
		l.longitude = lon;
		return l;
	}

	String row(int i) {
		ListView list = (ListView) d.view(R.id.favoriten_list);
		// Passing no convertView makes the adapter build a fresh row, so this reads the adapter's
		// current data whether or not the list has been laid out.
		TwoLineListItem item = (TwoLineListItem) list.getAdapter().getView(i, null, list);
		return item.getText1().getText() + " " + item.getText2().getText();
	}

	void openFavourites() {
		d.tap(R.id.abholort_mehroptionen);
		d.tap(R.id.abholort_book);
		assertTrue(d.top() instanceof FavoritenActivity);
	}

	@Test
	public void favouritesAreListedMostUsedFirstOpenTheOrderFormAndCanBeDeleted() throws Exception {
		openFavourites();
		assertEquals(View.VISIBLE, d.view(R.id.favoriten_noFavs).getVisibility());
		// After going back the more-options bar is still open, which is why the book button is
		// tapped directly below without tapping more options again.
		d.back();
		TaxiApplication app = Flows.app(d);
		app.addFavoriteLocation(place("Jungfernstieg", "30", 53.553, 9.9925));
		app.addFavoriteLocation(place("Reeperbahn", "1", 53.5496, 9.96));
		// Adding the same address again raises its count to 2 instead of adding a row, and the
		// higher count sorts it first.
		app.addFavoriteLocation(place("Reeperbahn", "1", 53.5496, 9.96));
		d.tap(R.id.abholort_book);
		assertEquals(View.INVISIBLE, d.view(R.id.favoriten_noFavs).getVisibility());
		assertEquals("Hamburg Reeperbahn 1 (2x genutzt)", row(0));
		assertEquals("Hamburg Jungfernstieg 30 (1x genutzt)", row(1));

		AdapterView.AdapterContextMenuInfo first = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		// The proxy returns first (position 0) for getMenuInfo and null for every other call; a
		// call whose return type is primitive, such as getItemId, would throw NullPointerException
		// from the proxy.
		MenuItem delete = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getMenuInfo") ? first : null);
		d.top().onContextItemSelected(delete);
		assertEquals(1, ((ListView) d.view(R.id.favoriten_list)).getAdapter().getCount());
		assertEquals("Hamburg Jungfernstieg 30 (1x genutzt)", row(0));
		// Two favourites and two counters again show that deleting removed both the favourite and
		// its counter instead of leaving a stale count behind.
		app.addFavoriteLocation(place("Reeperbahn", "1", 53.5496, 9.96));
		assertEquals("a deleted address can come back", 2, app.getStore().favorits.size());
		assertEquals(2, app.getStore().favcounters.size());

		ListView list = (ListView) d.view(R.id.favoriten_list);
		// After the delete, position 0 is Jungfernstieg, which fills the order form.
		list.performItemClick(null, 0, 0);
		d.settle();
		assertTrue(d.top() instanceof TaxiRufenActivity);
		assertEquals("Jungfernstieg", d.text(R.id.editstrasse));
		assertEquals("30", d.text(R.id.edithouse));
		// Ordering with house number 31 must not rewrite the stored favourite that filled the
		// form.
		d.type(R.id.edithouse, "31");
		d.tap(R.id.taxi_rufen_anfordern_btn);
		d.pass(500);
		d.until("waiting screen", () -> d.top() instanceof TaxiWaehlenActivity);
		assertEquals("the saved favourite stays as it was", "30", app.getStore().favorits.get(0).streetNumber);
	}

	@Test
	public void aFavouriteWithoutCounterAsAnOldStoreHasItListsAndDeletesWithoutTouchingOthers() throws Exception {
		TaxiApplication app = Flows.app(d);
		app.addFavoriteLocation(place("Jungfernstieg", "30", 53.553, 9.9925));
		// Inserted straight into the list, bypassing addFavoriteLocation, so no counter exists;
		// the empty house number leaves two spaces in the row text.
		app.getStore().favorits.add(0, place("Rathausmarkt", "", 53.5503, 9.9925)); // no house number: no counter
		openFavourites();
		assertEquals("Hamburg Rathausmarkt  (0x genutzt)", row(0));
		assertEquals("Hamburg Jungfernstieg 30 (1x genutzt)", row(1));
		AdapterView.AdapterContextMenuInfo first = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		d.top().onContextItemSelected((MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getMenuInfo") ? first : null));
		assertEquals("Hamburg Jungfernstieg 30 (1x genutzt)", row(0));
		// Only the Jungfernstieg counter remains, so deleting the counterless entry left the other
		// entry's counter untouched.
		assertEquals(1, app.getStore().favcounters.size());
	}

	@Test
	public void helpAndAboutLoadTheirPagesWithTheUsersCredentials() throws Exception {
		Store.UserData user = Flows.app(d).getStore().userData;
		// Parallel arrays: index 0 is the help page, index 1 the about page.
		int[] buttons = { R.id.abholort_help, R.id.abholort_impressum };
		int[] webs = { R.id.webViewHelp, R.id.webViewAbout };
		int[] spinners = { R.id.helpSpinner, R.id.aboutSpinner };
		String[] urls = { DataManager.strHelpUrl, DataManager.strAboutUrl };
		String[] shows = { "Angemeldet als Erika Muster", "Ihre Kundennummer: " + user.userId };
		d.tap(R.id.abholort_mehroptionen);
		for (int i = 0; i < buttons.length; i++) {
			d.tap(buttons[i]);
			assertEquals(i == 0 ? HelpActivity.class : AboutActivity.class, d.top().getClass());
			// The spinner shows until the page has loaded and is hidden afterwards.
			assertEquals(View.VISIBLE, d.view(spinners[i]).getVisibility());
			assertEquals("the credentials go in a header, not the URL", urls[i], shadowOf((android.webkit.WebView) d.view(webs[i])).getLastLoadedUrl());
			assertTrue(d.loadPage(webs[i]).contains(shows[i]));
			assertEquals(View.INVISIBLE, d.view(spinners[i]).getVisibility());
			d.back();
			assertTrue(d.top() instanceof OverviewActivity);
		}
	}

	@Test
	public void rideHistoryShowsTheUsersPastRides() throws Exception {
		Flows.acceptedOrder(d);
		String taxi = Flows.lastJob().taxi.name;
		while (d.dialog() != null) d.press(DialogInterface.BUTTON_POSITIVE); // acceptance and push
		d.back();
		d.tap(R.id.relativeLayout1);
		d.tap(R.id.abholort_fav_hinzufuegen_btn);
		assertTrue(d.top() instanceof RatingActivity);
		// The rating screen loads the myrides page from the base URL into the about web view.
		assertEquals(DataManager.strBaseUrl + "myrides",
				shadowOf((android.webkit.WebView) d.view(R.id.webViewAbout)).getLastLoadedUrl());
		String page = d.loadPage(R.id.webViewAbout);
		assertTrue(page, page.contains("Jungfernstieg 30, Hamburg – " + taxi));
		assertEquals(View.INVISIBLE, d.view(R.id.aboutSpinner).getVisibility());
	}
}
