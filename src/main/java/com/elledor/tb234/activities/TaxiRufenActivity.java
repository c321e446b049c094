/*
 * Runs the screen where the user confirms a pickup address (street, house number, city), picks a
 * passenger count and sees the pickup time before requesting a taxi. Pressing the request button
 * first shows a busy dialog from the application, then 500 ms later validates the fields; a valid
 * address is checked against saved service regions, and one outside every region needs
 * confirmation before step 2 builds a TaxiButtonRequest.TaxiEvaluate and hands it to the
 * application. All shared state lives in static fields of DataManager and TaxiApplication, chiefly
 * currentLocation, blockJobsFlag and the pickup time settings. blockJobsFlag stops a second
 * request while one is underway, and every branch that stops a request resets it. Geocoder
 * broadcasts are parsed according to the configured geoservice and also feed coordinates into
 * currentLocation before going straight to step 2.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb234.DataManager;
import com.elledor.tb234.R;
import com.elledor.tb234.Store;
import com.elledor.tb234.TaxiApplication;
import com.elledor.tb234.dialogs.TimeDialog;
import com.elledor.tb234.service.TaxiButtonRequest;
import com.elledor.tb234.utils.DateConversion;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class TaxiRufenActivity extends Activity implements View.OnClickListener {

	private static final String ACTIVITYCYCLE = "activity";
	/**
	 * Action of the broadcast whose extra "jsonstring" holds the geocoder JSON; mGeocodeReceiver
	 * listens for it.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	/**
	 * Step 2 sends this broadcast before it builds the request.
	 */
	public static final String ACTION_SHOWROUTE    = "com.elledor.taxibutton.intent.action.SHOWROUTE";
	public static final String ACTION_HIDEROUTE    = "com.elledor.taxibutton.intent.action.HIDEROUTE";
	/**
	 * Broadcast that makes mFinishReceiver close this activity.
	 */
	public static final String ACTION_FINISHSELF   = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
	/**
	 * Spinner entries; the selected position plus one is sent as the passenger count, so position
	 * 0 sends "1" and position 7 sends "8".
	 */
	private static final String[] PERSONEN={ "1", "2", "3", "4", "5", "6", "7", "8" };
	/**
	 * Set in onCreate from the intent extra and cleared in onPause, so onResume focuses the house
	 * number field only on the first resume after creation.
	 */
	public boolean bFocusOnHousenumber;
	/**
	 * Reference to TaxiApplication.currentLocation taken in onCreate; step 1 writes the typed
	 * address through the application field and step 2 reads it here, which is the same object
	 * unless the application field is replaced later.
	 */
	private Store.FavouriteLocation currentLocation;
	private Spinner taxiSizeSpinner;
	private static final String TAG = "Taxi-eng";
	private Handler handler = new Handler();
	private IntentFilter intentFilterGPS;
	/**
	 * Busy dialog returned by showTaxicallMessageReallyFast; it is dismissed when a request stops
	 * and is otherwise passed on to startTaxiEvaluate.
	 */
	private AlertDialog tmpAdb = null;

	/**
	 * Chooses the parser by DataManager.strGeoservice: "yahoo" selects the Yahoo format and any
	 * other value selects OSM, while a null value drops the response.
	 */
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, final Intent bcIntent) 
		{
			String response = bcIntent.getExtras().getString("jsonstring");
			
			if(DataManager.strGeoservice != null) 
			{
				if(DataManager.strGeoservice.equals("yahoo")) 
				{
					parseYahooResponse(response);
				}
				else	
				{
					parseOSMResponse(response);
				}
			}
		}			
	};
	
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
	  	        
		@Override
		public void onReceive(Context context, final Intent bcIntent) {
			finishSelf();
	    }			
	};

    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    /**
     * Returns true only for a non-null, non-empty region array; when it is false the region check
     * is skipped and any address is accepted.
     */
    private boolean areRegionsSaved()
    {
    	if(DataManager.jarrRegions != null) 
    	{
    		if(DataManager.jarrRegions.length() > 0) {
    			return true;
    		}
    	}
		return false;
    }
    
    /**
     * Each region holds "lon", "lat" and "rad" strings, with the radius in kilometres; the
     * distance in metres is divided by 1000 and compared with it. For example, a pickup 2500 m
     * from a centre gives 2.5, which lies inside a region whose rad is "3". A region entry that
     * throws JSONException is skipped, and the method returns false when no region contains the
     * point.
     */
    private boolean checkWithinRadius(double longitude, double latitude)
    {
    	boolean inrange = false;
    	if(DataManager.jarrRegions != null) {
    	    for(int i=0; i<DataManager.jarrRegions.length(); i++) {
    	        JSONObject jobb;
				try {
					jobb = DataManager.jarrRegions.getJSONObject(i);
	    	    	double reglon = Double.parseDouble(getJSONString(jobb, "lon"));
	    	    	double reglan = Double.parseDouble(getJSONString(jobb, "lat"));
	    	    	double regradius = Double.parseDouble(getJSONString(jobb, "rad"));
	   	            Location loc1 = new Location("");
		   	        loc1.setLatitude(latitude);
		   	        loc1.setLongitude(longitude);
		    			
		   	        Location loc2 = new Location("");
		   	        loc2.setLatitude(reglan);
		   	        loc2.setLongitude(reglon);
		    			
		    		float kilometers = loc1.distanceTo(loc2) / 1000;
		    		if(kilometers < regradius) {
		    			return true;
		    		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    	    }
    	}
    	return inrange;
    }
       
    /**
     * Acts only while blockJobsFlag is false and sets it at once, so a repeated click cannot start
     * a second request. It checks, in order, that a pickup location exists and that street, house
     * number and city are filled; each failure shows a toast and lifts the block.
     */
    private void doPrepareRequest_TaxiEvaluate()
    {
	   	if(TaxiApplication.blockJobsFlag == false) 
	   	{
	   		TaxiApplication.blockJobsFlag = true;
            EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
            EditText edithouse   = (EditText) findViewById(R.id.edithouse);
            EditText editstadt   = (EditText) findViewById(R.id.editstadt);
            // Spaces are removed only for the emptiness checks, so a field holding just "   " is
            // rejected, while the stored address keeps the text as typed.
            String wsStrasse = editstrasse.getText().toString().replace(" ", "");
            String wsHaus = edithouse.getText().toString().replace(" ", "");
            String wsStadt = editstadt.getText().toString().replace(" ", "");

    		if(TaxiApplication.currentLocation != null) 
    		{
                if(editstrasse.getText().toString().length()<1 || wsStrasse.length()==0)
                {
	        		Toast.makeText(TaxiRufenActivity.this, R.string.TOAST_CallTaxi_MissingStreet, Toast.LENGTH_SHORT).show();
	        		TaxiApplication.blockJobsFlag = false;
                }
                else if(edithouse.getText().toString().length()<1 || wsHaus.length()==0) 
                {
	        		Toast.makeText(TaxiRufenActivity.this, R.string.TOAST_CallTaxi_MissingHouse, Toast.LENGTH_SHORT).show();
	        		TaxiApplication.blockJobsFlag = false;
                }
                else if(editstadt.getText().toString().length()<1 || wsStadt.length()==0) 
                {
	        		Toast.makeText(TaxiRufenActivity.this, R.string.TOAST_CallTaxi_MissingCity, Toast.LENGTH_SHORT).show();
	        		TaxiApplication.blockJobsFlag = false;
                }
	            else
	            {
		   			// The edited address is written into the shared location before the region
		   			// check, so both step 2 and the saved favourite see the typed text.
		   			TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		    		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		    		TaxiApplication.currentLocation.city = editstadt.getText().toString();
        			
	    			if(areRegionsSaved()) 
	    			{
		    			// The check uses the coordinates already on the location; editing the
		    			// address fields does not change them.
		    			if(checkWithinRadius(TaxiApplication.currentLocation.longitude, TaxiApplication.currentLocation.latitude) == false) 
		    			{
		    				// Message: the first out-of-region text, then " von " plus the company
		    				// name and ". " when a name is known or just "." otherwise, then the
		    				// second text.
		    				String msg = getResources().getString(R.string.STR_MESSAGE_OUTOFREGION);
		    		    	if(DataManager.strCompanyName != null) {
		    		    		String strMessageOf = getResources().getString(R.string.Message_Of);
		    		    		msg += " von " + DataManager.strCompanyName + ". ";
		    		    	}
		    		    	else {
		    		    		msg += ".";
		    		    	}
		    		    	msg += getResources().getString(R.string.STR_MESSAGE_OUTOFREGION2);

		    		    	AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(R.string.STR_MESSAGE_TITLE_OUTOFREGION).setCancelable(true).setMessage(msg);
		    				// OK continues to step 2 with blockJobsFlag still set; the busy dialog
		    				// stays up and goes on to the request.
		    				adb.setPositiveButton(R.string.Button_OK, new MyRegionClickListener());
		    				// Declining stops the order like every other branch: block lifted, busy dialog gone.
		    				adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    					public void onCancel(DialogInterface dialog) {
		    						TaxiApplication.blockJobsFlag = false;
		    						if (tmpAdb != null) tmpAdb.dismiss();
		    					}
		    				});
		    				adb.show();
		    			}
		    			else
		    			{
		    				doPrepareRequest_TaxiEvaluate_Step2();
		    			}
	    			}
	    			else
	    			{
	    				doPrepareRequest_TaxiEvaluate_Step2();
	    			}
	            }
    		}
    		else
    		{
        		Toast.makeText(TaxiRufenActivity.this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
        		TaxiApplication.blockJobsFlag = false;
    		}
    		// Every branch that stops the order lifts the block; the busy dialog goes with it.
    		if (TaxiApplication.blockJobsFlag == false && tmpAdb != null) tmpAdb.dismiss();
		}
    }
    
    /**
     * Computes the pickup time as DataManager.dateTime when it is set, otherwise as now plus
     * DataManager.iMinutes; for example, iMinutes of 20 at 10:00 gives 10:20. Both are sent as ISO
     * time strings.
     */
    private void doPrepareRequest_TaxiEvaluate_Step2()
    {
		TaxiApplication myApplication = TaxiApplication.getInstance(TaxiRufenActivity.this);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TaxiRufenActivity.ACTION_SHOWROUTE);
		sendBroadcast(broadcastIntent);
		
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
		Date usedDate;

		if(DataManager.dateTime != null)
		{
			usedDate = DataManager.dateTime;
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			Date d = new Date();
			calendar.setTime(d);
			calendar.add(Calendar.MINUTE, DataManager.iMinutes);
			Date newPickupDate = calendar.getTime();
			usedDate = newPickupDate;
			locationData.pickuptime = DateConversion.convertToIsoTimeString(newPickupDate);
		}
			
		// If the location is missing, this path shows a toast and lifts the block itself.
		if(currentLocation != null)
		{	
			locationData.city = currentLocation.city;
			// Street and number travel together in one field, joined by a single space.
			locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
			locationData.latitude = new String("");
			locationData.longitude = new String("");
			locationData.passengers = new String("" + (1+taxiSizeSpinner.getSelectedItemPosition()));

			// A preferred value is sent only when DataManager.iPreferred is not -1.
			if(DataManager.iPreferred != -1) {
				locationData.preferred = new String("" + DataManager.iPreferred);
			}
			// The pickup location is saved as a favourite before the request starts.
			myApplication.addFavoriteLocation(currentLocation);
			locationData.latitude = "";
			locationData.longitude = "";
			
			// ###################################################################
			// ################### Push Stoppen nach bestimmter Zeit #############
			// ###################################################################

			if(Build.VERSION.SDK_INT < 8) // only on Android 2.1 or lower
			{
				if(usedDate != null)			
				{	
					// handling for push service: keep it online until 30 minutes after pickup.
					Date today = new Date();
					// Keeps the push service up until 30 minutes (1,800,000 ms) after pickup. For
					// a pickup 20 minutes away, 1,200,000 + 1,800,000 gives 3,000,000 ms, capped
					// at LongestPushServiceOnlineTime; if the pickup was more than 30 minutes ago
					// the interval is not positive and nothing is scheduled.
					long timeinterval = usedDate.getTime() - today.getTime() + 1800000L;
					if(timeinterval > 0)
					{
						if(timeinterval > TaxiApplication.LongestPushServiceOnlineTime) {
							timeinterval = TaxiApplication.LongestPushServiceOnlineTime;
						}
						myApplication.saveStopDate( DateConversion.convertToIsoTimeString(usedDate) );
						myApplication.stopServiceAfterMiliSeconds(timeinterval);				
					}		
				}		
			}
			
			// The search state is reset and the ticker view is flagged visible before the
			// application starts the request, which takes over the busy dialog.
			DataManager.taxiFound = false;		
			DataManager.tickerviewVisible = true;
			myApplication.startTaxiEvaluate(this, locationData, tmpAdb);
		}
		else
		{
		    Toast.makeText(TaxiRufenActivity.this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		    TaxiApplication.blockJobsFlag = false;
		}
    }

    /**
     * Never returns null: a missing key or a JSONException is logged and yields an empty string.
     */
    public String getJSONString(JSONObject jobb, String name)
    {
    	String str = null;
    	try {
    		str = jobb.getString(name);
	    } catch (JSONException e2) {
	      e2.printStackTrace();
	      str = new String("");
	    }
    	return str;
    }

    /**
     * Expects a JSON array whose first element carries "lat" and "lon" strings. The result goes
     * straight to step 2 without the field checks, the region check or blockJobsFlag; invalid JSON
     * or an empty array throws JSONException, which is logged, and then nothing else happens.
     */
    public void parseOSMResponse(String response)
    {
    	// parse and set values
		try {
			JSONArray jarr = new JSONArray(response);
    		JSONObject jobb = jarr.getJSONObject(0);

			String latstr  = getJSONString(jobb, "lat");
			String lonstr  = getJSONString(jobb, "lon");
			TaxiApplication.currentLocation.longitude = Double.parseDouble(lonstr);
			TaxiApplication.currentLocation.latitude  = Double.parseDouble(latstr);
			doPrepareRequest_TaxiEvaluate_Step2();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Expects ResultSet.Results[0] with "latitude" and "longitude" strings; otherwise it behaves
     * like parseOSMResponse.
     */
    public void parseYahooResponse(String response)
    {
    	// parse and set values
		try {
			JSONObject jobb = new JSONObject(response);
   	        jobb = jobb.getJSONObject("ResultSet");
		    JSONArray jarr = jobb.getJSONArray("Results");
		    jobb = jarr.getJSONObject(0);

            String latstr  = getJSONString(jobb, "latitude");
            String lonstr = getJSONString(jobb, "longitude");
            TaxiApplication.currentLocation.longitude = Double.parseDouble(lonstr);
            TaxiApplication.currentLocation.latitude  = Double.parseDouble(latstr);
            doPrepareRequest_TaxiEvaluate_Step2();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }    

	/**
	 * The time and options buttons clear the exit-because-home flag, so the check in onPause does
	 * not count leaving for those screens as a home press.
	 */
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		switch (id) 
		{
			case R.id.taxi_rufen_zeit_button:
				startActivity(new Intent(this, TimeDialog.class));
            	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "TaxiRufen onClick openTimeDialog");
				break;
			case R.id.taxi_rufen_anfordern_btn:
            	TaxiApplication myApplication = TaxiApplication.getInstance(this);
				tmpAdb = myApplication.showTaxicallMessageReallyFast(TaxiRufenActivity.this);
    			// Validation runs 500 ms later on the handler's thread, after the busy dialog has
    			// already been shown.
    			handler.postDelayed(new Runnable(){
    				public void run()
    				{
        				doPrepareRequest_TaxiEvaluate();
    				}
    			},500); 	            	
			   break;
			case R.id.optionbutton:
        		TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "TaxiRufen onClick moreOptions");
				startActivity(new Intent(TaxiRufenActivity.this, MoreOptionsActivity.class));
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, and the custom title layout is
		// set afterwards.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.taxi_rufen);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.mytitle);

		// Only the value "1", in any case, turns the house number focus on; extras without it
		// leave the field as it was, which is false by default.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			String value1 = extras.getString("bFocusOnHousenumber");
			if (value1 != null)
			{
			    if(value1.equalsIgnoreCase("1"))
			    {
			    	Log.d(TAG, "setFocusHouseNumber to true");
				    bFocusOnHousenumber = true;	    
			    }		
			}
		}	
		else
		{
			bFocusOnHousenumber = false;
		}

		Button zeitBT   = (Button) findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT  = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button) findViewById(R.id.optionbutton);
		TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
		// A fixed time string takes precedence. Otherwise an iMinutes of 15 or less shows the
		// "now" text, whole hours such as 120 show Str_In followed by "2" and the hours text, and
		// other values such as 40 show Str_In followed by "40" and the minutes text.
		if(DataManager.strTime != null)	
		{
			zeitTV.setText(DataManager.strTime);			
			Log.d(TAG, "Fixed time");
		}
		else
		{
			Log.d(TAG, "iMinutes: " + DataManager.iMinutes);

			if(DataManager.iMinutes <= 15)
			{
		      zeitTV.setText(R.string.TaxiCall_Time_Now);
		      Log.d(TAG, "Text: " + zeitTV.getText());
			}
			else
			{
				String hourstring;
		    	if(DataManager.iMinutes>0 && DataManager.iMinutes%60 == 0) 
		    	{
	    	    	String strHours = getResources().getString(R.string.TaxiCall_Time_Hours);
	    	    	String strIn = getResources().getString(R.string.Str_In);
	    	    	hourstring = new String(strIn + DataManager.iMinutes/60 + " " + strHours);
		    	    zeitTV.setText(hourstring);		    	    
		    	}
		    	else
		    	{
	    	    	String strHours = getResources().getString(R.string.TaxiCall_Time_Minutes);
	    	    	String strIn = getResources().getString(R.string.Str_In);
	    	    	hourstring = new String(strIn + DataManager.iMinutes + " " + strHours);
		    	    zeitTV.setText(hourstring);
		    	}
			}
		}
	    
	    ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PERSONEN);
	    arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
	    taxiSizeSpinner.setAdapter(arrayAdater);

	    // doUpdatePickLocationText dereferences this location, so TaxiApplication.currentLocation
	    // must be non-null when the activity is created.
	    currentLocation = TaxiApplication.currentLocation;
	    doUpdatePickLocationText();

	    // Register listeners
	    zeitBT.setOnClickListener(this);
	    rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);       
        if(intentFilterGPS == null)
        {
    		intentFilterGPS = new IntentFilter(TaxiRufenActivity.ACTION_BROADCASTGEO);
    		this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);      
        }  
		// Both receivers are registered on the application context and are unregistered from it in
		// onDestroy.
		IntentFilter intentFilter2 = new IntentFilter(TaxiRufenActivity.ACTION_FINISHSELF);
		this.getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);	    
	}

    @Override
	public void onResume() 
	{
		super.onResume();
		// The time label is rebuilt here with the same rules as in onCreate, so choices made in
		// TimeDialog show on return.
		TaxiApplication.handleTopActivityResumed(this);

        TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
		if(DataManager.strTime != null)		
		{
			zeitTV.setText(DataManager.strTime);
		}
		else
		{
			if(DataManager.iMinutes <= 15)
			{
				zeitTV.setText(R.string.TaxiCall_Time_Now);
			}
			else
			{
				String hourstring;
		    	if(DataManager.iMinutes>0 && DataManager.iMinutes%60 == 0) 
		    	{
	    	    	String strHours = getResources().getString(R.string.TaxiCall_Time_Hours);
	    	    	String strIn = getResources().getString(R.string.Str_In);
	    	    	hourstring = new String(strIn + DataManager.iMinutes/60 + " " + strHours);
		    	    zeitTV.setText(hourstring);		    	    
		    	}
		    	else
		    	{
	    	    	String strHours = getResources().getString(R.string.TaxiCall_Time_Minutes);
	    	    	String strIn = getResources().getString(R.string.Str_In);
	    	    	hourstring = new String(strIn + DataManager.iMinutes + " " + strHours);
		    	    zeitTV.setText(hourstring);
		    	}			
			}
		}
		EditText housenumber = (EditText) findViewById(R.id.edithouse);
		if(housenumber != null)
		{
		    if(bFocusOnHousenumber == true) 
			{
		    	housenumber.setFocusableInTouchMode(true);
		    	housenumber.requestFocus();
			}	
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// Back clears the exit-because-home flag so that the following onPause does not treat the
    	// exit as a home press.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "TaxiRufen onKeyDown backKey");
    	}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() 
	{
        TaxiApplication myApp = TaxiApplication.getInstance(this);
		// The orientation state is read before super.onPause and before the flag is reset below.
		boolean orientationchanged = myApp.hasScreenOrientationChanged();
		bFocusOnHousenumber = false;
		super.onPause();
        TaxiApplication.handleTopActivityPaused(this);

        if(myApp.getExitBecauseHomeFlag() == true && orientationchanged == false)
		{
			new Intent(ACTION_FINISHSPLASH);
		}
		// The flag is set on every pause, so the next pause counts as a home exit unless some
		// action clears the flag first.
		myApp.setExitBecauseHomeWasPressedFlag(true, "TaxiRufen onPause");
	}

	/**
     * @return true if str is null or empty.
     */
    private static boolean isEmpty(final String str) {
        return str == null || str.length() == 0;
	}

	/**
     * Fills the address fields from the current location and focuses the first empty one.
     */
    private void doUpdatePickLocationText() 
    {
        EditText strasse = (EditText) findViewById(R.id.editstrasse);
        EditText haus = (EditText) findViewById(R.id.edithouse);
        EditText stadt = (EditText) findViewById(R.id.editstadt);
	    StringBuilder sbstrasse = new StringBuilder(100);
	    StringBuilder sbhaus = new StringBuilder(100);
	    StringBuilder sbstadt = new StringBuilder(100);
	    
	    // The request button takes focus first, and each empty field then takes it in the order
	    // city, house number, street, so the last empty one in that order keeps it.
	    Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
	    rufenBT.requestFocus();
	    
	    if(!isEmpty(currentLocation.city)) {
	    	sbstadt.append(currentLocation.city);
	        stadt.setText(sbstadt);
	    }
	    else
	    {
	    	stadt.requestFocus();
	    }
	    if(!isEmpty(currentLocation.streetNumber)) {
	    	sbhaus.append(currentLocation.streetNumber);
	    	haus.setText(sbhaus);
	    }
	    else
	    {
	    	haus.requestFocus();
	    }
	    if(!isEmpty(currentLocation.street)) {
	    	sbstrasse.append(currentLocation.street);
	    	strasse.setText(sbstrasse);
	    }
	    else
	    {
        	// An empty street blanks all three fields even when city and number are known; for
        	// example, a known city and number with no street leave every field empty and the
        	// focus on the street field.
        	strasse.setText("");
        	stadt.setText("");
	    	haus.setText("");
	    	strasse.requestFocus();
	    }
    }
    
    public void finishSelf() {
    	finish();
    }

    @Override
    protected void onDestroy()
    {
	    // These unregister calls match the application-context registrations made in onCreate.
	    this.getApplicationContext().unregisterReceiver(mFinishReceiver);
	    this.getApplicationContext().unregisterReceiver(mGeocodeReceiver);
		super.onDestroy();
    }

    /**
     * The OK button of the out-of-region dialog goes on to step 2, keeping the block and the busy
     * dialog in place.
     */
    class MyRegionClickListener implements DialogInterface.OnClickListener {
    	
    	@Override
    	public void onClick(DialogInterface dialog, int which)
    	{
    		doPrepareRequest_TaxiEvaluate_Step2();
    	}
    }
}
