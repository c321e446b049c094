/*
 * Lists saved favourite locations with how often each was used, and lets the user delete one
 * through a context menu. Tapping a favourite makes a copy of it the current location and opens
 * TaxiRufenActivity. setupList loads the favourites from TaxiApplication and gives the store's
 * favorits and favcounters lists to MyListAdapter; deleteEntry removes an entry and its counter,
 * saves, and rebuilds the list. Counters are matched to favourites by an identifier built from
 * street, streetNumber and city. It clears the shared home flag on BACK or navigation, resets it
 * in onPause, and finishes on an ACTION_FINISHSELF broadcast.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb234.R;
import com.elledor.tb234.Store;
import com.elledor.tb234.TaxiApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoritenActivity extends Activity implements AdapterView.OnItemClickListener
{
	private static final String TAG = "Taxi-eng";
	private static final String ACTIVITYCYCLE = "activity";

	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";

	// the location chosen by the user
	public static final String RESULT_LOCATION = "location";

	ListView favoritenLV;
	/**
	 * Filled in setupList from getFavouriteLocations and never null afterwards; click and delete
	 * positions index into it.
	 */
	List<Store.FavouriteLocation> favs;
	
	/**
	 * Suffixes for the counter text, loaded in onCreate before setupList builds any rows.
	 */
	public String timesused;
	public String timescalled;

	private MyListAdapter mListAdapter;
	
	// Broadcast receiver to finish this activity upon request
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finishSelf();
		}
	};

	/*
	 * called every time the activity gains focus, even when returning from a
	 * modal activity
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		TaxiApplication.handleTopActivityResumed(this);
	}

	// perform the following actions, when the activity is paused
	@Override
	public void onPause()
	{
		// Same order as the other screens: orientation is read before super.onPause, the flag is
		// read after handleTopActivityPaused, and the flag is then reset to true.
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		boolean end = false;
		boolean orientationchanged = myApp.hasScreenOrientationChanged();
		super.onPause();

		TaxiApplication.handleTopActivityPaused(this);

		// check whether the HOME button was pressed
		end = myApp.getExitBecauseHomeFlag();
		if (end && !orientationchanged)
		{
			new Intent(ACTION_FINISHSPLASH);
		}
		myApp.setExitBecauseHomeWasPressedFlag(true, "Favoriten onPause");
	}

	/*
	 * we need to set the back button key in a way to return to the previous view
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// we need to set the flag here, becaus we are NOT pressing the HOME
			// button, but rather the BACK button
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Favoriten onKeyDown backKey");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// show custom title header
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.favoriten);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

        timesused = getResources().getString(R.string.Str_TimesUsed);
        timescalled = getResources().getString(R.string.Str_TimesCalled);
        // The adapter must exist before setupList runs, because setupList attaches it and fills
        // its lists.
        mListAdapter = new MyListAdapter();

		setupList();

		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu((ListView) findViewById(R.id.favoriten_list)); 

		// register receiver to finish the activity when the application is
		// closed
		IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
		getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Add menu data
		menu.add(0, 0, 0, R.string.Button_Delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu has a single item, so any selection deletes; cmi.position is the adapter
		// position of the long-pressed row. Returning false lets the framework go on with its
		// normal handling.
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		deleteEntry(cmi.position);
		return false;
	}

	/**
	 * Listener for when an item is clicked. Saves the chosen location as the
	 * current location, opens TaxiRufenActivity and closes this activity
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position >= 0 &&  favs.size() > 0)
		{
			Store.FavouriteLocation loc = favs.get(position);

			// A clone is stored so later changes to currentLocation leave the saved favourite
			// untouched. The flag is cleared because moving to TaxiRufenActivity is not a HOME
			// press.
			TaxiApplication.currentLocation = loc.clone();
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Favoriten in Favoritenansicht angeklickt");

			// get the new activity up and running
			Intent i = new Intent(this, TaxiRufenActivity.class);
			startActivity(i);
			this.finish(); // TODO Check with finishSelf()
		}
	}

	/**
	 * Constructs list of favourite locations
	 */
	private void setupList()
	{
		favoritenLV = (ListView) findViewById(R.id.favoriten_list);

		// Load list of saved favourite locations
		favs = ((TaxiApplication) getApplication()).getFavouriteLocations();
		// A null list from the application is replaced by an empty one, so the size checks here
		// and in onItemClick do not throw.
		if (favs == null || favs.size() == 0)
		{
			favs = new ArrayList<Store.FavouriteLocation>();
		}

		String[] favArray = new String[favs.size()];
		int i = 0;
		for (Store.FavouriteLocation fav : favs)
		{
			favArray[i] = makeEntry(fav);
			i++;
		}

		favoritenLV.setAdapter(mListAdapter);
		// Rows come from the store's favorits and favcounters; notifyDataSetChanged makes the
		// ListView query getCount and getView again.
		mListAdapter.lastResult = TaxiApplication.getInstance(this).getStore().favorits;
		mListAdapter.counterList = TaxiApplication.getInstance(this).getStore().favcounters;
		mListAdapter.notifyDataSetChanged();
		
		// We want to know when someone selected a list item
		favoritenLV.setOnItemClickListener(this);

		TextView tv = (TextView) findViewById(R.id.favoriten_noFavs);
		// The no-favourites text follows favs, not the adapter's list.
		if (favs.size() == 0)
		{
			tv.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Deletes an entry from the list
	 * 
	 * @param position
	 *            Position of the entry
	 */
	private void deleteEntry(int position)
	{
		// The counter is looked up before the favourite is removed, because counterOf needs the
		// entry. Positions past the end are ignored, but the data is still saved and the list
		// rebuilt.
		if (favs.size() > position)
		{
			// the favourite's counter goes with it
			((TaxiApplication) getApplication()).getStore().favcounters.remove(mListAdapter.counterOf(favs.get(position)));
			favs.remove(position);
		}

		((TaxiApplication) getApplication()).storeAppData();

		// Reconstruct the list
		setupList();
		favoritenLV.invalidate();
	}

	/**
	 * Constructs a list entry for a favourite location
	 * 
	 * @param fav
	 *            Favourite location
	 * @return List entry
	 */
	private String makeEntry(Store.FavouriteLocation fav)
	{
		String entry = "";
		if (fav.name != null && fav.name.length() > 0)
		{
			entry = fav.name + "\n";
		}
		if (fav.city != null && fav.city.length() > 0)
		{
			entry += fav.city;
		}
		if (fav.street != null && fav.street.length() > 0)
		{
			entry += ", " + fav.street;
		}
		if (fav.streetNumber != null && fav.streetNumber.length() > 0)
		{
			entry += " " + fav.streetNumber;
		}
		Store myStore = TaxiApplication.getInstance(this).getStore();

		if (myStore.favorits != null && myStore.favcounters != null)
		{
			// Same key as MyListAdapter.counterOf. A null part becomes the text null, so a missing
			// number still yields a key. Example: street Main, number 5 and city Town give
			// Main5Town.
			String identifier = fav.street + fav.streetNumber + fav.city;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();

			// Unlike counterOf, which returns the first match, every matching counter adds its own
			// line here, so duplicate identifiers show several counts.
			for (int j = 0; j < anzahlcounter; j++)
			{
				Store.Haeufigkeit fct = fcts.get(j);
				if (fct != null && fct.identifier.equals(identifier))
				{
					entry += "\n(" + fct.counter + this.timescalled + ")";
				}
			}
		}
		return entry;
	}

	/**
	 * Finishes this activity. we placed this method here to make it triggerable
	 * from outside
	 * 
	 */
	public void finishSelf()
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// unregister receivers
		getApplicationContext().unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	/*
	 * list adapter showing the favourite locations with their usage counters
	 */
	private class MyListAdapter extends BaseAdapter
	{

		public List<Store.FavouriteLocation> lastResult;
		public List<Store.Haeufigkeit> counterList;
		private LayoutInflater mInflater;

		/**
		 * Linear search by identifier. It returns null when counterList is null or has no match,
		 * and getView shows that as a count of 0.
		 */
		Store.Haeufigkeit counterOf(Store.FavouriteLocation loc) {
			String identifier = loc.street + loc.streetNumber + loc.city;
			for (int j = 0; counterList != null && j < counterList.size(); j++) {
				if (counterList.get(j) != null && counterList.get(j).identifier.equals(identifier)) return counterList.get(j);
			}
			return null;
		}

		@Override
		public int getCount() {
			return lastResult != null ? lastResult.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the FavouriteLocation at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * the inflated row must not be attached to the parent, hence the
		 * false as last argument of inflate()
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TwoLineListItem view;
			// A recycled row is reused as it is. A new row is inflated from the platform two-line
			// layout only when the ListView has none to give back, and the inflater is fetched the
			// first time it is needed.
			if (convertView == null) {
				if (mInflater == null)
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2,
															parent,
															false);
			} else {
				view = (TwoLineListItem) convertView;
			}
			
			final TextView line1 = view.getText1();
			final TextView line2 = view.getText2();
			
			//update item 1
			Store.FavouriteLocation loc = lastResult.get(position);
			// Parts are joined directly, so a null field shows as the word null.
			String text = new String(loc.city + " " + loc.street + " " + loc.streetNumber);
			line1.setText(text);
			// With a single argument, setTextSize uses scaled pixels.
			line1.setTextSize(16);
			
			//update item 2: the counter with this favourite's identifier, as makeEntry finds it
			Store.Haeufigkeit ha = counterOf(loc);
			int counter = ha != null ? ha.counter : 0;
			String text2 = new String("(" + counter + FavoritenActivity.this.timesused + ")");
			line2.setText(text2);
			
			return view;
		}
	}
}
