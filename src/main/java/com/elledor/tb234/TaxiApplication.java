/*
 * Serves as the app-wide hub: one Application object holds shared static state, persists user data
 * and chosen taxis, tracks the foreground activity and issues the app's server requests. For POST
 * calls, a start* method builds a ServerCall, XStream turns its request into XML (route and
 * evaluate calls add elements via JDOM), the call is queued in mapServerCalls under a rising
 * index, and a SenderClass sends it on the thread pool. processServerResponse then runs on the
 * main thread, dismisses the pending busy dialog and calls the call's ServerResponseHandler. Radar
 * and geocoding lookups go through TaxiService.sendHttpRequest, and replies reaching
 * parseHTTPResponse become preference writes and broadcasts. getStore loads the Store lazily,
 * migrating the older file once, and each change is written back as XML.
 */
package com.elledor.tb234;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.elledor.tb234.Store.FavouriteLocation;
import com.elledor.tb234.Store.Haeufigkeit;
import com.elledor.tb234.Store.Taxi;
import com.elledor.tb234.activities.OverviewActivity;
import com.elledor.tb234.activities.PushAlert;
import com.elledor.tb234.activities.RegistrationActivity;
import com.elledor.tb234.activities.SplashActivity;
import com.elledor.tb234.activities.TaxiWaehlenActivity;
import com.elledor.tb234.service.TaxiButtonRequest;
import com.elledor.tb234.service.TaxiButtonRequest.GetTaxis;
import com.elledor.tb234.service.TaxiButtonRequest.Misuse;
import com.elledor.tb234.service.TaxiButtonRequest.Register;
import com.elledor.tb234.service.TaxiButtonRequest.RequestBase;
import com.elledor.tb234.service.TaxiButtonRequest.Route;
import com.elledor.tb234.service.TaxiButtonRequest.SetFavorite;
import com.elledor.tb234.service.TaxiButtonResponse;
import com.elledor.tb234.service.TaxiService;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiApplication extends Application {
	
	/**
	 * Appended as the appid parameter to every Yahoo-style geocoding URL built below, including
	 * the two that go to the app's own backend.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	public static int advanced_time = 7;
	/**
	 * Chosen taxis as string maps keyed by the TaxiKey* constants. doStoreSavedTaxis serializes
	 * the whole list to the private file "taxiarr", and loadSavedTaxis replaces it with that
	 * file's contents. getActualDriverRequest treats the last entry as the current taxi, so new
	 * taxis are appended at the end.
	 */
	public ArrayList <HashMap<String, String>> savedTaxis = new ArrayList<HashMap<String, String>>();
	/**
	 * In milliseconds: 1000*60*60*24 = 86,400,000, which is one day.
	 */
	public static int LongestPushServiceOnlineTime = 1000*60*60*24;
	
	/**
	 * Bundle key for the latitude
	 */
	public static final String UDKeyLatitude = "latitude";

	/**
	 * Bundle key for the longitude
	 */
	public static final String UDKeyLongitude = "longitude";

	/**
	 * Preferences key for the raw text of the last radar reply. parseHTTPResponse writes it and
	 * onCreate parses it again, so radar data exists before the first new radar request comes
	 * back.
	 */
	public static final String UDKeyTmpRadarInfo = "tmpradarinfo";
	
	/**
	 * Taxi key for the company icon
	 */	
	public static final String TaxiKeyIcon = "icon";

	/**
	 * Taxi key for the nickname
	 */	
	public static final String TaxiKeyNickname = "nickName";

	
	/**
	 * Taxi key for the phone number
	 */	
	
	public static final String TaxiKeyPhone = "phone";

	
	
	/**
	 * Taxi key for the motto
	 */	
	public static final String TaxiKeyMotto = "motto";

	/**
	 * Taxi key for the last tour
	 */	
	public static final String TaxiKeyLastTour = "lastTour";
	
	/**
	 * Taxi key for the nick id
	 */	
	public static final String TaxiKeyNickId = "nickId";
	
	/**
	 * Taxi key for the license plate
	 */	
	public static final String TaxiKeyLicensePlate = "licenseplate";
	
	/**
	 * Preferences key for the dynamic options
	 */
	public static final String TREE_NAME = "dynoptions";
	
	/**
	 * Debug mode
	 */	
	public static final boolean DEBUG = false; 
	
	public static final boolean DEBUGRADAR = false;

	/**
	 * Interval between position requests (in ms)
	 */
	public static final int Interval_PositionRequest = DEBUG ? 2000 : 5000;
	
	/**
	 * As with the other intervals, the compile-time DEBUG constant picks the value; with DEBUG
	 * false this is 4000 ms.
	 */
	public static final int Interval_CheckContract = DEBUG ? 40000 : 4000;
	
	/**
	 * getRadarInfo re-posts itself after this delay, so with DEBUG false one radar request goes
	 * out about every 5000 ms while the radar is allowed.
	 */
	public static final int Interval_RadarRequest = DEBUG ? 2000 : 5000;
		
	/**
	 * Request-Type: reverse geo-coding
	 */	
	public static final int RequestType_YahooReverseGeocoding = 0;	
	/**
	 * parseHTTPResponse handles this type exactly like RequestType_YahooReverseGeocoding and
	 * broadcasts the same action.
	 */
	public static final int RequestType_OSMReverseGeocoding = 1;
	
	/**
	 * Request-Type: geo-coding
	 */	
	public static final int RequestType_YahooGeocoding = 2;
	/**
	 * Shares its case in parseHTTPResponse with RequestType_YahooGeocoding, so both lead to
	 * ACTION_BROADCASTGEO.
	 */
	public static final int RequestType_OSMGeocoding = 3;

	/**
	 * Request-Type: Radar
	 */	
	public static final int RequestType_Radar = 4;
	
	
	/**
	 * Request-Type for other requests
	 */	
	public static final int ERequestTypeOther = -1;
	
	
	/**
	 * Request-Type (= Error-Type) 
	 * for Taxi call requests
	 */
	public static final int ERequestTypeTaxiCall = 1;
	
	/**
	 * Request-Type (= Error-Type) 
	 * for Polling requests
	 */
	public static final int ERequestTypePollingTaxi= 2;

	/**
	 * Request-Type (= Error-Type) 
	 * for Registration requests
	 */
	public static final int ERequestTypeRegistration= 3;

	/**
	 * Request-Type (= Error-Type) 
	 * for follow-taxi requests
	 */
	public static final int ERequestTypeFollowTaxi = 4;
	
	/**
	 * Given to doIssueRouteRequest's ServerCall and passed to mapXMLResponse, which gets the
	 * request type along with the reply text.
	 */
	public static final int ERequestTypeRoute = 5;
	
	
	/**
	 * Default timeout interval for Webservice-Requests
	 */
	public final static int TimeoutInterval = 15000;

	/**
	 * Transport error codes kept in ServerCall.transportError. Any value other than NO_ERROR makes
	 * doTestTransportErrorAndShowErrorDialog show an error dialog that leads to the home screen,
	 * with the number added to its message.
	 */
	static public int NO_ERROR = 0;
	
	static public int CANCELED = 1;	
	
	static public int GENERAL_ERROR = 2;	
	
	/**
	 * SenderClass sets this before parsing the URL, so a malformed URL leaves the call at 3.
	 */
	static public int ERROR_PREPARE_REQUEST = 3;	

	/**
	 * Set just before the POST is built and executed, so a failure from there on leaves 4. This
	 * includes a non-2xx status, which BasicResponseHandler rejects by throwing.
	 */
	static public int ERROR_CONNECT = 4;	

	static public int ERROR_TRANSFER = 5;	

	/**
	 * This error is set if a HTTP 200 status code was received but parsing of response data failed
	 */

	static public int ERROR_PARSE_RESPONSE = 6;	
	

	
	 // This int value is used to identify notifications.
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	/**
	 * PUSH_ERROR is cancelled when the push connection comes up. PUSH_AVAILABLE is cancelled on a
	 * lost connection and by showPermanentPushNotification.
	 */
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
	
	/**
	 * The one call whose reply may dismiss a busy dialog. doRequestServerCall and
	 * startTaxiEvaluate set it, and processServerResponse clears it when it handles that call.
	 * processServiceCreated sends it again, and the polling handlers ignore replies while a
	 * different call is pending.
	 */
	ServerCall pendingServerCall;
	
	/**
	 * skipSplashActivity leaves the splash screen only while this is true.
	 */
	public static boolean splashactive = false;

	/**
	 * The resumed activity, kept up to date by handleTopActivityResumed and
	 * handleTopActivityPaused. While it is null, push messages open PushAlert instead of a dialog,
	 * and doStopService is allowed to stop the service.
	 */
	public Activity myTopActivity;
	
	/**
	 * Built while the Application object is constructed, on the main thread. Replies, push events
	 * and delayed tasks are posted through it so that their UI work runs there.
	 */
	public final Handler handler = new Handler();

	/**
	 * Shared location that the radar and geocoding requests read. onCreate seeds it with 53.0 /
	 * 10.0 until other code updates it.
	 */
	public static FavouriteLocation currentLocation = new FavouriteLocation();
		
	/**
	 * Sent as the zip parameter of radar requests. onCreate sets it to 22111.
	 */
	public static int zipcode;
	
	/**
	 * Sent as the distance parameter of radar requests. onCreate sets it to 10.
	 */
	public static int radarreichweite;
	
	/**
	 * Gate for the radar loop: getRadarInfo sends and reschedules only while this is true.
	 * stopRadarInfo clears it, and so does pausing OverviewActivity.
	 */
	private boolean m_AllowRadar;


	/**
	 * True while a radar chain is scheduled. handleTopActivityResumed checks it so that resuming
	 * does not start a second chain.
	 */
	private boolean m_RadarRunning;

	/**
	 * Partial wake lock held while the legacy push client runs. Null means it is not held, so
	 * setWakeLock acquires or releases it at most once per state change.
	 */
	private PowerManager.WakeLock pushWakeLock;
	
	
	/**
	 * Actions for the route, geocoding, map-load and C2DM broadcasts sent from this class. The
	 * geocoding broadcasts carry the reply text in the extra "jsonstring".
	 */
	public static final String ACTION_SHOWROUTE = "com.elledor.taxibutton.intent.action.SHOWROUTE";	
	public static final String ACTION_HIDEROUTE = "com.elledor.taxibutton.intent.action.HIDEROUTE";	
	public static final String ACTION_ROUTEERROR = "com.elledor.taxibutton.intent.action.ACTION_ROUTEERROR";	
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";	
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";	
	public static final String ACTION_LOADMAP = "com.elledor.taxibutton.intent.action.LOADMAP";	
	public static final String ACTION_C2DMREGRECEIVED = "com.elledor.taxibutton.intent.action.C2DMREGRECEIVED";
	
	
	/**
	 * Counter whose string form is the key of the next entry in mapServerCalls. It starts at 1 and
	 * goes up after each POST that is queued.
	 */
	public static int iRequestIndex = 1;
	public static int iGETRequestIndex= 1; 
	
	/**
	 * POST calls in flight, keyed by the index string. doRequestHiddenServerCall adds an entry,
	 * and processServerResponse removes it after the call's response handler has run.
	 */
	public static Map<String,ServerCall> mapServerCalls = new HashMap<String, ServerCall>();
	/**
	 * GET calls keyed by index string. GETSenderClass reads the entry, and
	 * processGETServerResponse parses it and removes it.
	 */
	public static Map<String,ServerCall> mapGETServerCalls = new HashMap<String, ServerCall>();

	/**
	 * Compared with FROYO to choose between sending a C2DM token and running the legacy push
	 * client.
	 */
	public static int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	public static boolean c2dmSuccessFlag = false;
	public static int flagPolling = 0;
	
	private static final String TAG = "Taxi-eng";
	/**
	 * C2DM registration id, set by doHandleC2DMRegistrationReceived. On FROYO and later it is sent
	 * as c2dmtoken. doStopService stops the service at once only when this id is set and the
	 * device has accounts.
	 */
	public static String registration_id = null;
	/**
	 * Cleared by registration replies, polling replies and a failed taxi evaluation; onCreate also
	 * resets it.
	 */
	public static boolean blockJobsFlag = false;
    public static final String AUTHENTICATION = "authentication";
    /**
     * Hand-off slot: doRequestHiddenServerCall writes the new index here right before it
     * constructs a SenderClass, whose field initializer reads it.
     */
    public static String tempNextRequestNumber;
	
	/**
	 * Read by GETSenderClass when it runs, not when it is constructed.
	 */
	public static String tempNextGETRequestNumber;
    /**
     * Lazy cache of the persistent data, filled by getStore. Methods that read store.userData
     * directly depend on an earlier getStore call.
     */
    private Store store;
	/**
     * This is a handle so that we can call methods on our service.
     */
    private TaxiService tService = null;
    
	/**
	 * Used by doHandleResponse_Route to turn the route JSON into map data.
	 */
	public DataManager datamanager=new DataManager();
    
    
    /**
     * Up to eight SenderClass instances can run at once, one per queued POST.
     */
    protected ExecutorService threadservice=Executors.newFixedThreadPool(8);
    /**
     * One shared instance that takes its index from tempNextGETRequestNumber each time it runs.
     */
    protected GETSenderClass GETsendRunnable = new GETSenderClass();    

	/**
	 * Body of the most recent POST, set on the sender thread. doRequestHiddenServerCall drops a
	 * new call whose body equals it. Each queued call posts a task that clears it 2000 ms later,
	 * so repeating the same request within that window sends it only once.
	 */
	public static 	String lastRequest=null;

	/** Releases a notification sound's player once it has played. */
	private static final MediaPlayer.OnCompletionListener RELEASE_PLAYER = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};


    /**
     * Turns RequestBase objects into the XML POST body. doRequestHiddenServerCall aliases each
     * request class to "request" before serializing.
     */
    protected XStream xstream=new XStream(new DomDriver());
    
	/**
	 * Cache for getDeviceID, filled on first use.
	 */
	private String deviceID;

	private static final String ACTIVITYCYCLE = "activity";

	/**
	 * Backoff in ms for reconnecting the push client. It grows by 60,000 for each lost connection,
	 * is capped at 1,800,000 (30 minutes), and is reset to 0 on connect.
	 */
	private int retryPushConnectionDelay;
	
	
    
	/**
	 * Keeps only the registration id, in a static field. The broadcast has no extras, so receivers
	 * read the id from TaxiApplication.registration_id.
	 */
	public void doHandleC2DMRegistrationReceived(String deviceid, String registration_id)
	{		
		TaxiApplication.registration_id = registration_id;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TaxiApplication.ACTION_C2DMREGRECEIVED);
		sendBroadcast(broadcastIntent);		
	}
	

	/**
	 * With an activity in front, plays the default notification sound and shows the payload in a
	 * dialog over that activity. Without one, it launches PushAlert in a new task that stays out
	 * of the recent-apps list.
	 */
	public void doHandleC2DMPushMessage(String payload)	{
						
		if(myTopActivity != null)	{
			MediaPlayer player = MediaPlayer.create(TaxiApplication.this,Settings.System.DEFAULT_NOTIFICATION_URI);
			// RELEASE_PLAYER frees the player once the sound ends, so no reference to it needs to
			// be kept here.
			player.setOnCompletionListener(RELEASE_PLAYER);
			player.start();
			
			OnClickListener OKButtonListener = new OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			};

			
			// Wrapping the payload in newlines adds a blank line above and below the text in the
			// dialog.
			String dialogtext = new String("\n"+payload+"\n");
			
			new AlertDialog.Builder(myTopActivity)
							.setTitle(com.elledor.tb234.R.string.app_name)
							.setMessage(dialogtext)
							.setPositiveButton(R.string.Button_OK, OKButtonListener)
							.show();	
			
			
			
		}else	{
			// Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK,
			// because no calling activity's task exists.
			Intent i = new Intent(this, PushAlert.class);
			i.putExtra("message", payload);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			i.addFlags(Intent.FLAG_FROM_BACKGROUND);
			// Marks this switch as started by the app. The setter ignores the second, descriptive
			// argument.
			setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.doHandleC2DMPushMessage: Push-Alert wird gestartet");
			startActivity(i);							
		}		
	}

	/**
	 * Works only once the service is known. With push enabled, it registers the receiver and takes
	 * the wake lock; setWakeLock registers the receiver once more when it acquires the lock. It
	 * then starts the push client if registration data is stored.
	 */
	public void startLegacyPushClient()	{
        if (tService != null && getUserData().push)	{
			tService.registerReceiver();
			setWakeLock(true);	
        }
        
		TaxiButtonResponse.AndroidPushRegistrationData pushUserData = getPushRegistrationData();
		if (pushUserData != null && tService != null)	{
			tService.doStartTaxiPushClient(pushUserData);
		}		
	}
	
	/**
	 * Below FROYO the legacy client is always used. On FROYO and later it is used only when the
	 * device has no accounts at all; otherwise C2DM is expected to deliver pushes.
	 */
	public void startLegacyPushIfNoC2DM()	{
		if (currentapiVersion < android.os.Build.VERSION_CODES.FROYO)	{
			startLegacyPushClient();
		}else	{
	    	AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
	    	Account[] list = manager.getAccounts();	    	
	    	
			if (list == null || list.length <= 0)	{
				startLegacyPushClient();
			}
		}
	}
	
		
    /**
     * Records the new top activity. getLocalClassName is relative to the package, which is why the
     * comparison uses "activities.OverviewActivity". For that screen, it allows the radar again
     * and starts the chain only if none is scheduled.
     */
    public static void handleTopActivityResumed(Activity activity)	{
    	TaxiApplication self = getInstance(activity);
    	self.myTopActivity = activity;
    	if(activity != null)	{
    		if(activity.getLocalClassName().equals("activities.OverviewActivity"))	{
    			if(self.m_AllowRadar==false){
    				self.m_AllowRadar = true;
        			if(!self.m_RadarRunning)
        				self.getRadarInfo();
        		}    			
    		}
    	}
    }
    
    
    /**
     * Pausing OverviewActivity only clears the gate; the scheduled radar run sees it and ends the
     * chain itself.
     */
    public static void handleTopActivityPaused(Activity activity)	{
    	TaxiApplication self = getInstance(activity);
    	if(activity != null)	{
    		if(activity.getLocalClassName().equals("activities.OverviewActivity"))	{
    			self.m_AllowRadar=false;
    		}
    	}			
		//Just make sure that we get off the top activity if we pause and e.g. dialog replaced this activity.  
    	if (self.myTopActivity == activity) self.myTopActivity = null;
    }
    
    
    /**
     * Leaves the splash screen only while it is marked active and an activity is in front. Without
     * a job token it goes to OverviewActivity; with one it resumes polling for the open job.
     */
    public void skipSplashActivity(){	    	
    	if(splashactive && myTopActivity!=null)	{	    		
    		if(DataManager.token==null)	{	    			
    			setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.skipsplashctivity: end splash- and start overviewactivity");
    			myTopActivity.startActivity(new Intent(myTopActivity,OverviewActivity.class));	    			
    		}else	{	    			
    			setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.skipsplashctivity: return to polling activity, right after start");
    			startPollingActivity(myTopActivity);    			
    		}	    		
    	}
    }
    
    /**
     * Checks again after 4000 ms, so the splash screen stays up at least that long.
     */
    public void makeSplashInvisible()	{
    	Runnable checkRunnable = new Runnable() {	    		
    		public void run() {	    			
    			skipSplashActivity();	
    		}
    	};
    	handler.postDelayed(checkRunnable, 4000);
    }



    
    
    /**
     * Seeds the shared defaults, unblocks jobs and restores the last radar reply from preferences
     * before any activity asks for radar data.
     */
    @Override
    public void onCreate()
    {

    	super.onCreate();
    	currentLocation.latitude = 53.0;
    	currentLocation.longitude = 10.0;
    	
    	radarreichweite = 10;
    	
    	zipcode = 22111;
    	
    	m_AllowRadar = true;
    	m_RadarRunning = false;
    	
    	TaxiApplication.blockJobsFlag = false;
    	
    	// "" is the default for a missing key, so an empty string means nothing was saved and
    	// parsing is skipped.
    	String savedradarjson = getSharedPreferences().getString(UDKeyTmpRadarInfo, "");    	
    	if (savedradarjson.equals("")==false){
    		DataManager.parseRadarInfo(savedradarjson);
    		Log.d("Radar",""+savedradarjson);
    	}	
    	else
    		Log.d("Radar","Keine Radarinfos gespeichert");
    	
    }


    
    /**
     * Overload without arguments: most preferences of the app go to "MyPrefsFile". getDeviceID
     * uses a separate file named after the class.
     */
    public  SharedPreferences getSharedPreferences(){
    	return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Ends the radar chain by clearing its gate.
     */
    @Override
    public void onTerminate()
    {
    	super.onTerminate();   
    	stopRadarInfo();
    }    
        
    

    /**
     * tService is set only by processServiceCreated, so until that runs every call issues
     * startService again; Android delivers repeated starts to the one running service.
     */
    private void doStartService()
    {
    	if (tService == null)
    	{
    		startService(new Intent(this, TaxiService.class));
    	}
    }

    /**
     * getStore reads the old-format file first, converts it and deletes it; afterwards only
     * STORE_FILE_NAME is read and written.
     */
    private static final String STORE_FILE_NAME_OLD = "TaxiButtonData.xml";
    private static final String STORE_FILE_NAME = "TaxiButtonDataVC9.xml";

    private static final String RADAR = "Radar";

	
	/**
	 * Acts only while no activity is in front. On FROYO and later, with accounts and a C2DM id, it
	 * stops the service at once because C2DM carries pushes. Otherwise a "stoptime" in the future
	 * keeps the service running: with stoptime 10:30 and now 10:00 the difference is positive and
	 * the method returns. A missing or unparsable stoptime lets it stop.
	 */
	public void doStopService(){
		Log.d(ACTIVITYCYCLE,"doStopService");						
		
		if (myTopActivity == null){	
			if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO)	{
		    	AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		    	Account[] list = manager.getAccounts();	    	
	
				if (list != null && list.length > 0 && registration_id != null)	{
					if (tService != null)	{
			    		TaxiApplication.this.stopService(new Intent(TaxiApplication.this, TaxiService.class));
			    		tService = null;
					}
					return;
				}
			}
			
	    	String timestring = getSharedPreferences().getString("stoptime", null);
	    	if (timestring != null)	{
	    		// Z expects a numeric offset such as +0100, so the saved string must carry one to
	    		// parse.
	    		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	    		try {
					Date saveddate = df.parse(timestring);	    					    		
		    		Date today = new Date();	    		
					if (saveddate.getTime() - today.getTime() > 0){
						Log.d(TAG,"DATUM LIEGT IN ZUKUNFT");	    						
						return;	    					
					}	    			
				} catch (ParseException e) {						
					e.printStackTrace();
				}
	    	}	 
			Log.d(TAG,"Service wird gestoppt");	    	
			if (tService != null)	{
	    		TaxiApplication.this.stopService(new Intent(TaxiApplication.this, TaxiService.class));
	    		tService = null;
			}
		}
		
	}
	
	/**
	 * Stops the service whatever activity is in front and whatever the saved stop time says.
	 */
	public void forceStopService(){
		if (tService != null){
    		TaxiApplication.this.stopService(new Intent(TaxiApplication.this, TaxiService.class));
    		tService = null;
		}		
	}	
	
		
	/**
	 * Fordert Autos/Taxenstände im User-Umkreis vom Server an
	 */
	public void getRadarInfo()
	{		
		// Each run sends one request and schedules the next. Once the gate is false, the run ends
		// the chain by clearing m_RadarRunning.
		if(m_AllowRadar)
		{
			m_RadarRunning = true;
			double lat = TaxiApplication.currentLocation.latitude;
			double lng = TaxiApplication.currentLocation.longitude;
			int distance =radarreichweite;
			int zip = TaxiApplication.zipcode;
			String bundleid = DataManager.bundleid;
			String cpuspeed = DataManager.cpuspeed;
			String bundleversion = DataManager.bundleVersion;
			
			// With the onCreate defaults this sends distance=10 and zip=22111 plus the current
			// coordinates. devicetype=2 is the same constant that startGetTaxis sends.
			String request = DataManager.strRadarUrl+"?distance="+distance
					+"&long="+lng
					+"&lat="+lat
					+"&zip="+zip
					+"&bundleid="+bundleid
					+"&bundleversion="+bundleversion
					+"&devicetype=2"
					+"&cpuspeed="+cpuspeed;
			// If the service is not running yet, doHttpRequest only starts it and this request is
			// lost; the next tick about 5000 ms later tries again.
			doHttpRequest(request, RequestType_Radar);
			
			Runnable checkRunnable = new Runnable() {
	    		
	    		public void run() {
	    			getRadarInfo();					
	    		}
	    	};
	    	
	    	handler.postDelayed(checkRunnable, Interval_RadarRequest);
	    	
		}
		else
		{
			m_RadarRunning = false;
		}			
    }

	/**
	 * A single radar request, sent whatever the gate says and never rescheduled. It sends token=1
	 * instead of the bundle and device fields.
	 */
	public void getRadarInfoOnOccasion()
	{		
		
			double lat = TaxiApplication.currentLocation.latitude;
			double lng = TaxiApplication.currentLocation.longitude;
			int distance =radarreichweite;
			int zip = TaxiApplication.zipcode;
			
			String request = DataManager.strRadarUrl+"?distance="+distance
					+"&long="+lng
					+"&lat="+lat
					+"&zip="+zip
					+"&token=1";	
			doHttpRequest(request, RequestType_Radar);
			
			
		
	}
	

	/**
	 * Only sets the flag; no request is scheduled here.
	 */
	public void resetRadarInfo()
	{
		m_AllowRadar = true;
	}
	public void stopRadarInfo()
	{
		m_AllowRadar = false;	
	}

	
    /**
     * Static entry point for activities that hold no reference to the application.
     */
    public static void startSplashActivity(Activity activity) {    	
    	
    	TaxiApplication self = getInstance(activity);
    	self.doStartSplashActivity();        
    }


    /**
     * Order matters: convertTaxisFromOldStore writes converted taxis to the "taxiarr" file before
     * loadSavedTaxis replaces savedTaxis with that file's contents, so converted taxis survive the
     * load.
     */
    public void doStartSplashActivity() 
    {	
    	
		doStartService();									 
		convertTaxisFromOldStore();
		loadSavedTaxis();
		setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.doStartSplashActivity");				
    	// CLEAR_TOP brings an existing SplashActivity to the front and closes the activities above
    	// it.
    	startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
	

    /**
     * Shows a non-cancelable busy dialog over the pending activity when a message resource id
     * other than -1 is set, and busyDialogMessage takes precedence over that id as the text. The
     * call is then queued and recorded as pending.
     */
    private void doRequestServerCall(ServerCall newServerCall)
    {
    	    	
		if(newServerCall.pendingActivity != null){				
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
    		if (newServerCall.busyDialogMessageResId != -1){
    			if (newServerCall.busyDialogMessage != null){
    				adb.setMessage(newServerCall.busyDialogMessage);
    			} else{
    				adb.setMessage(newServerCall.busyDialogMessageResId);
    			}        
    		}
    		if (newServerCall.busyDialogMessageResId != -1){        
    			newServerCall.busyDialog = adb.show();
    		} else{
    			newServerCall.busyDialog = null;
    		}
		}else{
	       newServerCall.busyDialog = null;			
		}
        
		doRequestHiddenServerCall(newServerCall);					

    	// Replies are handled through a handler post, so when this runs on the main thread the
    	// call is marked pending before processServerResponse can look at it.
    	this.pendingServerCall = newServerCall;
    }
    
    /**
     * Shows the evaluation busy message at once and returns the dialog. startTaxiEvaluate stores
     * it as the call's busyDialog, so the reply dismisses it.
     */
    public AlertDialog showTaxicallMessageReallyFast(Activity pendingActivity){
    	AlertDialog.Builder adb = new AlertDialog.Builder(pendingActivity);
		adb.setCancelable(false);
		adb.setMessage(pendingActivity.getText(R.string.BusyMsg_TaxiEvaluate));
		return adb.show();
    }

    /**
     * Coordinates go in as "latitude,longitude". parseHTTPResponse broadcasts the reply as
     * ACTION_BROADCASTREVGEO.
     */
    public void doRequestYahooReverseGeocoding(double latitude, double longitude)
    {
    	String request = new String("http://where.yahooapis.com/geocode?location="+latitude+","+longitude+"&flags=J&locale=de_DE&gflags=R&appid=" + YAHOOAPPID);
    	doHttpRequest(request, RequestType_YahooReverseGeocoding);   	
    }

    /**
     * OpenStreetMap Nominatim lookup at zoom 18 with address details; the reply takes the same
     * broadcast path as the Yahoo variant.
     */
    public void doRequestOSMReverseGeocoding(double latitude, double longitude)
    {
    	String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&accept-language=de&lat="+latitude+"&lon="+longitude+"&zoom=18&addressdetails=1");
    	doHttpRequest(request, RequestType_OSMReverseGeocoding);   	
    }
    
    /**
     * Same parameters sent to the app's own backend, tagged with the Yahoo reverse type so the
     * reply is handled identically.
     */
    public void doRequestOwnReverseGeocoding(double latitude, double longitude)
    {
    	String request = new String(DataManager.strBaseUrl +"tgeolookup?location="+latitude+","+longitude+"&flags=J&gflags=R&locale=de_DE&appid=" + YAHOOAPPID);
    	doHttpRequest(request, RequestType_YahooReverseGeocoding);   	
    }
    
    /**
     * Replaces spaces with '+' in the street and then across the whole URL, so a street "Main
     * Street" is sent as "Main+Street".
     */
    public void doRequestYahooGeocoding()
    {
    	Log.d(TAG,"doRequestYahooGeocoding");
    	
    	String street = TaxiApplication.currentLocation.street.replaceAll(" ", "+");
    	String request = new String("http://where.yahooapis.com/geocode?house="+TaxiApplication.currentLocation.streetNumber+"&street="+street+"&city="+TaxiApplication.currentLocation.city+"&country=DE&locale=de_DE&flags=J&appid=" + YAHOOAPPID).replaceAll(" ", "+");
    	doHttpRequest(request, RequestType_YahooGeocoding);   	    	
    }
    
    /**
     * The final replaceAll turns every space in the finished URL into '+', which covers street and
     * city alike.
     */
    public void doRequestOwnGeocoding()
    {
    	Log.d(TAG,"doRequestOwnGeocoding");
    	
    	String street = TaxiApplication.currentLocation.street.replaceAll(" ", "+");
    	String request = new String(DataManager.strBaseUrl + "tgeolookup?house="+TaxiApplication.currentLocation.streetNumber+"&street="+TaxiApplication.currentLocation.street+"&city="+TaxiApplication.currentLocation.city+"&country=DE&flags=J&appid=" + YAHOOAPPID).replaceAll(" ", "+");
    	doHttpRequest(request, RequestType_YahooGeocoding);   	    	
    }
    
    public void doRequestOSMGeocoding()
    {
 	    Log.d(TAG,"doRequestOSMGeocoding");
 	    	
 	    // Joins street, number and city with '+': "Main Street", "5", "Town" becomes
 	    // "Main+Street+5+Town".
 	    String address_string = (TaxiApplication.currentLocation.street+"+"+TaxiApplication.currentLocation.streetNumber+"+"+TaxiApplication.currentLocation.city).replace(" ","+");
    	String request = new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json&accept-language=de");
    	doHttpRequest(request, RequestType_OSMGeocoding);   	    	
    }

    
    
    
    //Works like doRequestServerCall but without showing a dialog
    private void doRequestHiddenServerCall(ServerCall newServerCall)
    {    	
    	// Builds the URL and XML body, drops duplicates and hands the call to a SenderClass
    	// without showing any dialog.
    	System.gc();
    	RequestBase request = newServerCall.requestData;
    	
      	String urlsuffix = request.getURL(); 
      	String urlstring;
      	// The suffix "jobs" stands for the status of a running job: with token "abc" the URL is
      	// strBaseUrl + "jobs/abc/status". Follow calls use followTaxiToken and others use token.
      	// Without the matching token the method returns before anything is queued, so no reply or
      	// handler ever follows.
      	if (urlsuffix.equals("jobs"))
      	{
      		if (newServerCall.requesttype == TaxiApplication.ERequestTypeFollowTaxi){
      			if (DataManager.followTaxiToken == null ) return;    		

      			urlstring = new String(DataManager.strBaseUrl+"jobs/"+DataManager.followTaxiToken+"/status");
      		}else{
      			if (DataManager.token == null) return;    		

      			urlstring = new String(DataManager.strBaseUrl+"jobs/"+DataManager.token+"/status");	
      		}    		
      	}
      	else 
      	{
      		urlstring = new String(DataManager.strBaseUrl+urlsuffix);
      	}
      	
        newServerCall.url = urlstring;        
        // The alias makes the root element <request> whatever the concrete request class is.
        xstream.alias("request", request.getClass());
        String xml = xstream.toXML(request);		    
        Log.d(TaxiApplication.TAG,""+urlstring);

        // postData is the plain XStream XML. When route or evaluate calls have set xmlstring, it
        // replaces postData both for the duplicate check and as the body that is sent.
        newServerCall.postData = xml;
        
        String teststring = xml;
        if (newServerCall.xmlstring != null && newServerCall.xmlstring.length() > 0){
        	teststring = newServerCall.xmlstring;
        }
        
        if( !teststring.equals(lastRequest)){
         Runnable checkRunnable = new Runnable() {			
	    		
				public void run() {
	    			doEraseLastRequestString();					
				}
	    	};
	    	handler.postDelayed(checkRunnable, 2000);
        	
        	// The index is published in tempNextRequestNumber before the SenderClass is
        	// constructed, because the sender's field initializer reads it at that moment.
        	String strIndex = new String(""+TaxiApplication.iRequestIndex);
        	mapServerCalls.put(strIndex, newServerCall);
    	    tempNextRequestNumber = strIndex;
        	threadservice.execute(new SenderClass());
        	TaxiApplication.iRequestIndex++;
       }
        
    }
    
    private void doEraseLastRequestString()
    {
    	lastRequest=null;
    }
    
    /**
     * Without a service, this starts one and the request is dropped; callers such as the radar
     * chain retry on their own schedule.
     */
    private void doHttpRequest(String request, int type)
    {    	
    	if (tService == null){
    		doStartService(); 
    	}else{
    		tService.sendHttpRequest(request, type);
    	}
    }
    
    /**
     * Parse-Methode fuer die Nicht-Standard-http-Abrufe mit "GET"  
     */
   	public void parseHTTPResponse(String response,int type)
	{	
   		
   		// Runs on the main thread for GET replies and dispatches on the request type that came
   		// with the request.
   		switch (type) 
		{			
		case RequestType_Radar:
			//---------------Speichere Resultat in Preferences--------------------
			SharedPreferences prefs=getSharedPreferences();
			   
			SharedPreferences.Editor e=prefs.edit();
			     	
		    e.putString(UDKeyTmpRadarInfo, response);
		    // commit writes synchronously, so the saved copy exists before the map is told to
		    // load.
		    e.commit();
		    
		    
			// Parses into DataManager first, then broadcasts ACTION_LOADMAP, so receivers find
			// fresh data.
			DataManager.parseRadarInfo(response);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(TaxiApplication.ACTION_LOADMAP);
			sendBroadcast(broadcastIntent);
			
			
			break;
			
		case RequestType_OSMReverseGeocoding://Reverse Geocoding
		case RequestType_YahooReverseGeocoding://Reverse Geocoding
			
			
			broadcastIntent = new Intent();
			broadcastIntent.setAction(TaxiApplication.ACTION_BROADCASTREVGEO);
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
			
			
			break;
			
		case RequestType_OSMGeocoding://Geocoding
		case RequestType_YahooGeocoding://Geocoding
			
			
			broadcastIntent = new Intent();
			broadcastIntent.setAction(TaxiApplication.ACTION_BROADCASTGEO);
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
			
			
			break;
		
		}

	}

    
   	/**
   	 * Registered means userId and password are both present and non-empty; getStore loads the
   	 * store first if needed.
   	 */
   	private boolean doCheckIsRegistered()
   	{
   		getStore();
   		return store != null && store.userData != null && store.userData.userId != null && store.userData.password != null && store.userData.userId.length() != 0 && store.userData.password.length() != 0;
   	}
    
    /**
     * Returns true only when there was no transport error and the reply is not an error that was
     * shown to the user. With status "error" and deletecredentials "1", credentials are wiped and
     * saved; a message then shows the back-to-login dialog. Worked case: status "error",
     * deletecredentials "1", message "" wipes credentials and still returns true. The mapped
     * response here is local, so callers map the reply again.
     */
    boolean checkForError(ServerCall serverCall)
    {
    	boolean success = false;
    	if (!doTestTransportErrorAndShowErrorDialog(serverCall))
    	{
    		success = true;
           	TaxiButtonResponse response = serverCall.responseData.mapXMLResponse(serverCall.resultstring, serverCall.requesttype);
        	String status = response.status;
        	String message = response.message;
    		String DeleteCredentialsFlag = response.deletecredentials;        	
        	if (status != null && status.equals("error"))
        	{
        		if (DeleteCredentialsFlag != null && DeleteCredentialsFlag.equals("1"))
        		{
        			Store.UserData userdata = getUserData();
        			userdata.password = "";
        			userdata.userId = "";
        			storeAppData();
        			if (message != null && message.length() > 0)
        			{
        				success = false;
        				showBackToLogin(message,serverCall.pendingActivity);
        			}
        		}
        		if (success)
            	{
            		if (message != null && message.length() > 0)
            		{
            			success = false;
            			showFailedMessage(message,serverCall.pendingActivity);
            		}
            	}
        	}
    	}    		
    	return success;
    }

    /**
     * Uses the current top activity. Registration starts only if credentials are empty, which the
     * wipe in checkForError ensures on this path.
     */
    void goBackToLogin()
    {
    	doStartRegistrationActivityIfNeeded(myTopActivity);
    }
    
    /**
     * Pressing OK goes back to registration before the dialog closes.
     */
    void showBackToLogin(String msg, Activity pendingActivity)
    {
    	AlertDialog.Builder FailedBuilder = new AlertDialog.Builder(pendingActivity); 
    	FailedBuilder.setTitle(R.string.Title_Failed);
    	FailedBuilder.setMessage(msg);
    	
    	FailedBuilder.setPositiveButton(R.string.Button_OK,new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goBackToLogin();
				dialog.dismiss();
			}
		});
    	FailedBuilder.show();
    }

    void showFailedMessage(String msg, Activity pendingActivity)
    {
    	AlertDialog.Builder FailedBuilder = new AlertDialog.Builder(pendingActivity); 
    	FailedBuilder.setTitle(R.string.Title_Failed);
    	FailedBuilder.setMessage(msg);
    	
    	FailedBuilder.setPositiveButton(R.string.Button_OK,new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	FailedBuilder.show();
    }


    /**
     * Finishes the calling activity first, then starts RegistrationActivity with CLEAR_TOP so it
     * is the only screen left in its task.
     */
    private void doStartRegistrationActivityIfNeeded(Activity pendingActivity)
    {
    	if (!doCheckIsRegistered())
    	{
	    	pendingActivity.finish();
	    	startActivity(new Intent(this, RegistrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    	}
   	}	
    
	/**
	 * Unregistered users are sent to registration, and others get the service started. The second
	 * parameter is not read.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck)
    {
    	if (!doCheckIsRegistered())
    	{
    		doStartRegistrationActivityIfNeeded(pendingActivity);
    	}
    	else
    	{
        	doStartService();    		     		    		
    	}
    }

    
    /**
     * The OK button leads to the home screen via MyStartHomeScreenClickListener, and the dialog
     * cannot be dismissed any other way.
     */
    private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message)
    {
    	new AlertDialog.Builder(pendingActivity)
    	.setTitle(title)
    	.setMessage(message)
    	.setCancelable(false)
    	.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())    	
    	.show();
    }
    
    class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            doStartHomeScreen();
        }
        
    }
    
    /**
     * Launches the home screen, then finishes the top activity so that returning to the app does
     * not show it.
     */
    private void doStartHomeScreen()
    {
    	setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.doStartHomeScreen");
    	
    	Intent i = new Intent("android.intent.action.MAIN");
    	i.addCategory("android.intent.category.HOME");
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(i);    	
    	if (myTopActivity != null)
    	{
    		myTopActivity.finish();
    	}
    }
    
    /**
     * Returns true when the call has a transport error, after showing the exit dialog.
     */
    private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall)
    {
    	boolean isterror = false;        	
    	if (serverCall.transportError != TaxiApplication.NO_ERROR)
        {
    		isterror = true;
    		// The numeric code is appended to the message, for example 4 when connecting or the
    		// HTTP status failed.
    		doShowErrorDialogAndExit(serverCall.pendingActivity, getText(R.string.Alert_InternalError_Title).toString(), getText(R.string.Alert_InternalError_Message).toString() + "\n" + serverCall.transportError);
        }
    	return isterror;
    }
    
    /**
     * Works with any context of this app, because its application context is this TaxiApplication.
     */
    public static TaxiApplication getInstance(Context context)
    {
    	return (TaxiApplication) context.getApplicationContext();
    }

    /**
     * The user's credentials as an HTTP Basic Authorization header for the web pages, which keeps
     * them out of the URL.
     */
    public Map<String, String> getCredentialHeaders()
    {
    	// Encodes "userId:password" with NO_WRAP so that no newline ends up in the header value;
    	// "u:p" becomes "Basic dTpw".
    	String credentials = getStore().userData.userId + ":" + getStore().userData.password;
    	return Collections.singletonMap("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
    }
    
    /**
     * Creates user data on first use, filled only with the SIM's line number, so callers never get
     * null here.
     */
    public Store.UserData getUserData()
    {
    	Store myStore = getStore(); 
    	if (myStore.userData == null)
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        	myStore.userData = new Store.UserData();
        	myStore.userData.phone = tm.getLine1Number();
        }
        return myStore.userData;
    }

    /**
     * Acquiring also registers the service's receiver, and releasing unregisters it. Both branches
     * use tService, so the service must be known; the null check on the lock makes repeated calls
     * with the same value do nothing.
     */
    public void setWakeLock(boolean lock)	{  	    	
    	if (lock)	{
    		if (pushWakeLock == null)	{
       	       	PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
       	       	pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);	    
       	       	pushWakeLock.acquire();
				tService.registerReceiver();
    		}    		
    	}else if (!lock && pushWakeLock != null)	{
        	pushWakeLock.release();
        	pushWakeLock = null;    
			tService.unregisterReceiver(); 	
    	}
    }
    
    /** 
     * Get the list of favourite locations
     */
    public List<Store.FavouriteLocation> getFavouriteLocations()
    {
    	Store myStore = getStore();
    	// May be null when nothing was ever stored; addFavoriteLocation and
    	// checkFavListCompatibility create the list.
    	return myStore.favorits;
     }
    

    /**
     * get the taxi list with Taxis used in the past for this user
     */
    public List<Store.Taxi> getTaxiHistory()
    {
    	// Sorts the stored list in place, oldest first, then reverses it, so the stored order
    	// itself becomes newest first.
    	Store myStore = getStore();
    	if (myStore.taxis != null)
    	{
        	Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
    			public int compare(Store.Taxi t1, Store.Taxi t2) {
    				return t1.lastTour.compareTo(t2.lastTour);
    			}
    	  });
    	  Collections.reverse(myStore.taxis); 
    	}
    	return myStore.taxis;
    }
    
    /**
     * Get the last taxi selected by this user
     * @return Taxi object or null if no taxi has been selected in the past
     */
    public Store.Taxi getLastTaxi()
    {
    	// After the descending sort, index 0 is the taxi with the latest lastTour.
    	List<Store.Taxi> taxilist = getTaxiHistory();
    	if (taxilist != null && taxilist.size() > 0)
    	{
    		return taxilist.get(0);
    	}
    	else
    	{
    		return null;
    	}
    }
    
    
    /**
     * Registers the device, or updates it when updateFlag is true, with a busy dialog. A new
     * registration sends empty username and password; the reply goes to
     * doHandleResponse_Registration.
     */
    public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag)
    {
    	ServerCall newServerCall = new ServerCall();
    	newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
    	newServerCall.pendingActivity = activity;
    	newServerCall.requesttype = TaxiApplication.ERequestTypeRegistration;
    	newServerCall.responseHandler = new ServerResponseHandler() {
			
			@Override
			public void handleServerResponse(ServerCall serverCall) 
			{
				doHandleResponse_Registration(serverCall);			
			}
		};
		// The caller's UserData is kept so the reply handler can add the issued credentials and
		// store it as the current user.
		newServerCall.originalRequestData = userData;
    	Register r = new Register();
    	
    	r.deviceid = getDeviceID();    	
    	r.firstname = userData.foreName;
    	r.lastname = userData.lastName;
    	r.company = userData.company;
    	r.phone = userData.phone;
    	r.system = DataManager.androidos;
    	r.version = DataManager.bundleVersion;
    	r.pushtoken = DataManager.pushToken;
    	r.bundleid = DataManager.bundleid;
    	r.username = new String("");
	    r.password = new String("");
	    if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO)	{
	    	r.c2dmtoken = TaxiApplication.registration_id;
	    }    	    	
	    
    	if (updateFlag)
    	{
    		r.update = new String("1");
    	}
    	else
    	{
    		r.update = new String("0");
    	}

    	newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requestData = r;
        doRequestServerCall(newServerCall);
    }
    
    private void doHandleResponse_Registration(ServerCall serverCall)
    {    	  
    	
    	// Jobs are unblocked before the reply is checked, so this happens even when registration
    	// fails.
    	TaxiApplication.blockJobsFlag = false;    //No Block for Request Calls when user does Login new
    	
       	if (checkForError(serverCall))
    	{
                   		
    		// Mapped again here because checkForError kept its mapped response only in a local
    		// variable.
    		serverCall.responseData = serverCall.responseData.mapXMLResponse(serverCall.resultstring,serverCall.requesttype);
       		
        	Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
        	TaxiButtonResponse response = serverCall.responseData;
        	if (response.registration == null)
        	{
        		// A success reply without a registration element is treated as a parse error,
        		// which shows the exit dialog.
        		serverCall.transportError = ERROR_PARSE_RESPONSE;
        		doTestTransportErrorAndShowErrorDialog(serverCall);
        	}
        	else
        	{
	        	newUserData.userId = response.registration.username;
	        	newUserData.password = response.registration.password;
	        	newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
	        	Store myStore = getStore();
	        	myStore.userData = newUserData;
	        	doStoreAppData();
	        	// Restarted like after a profile update, so processServiceCreated starts the push
	        	// client with the new registration data.
	        	forceRestartOfService();      
	        	setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.doHandleResponse_Registration");
    	    	startActivity(new Intent(this, OverviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    	    	
        	}
    	}	
    }
  
    /**
     * Returns null when the key is missing or not convertible, instead of throwing.
     */
    public String getJSONString(JSONObject job, String key)
    {
    	String result = null;
    	try {
			result  = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		    //do nothing if key doesnt exist
		}
		return result;
		
    }
    
    
	/**
	 * Adds <destination> with latitude and longitude children, and skips it when either target
	 * coordinate equals the matching DataManager.HIDEPOS value.
	 */
	public void attachDestination(Document doc){
		if(DataManager.targetLatitude!=DataManager.HIDEPOSLAT&&DataManager.targetLongitude!=DataManager.HIDEPOSLNG){
			Element root = doc.getRootElement();
			Element destination = new Element("destination");
			root.addContent(destination);
			destination.addContent(new Element(new String("latitude")).setText(new String(""+DataManager.targetLatitude)));
			destination.addContent(new Element(new String("longitude")).setText(new String(""+DataManager.targetLongitude)));
		}
	}
	/**
	 * Same pattern for the start position, producing <start>.
	 */
	public void attachStartPosition(Document doc){
		if(DataManager.startLatitude!=DataManager.HIDEPOSLAT&&DataManager.startLongitude!=DataManager.HIDEPOSLNG){
			Element root = doc.getRootElement();
			Element start= new Element("start");
			root.addContent(start);
			start.addContent(new Element(new String("latitude")).setText(new String(""+DataManager.startLatitude)));
			start.addContent(new Element(new String("longitude")).setText(new String(""+DataManager.startLongitude)));
		}
	}
	/**
	 * Writes the same target coordinates as attachDestination, but under the element name <finish>
	 * used by route requests.
	 */
	public void attachFinishPosition(Document doc){
		if(DataManager.targetLatitude!=DataManager.HIDEPOSLAT&&DataManager.targetLongitude!=DataManager.HIDEPOSLNG){
			Element root = doc.getRootElement();
			Element finish= new Element("finish");
			root.addContent(finish);
			finish.addContent(new Element(new String("latitude")).setText(new String(""+DataManager.targetLatitude)));
			finish.addContent(new Element(new String("longitude")).setText(new String(""+DataManager.targetLongitude)));
		}
	}
	
	
	/**
	 * Each row is [type, widget]. Rows whose widget has deleteflag "1" lose their "answer"; rows
	 * without a deleteflag make getString throw, and the catch skips them. The whole array is then
	 * saved under TREE_NAME, so the next start sees the cleaned answers.
	 */
	public void cleanOptionsWithDeleteFlag()
	{
		JSONArray formdata =DataManager.jarrMoreOptions; 	
		// without loaded options there is nothing to clean or save
		if (formdata == null) return;
		
		for (int i=0;i<formdata.length();i++)
		{
			try {
		        JSONArray header=formdata.getJSONArray(i);
		        if (header != null)
		        {
		        	String s = (String) header.get(0);
		        	JSONObject widget = (JSONObject) header.get(1);
		        	if (widget != null)
		        	{
		        		String deleteflag = widget.getString("deleteflag");
		        		if (deleteflag != null && deleteflag.equals("1"))
		        		{
		        			widget.remove("answer");
		        		}
		        	}
		        }
			}catch (JSONException je) {
				//do nothing if key doesnt exist						
			}
		}
		
		// getInstance on itself returns this object; the call only reaches the no-argument
		// preferences overload.
		TaxiApplication myApplication = TaxiApplication.getInstance(this);		 
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();		
		
		Editor prefsEditor = appSharedPrefs.edit();		
    	String json = DataManager.jarrMoreOptions.toString();    	
    	prefsEditor.putString(TREE_NAME, json);
    	prefsEditor.commit();			
	}
	
	/**
	 * Adds <options>. Types text, select, checkbox and date give <name>answer</name>, and
	 * "multiple" splits on commas: "a,b" gives <name><value>a</value><value>b</value></name>.
	 * Flagged answers are removed only after they are attached, so they are sent once with this
	 * request.
	 */
	public void attachOptionsToRoot(Document doc){
		
		Element root = doc.getRootElement();			
		
		Element options = new Element("options");
		root.addContent(options);		
		
				
		JSONArray formdata = DataManager.jarrMoreOptions; 
		if(formdata!=null){
		// loop through the rows
			for (int i=0;i<formdata.length();i++){
				try {			
		        // we get the JSON array
		        JSONArray header=formdata.getJSONArray(i);
		        
		        String typname=(String) header.get(0);
		        
		        // we switch according to the type
		        if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date"))
		        {
		        	JSONObject widget = (JSONObject) header.get(1);
		        	String xmlname = getJSONString(widget,"name");
					String answer = getJSONString(widget,"answer");
					if (answer != null){
						options.addContent(new Element(xmlname).setText(answer));
					}
		        }
		        else if (typname.equals("multiple")){
		        	JSONObject widget = (JSONObject) header.get(1);
		        	String xmlname = getJSONString(widget,"name");
					String answer = getJSONString(widget,"answer");
					if (answer != null){
						// Split answer at comma
						String[] separated = answer.split(",");
						
						// "".split(",") yields one empty string, so an empty "multiple" answer
						// still produces one empty <value>.
						if (separated.length > 0 ){							
							// create subnode holding one value element per answer part
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							for (int k = 0; k < separated.length; k++){
								String value = separated[k];								
								subnode.addContent(new Element("value").setText(value));
							}							
						}						
					}
		        }

			} catch (JSONException je) {					    
			}
			}  	// END FOR
		}		
		cleanOptionsWithDeleteFlag();		
	}

	
	/**
	 * A hidden call, so there is no busy dialog and it is not pending. The Route body gets start
	 * and finish positions, and the reply goes to doHandleResponse_Route. It reads store.userData
	 * directly, so getStore must have run before.
	 */
	public void doIssueRouteRequest(Activity activity)
	{ 		   	
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = activity;		
		newServerCall.responseData = new TaxiButtonResponse();		
		newServerCall.requesttype = TaxiApplication.ERequestTypeRoute;
		newServerCall.responseData = new TaxiButtonResponse();		
		newServerCall.responseHandler = new ServerResponseHandler() {			
			@Override
			public void handleServerResponse(ServerCall serverCall) 
			{
				doHandleResponse_Route(serverCall);		
			}
		};
		
		Route r = new Route();
		r.username = store.userData.userId;
		r.password = store.userData.password;
    	r.version = DataManager.bundleVersion;
    	r.pushtoken = DataManager.pushToken;
    	r.bundleid = DataManager.bundleid;
    	newServerCall.requestData = r;
		
		 		    		    		   
		 	Document document;
		 	String output = null;
			
			SAXBuilder builder = new SAXBuilder();
	    	// If parsing or building fails, xmlstring stays null and the sender falls back to the
	    	// plain XStream body.
	    	try 
	    	{
		 		Reader reader = new StringReader(r.toXML());
		 		document = builder.build(reader);    	
		 		attachStartPosition(document);
		 		attachFinishPosition(document);
		 			 				  		
		 		/** OUTPUT Document object to OutputStream object in pretty format.  */
		 		XMLOutputter xmlOutput = new XMLOutputter();
		 		xmlOutput.setFormat(Format.getPrettyFormat());
		 		output = xmlOutput.outputString(document);
             	
				newServerCall.xmlstring = output;
			} 
	    	catch (IOException io) 
			{		 			
			} 
	    	catch (JDOMException jdomex) 
			{				 			
			}		    	    
		    		    		
		    doRequestHiddenServerCall(newServerCall);
	}

	
	/**
	 * Success needs a route JSON in the reply that datamanager accepts. Then ACTION_SHOWROUTE is
	 * broadcast and the route progress view is hidden; otherwise ACTION_ROUTEERROR is broadcast.
	 */
	public void doHandleResponse_Route(ServerCall servercall)	{
		
		boolean errorflag = true;

			if(servercall.responseData!=null){	
				
			 	servercall.responseData = servercall.responseData.mapXMLResponse(servercall.resultstring,servercall.requesttype);

			 	if(servercall.responseData.routejson!=null && datamanager.getRouteJSON(servercall.responseData.routejson,servercall.pendingActivity)){			 		 										
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(TaxiApplication.ACTION_SHOWROUTE);
					sendBroadcast(broadcastIntent);
					
					View progress = servercall.pendingActivity.findViewById(R.id.progressRoute);
		        	if(progress!=null)  progress.setVisibility(View.INVISIBLE);
					
			        errorflag = false;
				} 
			 		 				 		 				
			}			
			if(errorflag){																	
					 Intent broadcastIntent = new Intent();
					 broadcastIntent.setAction(TaxiApplication.ACTION_ROUTEERROR);					 
					 sendBroadcast(broadcastIntent);									
			}				
	}
	

    /**
     * Sends a taxi evaluation with the caller's dialog as busy dialog. The body is a clone of data
     * with credentials, tokens, options and destination added, and the reply goes to
     * doHandleResponse_TaxiEvaluate.
     */
    public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data, AlertDialog adb)
    {
    	ServerCall newServerCall = new ServerCall();
    	newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
    	newServerCall.busyDialog = adb;
    	newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = TaxiApplication.ERequestTypeTaxiCall;		
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) 
			{
				doHandleResponse_TaxiEvaluate(serverCall);		
			}
		};
		newServerCall.originalRequestData = data;
    	
    	// Cloning keeps the credentials out of the caller's object, and originalRequestData still
    	// refers to the caller's copy.
    	TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data.clone();
    	
    	r.username = store.userData.userId;
	    r.password = store.userData.password;
	    r.version = DataManager.bundleVersion;
	    r.pushtoken = DataManager.pushToken;
	    r.bundleid = DataManager.bundleid;
	    
	    if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO){
	    	r.c2dmtoken = TaxiApplication.registration_id;
	    }    	    	    
	    
        newServerCall.requestData = r;

        String xmldata = r.toXML();
 		Document document;
 		String output = null;
		
		SAXBuilder builder = new SAXBuilder();
    	try {
        	Reader reader = new StringReader(xmldata);	    		
    		document = builder.build(reader);
    		
    		// Options come before the destination, so <options> precedes <destination> in the XML;
    		// attaching options also clears flagged answers and saves the option tree.
    		attachOptionsToRoot(document);
    		attachDestination(document);    		
    		  
    		/** OUTPUT Document object to OutputStream object in pretty format.  */
    		XMLOutputter xmlOutput = new XMLOutputter();
    		xmlOutput.setFormat( Format.getPrettyFormat() );
    		output = xmlOutput.outputString(document);
        	
         	newServerCall.xmlstring = output;
	    	} 
	    	catch (IOException io) 
			{		 			
				System.out.println(io.getMessage());
			} 
	    	catch (JDOMException jdomex) 
			{				 			
				System.out.println(jdomex.getMessage());
			}
	    	
	    doRequestHiddenServerCall(newServerCall);
	    // Pending like the calls of doRequestServerCall, so the reply dismisses the busy dialog.
	    this.pendingServerCall = newServerCall;
    }
    
    
    
    /**
     * DataManager.savedTime holds milliseconds as text. A null or unparsable value, such as "abc",
     * is passed on as 0.
     */
    public void startPollingActivity(Activity pendingActivity)
    {
    	Log.d("paramtime","startPollingActivity");

  		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
  		
  		String city = DataManager.savedCity;
		
		String time = DataManager.savedTime;
	    long parsedTime = 0;
	    if (time != null)
	    {
	    	try
		    {
				parsedTime = Long.parseLong(time);
			}
			catch (NumberFormatException nfe)
			{				
				parsedTime = 0;
				Log.d("paramtime","NumberFormatException in startPollingActivity");
			}
	    }

  		i.putExtra("city", city);
  		i.putExtra("time", parsedTime);
  		setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.startPollingActivity");
    	pendingActivity.startActivity(i);
    	    	
    }

    void doHandleResponse_TaxiEvaluate(ServerCall serverCall)
    {

       	// If the reply is an error, jobs are unblocked and nothing else happens.
       	if (!checkForError(serverCall))
    	{ 
       		TaxiApplication.blockJobsFlag = false;
    	}
    	else
    	{
    		serverCall.responseData = serverCall.responseData.mapXMLResponse(serverCall.resultstring,serverCall.requesttype);
	    	
    		// Clears the chosen time so that the next order starts without one.
    		DataManager.dateTime = null;
    		DataManager.strTime = null;
    		
        	Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
        	
        	if (serverCall.responseData.taxicall != null){
        		// The request token from the reply is saved, so polling can continue later,
        		// including after a restart.
        		DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
        	}        		
        	
        	TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
        	
        	// Defaults to now, which is used when the request had no pickup time.
        	long time = System.currentTimeMillis();
        	if (request.pickuptime != null)
        	{
        		Log.d(TAG,"Pickup-Time: " + request.pickuptime);
        		String pickuptime = request.pickuptime;
        		// The pickup time must match this pattern with a numeric offset such as +0100.
        		String isoformat = new String("yyyy-MM-dd'T'HH:mm:ssZ");
        		SimpleDateFormat dateformat = new SimpleDateFormat(isoformat);
        		if(dateformat!=null){
        			Date newdate = null;
        			try {
        				newdate = dateformat.parse( pickuptime );
        			} catch (ParseException e) {
        				e.printStackTrace();
        				Log.d(TAG,"parse-exception");
        				
        			}        			
        			Log.d(TAG,"newDate: "+newdate);        			
        			time = newdate.getTime();		        			
        			Log.d(TAG,"Milliseconds since 1970: "+time);
        			String newstring = dateformat.format( newdate );
        			Log.d(TAG,"newString: "+newstring);        			
        		}else{
        			Log.d(TAG,"SimpleDateFormat: Kein g\ufffdltiger String");
        		}        		        		    			   		
        	}        	        	
        	i.putExtra("city", request.city);
        	i.putExtra("time", time);
        	// Time and city are saved as well as passed as extras, which lets startPollingActivity
        	// rebuild the same intent later.
        	DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
        	setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.doHandleResponse_TaxiEvaluate");
        	serverCall.pendingActivity.startActivity(i);
        	
    	}
    }

    /**
     * Sends GetTaxis with credentials only, with no activity, handler or request type, so nothing
     * acts on the reply.
     */
    public void abbortGetTaxis(){
		ServerCall newServerCall = new ServerCall();
		GetTaxis r = new GetTaxis();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
    }
    
    /**
     * Sends the favourite without waiting for a reply, returns to the splash flow and shows a
     * toast whose placeholder String.format fills with the taxi's nickname.
     */
    public void startSetFavorite(Store.Taxi taxi)
    {    	    	
		ServerCall newServerCall = new ServerCall();

		SetFavorite r = new SetFavorite();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		
		doRequestHiddenServerCall(newServerCall);		
		doStartSplashActivity();
		
    	String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
    	String txt = String.format(fmt, taxi.nickName); 
    	Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * Same pattern as startSetFavorite; the Misuse object is cloned so the caller's copy does not
     * get the credentials.
     */
    public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) 
    {
		ServerCall newServerCall = new ServerCall();
		Misuse r = (Misuse) missuse.clone();
		r.userid = store.userData.userId;
		r.password = store.userData.password;		
		newServerCall.requestData = r;		
		doRequestHiddenServerCall(newServerCall);		
		
		doStartSplashActivity();
    	String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
    	String txt = String.format(fmt, taxi.nickName); 
    	Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
	 * Taxi-Abruf: wird Taxenruf erfolgreich synchronisiert, so wird von da aus
	 * in der Klasse TaxiWaehlenActivity beginnenend vom GET-Befehl an der Server immer
	 * wieder nach neuen Taxen gefragt
     * @param pendingActivity: die TaxiWaehlenActivity-Klasse
     */
    public void startGetTaxis(TaxiWaehlenActivity pendingActivity)
    {    	    	
 		// Hidden and not pending, so replies reach doHandleResponse_GetTaxis without a dialog.
 		// Unlike the follow request, this one also sends devicetype "2" and the CPU speed.
 		ServerCall newServerCall = new ServerCall();
 		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = TaxiApplication.ERequestTypePollingTaxi;					
		        			
		newServerCall.responseData = new TaxiButtonResponse();		
		newServerCall.responseHandler = new ServerResponseHandler() {
			
			@Override
			public void handleServerResponse(ServerCall serverCall) 
			{
				doHandleResponse_GetTaxis(serverCall);		
			}
		};
		
		GetTaxis r = new GetTaxis();
		r.username = store.userData.userId;
		r.password = store.userData.password;
    	r.version = DataManager.bundleVersion;
    	r.pushtoken = DataManager.pushToken;
    	r.devicetype = new String("2");
    	r.bundleid = DataManager.bundleid;
    	r.cpuspeed = DataManager.cpuspeed;
    	
        newServerCall.requestData = r;        
        doRequestHiddenServerCall(newServerCall);				        
    }
    
    
    /**
	 * Taxi-Verfolgen: wird Taxenruf erfolgreich synchronisiert, so wird von da aus
	 * in der Klasse TaxiWaehlenActivity beginnenend vom GET-Befehl an der Server immer
	 * wieder nach neuen Taxen gefragt
     * @param pendingActivity: die TaxiWaehlenActivity-Klasse
     */
    public void startRequestFollowTaxi(TaxiWaehlenActivity pendingActivity)
    {    	    	
 		// The request type differs from startGetTaxis: if the request's URL suffix is "jobs",
 		// doRequestHiddenServerCall builds the status URL from followTaxiToken instead of token.
 		ServerCall newServerCall = new ServerCall();
 		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = TaxiApplication.ERequestTypeFollowTaxi;		
		newServerCall.responseData = new TaxiButtonResponse();		
		
		newServerCall.responseHandler = new ServerResponseHandler() {
			
			@Override
			public void handleServerResponse(ServerCall serverCall) 
			{
				doHandleResponse_GetFollowTaxis(serverCall);		
			}
		};
		
		GetTaxis r = new GetTaxis();
		r.username = store.userData.userId;
		r.password = store.userData.password;
    	r.version = DataManager.bundleVersion;
    	r.pushtoken = DataManager.pushToken;
    	r.bundleid = DataManager.bundleid;    	    	
    	
        newServerCall.requestData = r;
        
        doRequestHiddenServerCall(newServerCall);				        
    }
    

    
    
    
    /**
     * MyAppActivity: Call from: startGetTaxis
     * @param serverCall
     */
    private void doHandleResponse_GetTaxis(ServerCall serverCall)
    {    
       	
       	TaxiApplication.blockJobsFlag = false;		//Block wird aufgehoben
       	
       	 //Server-Call is not valid anymore because of a new (toptask) Activity or a new Server-Call!
    	if((this.pendingServerCall== null) || (this.pendingServerCall == serverCall)){
    		
	       	//Server-Call: if valid 	    	
	    	if( myTopActivity == serverCall.pendingActivity){ //MyAppActivity must be equal to serverCall.pendingActivity
				// The checks above drop stale replies. A reply is used only when no other call is
				// pending and the activity that asked is still the top activity, because the cast
				// to TaxiWaehlenActivity relies on that.
				if (serverCall != null){
					serverCall.responseData = serverCall.responseData.mapXMLResponse(serverCall.resultstring,serverCall.requesttype);							
				 	((TaxiWaehlenActivity) serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);			 		    		
				}				
			}
    	}    			
    } 
    
    
    private void doHandleResponse_GetFollowTaxis(ServerCall serverCall)
    {    	
    	// Same stale-reply checks as doHandleResponse_GetTaxis, but jobs stay blocked here.
    	if(this.pendingServerCall== null || this.pendingServerCall == serverCall)
    	{    		    		    	
	    	if( myTopActivity == serverCall.pendingActivity && serverCall != null)
	    	{	
					serverCall.responseData = serverCall.responseData.mapXMLResponse(serverCall.resultstring,serverCall.requesttype);
				 	((TaxiWaehlenActivity) serverCall.pendingActivity).handleGetFollowTaxis(serverCall.responseData);										 		 				
			}
		}    			
    }    
    
    
    public void showAcceptedDialogue(Activity pendingActivity,Map<String, String> taxi){

    	// The taxi is appended and saved before the dialog shows, so it is kept even if the dialog
    	// is never confirmed.
    	doAddTaxi(taxi);    	    	
    	
    	String message = String.format("" + this.getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.get("nickName"));
    	new AlertDialog.Builder(pendingActivity)
    	.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
    	.setMessage(message)
    	.setCancelable(false)
    	.setPositiveButton(R.string.Button_OK,new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		} )    	
    	.show();			

    }

    
    /**
     * Updates the profile (update "1") under the existing credentials with a busy dialog; the
     * reply goes to doHandleResponse_UserData.
     */
    public void startSetUserData(Activity activity,Store.UserData userData)
    {    	    	
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = TaxiApplication.ERequestTypeRegistration;					
		
		newServerCall.responseHandler = new ServerResponseHandler() {
			
			@Override
			public void handleServerResponse(ServerCall serverCall) 
			{
				doHandleResponse_UserData(serverCall);		
			}
		};
		newServerCall.originalRequestData = userData;

		Register r = new Register();    	    	
    	r.deviceid = getDeviceID();    	
    	r.firstname = userData.foreName;
    	r.lastname = userData.lastName;
    	r.company = userData.company;
    	r.phone = userData.phone;
    	r.system = DataManager.androidos;
    	r.version = DataManager.bundleVersion;
    	r.pushtoken = DataManager.pushToken;    	    	    	    	
    	r.bundleid = DataManager.bundleid;
	    
    	r.username = store.userData.userId;
    	r.password = store.userData.password;    	
    	
    	r.update = new String("1");
    	
	    if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO){
	    	r.c2dmtoken = TaxiApplication.registration_id;
	    }
	    
    	newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requestData = r;        
        doRequestServerCall(newServerCall);
    }
    
    /**
     * Like the registration reply, but with no navigation. The service is restarted only when the
     * legacy push client is in use, either below FROYO or on a device without accounts.
     */
    void doHandleResponse_UserData(ServerCall serverCall)
    {    	
    	Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
    	if (checkForError(serverCall))
    	{           		
    		serverCall.responseData = serverCall.responseData.mapXMLResponse(serverCall.resultstring,serverCall.requesttype);
        	Store myStore = getStore();        	
        	TaxiButtonResponse response = serverCall.responseData;
        	if (response.registration == null)
        	{
        		serverCall.transportError = ERROR_PARSE_RESPONSE;
        		doTestTransportErrorAndShowErrorDialog(serverCall);
        	}
        	else
        	{
	        	newUserData.userId = response.registration.username;
	        	newUserData.password = response.registration.password;
	        	newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;        	
	        	myStore.userData = newUserData;        	
	        	doStoreAppData();        	        	  	        	
	        	
				if (currentapiVersion < android.os.Build.VERSION_CODES.FROYO)	{
			        forceRestartOfService();
				}else	{
		        	AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		        	Account[] list = manager.getAccounts();	    	
		
					if (list == null || list.length <= 0)	{
				        forceRestartOfService();
					}
				}	        			        		
        	}
    	} 
          
    }
    
   
    
    
    /**
     * favorits and favcounters are parallel lists. A bubble sort orders them by counter, highest
     * first, swapping both lists together so that index i stays paired. Counters [1,3,2] become
     * [3,1,2] and then [3,2,1] in the first pass, and the second pass swaps nothing and ends.
     * Lists of different length are left alone.
     */
    public void sortFavorites()
    {
    	Store myStore = getStore();
    	
    	if (myStore.favorits == null || myStore.favcounters == null) return;
    	
    	List<Store.FavouriteLocation> favs = myStore.favorits;
    	List<Store.Haeufigkeit> fcts = myStore.favcounters;
    	FavouriteLocation loc;
    	Haeufigkeit ha;
    	int a, anzahlfavorits, anzahlcounter;
    	anzahlfavorits = favs.size();
    	anzahlcounter = fcts.size();    	
    	    	    	
    	if(anzahlfavorits != anzahlcounter) return;    		
    	
    	for(a=0; a< anzahlfavorits; a++){    		
    		loc = favs.get(a);
    		ha = fcts.get(a);    			
    	}
    	
    	boolean unsortiert = true;
    	while (unsortiert) 
        {
        	unsortiert = false;
        	for (int i = 0; i < fcts.size() - 1; i++) 
        	{
        		Haeufigkeit fct = fcts.get(i);
        		Haeufigkeit next_fct = fcts.get(i + 1);
            	int counter1 = fct.counter;
            	int counter2 = next_fct.counter;

                if (counter1 < counter2) 
                {	                	
                    Collections.swap(favs, i, i + 1);
                    Collections.swap(fcts, i, i + 1);
                      
                  unsortiert = true;
                }
            }
        }
    	// Saving here also persists counter increments made by addFavoriteLocation.
    	doStoreAppData();
    	
    	for(a=0; a< anzahlfavorits; a++){    		
    		loc = favs.get(a);
    		ha = fcts.get(a);    			
    	}
    }

        
    /**
     * The identifier joins street, number and city: "Main St", "5", "Town" gives "Main St5Town". A
     * known address gets its counter raised, and a new one is added with counter 1, saved and
     * announced in a toast. An incomplete address only re-sorts.
     */
    public void addFavoriteLocation(FavouriteLocation newLocation){
    	FavouriteLocation add = newLocation.clone();
    	Store myStore = getStore();
    	if (myStore.favorits == null)
    	{
    		myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
    	}
    	if (myStore.favcounters == null)
    	{
    		myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
    	}
    	Haeufigkeit fct;    	
    	int j, anzahlcounter;    	
    	anzahlcounter = myStore.favcounters.size();
    	List<Store.Haeufigkeit> fcts = myStore.favcounters;    		
    	String identifier;    	
    	
    	if(newLocation != null && newLocation.street != null && newLocation.streetNumber != null
    			&& newLocation.city != null && !newLocation.street.equals("")
    			&& !newLocation.streetNumber.equals("") && !newLocation.city.equals("")){
    		identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
    	}
    	else{ 
    		sortFavorites();
    		return;
    	}
    	
    	int gefunden = 0;    	
    	for (j = 0; j < anzahlcounter; j++){    		
    		fct = fcts.get(j);    			
    		// The loop goes on after a match, so duplicate counters with the same identifier would
    		// each be raised.
    		if(fct!= null && fct.identifier.equals(identifier)){
    			gefunden = 1;    			
    			fct.counter = (fct.counter + 1);    			
    		}    		    			
    	}    		    	
    	
    	if(gefunden == 0)	{
    		
    		Haeufigkeit newfavcounter = new Haeufigkeit();
    		newfavcounter.identifier = identifier;
			newfavcounter.counter = 1;

    		myStore.favorits.add(add);
			myStore.favcounters.add(newfavcounter);
			
			doStoreAppData();
			
	    	String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
	    	String txt = String.format(fmt, add.street+" "+add.streetNumber); 
	    	Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    	} 
    	 
    	// This also saves a raised counter, because sortFavorites stores the data whenever both
    	// lists exist with equal length.
    	sortFavorites();    		    	    	    		
    }
    
    /*Nach Update von alter App auf neue: 
     * legt fehlende Zähler für die gespeicherten Favoriten an*/
    public void checkFavListCompatibility(){
    	
    	// Gives each favourite without a counter a new one with value 1, so both lists line up for
    	// sortFavorites. Favourites missing street, number or city get no counter.
    	Store myStore = getStore();
    	if (myStore.favorits == null)
    	{
    		myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
    	}
    	if (myStore.favcounters == null)
    	{
    		myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
    	}
    	FavouriteLocation loc;
    	Haeufigkeit fct;    	
    	int j, anzahlcounter, anzahlfavorits;    	

    	anzahlfavorits = myStore.favorits.size();
    	anzahlcounter = myStore.favcounters.size();
    	List<Store.FavouriteLocation> favs = myStore.favorits;
    	List<Store.Haeufigkeit> fcts = myStore.favcounters;    	    	
    	   	
    	for(int i = 0; i < anzahlfavorits; i++){    		
    		loc = favs.get(i);
    		if(loc != null && loc.street != null && loc.streetNumber != null && loc.city != null){
    			String identifier = loc.street + loc.streetNumber + loc.city;
    			int gefunden = 0;    			
    			for (j = 0; j < anzahlcounter; j++){    		
    				fct = fcts.get(j);    			
    				if(fct!= null && fct.identifier.equals(identifier)){
    					gefunden = 1;	
	    			}    		    			
    			}    		    	
    			if(gefunden == 0)	{
    				Haeufigkeit newfavcounter = new Haeufigkeit();
    	    		newfavcounter.identifier = identifier;
    				newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);			    				    	
    			} 
    		}    		    		
    	}
    	
		doStoreAppData();	
		sortFavorites();
	}
  
    
    public void doAddTaxi(Map<String, String> newTaxi)
    {
    	// The cast requires a HashMap, since savedTaxis holds only that type. The new taxi goes
    	// last, where getActualDriverRequest looks.
    	savedTaxis.add((HashMap<String, String>) newTaxi);
    	doStoreSavedTaxis();
    }
        
    
    public void doStoreSavedTaxis(){
    	Log.d(TAG,"doStoreSavedTaxis");
    	// Rewrites the whole list each time into "taxiarr" in the app's private "data" directory;
    	// errors are only logged.
    	File file = new File (this.getDir("data", Context.MODE_PRIVATE),"taxiarr");    	    
    	try {
			ObjectOutputStream outputStream = new ObjectOutputStream( new FileOutputStream(file));
			outputStream.writeObject(savedTaxis);
			outputStream.flush();
			outputStream.close();
					
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
			Log.d(TAG,"FileNotFoundException");
		} catch (IOException e) {	
			Log.d(TAG,"IOException");
			e.printStackTrace();					
		}    			       
    }
    
    /**
     * Moves each Store.Taxi into savedTaxis as a map, with lastTour as an ISO string and an empty
     * licence plate, emptying store.taxis. Both files are then saved so the taxis are not
     * converted twice.
     */
    public void convertTaxisFromOldStore(){
    	Log.d(TAG,"convertTaxisFromOldStore");
    	Store store = getStore();
    	if(store.taxis==null || store.taxis.size()==0){
    		Log.d(TAG,"Nothing to convert");
    		return;
    	}else{
	    	// Each converted taxi leaves the list, so the next one is always the first.
	    	for(int i=0;store.taxis.size()>0;i++){
	    		Taxi callTaxi = store.taxis.get(0);
	    		Map<String, String> taximap = new HashMap<String, String>();
	    		
	    		taximap.put(TaxiKeyNickname, callTaxi.nickName);
	    		Log.d(TAG,i+". Nickname: "+callTaxi.nickName);
	    		taximap.put(TaxiKeyIcon, callTaxi.icon);
	    		taximap.put(TaxiKeyLastTour, getStringFromIsoDate(callTaxi.lastTour));
	    		taximap.put(TaxiKeyLicensePlate, new String(""));
	    		taximap.put(TaxiKeyMotto, callTaxi.motto);
	    		taximap.put(TaxiKeyNickId, callTaxi.nickId);
	    		taximap.put(TaxiKeyPhone, callTaxi.phone);
	    				    		
	    		savedTaxis.add( (HashMap<String, String>) taximap);
	    		store.taxis.remove(callTaxi);
	    	}
	    	doStoreSavedTaxis();  
	    	doStoreAppData();
    	}
    }
    
    /**
     * Replaces savedTaxis with the file's list. If the file is missing or unreadable, the current
     * list stays, as it does after a failed cast.
     */
    @SuppressWarnings("unchecked")
	public void loadSavedTaxis()
    {     	
       //last entry is the new taxi!
       Log.d(TAG,"loadSavedTaxis");
       File file = new File (this.getDir("data", Context.MODE_PRIVATE),"taxiarr");	   
       FileInputStream fis;
       ObjectInputStream ois;
       try {
         fis = new FileInputStream (file);
         try {
        	ois = new ObjectInputStream(fis);
        	try {        		        		        			
    			savedTaxis = (ArrayList<HashMap<String, String>>) ois.readObject();    			
    		 } catch (ClassNotFoundException e) {
    			Log.d(TAG,"ClassNotFoundException");
     			e.printStackTrace();
    		 }
        	ois.close();   
         } catch (StreamCorruptedException e) {
        	 Log.d(TAG,"StreamCorruptedException");
        	 e.printStackTrace();
         } catch (IOException e) {
        	 Log.d(TAG,"IOException");
        	 e.printStackTrace();
         }
       } catch (FileNotFoundException e) {    	   
    	   Log.d(TAG,"FileNotFoundException");
    	   e.printStackTrace();
       }
       	   
     }        
       
    public void storeAppData()
    {
    	doStoreAppData();
    }
    
    /**
     * Overwrites STORE_FILE_NAME with the store's XML; mode 0 is private mode. With no store
     * loaded nothing is written, and errors are only logged.
     */
    private void doStoreAppData()
    {    
    	
    	if (store != null)
    	{
	    	try 
	    	{
	    		FileOutputStream fos = openFileOutput(STORE_FILE_NAME, 0);
				store.toXML(fos);
				fos.close();
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
    	}
    }
   
    
   
    /**
     * Copies field by field into the current Store types. Fields the old format lacks, such as
     * company and motto, become "". The old lists must be non-null for the loops.
     */
    private Store getDeepCopyOfOldStore(OldStoreVC1TO8 oldStore){
    	
    	Store newStore = new Store();
    	newStore.userData = new Store.UserData();
    	newStore.userData.androidPushRegistrationData = new TaxiButtonResponse.AndroidPushRegistrationData();
    	newStore.pollingStatus = new Store.PollingStatus();
  	   	
		newStore.userData.lastName = oldStore.userData.lastName;
		newStore.userData.foreName = oldStore.userData.foreName;
		newStore.userData.phone = oldStore.userData.phone;
		newStore.userData.userId = oldStore.userData.userId;
		newStore.userData.password = oldStore.userData.password;
		newStore.userData.push = oldStore.userData.push;
		newStore.userData.pushNotification = oldStore.userData.pushNotification;
		newStore.userData.androidPushRegistrationData.deviceid = oldStore.userData.androidPushRegistrationData.deviceid;
		newStore.userData.androidPushRegistrationData.xmppid = oldStore.userData.androidPushRegistrationData.xmppid;
		newStore.userData.androidPushRegistrationData.xmppserver = oldStore.userData.androidPushRegistrationData.xmppserver;
		newStore.userData.androidPushRegistrationData.xmpport = oldStore.userData.androidPushRegistrationData.xmpport;
		newStore.userData.androidPushRegistrationData.xmpppass = oldStore.userData.androidPushRegistrationData.xmpppass;
		newStore.userData.androidPushRegistrationData.xmppservice = oldStore.userData.androidPushRegistrationData.xmppservice;
		newStore.userData.company = "";
		newStore.pollingStatus.token = oldStore.pollingStatus.token;
		   	
		newStore.taxis = new ArrayList<Store.Taxi>();		
		for(int i = 0;i<oldStore.taxis.size();i++){
			OldStoreVC1TO8.Taxi oldtaxi = oldStore.taxis.get(i);
			Store.Taxi newtaxi = new Store.Taxi();
			newtaxi.nickName = oldtaxi.nickName;
			newtaxi.phone = oldtaxi.phone;
			newtaxi.nickId = oldtaxi.nickId;
			newtaxi.lastTour = oldtaxi.lastTour;
			newtaxi.icon = oldtaxi.icon;
			newtaxi.motto = "";
			newStore.taxis.add(newtaxi);
		}
		newStore.favorits = new ArrayList<Store.FavouriteLocation>();		
		for(int j = 0;j<oldStore.favorits.size();j++){
			OldStoreVC1TO8.FavouriteLocation oldLoc = oldStore.favorits.get(j);
			Store.FavouriteLocation newLoc = new Store.FavouriteLocation();
			
			newLoc.accuracy = oldLoc.accuracy;
			newLoc.city = oldLoc.city;
			newLoc.latitude = oldLoc.latitude;
			newLoc.longitude = oldLoc.longitude;
			newLoc.name = oldLoc.name;
			newLoc.street = oldLoc.street;
			newLoc.streetNumber = oldLoc.streetNumber;
			
			newStore.favorits.add(newLoc);
		}
		newStore.favcounters = new ArrayList<Store.Haeufigkeit>();
		for(int h = 0;h<oldStore.favcounters.size();h++){
			OldStoreVC1TO8.Haeufigkeit oldHf = oldStore.favcounters.get(h);
			Store.Haeufigkeit newHf = new Store.Haeufigkeit();
			
			newHf.counter = oldHf.counter;
			newHf.identifier = oldHf.identifier;
		
			newStore.favcounters.add(newHf);
		}		
		
    	newStore.FirstStartFlag = oldStore.FirstStartFlag;
    	
		return newStore;
    }
        
    
    public Map<String, String> getActualDriverRequest(){
    	
    	if(savedTaxis!=null && savedTaxis.size()>0){    		    		
    		// The last entry is the taxi added most recently by doAddTaxi or a load.
    		HashMap<String, String> map = savedTaxis.get((savedTaxis.size()-1));
    		if(map!=null){
    			return map;
    		}
    	}    	
    	return null;	    	
    }
    
    /**
     * Converts String (e.g. from webservice) to Date in ISO Format
     * 
     * @param timestring
     * @return
     */
    public static Date getDateFromIsoString(String timestring){
		String isoformat = new String("yyyy-MM-dd'T'HH:mm:ssZ");
		SimpleDateFormat dateformat = new SimpleDateFormat(isoformat);
		Date date = null;
    	try {
			// Returns null when the text does not match the pattern.
			date = dateformat.parse( timestring );
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
    }
    
    /**
     * Converts Date to String in ISO Format
     * 
     * @param date
     * @return
     */
    
    public static String getStringFromIsoDate(Date date){
		String isoformat = new String("yyyy-MM-dd'T'HH:mm:ssZ");
		SimpleDateFormat dateformat = new SimpleDateFormat(isoformat);
    	// Output looks like "yyyy-MM-dd'T'HH:mm:ss" followed by the offset, for example +0100,
    	// which the parse methods here accept again.
    	return dateformat.format ( date );
    }
    
    
    /**
     * Convert Taxi-Object to Map<String, String>
     * 
     * @param taxi Store.Taxi to convert
     */
    public Map<String, String> convertCallTaxiToHashMap(Store.Taxi taxi){
    	
    	// Null fields are left out rather than stored as null values, and no licence plate entry
    	// is made.
    	Map<String, String> mapTaxi = new HashMap<String, String>();
    	
    	if(taxi.nickName!=null){
    		mapTaxi.put(TaxiKeyNickname, taxi.nickName);
    	}
    	if(taxi.nickId!=null){
    		mapTaxi.put(TaxiKeyNickId, taxi.nickId);
    	}
    	if(taxi.phone!=null){
    		mapTaxi.put(TaxiKeyPhone, taxi.phone);
    	}
    	if(taxi.motto!=null){
    		mapTaxi.put(TaxiKeyMotto, taxi.motto);
    	}
    	if(taxi.icon!=null){
    		mapTaxi.put(TaxiKeyIcon, taxi.icon);
    	}   	
    	
    	if(taxi.lastTour!=null){
    		String isoformat = new String("yyyy-MM-dd'T'HH:mm:ssZ");
    		SimpleDateFormat dateformat = new SimpleDateFormat(isoformat);
    		String lastTourString = dateformat.format ( taxi.lastTour );
    		mapTaxi.put(TaxiKeyLastTour, lastTourString);
    	}    	
    	    	    	
    	return mapTaxi;
    }

    
    public Store getStore()
    {
    	// Loads once: the old-format file wins if it parses, is converted and then deleted;
    	// otherwise the current file is read. If both fail, an empty Store is used. The result is
    	// saved right away, so the current file exists afterwards.
    	if (store == null)
        {    		    	    	    		
    		    		
    		Store newStore = null;
    		OldStoreVC1TO8 oldStore = null;    		
    		FileInputStream fis;
    		
			try 
			{
				fis = openFileInput(STORE_FILE_NAME_OLD);	    		
    			oldStore = OldStoreVC1TO8.parseXML(fis);
    			fis.close();
    		} 
			catch (Exception e) 
			{						
				e.printStackTrace();
			} 
			
			if(oldStore==null){
	    		try 
				{
	    			fis = openFileInput(STORE_FILE_NAME);	    		
	    			newStore = Store.parseXML(fis);
	    			
	    			fis.close();
	    			
	    		} catch (Exception e) {						
					e.printStackTrace();
				}
			}else{	
				newStore = getDeepCopyOfOldStore(oldStore);
				// The old file is deleted only after a successful conversion; doStoreAppData below
				// writes the converted data to the new name.
				getApplicationContext().deleteFile(STORE_FILE_NAME_OLD);					
			}
			
            if (newStore == null)
            {
            	newStore = new Store();
            
            }
            store = newStore;            
            doStoreAppData();
        }        
        return store;
    }
    
    
    
    public String getDeviceID()
    {
    	// Uses the telephony device id. If it is null or equals the fixed string compared below, a
    	// generated "Emulator" + millis id is stored in a preferences file named after this class
    	// and reused on later calls.
    	if (deviceID == null)
    	{
	    
	    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    	deviceID = tm.getDeviceId();	    	
	    	
	        if (deviceID == null || deviceID.equals("000000000000000"))	    	
	        {	        	
	        	SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
	        	deviceID = pref.getString("deviceID", null);	        	
	        	if (deviceID == null){	        		
		        	SharedPreferences.Editor ed = pref.edit();        	
		        	
		        	deviceID = "Emulator" + System.currentTimeMillis();
		        	ed.putString("deviceID", deviceID);
		        	ed.commit();
	        	}
	        }	        
    	}
    	return deviceID;
    }
    
    /**
     * called by Sender Thread
     * @param strIndex
     */
    public void processServerResponse(String strIndex){       
        // Runs on the sender thread; the actual handling is posted to the main thread.
        handler.post(new Runnable(){
    	   public void run(){        	
    		   
    		   // strIndex is this reply's own index, not that of a reply that came in later
    		   ServerCall sc = mapServerCalls.get(strIndex);
    		   
    		   // Only the pending call owns a busy dialog that this reply should close. Calls that
    		   // are not pending keep pendingServerCall as it is.
    		   if(sc==pendingServerCall && sc!=null){
    			   if(sc.busyDialog!=null){
    				   sc.busyDialog.dismiss();
    			   }
    			   pendingServerCall = null;     		       	    	 		   			    		   			   
    		   }
    		           		       	    	 		   			    		   			   
    		   if( sc != null && sc.responseHandler!=null){
    			   
    			   //Call handleResponse-Methode
    		   	   sc.responseHandler.handleServerResponse(sc);
        		   // References are cleared after the handler runs, so handlers must copy whatever
        		   // they need from the call before they return.
        		   sc.requestData = null;
	    		   sc.responseData = null;					    								   	
				   sc.responseHandler = null;
				   sc.originalRequestData = null;
				   mapServerCalls.remove(strIndex);
				   System.gc();
    		   }        		   
		   }
    	});     
    }

    /**
     * called by GETSender Thread
     * @param strIndex
     */
    public void processGETServerResponse(String strIndex){
        // Parses on the main thread and removes the entry, so each GET reply is handled once.
        handler.post(new Runnable(){
    	   public void run(){
    		   ServerCall sc = mapGETServerCalls.get(strIndex);
    		   if(sc!=null){
    			   parseHTTPResponse(sc.resultstring,sc.requesttype);
    			   mapGETServerCalls.remove(strIndex);
    			   System.gc();
    		   }
		   }
    	});
    }
        
    
    private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg)
    {
		// Unlike doHandleC2DMPushMessage, the sound plays whether or not an activity is in front.
		MediaPlayer player = MediaPlayer.create(TaxiApplication.this,Settings.System.DEFAULT_NOTIFICATION_URI);
		player.setOnCompletionListener(RELEASE_PLAYER);
		player.start();
 
	    if (myTopActivity != null)
	    {
	    	// A null listener on the positive button just closes the dialog.
	    	new AlertDialog.Builder(myTopActivity)
	    	.setMessage(pushMsg.message)
	    	.setPositiveButton(R.string.Button_OK, null)
	    	.show();	    	
	    }
	    else
	    {
			setExitBecauseHomeWasPressedFlag(false,"TaxiApplication.doHandlePushMessage");	    	
			Intent i = new Intent(this, PushAlert.class);
	  		i.putExtra("message", pushMsg.message);	  		
	    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    	i.addFlags(Intent.FLAG_FROM_BACKGROUND);
	    	startActivity(i);    			    	
	    }
    }   
    
    public void processPushMessage(TaxiButtonResponse.PushMessage pushMsg)
    {
        // Can be called from any thread; the dialog or activity start runs on the main thread.
        handler.post(new Runnable(){
           public void run(){

        	   doHandlePushMessage(pushMsg);           	
           }
        });
    }

    
    /**
     * On connect, the error notification is cancelled, the backoff reset and a 600,000 ms (10
     * minute) keep-alive started. On a lost connection with registration data, the delay grows by
     * 60,000 ms, so the third loss in a row waits 180,000 ms, and it stops growing at 1,800,000
     * ms.
     */
    private void doHandlePushConnectionEvent(boolean isConnected)
    {		 	    	
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (isConnected)
        {
    		if  (notificationManager != null)
        	{
        		notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
        	}
    		
    		if (getUserData() != null && getUserData().pushNotification)    		
    		{
    			showPermanentPushNotification(true);			
    		}		
    		retryPushConnectionDelay = 0;
    		if (tService != null)    		
    		{
    			tService.startKeepAliveTimer(1000*60*10);
    		}
    		
        }
        else
        {
    		if (getPushRegistrationData() != null)
    		{
    			retryPushConnectionDelay += 1000*60;
    			if (retryPushConnectionDelay > 1000*60*30)
    			{
    				retryPushConnectionDelay = 1000*60*30;
    			}
    			if (tService != null)
    			{
    				tService.startKeepAliveTimer(retryPushConnectionDelay);
    			}
	        	if  (notificationManager != null)
	        	{
	        		notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
	        	}	   		    						
    		}	
    	}
    }
    
    
    
    
    public void showPermanentPushNotification(boolean show)    	
    {
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);    	
		
    	notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
    }
    
    
    
    
    public void processPushConnectionEvent(boolean isConnected)
    {
        // Posts to the main thread, which gives every push event one thread for the backoff state.
        handler.post(new Runnable(){
           public void run(){
        	   doHandlePushConnectionEvent(isConnected);           	
           }
        });
    }
    
    
    /**
     * Records the service and starts the legacy push client where C2DM is not used. A pending call
     * is sent again through the hidden path, so no second busy dialog appears.
     */
    public void processServiceCreated(TaxiService service)
    {
    	tService = service;
    	startLegacyPushIfNoC2DM();   
		
    	if(pendingServerCall != null){
			doRequestHiddenServerCall(pendingServerCall);
    	}	    	        	
    }
    
    
    public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData()
    {
    	Store myStore = getStore();
    	// Null when no user data exists yet; unlike getUserData, this does not create any.
    	return myStore.userData != null ? myStore.userData.androidPushRegistrationData : null;
    }
    
    /**
     * Runs the disconnect branch with tService already null: the delay grows and the availability
     * notification is cancelled, but no timer is started.
     */
    public void processServiceDestroyed()
    {
    	this.tService = null;
        if (getPushRegistrationData() != null)
        {
    	    doHandlePushConnectionEvent(false);
        }
    }
    
    /**
     * doStopService checks its conditions when the delay ends, not now.
     */
    public void stopServiceAfterMiliSeconds(long miliseconds){
    	
    	Log.d(TAG,"Stop service after "+miliseconds+" miliseconds");
	    	
			Runnable stopRunnable = new Runnable() {
	    		public void run() {
	   				doStopService();		    			
	    		}
	    	};
		
	    	handler.postDelayed(stopRunnable,miliseconds);
	    	
    }     
    
    /**
     * doStopService parses this with "yyyy-MM-dd'T'HH:mm:ssZ"; text it cannot parse lets the
     * service stop.
     */
    public void saveStopDate(String timestring){
    	Log.d(TAG,"saveStopDate");
		SharedPreferences appSharedPrefs = this.getSharedPreferences(); 
	    Editor prefsEditor = appSharedPrefs.edit();        	       	
	
	    Log.d(TAG,"timestring: "+timestring);	    
	    prefsEditor.putString("stoptime", timestring);        	        	    	
	    prefsEditor.commit();    	    	
    }
    
    
    public class SenderClass implements Runnable
    {        
        // the index of the call queued last when this sender was made, read before another call is queued
        private final String strIndex = tempNextRequestNumber;

        /**
         * transportError moves from GENERAL_ERROR to PREPARE_REQUEST to CONNECT to NO_ERROR, so
         * after an exception it holds the last stage reached.
         */
        public void run()
        {        
            ServerCall serverRequest = mapServerCalls.get(strIndex);
            serverRequest.transportError = GENERAL_ERROR;        
            HttpClient client = new DefaultHttpClient();        
            try 
            {   
                serverRequest.transportError = ERROR_PREPARE_REQUEST;
            	String urlstring = serverRequest.url;
                URI url = new URI(urlstring);
                String postData = serverRequest.postData;
                if (serverRequest.xmlstring != null && serverRequest.xmlstring.length() > 0){
                	postData = serverRequest.xmlstring;
                }                

            	// Set on this worker thread; doRequestHiddenServerCall compares it with the next
            	// body and a main-thread task clears it.
            	lastRequest = postData;
                serverRequest.transportError = ERROR_CONNECT;     
                HttpPost request = new HttpPost(url);
                StringEntity se = new StringEntity(postData,"UTF-8"); 
                request.setEntity(se);
                final ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body for 2xx statuses and throws for others,
                // which leaves the call at ERROR_CONNECT.
                serverRequest.resultstring = client.execute(request, responseHandler);
                serverRequest.transportError = NO_ERROR;
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }finally{
            	if (client != null)
            	{
            		// Each request uses its own client, so its connection manager is shut down
            		// once the request ends.
            		client.getConnectionManager().closeIdleConnections(50, TimeUnit.MILLISECONDS);
            		client.getConnectionManager().closeExpiredConnections();
            		client.getConnectionManager().shutdown();
            		System.gc();
            	}
            }            
            // The reply is handled on the main thread through processServerResponse, failures
            // included.
            // Calls such as a favourite, a misuse report or an abort have no pending activity.
            processServerResponse(strIndex);
        }
    }
    
    private class GETSenderClass implements Runnable
    {        
        public void run()
        {        
    		// The index is read when the task runs, not when it was created, so it takes whatever
    		// tempNextGETRequestNumber holds at that moment.
    		String strIndex =  new String(""+tempNextGETRequestNumber);
    		ServerCall serverRequest = mapGETServerCalls.get(strIndex);
            serverRequest.transportError = GENERAL_ERROR;        
            HttpClient client = new DefaultHttpClient();        
            String responsestring = "noresponse";
            try 
            {                       	
            
            	HttpGet request = new HttpGet();
            	request.setURI(new URI(serverRequest.url));
            	final ResponseHandler<String> responseHandler = new BasicResponseHandler();            
		   		responsestring = client.execute(request, responseHandler);
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }     
            finally{
            	if (client != null)
            	{
            		client.getConnectionManager().closeIdleConnections(50, TimeUnit.MILLISECONDS);
            		client.getConnectionManager().closeExpiredConnections();
            		client.getConnectionManager().shutdown();
            		System.gc();
            	}
            }

            // On failure the string "noresponse" is what parseHTTPResponse receives as the reply.
            serverRequest.resultstring = responsestring;        
            processGETServerResponse(strIndex);
       }
    }

    /**
     * Stops the service and forgets it, then calls doStartService 1000 ms later; that start goes
     * ahead because tService is null by then.
     */
    public void forceRestartOfService()
    {
        if (tService != null)
        {
			stopService(new Intent(this, TaxiService.class));
			tService = null;
        }
        
        Runnable checkRunnable = new Runnable() {
    		public void run() {
    			doStartService();
    		}
    	};

    	handler.postDelayed(checkRunnable, 1000);
    }
    
    
    /**
     * Starts as true. Every navigation the app starts sets it to false first, and
     * getExitBecauseHomeFlag reports it.
     */
    private boolean exitBecauseHomeWasPressed = true;
        
    public void setExitBecauseHomeWasPressedFlag(boolean value,String PopupText)	{
    	exitBecauseHomeWasPressed = value;    	
    }
    
    public boolean getExitBecauseHomeFlag(){    	
    	return exitBecauseHomeWasPressed;
    } 

	/**
	 * Returns true when there is no top activity. The field starts at 0, a value getscrOrientation
	 * never stores, so the first call with an activity also returns true.
	 */
	public boolean hasScreenOrientationChanged(){
		int oldorientation = this.screenOrientation; 
		
		if(myTopActivity!=null && getscrOrientation(myTopActivity)){			
			int neworientation = this.screenOrientation; 			
			if(neworientation == oldorientation){						
				return false;
			}			
		}
		return true;
	}
	
	private int screenOrientation;    
    
	/**
	 * Maps the display's shape to Surface constants as codes rather than the device's real
	 * rotation: square gives ROTATION_270, taller than wide gives ROTATION_90, and wider than tall
	 * gives ROTATION_180.
	 */
	public boolean getscrOrientation(Activity pendingActivity) 
    {   
        boolean worked = false;        
        if (pendingActivity != null)
        {             
            Display getOrient = pendingActivity.getWindowManager().getDefaultDisplay();
            int orientation;
              
            
            if(getOrient.getWidth()==getOrient.getHeight()){              
                    orientation=Surface.ROTATION_270;             
            }
            else{             
                if(getOrient.getWidth() < getOrient.getHeight()){
                	orientation=Surface.ROTATION_90;                                         
                }else{             	
                    orientation=Surface.ROTATION_180;
                }
            }
            worked = true;
            screenOrientation = orientation;
        }        
        return worked;    
    }    

	
    /**
     * One record per server request, carrying request, reply, dialog and handler from the caller
     * through the sender thread back to processServerResponse.
     */
    public static class ServerCall
    {
    	AlertDialog busyDialog;
    	String busyDialogMessage;
    	/**
    	 * -1 means no busy dialog in doRequestServerCall. The field defaults to 0, so callers of
    	 * that method set it.
    	 */
    	int busyDialogMessageResId;
    	Object originalRequestData;
    	Activity pendingActivity;
    	public String postData;
    	public TaxiButtonRequest.RequestBase requestData;
    	public TaxiButtonResponse responseData;
    	ServerResponseHandler responseHandler;
    	public String resultstring;
    	/**
    	 * Holds one of the static int codes such as NO_ERROR, not the enum below.
    	 */
    	public int transportError;
    	public String url;
    	/**
    	 * When non-empty, it is sent instead of postData; route and evaluate calls fill it with
    	 * their JDOM-extended XML.
    	 */
    	public String xmlstring;
    	/**
    	 * Selects the token and parsing path; ERequestTypeOther marks calls with no special
    	 * handling.
    	 */
    	public int requesttype = ERequestTypeOther;

    	public enum TransportError
    	{
    		NO_ERROR,
    		CANCELED,
    		GENERAL_ERROR,
    		ERROR_PREPARE_REQUEST,
    		ERROR_CONNECT,
    		ERROR_TRANSFER,
    		ERROR_PARSE_RESPONSE
    	}
    }

    /**
     * Called on the main thread by processServerResponse, after any busy dialog has been
     * dismissed.
     */
    interface ServerResponseHandler
    {
    	void handleServerResponse(ServerCall serverCall);
    }
	
}
