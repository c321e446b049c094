/*
 * Holds the app's shared state in static fields and fills them from several sources: a bundled raw
 * JSON resource with the service URLs, a configuration document downloaded from the config URL,
 * and the route and radar responses. The saved request token, time and city live in the
 * application's shared preferences and are copied into static fields. parseWhiteLabelJSON builds
 * its request from strConfigUrl, which parseJSONURL fills, and from the version and bundle id that
 * gatherBundleInformation supplies. Positions use HIDEPOSLAT and HIDEPOSLNG as an unset marker,
 * and resetDataManager returns positions, route cost, distance and points to that state.
 */
package com.elledor.tb234;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.elledor.tb234.service.TaxiButtonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	
	public static String strGeoservice;
	public static String strBaseUrl;
	private static final String GEOSERVICE = "osm";
	public static String strHelpUrl;
	public static String strConfigUrl;
	public static String strRadarUrl;
	public static String strAboutUrl;
	private final static String TAG = "Taxi-eng";
	public static JSONArray jarrMoreOptions;
	public static JSONObject jobAll;
	public static JSONArray jarrRegions;
	public static JSONObject allObjects;				// currently seen taxis and stations from the last radar response
	public static Map<String,Drawable> mapDrawable;
	public static String strStatus;
	public static String strMessage;
	public static String strToastMessage;
	public static String strURL;
	public static String strPhone;
	public static String strConfigJSON;
	public static String strInfostring;
	public static String strCompanyName;
	public static float fInfostringSpeed;
	public static float fRadarinterval;
	public static String savedCity;
	public static Date dateTime = null;
	public static String strTime;
	public static String strAdvancedTime = null;
	public static String savedTime;
	public static int iMinutes = 15;
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;
	public static int iPreferred;
	public static boolean bTracking;
	public static String androidos;
	public static String bundleid;
	public static String pushToken;
	public static String token;
	public static String bundleVersion;	
	public static String cpuspeed;	
	public static String webAboutString;
	public static String webHelpString;
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	/**
	 * 500 is outside any valid latitude or longitude, so a coordinate equal to these values means
	 * no position is set; resetDataManager restores them.
	 */
	public static double HIDEPOSLAT = 500;
	public static double HIDEPOSLNG = 500;
	public static double URLIMAGE_MAXWIDTH = 25;
	public static double URLIMAGE_MAXHEIGHT = 25;
	
	public static double startLatitude = HIDEPOSLAT;
	public static double startLongitude = HIDEPOSLNG;
	public static double targetLatitude = HIDEPOSLAT;
	public static double targetLongitude = HIDEPOSLNG;
	public static double ownLatitude = HIDEPOSLAT;
	public static double ownLongitude = HIDEPOSLNG;
	public static double routeDistance;						// received from route api delivery
	public static double routeCost;							// received from route api delivery
	public static boolean taxiFound = false;
	public static Map<String,String> followTaxi;
	public static String  followTaxiToken;
	public static double followTaxiLatitude;
	public static double followTaxiLongitude;

    /**
     * Stores route segments as consecutive pairs of points; getRouteJSON and resetDataManager
     * empty it before refilling or resetting.
     */
    public static ArrayList<CPoint> routePoints = new ArrayList<CPoint>();
	public static boolean tickerviewVisible = true;
	    
    /**
     * Inner (non-static) class, so a DataManager instance is needed to create one, as in
     * getRouteJSON; the constructor takes longitude first.
     */
    public class CPoint {
        public double longitude = 0;
        public double latitude = 0;
        CPoint(double lng, double lat) { longitude = lng; latitude = lat; }
    }
    
    /**
     * Clears every position back to the unset marker and empties the route, cost and distance;
     * token and configuration fields are left alone.
     */
    public static void resetDataManager(){
    	startLatitude  = HIDEPOSLAT;
    	startLongitude = HIDEPOSLNG;
    	targetLatitude = HIDEPOSLAT;
    	targetLongitude= HIDEPOSLNG;
    	
    	ownLatitude = HIDEPOSLAT;
    	ownLongitude= HIDEPOSLNG;
    	
    	routeCost = 0;
    	routeDistance = 0;
    	routePoints.removeAll(routePoints);
    }

    /**
     * Each new instance replaces the shared static drawable map with an empty one.
     */
    public DataManager()
    {
    	mapDrawable = new HashMap<String, Drawable>();
    }
    
	/**
	 * Copies token, city and time from the application's preferences into the static fields; each
	 * one is null when its key was never saved or was removed by deleteRequestToken.
	 */
	public void lookForRequestToken(Context ctx){
		//get the application on app level
		TaxiApplication myApp = ((TaxiApplication) ctx.getApplicationContext());
		//return the same shared preferences used in Application
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		//token not located in ctx, but in Application (app scope)
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}
    /**
     * Delete a saved request token
     * @param context
     */
    public static void deleteRequestToken(Context context) {
		//get the application instance
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        //get saved shared preferences found on application startup
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        //init editor from shared preferences
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        //remove the values at the keys
        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        //save to the shared preferences
        prefsEditor.commit();
  		// The in-memory copies are cleared too, so later reads see the deletion without reloading
  		// preferences.
  		token = null;
  		savedCity = null;
        savedTime = null;
    }
    
      /**
     * Save a request token to the application scoped shared preferences
     * 
     * @param context
     * @param token
     */
    public static void saveRequestToken(Context context, String token) {
		//get the application instance
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
		// The static token is updated before the write so callers see it at once; time and city
		// are stored separately by saveRequestTimeAndCity.
		DataManager.token = token;

        //get saved shared preferences found on application startup
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        //init editor from shared preferences
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        //put string to the shared preferences with key
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        //save to the shared preferences
        prefsEditor.commit();
    }
    
    /**
     * Save the request time and city to the application scoped shared preferences
     * 
     * @param context
     * @param time
     * @param city
     */
    public static void saveRequestTimeAndCity(Context context, String time, String city) {
		//get the application instance
        TaxiApplication myApplication = TaxiApplication.getInstance(context);

        //get saved shared preferences found on application startup
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        //init editor from shared preferences
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        //put string to the shared preferences with key
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        // Only preferences are written here; savedTime and savedCity keep their old values until
        // lookForRequestToken reloads them.
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        //save to the shared preferences
        prefsEditor.commit();
    }

    
    /**
     * Replaces allObjects with the parsed radar response; malformed JSON sets it to null, so
     * readers must handle a missing snapshot.
     */
    public static void parseRadarInfo(final String jsonstring)
	{
	  	try {
			allObjects = new JSONObject(jsonstring);
		} catch (JSONException e) {
			allObjects = null;
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Reads the bundled raw JSON resource and copies its urls block, company name, preferred index
	 * and tracking flag into static fields. Keys are read in order and a missing one throws, so
	 * fields before it are updated while those after it keep their old values; the error is only
	 * logged.
	 */
	public static void parseJSONURL(Context ctx, int idRaw) 
	{
	   	String jsonstring = readRawTextFile(ctx, idRaw);
	   	
	   	try {
    		boolean tf = false;
	   		// This local shadows the static jobAll field, which this method leaves unchanged.
	   		JSONObject jobAll = new JSONObject(jsonstring);
	   		JSONObject jobURL = jobAll.getJSONObject("urls");
	   		DataManager.strAboutUrl  = jobURL.getString("about");
	   		DataManager.strHelpUrl   = jobURL.getString("help");
	   		DataManager.strRadarUrl  = jobURL.getString("radar");
	   		DataManager.strBaseUrl   = jobURL.getString("base");
	   		DataManager.strConfigUrl = jobURL.getString("config");
	   		DataManager.strCompanyName= jobAll.getString("name");
	   		String strPreferred=jobAll.getString("preferred");
	   		// Example: preferred "" or "abc" gives -1, while "2" gives 2.
	   		if( strPreferred.equals("") )
	   			DataManager.iPreferred = -1;
	   		else
	   		{
	   			try {
					DataManager.iPreferred = Integer.parseInt(strPreferred);
				} catch (NumberFormatException e) {
					DataManager.iPreferred = -1;
				}
	   		}
	   		
	   		// Tracking is true only for the exact string "true"; a missing key, "false" or "TRUE"
	   		// all give false.
	   		DataManager.bTracking = false;
	   		String strTracking = DataManager.getStaticJSONString(jobAll, "tracking");
	   		if( strTracking != null )
	   		{
	   			if( strTracking.equals("true")) tf = true;
		   		DataManager.bTracking = tf;
	   		}
	   	} catch (JSONException e) {
	   		Log.d(TAG,"Fehler bei Laden JSON-URL");
		}
	}
	
	/**
	 * Returns the value as text, or null when the key is missing.
	 */
	public String getJSONString(JSONObject job, String key) 
	{
		String strResult = null;
		try {
			strResult = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
 		return strResult;
	}
	

	/**
	 * Static counterpart of getJSONString for callers without an instance, such as parseJSONURL.
	 */
	public static String getStaticJSONString(JSONObject job, String key) 
	{
		String strResult = null;
		try {
			strResult = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
 		return strResult;
	}
 	
	/**
	 * Returns null when the key is missing or does not hold an array.
	 */
	public JSONArray getJSONArray(JSONObject job, String key) {
		JSONArray jarrResult = null;

		try {
			jarrResult = job.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jarrResult;
	}
	/**
	 * Reads the value as text and parses it as a decimal int; a missing key gives 0. Example:
	 * "maxtaxis": "12" and "maxtaxis": 12 both give 12.
	 */
	public int getJSONInt(JSONObject job, String key) {
		int iResult = 0;
		String strResult = null;

		try {
			strResult = job.getString(key);
			if(strResult != null )
				iResult = Integer.parseInt(strResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return iResult;
	}
	/**
	 * Compares two form descriptions whose entries are arrays [type, field object]. Entries must
	 * match position by position in type and in the field's name and label; any difference, length
	 * mismatch or missing key returns false.
	 */
	public boolean checkJSONEquality(JSONArray J1, JSONArray J2)
	{
		int NumberForms1 = J1.length();
		int NumberForms2 = J2.length();
		if (NumberForms1 == NumberForms2)
		{
			for (int i = 0; i < J1.length(); i++) 
			{
				JSONArray ObjArray1;
				JSONArray ObjArray2;
				String ObjType1;
				String ObjType2;
				try {
					ObjArray1 = J1.getJSONArray(i);
					ObjArray2 = J2.getJSONArray(i);
					ObjType1 = (String)ObjArray1.get(0);
					ObjType2 = (String)ObjArray2.get(0);
					if (ObjType1.equals(ObjType2))
						{
							JSONObject TempObj1;
							JSONObject TempObj2;
							TempObj1 =   (JSONObject)ObjArray1.get(1);
							TempObj2 =   (JSONObject)ObjArray2.get(1);
							String Name1 = TempObj1.getString("name");				
							String Name2 = TempObj2.getString("name");				
							String Label1 = TempObj1.getString("label");								
							String Label2 = TempObj2.getString("label");									
							if (!Name1.equals(Name2) || !Label1.equals(Label2))
								return false;
						} 
					else
					{
						return false;
					}
					// For select and multi fields the option lists must also have equal length
					// and, in order, equal label and value for each option.
					if (ObjType1.equals("select") || ObjType1.equals("multi"))
					{
						JSONObject TempObj1;
						JSONObject TempObj2;
						TempObj1 =   (JSONObject)ObjArray1.get(1);
						TempObj2 =   (JSONObject)ObjArray2.get(1);
						JSONArray Options1;
						JSONArray Options2;
						
						Options1 = (JSONArray)TempObj1.get("options");
						Options2 = (JSONArray)TempObj2.get("options");
						
						if (Options1.length() != Options2.length())							
						{
							return false;						
						}
						else
						{
							for (int j=0;j<Options1.length();j++)
							{
								JSONObject TempItem1;
								JSONObject TempItem2;					
								String NameItem1;
								String NameItem2;					
								String ValueItem1;
								String ValueItem2;	
								TempItem1 =   (JSONObject)Options1.get(j);
								TempItem2 =   (JSONObject)Options2.get(j);
								NameItem1 = TempItem1.getString("label");
								NameItem2 = TempItem2.getString("label");
								ValueItem1 = TempItem1.getString("value");									
								ValueItem2 = TempItem2.getString("value");
								if (NameItem1.equals(NameItem2) && ValueItem1.equals(ValueItem2))
									;
								else
									return false;
							}
						}
					}
				} catch (JSONException e) {
					// A missing key or index counts as a mismatch.
					e.printStackTrace();
					Log.d(TAG,"checkJSONEquality JSONException");
					return false;
				}
			}
		}	
		else
		{
			return false;
		}
		return true;
	}


	/**
	 * Parses a route response into routeDistance, routeCost and routePoints, returning false for
	 * null input, malformed JSON, a missing or "error" status, or missing points.
	 */
	public boolean getRouteJSON(String jsonstring, Context ctx)
	{
		if( jsonstring == null ) return false;
		// Old points are cleared before parsing, so a rejected response never keeps the previous
		// route.
		if( routePoints != null ) routePoints.clear();
		JSONObject jsonobject = null;
		try {
			jsonobject = new JSONObject(jsonstring);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		if( jsonobject == null ) return true;
		
		// Any status other than "error" is accepted.
		String status = getJSONString(jsonobject,"status");
		if( status == null ) return false;
		else if( status.equals("error")) return false;

		// Distance and cost are updated only when present and numeric; otherwise their previous
		// values stay.
		String strDistance = getJSONString(jsonobject,"distance");
		if( strDistance != null )
		{
			try {
				routeDistance = Double.parseDouble(strDistance);
			} catch (NumberFormatException e) {
				// nothing
			}
		}
		String strCost = getJSONString(jsonobject,"projected_cost");
		if( strCost != null )
		{
			try {
				routeCost = Double.parseDouble(strCost);
			} catch (NumberFormatException e) {
				// nothing
			}
		}

		JSONArray points = null;
		try {
			points = jsonobject.getJSONArray("points");
			// Each consecutive pair of points becomes one segment stored as two entries. Example:
			// points A, B, C give A, B, B, C, four entries for two segments. Each JSON point is
			// [latitude, longitude], which is swapped into CPoint's longitude-first order.
			if( points != null && points.length() > 1 ) {
				for (int i = 1; i < points.length(); i++) {
					JSONArray pt1 = points.getJSONArray(i-1);
					JSONArray pt2 = points.getJSONArray(i);
					double lat1 = pt1.getDouble(0);
					double lng1 = pt1.getDouble(1);
					double lat2 = pt2.getDouble(0);
					double lng2 = pt2.getDouble(1);
					CPoint p1 = new CPoint( lng1, lat1 );
					CPoint p2 = new CPoint( lng2, lat2 );
					routePoints.add(p1);
					routePoints.add(p2);
				}
			}
 		} catch (JSONException e) {
			// A missing points key fails the whole call, although distance and cost were already
			// updated.
			e.printStackTrace();
			return false;
		}

		
		return true;
	}
	
	/**
	 * Downloads the configuration document and copies its settings, display limits, info ticker
	 * values, regions and form into static fields. Returns false only when the download fails or
	 * the answer is not JSON; missing sections just leave their fields unchanged.
	 */
	public boolean parseWhiteLabelJSON(String jstring, Context ctx) 
	{
		String version = bundleVersion;
		String bundleid = DataManager.bundleid;
		int devicetype = TaxiButtonRequest.DEVICE_TYP_ANDROID;
		
        TaxiApplication myApplication = TaxiApplication.getInstance(ctx);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        // The start counter is incremented and saved before the download, so it advances even when
        // the request fails. Example: a stored 4 sends start=5.
        int appStarts = appSharedPrefs.getInt("appstarts",0) + 1;
        
        SharedPreferences.Editor editor = appSharedPrefs.edit();
        editor.putInt("appstarts",appStarts);
        editor.commit();
        
		// An unset bundleVersion or bundleid appears as the text null in the query;
		// gatherBundleInformation fills both.
		String urlString = strConfigUrl + "?version=" + version + "&bundleid="+ bundleid + "&devicetype=" + devicetype + "&start=" + appStarts;
        String jsonstring = readStringFromUrl(urlString);
        
		if( jsonstring == null) {
			return false;
		}
		// The raw text is kept even when parsing it fails below.
		strConfigJSON = jsonstring;

		JSONObject jobAll = null, jobDisplay = null, jobTemp = null, jobInfo = null;
		try {
			jobAll = new JSONObject(jsonstring);
			DataManager.jobAll = jobAll;
       	} catch (JSONException e) {
    		e.printStackTrace();
    		// an answer that is no JSON, such as an error page, counts as a failed download
    		return false;
    	}
    	// The radar, display and info blocks are optional; a missing one stays null and the
    	// settings read from it below are skipped.
    	if( jobAll != null ) {
    		try {
        		jobTemp = jobAll.getJSONObject("radar");
    		} catch (JSONException e) { e.printStackTrace(); }
    	}
    	if( jobTemp != null ) {
    		try {
        		jobDisplay = jobTemp.getJSONObject("display");
    		} catch (JSONException e) { e.printStackTrace(); }
    	}
    	if( jobAll != null ) {
    		jobInfo = null;
    		try { 
    			jobInfo = jobAll.getJSONObject("info");
    		} catch (JSONException e) { e.printStackTrace(); }
    	}
    	
		DataManager.strGeoservice = getJSONString(jobAll,"geoservice");
		DataManager.strStatus = getJSONString(jobAll,"status");
		DataManager.strMessage = getJSONString(jobAll,"message");
		DataManager.strToastMessage = getJSONString(jobAll,"toast");
		DataManager.strURL = getJSONString(jobAll,"url");
		DataManager.strPhone = getJSONString(jobAll,"phone");
		// A missing or empty minutes value keeps the current iMinutes, which starts at 15.
		String strMinutes = getJSONString(jobAll, "minutes");
		if(( strMinutes != null ) && ( strMinutes.length() > 0) )
		{
			DataManager.iMinutes = Integer.parseInt(strMinutes);
		}
		DataManager.strAdvancedTime = getJSONString(jobAll,"advance_order");
		
		// A missing geoservice and the value GEOSERVICE both end up as the second fixed name
		// below, so GEOSERVICE itself is never stored.
		if( DataManager.strGeoservice == null ) DataManager.strGeoservice = GEOSERVICE;
		if( DataManager.strGeoservice.equals(GEOSERVICE) ) DataManager.strGeoservice = "yahoo";

		if( jobDisplay != null ) {
			DataManager.iMintaxis = getJSONInt(jobDisplay,"mintaxis");
			DataManager.iMaxtaxis = getJSONInt(jobDisplay,"maxtaxis");
			DataManager.iMinstations = getJSONInt(jobDisplay,"minstations");
			DataManager.iMaxstations = getJSONInt(jobDisplay,"maxstations");
			DataManager.iStationmarkers = getJSONInt(jobDisplay,"stationmarkers");
			DataManager.iTaximarkers = getJSONInt(jobDisplay,"taximarkers");
			DataManager.iObjectmarkers = getJSONInt(jobDisplay,"objectmarkers");
		}
		if( jobInfo != null ) {
			DataManager.strInfostring = getJSONString(jobInfo,"infostring");
			// a missing or non-numeric value keeps the current one
			DataManager.fInfostringSpeed = (float) jobInfo.optDouble("infostringspeed", DataManager.fInfostringSpeed);
			DataManager.fRadarinterval = (float) jobInfo.optDouble("radarinterval", DataManager.fRadarinterval);
		}
		
		DataManager.jarrRegions     = getJSONArray(jobAll,"regions");
		try {
			// jstring is a previously saved form as JSON text; when it parses and matches the
			// server form under checkJSONEquality, the saved array is kept instead of the
			// server's.
			if(jstring != null && jstring.equals("") == false)
			{
				// keep the saved form options if they match the server form
				try {
					JSONArray jarrInnerMoreOptions =jobAll.getJSONArray("form");
					JSONArray jarrSavedMoreOptions =new JSONArray(jstring);
					boolean bEquality = checkJSONEquality(jarrInnerMoreOptions, jarrSavedMoreOptions);
					if (bEquality)
					{
						DataManager.jarrMoreOptions = jarrSavedMoreOptions;
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached when there is no saved form or it differs from or fails against the server
			// form; a missing form key leaves jarrMoreOptions unchanged.
			DataManager.jarrMoreOptions = jobAll.getJSONArray("form");					
	   	} catch (JSONException e) {
    		e.printStackTrace();
    	}
		return true;
	}

	
	/**
	 * Performs a GET and returns the body with every line ending in a newline, or null when the
	 * URL is malformed or the connection or response fails.
	 */
	public static String readStringFromUrl(String urlString){

        URL url = null ;

       try{ 
    	  url = new URL(urlString);
       }
       catch (IOException e1){
       		e1.printStackTrace();
       		return null;
        }
       HttpURLConnection urlConnection = null;

        try {
			urlConnection = (HttpURLConnection) url.openConnection();
			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				InputStreamReader inputreader = new InputStreamReader(in);
				BufferedReader buffreader = new BufferedReader(inputreader);
	
				String line;
				StringBuilder text = new StringBuilder();
	
				try {
					while (( line = buffreader.readLine()) != null) {
						text.append(line);
						text.append('\n');
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A read error mid-stream still returns the text read so far; the connection is
				// closed in the finally block either way.
				return text.toString();
	        } finally {
				urlConnection.disconnect();
			}
		} catch (MalformedURLException  e) {
			e.printStackTrace();
		} catch (SocketTimeoutException  e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the raw resource's text with every line ending in a newline, or null on a read
	 * error; the reader is closed in all cases.
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);
	    
	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;
	    StringBuilder text = new StringBuilder();

	    try {
	      while (( line = buffreader.readLine()) != null) {
	         text.append(line);
	         text.append('\n');
	      }
	    } catch (IOException e) {
	    	return null;
	    } finally {
	    	try { buffreader.close(); } catch (IOException e) { }
	    }
	    return text.toString();
	}

	/**
	 * Fills the OS label, package name, an empty push token and the version name; bundleVersion
	 * stays empty when the package info cannot be found.
	 */
	public void gatherBundleInformation(Context ctx)
	{
		androidos = new String("AndroidOS "+TaxiApplication.currentapiVersion);
		bundleid = new String(ctx.getPackageName());
		pushToken = new String("");
		bundleVersion = new String("");
		try {
			bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException ne) {
		    // no bundle version
			ne.printStackTrace();
		}
		
	}
	
	/**
	 * Builds a text report of the CPU ABI followed by each line of /proc/cpuinfo that contains a
	 * colon; lines without one are left out.
	 */
	public String getInfo()
	{
		StringBuffer sb = new StringBuffer();	
		sb.append("abi: ").append(Build.CPU_ABI).append("\n");
		if(new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				String aLine;
				while ((aLine = br.readLine()) != null ) {
					int lastindex = aLine.lastIndexOf(new String(":"));
					if( lastindex < 0 ) continue;
					if( lastindex >= aLine.length() ) continue;
					String substring1 = aLine.substring(0,lastindex);
					String substring2 = aLine.substring(lastindex+1);
					// Only a line whose text before its last colon is exactly "bogoMips" sets
					// cpuspeed, to the text after that colon with any leading space kept.
					if( substring1.equals("bogoMips")) cpuspeed = substring2;
					sb.append(aLine+"\n");
				}
		        if( br != null ) {
		        	br.close();
		        }
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}	
		return sb.toString();
    }
}
