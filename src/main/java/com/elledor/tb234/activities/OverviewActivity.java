/*
 * Shows an osmdroid map on which the user picks a pickup (start) and a destination by panning a
 * cross drawn at the map center, and places taxi, station and object markers on it. Coordinates
 * and results are shared through static fields of DataManager and TaxiApplication.currentLocation.
 * Reverse-geocoding, route, map-load, route-error and finish results arrive as broadcasts handled
 * by receivers that onCreate registers on the application context and onDestroy unregisters.
 * Location comes from one-shot GPS and network listeners; the first fix moves the map, stores the
 * position and removes both listeners. A driver panel swaps two animated labels in an endless
 * two-second cycle while a recent driver request exists.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb234.AsyncImageOverlayItem;
import com.elledor.tb234.DataManager;
import com.elledor.tb234.ImageLoader;
import com.elledor.tb234.R;
import com.elledor.tb234.ResourceProxyImpl;
import com.elledor.tb234.Store;
import com.elledor.tb234.TaxiApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Serves as the GPS LocationListener itself, while network fixes go to MyNetworkListener; both
 * paths end in saveLocation, moveMaptoNewLocation and disableListeners, so only the first fix from
 * either provider is used.
 */
public class OverviewActivity extends Activity implements View.OnClickListener, 
														  LocationListener {

	/**
	 * Broadcast actions handled by the receivers below: LOADMAP reloads markers, SHOWROUTE draws
	 * the route, HIDEROUTE clears it, BROADCASTREVGEO carries a reverse-geocoding JSON string and
	 * ROUTEERROR reports a failed route.
	 */
	public static final String ACTION_LOADMAP = "com.elledor.taxibutton.intent.action.LOADMAP";
	public static final String ACTION_SHOWROUTE = "com.elledor.taxibutton.intent.action.SHOWROUTE";
	public static final String ACTION_HIDEROUTE = "com.elledor.taxibutton.intent.action.HIDEROUTE";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
	/**
	 * Received by mFinishReceiver, which finishes this activity.
	 */
	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	public static final String ACTION_ROUTEERROR = "com.elledor.taxibutton.intent.action.ACTION_ROUTEERROR";

	private static final String ACTIVITYCYCLE		= "activity";
	private static final String RADAR				= "Radar";
	private static final String TAG					= "Taxi-eng";
	/**
	 * Set by the OK button; while true, the next parsed reverse-geocoding result opens
	 * TaxiRufenActivity instead of updating the address text, and prepareCallViewStop clears it
	 * again.
	 */
	boolean bPrepareCallView; 
	private LinearLayout buttonbar2;
	/**
	 * True only on a fresh launch (no saved instance state); onCreate hands it to
	 * handleMainActivityStart and then clears it.
	 */
	private boolean doPerformVersionCheck;
	
	/**
	 * The two zoom levels tryAnimatedZoom switches between.
	 */
	public static float MAX_ZOOM = 17;
	public static float MIN_ZOOM = 14;
	/**
	 * True while the address bar is collapsed, so a touch collapses it only once until a geocoding
	 * result expands it again.
	 */
	private boolean bScaledDown = false;
	
	/**
	 * Kept in fields so onPause can remove a pending swap from the handler.
	 */
	private Runnable swap1To2;
	private Runnable swap2To1;
	/**
	 * Which label receives the next text: 2 means label 2 is filled and swap1To2 is posted, 1
	 * means label 1 is filled and swap2To1 is posted.
	 */
	private int nextActiveLabel = 2;
	/**
	 * Texts the driver panel cycles through; index 0 is always the short confirmation, followed by
	 * the driver's motto when one exists.
	 */
	private ArrayList<String> driverViewTexts = new ArrayList<String>();
	int indexOnDriverViewTexts = 0;
	
	/**
	 * 0 while the start and target buttons are shown, 1 while the second button bar replaces them;
	 * toggled by the more-options button.
	 */
	private int buttonbarflag = 0;

	/**
	 * Created with the activity on the main thread, so every delayed runnable posted here runs on
	 * the UI thread.
	 */
	public final Handler handler = new Handler();

	public MapView mOSMap;

	/**
	 * overlay handles map touches and reverse-geocoding parsing, pathoverlay draws the route,
	 * mMyLocationOverlay holds every marker and mDotOverlay paints the center cross.
	 */
	private MyOverlay overlay;
	private PathOverlay pathoverlay;
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	ItemizedIconOverlay<OverlayItem> mDotOverlay;
	
	public OverlayItem startMarker;
	public OverlayItem targetMarker;
	
	/**
	 * Unit code "M" makes calculatePointDistance return meters.
	 */
	public final String distanceMeasure = new String("M");
	/**
	 * Set only by the current-position button and consumed by tryAnimatedZoom on the next fix.
	 */
	public boolean shouldZoom = false;
	
	/**
	 * Currency, approximation and distance-unit strings, loaded once in onCreate and used by
	 * mShowRouteReceiver.
	 */
	public String approxstr;
	public String currstr;
	public String kmstr;
	/**
	 * Last address text as "street number\nzip city"; written by the parsers, cleared by
	 * MyOverlay.update and displayed by GeocoderHandler and the marker overlay.
	 */
	private String locInfo;
	public Location ownPosition;
	public OverlayItem ownPositionMarker;
	private MyNetworkListener networkLocationListener;

	/**
	 * For each marker kind, the key is the lon string followed by the lat string, e.g. "9.9" and
	 * "53.55" give "9.953.55". The object map holds the marker; the flag map holds "1" for keys
	 * delivered in the current load and "0" for keys carried from the previous one.
	 */
	public Map<String, OverlayItem> mapStationKoordObject = new HashMap<String, OverlayItem>();
	public Map<String, String> mapStationKoordFlag = new HashMap<String, String>();
	public Map<String, OverlayItem> mapTaxiKoordObject = new HashMap<String, OverlayItem>();
	public Map<String, String> mapTaxiKoordFlag = new HashMap<String, String>();
	public Map<String, OverlayItem> mapObjectKoordObject = new HashMap<String, OverlayItem>();
	public Map<String, String> mapObjectKoordFlag = new HashMap<String, String>();

	/**
	 * True between onResume and onPause; disableListeners shows its success toast only then.
	 */
	boolean iAmVisible = false;
	
	/**
	 * Checked for null before registering, so each receiver is registered once per activity
	 * instance and matches one unregister in onDestroy.
	 */
	IntentFilter intentFilterGPS;
	IntentFilter intentFilterShowRoute;
	IntentFilter intentFilterHideRoute;
	IntentFilter intentFilterLoadMapObjects;
	/**
	 * Counts handled map-load broadcasts.
	 */
	private int DrawMapFlag = 0;
	/**
	 * Built during field initialisation on the main thread, so messages sent to it by the parsers
	 * are handled on the UI thread.
	 */
	private OverviewActivity.GeocoderHandler geohandler = new OverviewActivity.GeocoderHandler();

	/**
	 * Full-screen panel dialog shown by blockInput while a route is being calculated, so the user
	 * cannot act underneath it.
	 */
	public Dialog overlayDialog;
	
	/**
	 * Chooses the reverse-geocoding request by DataManager.strGeoservice: "yahoo" and "own" have
	 * their own requests and any other non-null value uses the OSM request; when the field is null
	 * nothing is requested. Nothing is returned, and in this class address text is only set by the
	 * parsers called from mRevGeocodeReceiver.
	 */
	public void getAddressFromLocation(double longitude, double latitude, Context context, Handler thehandler) {
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		if (DataManager.strGeoservice != null) {
			if (DataManager.strGeoservice.equals("yahoo")) {
				myApplication.doRequestYahooReverseGeocoding(latitude,longitude);
			} else if (DataManager.strGeoservice.equals("own")) {
				myApplication.doRequestOwnReverseGeocoding(latitude,longitude);
			} else {
				myApplication.doRequestOSMReverseGeocoding(latitude,longitude);
			}
		}
	}

	/**
	 * Rebuilds the route line from DataManager.routePoints; clearing first keeps repeated calls
	 * from appending to an older path, and a null or empty list leaves the current line as it is.
	 */
	public void drawRoute() {
		if ((DataManager.routePoints != null) && (DataManager.routePoints.size() > 0)) {
			pathoverlay.clearPath();
			for (int i=0;i<DataManager.routePoints.size();i++) {
				DataManager.CPoint pt = DataManager.routePoints.get(i);
				GeoPoint gp = new GeoPoint(pt.latitude,pt.longitude);
				pathoverlay.addPoint(gp);
			}
			mOSMap.invalidate();
		}
	}

	/**
	 * A missing key yields an empty string instead of an exception; for coordinates this makes the
	 * later Double.parseDouble throw NumberFormatException, which the marker loaders catch to skip
	 * the entry.
	 */
	public String getJSONString(JSONObject job, String key) {
		String string;
		try {
			string = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			string = new String("");
		}
		return string;
	}

	@Override
	public void onResume(){
		super.onResume();
		
		TaxiApplication.handleTopActivityResumed(this);
		checkPhoneButtonVisibility();
		
		iAmVisible = true;
		
		double latitude;
		double longitude;
		IGeoPoint gp = mOSMap.getMapCenter();
		 
		// E6 integers are divided back to degrees, e.g. 48137000 becomes 48.137.
		latitude = gp.getLatitudeE6() / 1E6;
		longitude = gp.getLongitudeE6() / 1E6;
		
		Log.d(RADAR,"OnResume MapCenter: " + latitude + " " + longitude);
		
		GeoPoint newgp = new GeoPoint(latitude,longitude);
		
		Point screenPts = new Point();
		mOSMap.getProjection().toPixels(newgp, screenPts);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// A driver request counts as recent for five minutes after its lastTour time: with
		// lastTour at t, the driver panel shows while now < t + 300000 ms, otherwise the address
		// view returns.
		Map<String, String> taxi = myApplication.getActualDriverRequest();
		if (taxi != null) {
			Date lasttime = TaxiApplication.getDateFromIsoString(taxi.get("lastTour"));
			long millisPickuptime = lasttime.getTime();
			long millisNowTime = System.currentTimeMillis();
			millisPickuptime += 5 * 60000;
			if (millisNowTime < millisPickuptime) {
				Log.d(TAG,"SHOWDRIVERVIEW");
				hideAddressView();
				showDriverView(taxi);
			} else {
				showAddressView();
				hideDriverView();
			}
		} else {
			showAddressView();
			hideDriverView();
		}
	}
	
	/**
	 * Re-centres the map on the coordinates saveLocation stored in the shared preferences, or on
	 * the fixed defaults if nothing was stored yet, and also overwrites DataManager's own position
	 * and TaxiApplication.currentLocation with them.
	 */
	public void setMapToOwnPosition() {
		Log.d(RADAR,"use saved coordinates");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		
		float savedlat = appSharedPrefs.getFloat("latitude", 53.5f);
		float savedlong = appSharedPrefs.getFloat("longitude", 10.0f);
		
		Log.d(RADAR,"TmpCoordinates: " + savedlat + " " + savedlong);
		
		DataManager.ownLatitude = savedlat;
		DataManager.ownLongitude = savedlong;
		TaxiApplication.currentLocation.latitude = (double)savedlat;
		TaxiApplication.currentLocation.longitude = (double)savedlong;
		// Zoom is reset to 14 on every call, so each of the repeated calls from onCreate undoes
		// any zoom change made in between.
		mOSMap.getController().setZoom(14);
		// Degrees are scaled to E6 integers, e.g. 52.1 becomes 52100000; the cast truncates any
		// digits past the sixth decimal.
		GeoPoint newPoint 
			= new GeoPoint((int)(TaxiApplication.currentLocation.latitude.doubleValue()*1E6),
							(int)(TaxiApplication.currentLocation.longitude.doubleValue()*1E6));
		mOSMap.getController().animateTo(newPoint);
	}
	
	/**
	 * Each view is null-checked, so layouts that lack one of them still work.
	 */
	public void hideAddressView() {
		Log.d(TAG, "hideAddressView");
		TextView background 	= (TextView) findViewById(R.id.abholort_strasse_background);
		TextView textStrasse 	= (TextView) findViewById(R.id.abholort_strasse_text);
		Button btnManuell		= (Button) 	 findViewById(R.id.BtnManuellEingabe);
		if (background != null) {
			background.setVisibility(TextView.INVISIBLE);
		}
		if (textStrasse != null) {
			textStrasse.setVisibility(TextView.INVISIBLE);
		}
		if (btnManuell != null) {
			btnManuell.setVisibility(Button.INVISIBLE);
		}
	}
	
	/**
	 * Unlike the address views, DriverAnsicht is not null-checked, so the layout must contain it.
	 */
	public void hideDriverView() {
		Log.d(TAG, "hideDriverView");
		RelativeLayout driveransicht = (RelativeLayout)findViewById(R.id.DriverAnsicht);
		driveransicht.setVisibility(RelativeLayout.INVISIBLE);
	}

	public void showDriverView() {
		Log.d(TAG, "showDriverView");
		RelativeLayout driveransicht = (RelativeLayout)findViewById(R.id.DriverAnsicht);
		driveransicht.setVisibility(RelativeLayout.VISIBLE);
	}
	
	/**
	 * Fills the driver panel: the nickname replaces the old text only if it is non-empty, label 1
	 * shows the confirmation with label 2 hidden, the text rotation starts and the driver photo
	 * loads on a background thread.
	 */
	public void showDriverView(Map<String, String> taxi) {
		Log.d(TAG, "showDriverView (withTaxi)");
		RelativeLayout driveransicht = (RelativeLayout)findViewById(R.id.DriverAnsicht);
		driveransicht.setVisibility(RelativeLayout.VISIBLE);
		TextView txtDrivername = (TextView) findViewById(R.id.ovDrivername);
		TextView txtLabel1	   = (TextView) findViewById(R.id.ovTextLabel1);
		TextView txtLabel2	   = (TextView) findViewById(R.id.ovTextLabel2);
		ImageView fotoView	   = (ImageView) findViewById(R.id.ovImageIcon);
		if ((taxi.get("nickName") != null) && (taxi.get("nickName").length() > 0)) {
			txtDrivername.setText(taxi.get("nickName"));
		}
		txtLabel1.setVisibility(TextView.VISIBLE);
		txtLabel1.setText(getText(R.string.Message_ShortConfirmation));
		
		txtLabel2.setVisibility(TextView.INVISIBLE);
		
		prepareArrayForDriverViewTexts();
		chooseNextLabelContent();
		
		ImageLoader il = new ImageLoader();
    	il.fetchDrawableOnThread(taxi.get("icon"),fotoView);
	}
	
	/**
	 * Reads the driver request again instead of using the caller's map and resets the index to 0,
	 * so the rotation always starts from the confirmation.
	 */
	private void prepareArrayForDriverViewTexts() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		Map<String, String> taxi = myApplication.getActualDriverRequest();
		// Removing the list from itself empties it.
		driverViewTexts.removeAll(driverViewTexts);
		String text1 = (String) getText(R.string.Message_ShortConfirmation);
		driverViewTexts.add(text1);
		if ((taxi != null) && 
		    (taxi.get("motto") != null) && 
		    (taxi.get("motto").length() > 0)) {
			driverViewTexts.add(taxi.get("motto"));
		}
		indexOnDriverViewTexts = 0;
	}
	
	/**
	 * Rotates only when there are at least two texts; it advances the index with wrap-around,
	 * writes the text into the hidden label and posts the swap after 2000 ms. With confirmation
	 * and motto: index 0→1 puts the motto in label 2; after the swap label 1 gets index 2→0, the
	 * confirmation, and so on until onPause removes the pending swap.
	 */
	public void chooseNextLabelContent() {
		Log.d(TAG, "chooseNextLabelContent");
		if (driverViewTexts.size() > 1) {
			if (nextActiveLabel == 2) {
				TextView txtLabel2 = (TextView) findViewById(R.id.ovTextLabel2);
				indexOnDriverViewTexts++;
				if (indexOnDriverViewTexts >= driverViewTexts.size()) {
					indexOnDriverViewTexts = 0;
				}
				String text = driverViewTexts.get(indexOnDriverViewTexts);
				txtLabel2.setText(text);
				
				if (handler != null) {
					swap1To2 = new Runnable() {
				       public void run() {
				    	   swapFromLabel1ToLabel2();
				       }
				    };
				    handler.postDelayed(swap1To2,2000);
				}
			} else if (nextActiveLabel == 1) {
				TextView txtLabel1 = (TextView) findViewById(R.id.ovTextLabel1);
				indexOnDriverViewTexts++;
				if (indexOnDriverViewTexts >= driverViewTexts.size()) {
					indexOnDriverViewTexts = 0;
				}
				String text = driverViewTexts.get(indexOnDriverViewTexts);
				txtLabel1.setText(text);
				if (handler != null) {
					swap2To1 = new Runnable() {
				       public void run() {
				    	   swapFromLabel2ToLabel1();
				       }
				    };
				    handler.postDelayed(swap2To1,2000);
				}
			}
		}
	}
	/**
	 * Collapses label 1 vertically toward its top edge while label 2 grows from its bottom edge,
	 * both over 500 ms; fillAfter keeps the end state, and only label 1's end listener continues
	 * the cycle so there is one chain.
	 */
	public void swapFromLabel1ToLabel2() {
		Log.d(TAG, "swapFromLabel1ToLabel2");
		TextView txtLabel1 = (TextView) findViewById(R.id.ovTextLabel1);
		TextView txtLabel2 = (TextView) findViewById(R.id.ovTextLabel2);
		txtLabel1.setVisibility(TextView.VISIBLE);
		txtLabel2.setVisibility(TextView.VISIBLE);
		// Switched before the animations start, so the chooseNextLabelContent call at the end
		// fills label 1.
		nextActiveLabel = 1;		
		ScaleAnimation anim1 = new ScaleAnimation(1.0f,1.0f,1.0f,0.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.0f);
		anim1.setDuration(500);
		anim1.setFillAfter(true);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				Log.d(TAG, "label1 scaledDown");
				chooseNextLabelContent();

			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}});
		ScaleAnimation anim2 = new ScaleAnimation(1.0f,1.0f,0.0f,1.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,1.0f);
		anim2.setDuration(500);
		anim2.setFillAfter(true);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				Log.d(TAG, "label2 scaledDown");
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}});
		
		txtLabel1.startAnimation(anim1);
		txtLabel2.startAnimation(anim2);
	}

	/**
	 * Mirror of swapFromLabel1ToLabel2: label 1 grows back, label 2 collapses, and label 2 is set
	 * to be filled next.
	 */
	public void swapFromLabel2ToLabel1() {
		Log.d(TAG, "swapFromLabel2ToLabel1");
		TextView txtLabel1 = (TextView) findViewById(R.id.ovTextLabel1);
		TextView txtLabel2 = (TextView) findViewById(R.id.ovTextLabel2);
		txtLabel1.setVisibility(TextView.VISIBLE);
		txtLabel2.setVisibility(TextView.VISIBLE);
		nextActiveLabel = 2;		
		ScaleAnimation anim1 = new ScaleAnimation(1.0f,1.0f,0.0f,1.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,1.0f);
		anim1.setDuration(500);
		anim1.setFillAfter(true);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				Log.d(TAG, "label1 scaledDown");
				chooseNextLabelContent();

			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}});
		ScaleAnimation anim2 = new ScaleAnimation(1.0f,1.0f,1.0f,0.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.0f);
		anim2.setDuration(500);
		anim2.setFillAfter(true);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				Log.d(TAG, "label2 scaledDown");
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}});
		
		txtLabel1.startAnimation(anim1);
		txtLabel2.startAnimation(anim2);
	}

	
	/**
	 * Null checks match hideAddressView, so both can be called on any layout.
	 */
	public void showAddressView() {
		TextView background 	= (TextView) findViewById(R.id.abholort_strasse_background);
		TextView textStrasse 	= (TextView) findViewById(R.id.abholort_strasse_text);
		Button btnManuell		= (Button) 	 findViewById(R.id.BtnManuellEingabe);
		if (background != null) {
			background.setVisibility(TextView.VISIBLE);
		}
		if (textStrasse != null) {
			textStrasse.setVisibility(TextView.VISIBLE);
		}
		if (btnManuell != null) {
			btnManuell.setVisibility(Button.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		final TaxiApplication myApp = TaxiApplication.getInstance(this);
		boolean orientationchanged = myApp.hasScreenOrientationChanged();
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		stopSearching();
		if (handler != null) {
			if (swap1To2 != null) {
				handler.removeCallbacks(swap1To2);
			}
		} 
		if ((handler != null) && (swap2To1 != null)) {
			handler.removeCallbacks(swap2To1);
		}
		iAmVisible = false;

		if ((myApp.getExitBecauseHomeFlag()) && (!orientationchanged)) {
			Intent intent = new Intent(ACTION_FINISHSPLASH);
		}

		// Re-armed on every pause; each navigation path in onClick clears it to false just before
		// starting another activity.
		myApp.setExitBecauseHomeWasPressedFlag(true,"reset in Overview onPause");

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh launch rather than a recreation after a configuration
		// change.
		doPerformVersionCheck = (savedInstanceState == null);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
		setContentView(R.layout.overview);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

		bPrepareCallView = false;
		
		currstr = getResources().getString(R.string.Str_Currency);
	    approxstr = getResources().getString(R.string.Str_Approx);
	    kmstr = getResources().getString(R.string.Str_DistanceUnit);

	    
		overlayDialog = new Dialog(OverviewActivity.this, android.R.style.Theme_Panel);
		
		
		// All buttons share onClick, which dispatches on the view id.
		Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		positionButton.setOnClickListener(this);
		Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
		okButton.setOnClickListener(this);
		Button favButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		favButton.setOnClickListener(this);
		Button manButton = (Button) findViewById(R.id.BtnManuellEingabe);
		manButton.setOnClickListener(this);

		Button bookButton = (Button) findViewById(R.id.abholort_book);
		bookButton.setOnClickListener(this);
		
		Button moreButton = (Button) findViewById(R.id.abholort_mehroptionen);
		moreButton.setOnClickListener(this);
		Button helpButton = (Button) findViewById(R.id.abholort_help);
		helpButton.setOnClickListener(this);
		Button aboutButton = (Button) findViewById(R.id.abholort_impressum);
		aboutButton.setOnClickListener(this);
		Button profilButton = (Button) findViewById(R.id.abholort_profil);
		profilButton.setOnClickListener(this);
		Button phoneButton = (Button) findViewById(R.id.button1);
		phoneButton.setOnClickListener(this);
		
		Button startButton = (Button) findViewById(R.id.buttonStart);
		startButton.setOnClickListener(this);
		
		Button targetButton = (Button) findViewById(R.id.buttonZiel);
		targetButton.setOnClickListener(this);
		
		Button homeButton = (Button) findViewById(R.id.btnHome);
		homeButton.setOnClickListener(this);
		Button callDriverButton = (Button) findViewById(R.id.btnCallDriver);
		callDriverButton.setOnClickListener(this);
		
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
		
		// Registered on the application context, so these receivers outlive the activity unless
		// onDestroy unregisters them.
		IntentFilter finishFilter = new IntentFilter(ACTION_FINISHSELF);
		getApplicationContext().registerReceiver(mFinishReceiver,finishFilter);
		IntentFilter routeErrorFilter = new IntentFilter(ACTION_ROUTEERROR);
		getApplicationContext().registerReceiver(mRouteErrorReceiver,routeErrorFilter);

		// Route cost and distance stay hidden until a route or a straight-line distance is shown.
		TextView tvCost = (TextView) findViewById(R.id.textRouteCost);
		TextView tvDistance = (TextView) findViewById(R.id.textRouteDistance);
		tvCost.setVisibility(TextView.INVISIBLE);
		tvDistance.setVisibility(TextView.INVISIBLE);
		
		View progress = findViewById(R.id.progressRoute);
		if (progress != null) {
			progress.setVisibility(View.INVISIBLE);
		}
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.handleMainActivityStart(this,doPerformVersionCheck);
		
		// Created before any location request, so the request and removeUpdates calls always get a
		// real listener.
		networkLocationListener = new MyNetworkListener();
		
		doPerformVersionCheck = false;
		
		mOSMap = (MapView) findViewById(R.id.mymap);
		
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		final ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mOSMap.getController().setZoom(14);
		final Drawable marker = OverviewActivity.this.getResources().getDrawable(R.drawable.cross2);

		// MyOverlay is used here for its touch handling, which starts reverse geocoding when a
		// drag ends.
		overlay = new MyOverlay(marker,mResourceProxy);
		mOSMap.getOverlays().clear();

		// Added before the marker overlays, so the route line is drawn beneath markers and the
		// cross.
		pathoverlay= new PathOverlay(getResources().getColor(R.color.blue),this);
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.blue));
		paint.setStrokeWidth(4f);
		paint.setStyle(Paint.Style.STROKE);
		pathoverlay.setPaint(paint);
		
		mOSMap.getOverlays().add(pathoverlay);
		
		mOSMap.getOverlays().add(overlay);
		mOSMap.setTileSource(TileSourceFactory.MAPQUESTOSM);
		
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		ArrayList<OverlayItem> items2 = new ArrayList<OverlayItem>();
		
		// Holds no items; its draw override paints the cross2 bitmap centred on the map center,
		// e.g. a 40×40 bitmap at center pixel (240,400) is drawn from (220,380). A single tap on
		// an item is consumed.
		mDotOverlay = new ItemizedIconOverlay<OverlayItem>(items2, 
            new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>(){
				@Override
				public boolean onItemSingleTapUp(int index, OverlayItem item) {
					return true;
				}

				@Override
				public boolean onItemLongPress(int index, OverlayItem item) {
					return false;
				}
			}, 
		mResourceProxy) {

			// Draws the cross marker in the middle of the map
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				double latitude;
				double longitude;
				IGeoPoint gp = mapView.getMapCenter();
				 
				latitude = gp.getLatitudeE6() / 1E6;
				longitude = gp.getLongitudeE6() / 1E6;
				
				GeoPoint newgp = new GeoPoint(latitude,longitude);
				
				Point screenPts = new Point();
				mapView.getProjection().toPixels(newgp, screenPts);
				
				// The bitmap is decoded on every draw.
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.cross2);
				int height = bmp.getHeight();
				int width  = bmp.getWidth();
				canvas.drawBitmap(bmp,screenPts.x - width/2,screenPts.y - height/2,null);
			}
			
		};
		// After every scroll the map center becomes TaxiApplication.currentLocation, which the
		// start and target buttons then read, so the chosen point is always what lies under the
		// cross.
		mOSMap.setMapListener(new MapListener() {
			public boolean onScroll(ScrollEvent arg0) {
				 
				IGeoPoint iGeoPoint = mOSMap.getMapCenter();

				double latitude = iGeoPoint.getLatitudeE6() / 1E6;
				double longitude = iGeoPoint.getLongitudeE6() / 1E6;
				
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;
				
				makeRadarUpdateOnOccasion();
				showDistanceFromStart();
				return false;
			}		 
			public boolean onZoom(ZoomEvent arg0) {
				makeRadarUpdateOnOccasion();
				return false;
			}
		});
		

		// Holds all taxi, station, object, start, target and own-position markers; touching it
		// first collapses the address bar once, then copies locInfo into the address text and the
		// bar.
		this.mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items, 
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>(){

					@Override
					public boolean onItemLongPress(int arg0, OverlayItem arg1) {
						return false;
					}

					@Override
					public boolean onItemSingleTapUp(int arg0, OverlayItem arg1) {
						return true;
					}

				}, 
            mResourceProxy){
			
				
			@Override
			public boolean onTouchEvent(MotionEvent event, MapView mapView) {
				if (bScaledDown == false) scaleBalkenDown();
			
				final int action = event.getAction();
				
				this.update(mapView, action==MotionEvent.ACTION_MOVE, mapView.getMapCenter());
				
				return super.onTouchEvent(event, mapView);
			}

			public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
					TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
					TextView view = (TextView) findViewById(R.id.textAdressBalken);
					results.setText(locInfo);
					trimAndSetBalkenText(locInfo);
			}
		};
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.getOverlays().add(mDotOverlay);

		
		// Restores start and target markers from DataManager after a recreation; because of the
		// short-circuit, the target is only redrawn when a start exists, and the route only when
		// both exist.
		if (this.redrawStartPosition() && this.redrawTargetPosition()) {
			this.redrawRoute();
		}
		mOSMap.invalidate();
		
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
	        getApplicationContext().registerReceiver(this.overlay.mRevGeocodeReceiver,intentFilterGPS);
        }
		if (intentFilterShowRoute == null) {
		    intentFilterShowRoute = new IntentFilter(ACTION_SHOWROUTE);
		    getApplicationContext().registerReceiver(mShowRouteReceiver,intentFilterShowRoute);
	    }
		if (intentFilterHideRoute == null) {
		    intentFilterHideRoute = new IntentFilter(ACTION_HIDEROUTE);
		    getApplicationContext().registerReceiver(mHideRouteReceiver,intentFilterHideRoute);
		}
		if (intentFilterLoadMapObjects == null) {
		    intentFilterLoadMapObjects = new IntentFilter(ACTION_LOADMAP);
		    getApplicationContext().registerReceiver(mLoadMapReceiver,intentFilterLoadMapObjects);
		}

		// Clears and then requests radar information.
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
		
		// The bar shows " ***" until the first address arrives.
		showAddressView();
		TextView textStrasse = (TextView) findViewById(R.id.abholort_strasse_text);
		textStrasse.setText("");
		trimAndSetBalkenText(" ***");
	
		
		// The map is re-centred on the stored position five times at 500 ms steps up to 2500 ms,
		// and at 3000 ms a location request starts; these posts are not removed in onPause.
		handler.postDelayed(new Runnable() {
		       public void run() {
		    	   setMapToOwnPosition();
		       }
		}, 500);
		handler.postDelayed(new Runnable() {
		       public void run() {
		    	   setMapToOwnPosition();
		       }
		}, 1000);
		handler.postDelayed(new Runnable() {
		       public void run() {
		    	   setMapToOwnPosition();
		       }
		}, 1500);
		handler.postDelayed(new Runnable() {
		       public void run() {
		    	   setMapToOwnPosition();
		       }
		}, 2000);
		handler.postDelayed(new Runnable() {
		       public void run() {
		    	   setMapToOwnPosition();
		       }
		}, 2500);
		handler.postDelayed(new Runnable() {
		       public void run() {
		    	   getCurrentLocation();
		       }
		}, 3000);

		
		// Builds markers from whatever DataManager.allObjects already holds; later reloads come
		// through mLoadMapReceiver.
		loadTaxiData();
		loadStationData();
		loadObjectData();
		System.gc();
		
	}

	/**
	 * Delegates to TaxiApplication after each scroll or zoom.
	 */
	public void makeRadarUpdateOnOccasion() {
	  		
	  		TaxiApplication myApplication = TaxiApplication.getInstance(this);
	  		myApplication.getRadarInfoOnOccasion();

	  		return;
	}
	
	
	/**
	 * Loads at most iStationmarkers entries from the "controls" array. A station whose key is new
	 * gets a marker from the cached drawable in DataManager.mapDrawable, an asynchronously fetched
	 * icon, or the default tz1 bitmap. The sweep then removes keys not delivered again: if the
	 * last load left A and B at "0" and this one delivers B and C, A is removed and B and C are
	 * kept and reset to "0".
	 */
	public void loadStationData() {
		try {
			if (DataManager.allObjects != null) {
				int anzahl = 0;				
				JSONArray stations = DataManager.allObjects.getJSONArray("controls");
				anzahl = stations.length();
				if (anzahl > DataManager.iStationmarkers) anzahl = DataManager.iStationmarkers;
				
				ArrayList<String> tmpArray = 
					new ArrayList<String>();
				
				Set<String>  flagkeyset = mapStationKoordFlag.keySet();
					    	
				Iterator<String> iter = flagkeyset.iterator();
				while (iter.hasNext()) {
					String s = iter.next();
				}
				
				// with markers from an earlier load, the clean-up below still runs
				if (anzahl == 0 && mapStationKoordFlag.isEmpty()) return;

				// Decoded once per load and shared by every default station marker.
				Bitmap stationbmp = BitmapFactory.decodeResource(getResources(), R.drawable.tz1);
				int height = stationbmp.getHeight();
				int width  = stationbmp.getWidth();
					
				for (int i = 0; i < anzahl; i++) {
					// A non-object entry throws JSONException, which ends the whole load at the
					// outer catch, so the sweep below is skipped for that call.
					JSONObject station = stations.getJSONObject(i);
					String longi = getJSONString(station, "lon");
					String lati  = getJSONString(station, "lat");
					try {
						String keystring = longi + lati;
						String marker = mapStationKoordFlag.get(keystring);
						// A known key only gets its flag refreshed and its marker stays in place;
						// a station that moves has a new key, gets a new marker, and its old key
						// is swept.
						if (marker != null) {
							mapStationKoordFlag.put(keystring,"1");
							
						} else {
							// The flag is set before parsing, so it is already stored when
							// parseDouble throws for a bad coordinate.
							mapStationKoordFlag.put(keystring,"1");
							double longitude = Double.parseDouble(longi);
							double latitude = Double.parseDouble(lati);
							
							String iconurl = getJSONString(station,"icon");
							
							if ((iconurl!=null) && (iconurl.length() > 0)) {
								
								if (DataManager.mapDrawable.containsKey(iconurl)) {
									
									Drawable pic = DataManager.mapDrawable.get(iconurl);
									// The cached drawable object is given full opacity before it
									// becomes this marker.
									pic.setAlpha(255);
									OverlayItem oItem = new OverlayItem("MapObject","MapObject",new GeoPoint(latitude,longitude));
								    oItem.setMarker(pic);
								    
								    mMyLocationOverlay.addItem(oItem);
													
									mapStationKoordObject.put(keystring, oItem);
									
								} else {
									// The marker is added at once while its icon is fetched on
									// another thread.
									AsyncImageOverlayItem oItem = new AsyncImageOverlayItem("MapObject","MapObject",longitude,latitude);
									oItem.fetchDrawableOnThread(iconurl);
									
									mMyLocationOverlay.addItem(oItem);
								    
									mapStationKoordObject.put(keystring, oItem);
								}
								
							} else {
								OverlayItem oItem = new OverlayItem("Station" + i, "Station" + i, new GeoPoint(latitude, longitude));
						
								Drawable stationpic = new BitmapDrawable(stationbmp);
								
								mMyLocationOverlay.addItem(oItem);
											
								// Bounds are set to the bitmap size so the marker draws at its
								// natural size.
								stationpic.setBounds(0, 0, width, height);
									
								oItem.setMarker(stationpic);
									
								mapStationKoordObject.put(keystring, oItem);
							}
						}
								
					}
					catch(NumberFormatException e) { }
				}

				// markers still flagged "0" were not delivered again and get removed
				int anzahl_stationen = 0;
				tmpArray.removeAll(tmpArray);
				iter = mapStationKoordFlag.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String flag = mapStationKoordFlag.get(key);
					// Keys are kept while the running count is at most iStationmarkers, so with a
					// limit of 3 four keys survive and any further ones, in HashMap iteration
					// order, are removed too.
					if ((anzahl_stationen > DataManager.iStationmarkers) || ((flag != null) && (flag.equals("0")))) {
						tmpArray.add(key);
					} else {
						mapStationKoordFlag.put(key, "0");
						anzahl_stationen++;
					}
				}
					
				// Removal happens after the iteration, so the flag map is not changed while its
				// key iterator is in use.
				for (int i=0;i<tmpArray.size();i++) {
					String key = tmpArray.get(i);
					OverlayItem oitem = mapStationKoordObject.get(key);
					mMyLocationOverlay.removeItem(oitem);
					mapStationKoordObject.remove(key);
					mapStationKoordFlag.remove(key);
				}
				tmpArray.removeAll(tmpArray);

			}
		} catch (JSONException e) {
		}

	}

	/**
	 * Same flag-and-sweep cycle as loadStationData for the "objects" array, capped at
	 * iObjectmarkers; an object without an icon gets no marker, only a "1" flag.
	 */
	public void loadObjectData() {
		JSONObject allObjects = DataManager.allObjects;
		try {
			if (allObjects != null) {
				int anzahl = 0;
				JSONArray mapobjects = DataManager.allObjects.getJSONArray("objects");
				anzahl = mapobjects.length();
				
			    if (anzahl > DataManager.iObjectmarkers) anzahl = DataManager.iObjectmarkers;
				
				ArrayList<String> tmpArray = 
					new ArrayList<String>();
				
			    
				Set<String>  flagkeyset = mapObjectKoordFlag.keySet();
			
				Iterator<String> iter = flagkeyset.iterator();
				while (iter.hasNext()) {
					String s = iter.next();
				}
				
				// with markers from an earlier load, the clean-up below still runs
				if (anzahl == 0 && mapObjectKoordFlag.isEmpty()) return;

				for (int i = 0; i < anzahl; i++) {
					JSONObject mapobject = mapobjects.getJSONObject(i);
					String longi = getJSONString(mapobject, "lon");
					String lati  = getJSONString(mapobject, "lat");
					try {
						String keystring = longi + lati;
						String marker = mapObjectKoordFlag.get(keystring);
						if (marker != null) {
							mapObjectKoordFlag.put(keystring,"1");
							
						} else {
							mapObjectKoordFlag.put(keystring,"1");
							double longitude = Double.parseDouble(longi);
							double latitude = Double.parseDouble(lati);
							
							String iconurl = getJSONString(mapobject,"icon");
							
							if ((iconurl!=null) && (iconurl.length() > 0)) {
								
								if (DataManager.mapDrawable.containsKey(iconurl)) {
									
									Drawable pic = DataManager.mapDrawable.get(iconurl);
									pic.setAlpha(255);
									OverlayItem oItem = new OverlayItem("Obj" + i, "Obj" + i, new GeoPoint(latitude,longitude));
								    oItem.setMarker(pic);
									mMyLocationOverlay.addItem(oItem);
								    
									mapObjectKoordObject.put(keystring, oItem);
									
								} else {
									AsyncImageOverlayItem oItem = new AsyncImageOverlayItem("Obj" + i,"Obj" + i,longitude,latitude);
									oItem.fetchDrawableOnThread(iconurl);
									
									mMyLocationOverlay.addItem(oItem);
								    
									mapObjectKoordObject.put(keystring, oItem);
								}
								
							} 
						}
								
					}
					catch(NumberFormatException e) { }
				}

					
				int anzahl_objekte = 0;
				tmpArray.removeAll(tmpArray);
				iter = mapObjectKoordFlag.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String flag = mapObjectKoordFlag.get(key);
					if ((anzahl_objekte > DataManager.iObjectmarkers) || ((flag != null) && (flag.equals("0")))) {
						tmpArray.add(key);
					} else {
						mapObjectKoordFlag.put(key, "0");
						anzahl_objekte++;
					}
				}
					
				for (int i=0;i<tmpArray.size();i++) {
					String key = tmpArray.get(i);
					OverlayItem oitem = mapObjectKoordObject.get(key);
					mMyLocationOverlay.removeItem(oitem);
					mapObjectKoordObject.remove(key);
					mapObjectKoordFlag.remove(key);
				}
				tmpArray.removeAll(tmpArray);
			}
		} catch (JSONException e) {
		}

	}

	
	/**
	 * Same flag-and-sweep cycle as loadStationData for the "taxis" array, capped at iTaximarkers,
	 * with followtaxi as the default icon.
	 */
	public void loadTaxiData() {
		if (DataManager.allObjects != null) {
			try {
				int anzahl = 0;
				JSONArray taxis = DataManager.allObjects.getJSONArray("taxis");
				anzahl = taxis.length();
				
			    if (anzahl > DataManager.iTaximarkers) anzahl = DataManager.iTaximarkers;
				
				ArrayList<String> tmpArray = 
					new ArrayList<String>();
				
				Set<String>  flagkeyset = mapTaxiKoordFlag.keySet();
				
				Iterator<String> iter = flagkeyset.iterator();
				while (iter.hasNext()) {
					iter.next();
				}
				
				// with markers from an earlier load, the clean-up below still runs
				if (anzahl == 0 && mapTaxiKoordFlag.isEmpty()) return;

		
				Bitmap taxibmp = BitmapFactory.decodeResource(getResources(), R.drawable.followtaxi);
				int height = taxibmp.getHeight();
				int width  = taxibmp.getWidth();
	
				for (int i = 0; i < anzahl; i++) {
					JSONObject taxi = taxis.getJSONObject(i);
					String longi = getJSONString(taxi, "lon");
					String lati  = getJSONString(taxi, "lat");
					try {
						String keystring = longi + lati;
						String marker = mapTaxiKoordFlag.get(keystring);
						if (marker != null) {
							mapTaxiKoordFlag.put(keystring,"1");
							
						} else {
							mapTaxiKoordFlag.put(keystring,"1");
							double longitude = Double.parseDouble(longi);
							double latitude = Double.parseDouble(lati);
							
							String iconurl = getJSONString(taxi,"icon");
							
							if ((iconurl!=null) && (iconurl.length() > 0)) {
								
								
								if (DataManager.mapDrawable.containsKey(iconurl)) {
									
									Drawable pic = DataManager.mapDrawable.get(iconurl);
									pic.setAlpha(255);
									OverlayItem oItem = new OverlayItem("Taxi" + i, "Taxi" + i, new GeoPoint(latitude,longitude));
								    oItem.setMarker(pic);
									mMyLocationOverlay.addItem(oItem);
								    
									mapTaxiKoordObject.put(keystring, oItem);
									
								} else {
									AsyncImageOverlayItem oItem = new AsyncImageOverlayItem("Taxi" + i,"Taxi" + i,longitude,latitude);
									oItem.fetchDrawableOnThread(iconurl);
									
									mMyLocationOverlay.addItem(oItem);
								    
									mapTaxiKoordObject.put(keystring, oItem);
								}
								
							} else {
								OverlayItem oItem = new OverlayItem("Taxi" + i,"Taxi" + i,new GeoPoint(latitude,longitude));
							
								Drawable taxipic = new BitmapDrawable(taxibmp);
								
								mMyLocationOverlay.addItem(oItem);
											
								taxipic.setBounds(0, 0, width, height);
									
								oItem.setMarker(taxipic);
								
								mapTaxiKoordObject.put(keystring, oItem);
								
							}
						}
							
					}
					catch(NumberFormatException e) { }
				}
				
				int anzahl_taxis = 0;
				tmpArray.removeAll(tmpArray);
				iter = mapTaxiKoordFlag.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					String flag = mapTaxiKoordFlag.get(key);
					if ((anzahl_taxis > DataManager.iTaximarkers) || ((flag != null) && (flag.equals("0")))) {
						tmpArray.add(key);
					} else {
						mapTaxiKoordFlag.put(key, "0");
						anzahl_taxis++;
					}
				}
					
				for (int i=0;i<tmpArray.size();i++) {
					String key = tmpArray.get(i);
					OverlayItem oitem = mapTaxiKoordObject.get(key);
					mMyLocationOverlay.removeItem(oitem);
					mapTaxiKoordObject.remove(key);
					mapTaxiKoordFlag.remove(key);
				}
				tmpArray.removeAll(tmpArray);
			}
			catch(JSONException e) {
			}
		}

	}
	

	@Override
	public void onDestroy() {
		
		Log.d(ACTIVITYCYCLE, "Overview OnDestroy");
		Log.d(TAG, "Overview OnDestroy");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
		// the location search that a post still starts after onPause ends with the screen
		disableListenersNoSuccess();
		
		getApplicationContext().unregisterReceiver(mFinishReceiver);
		getApplicationContext().unregisterReceiver(mShowRouteReceiver);
		getApplicationContext().unregisterReceiver(mHideRouteReceiver);
		getApplicationContext().unregisterReceiver(mLoadMapReceiver);
		getApplicationContext().unregisterReceiver(mRouteErrorReceiver);
		getApplicationContext().unregisterReceiver(overlay.mRevGeocodeReceiver);
		super.onDestroy();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		if (handler != null) {
			handler.postDelayed(new Runnable() {
			       public void run() {
			    	   checkToastMessage();
			       }
			}, 5000);
		}
	}
	
	/**
	 * Shows DataManager.strToastMessage once as a dialog when it is longer than one character,
	 * then clears it so the next onStart does not repeat it; a finishing activity shows nothing.
	 */
	private void checkToastMessage() {
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		if (isFinishing()) return;
		if ((DataManager.strToastMessage != null) && 
			(DataManager.strToastMessage.length() > 1)) {
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage(DataManager.strToastMessage);
			String buttonok = getResources().getString(R.string.Button_OK);
			alertDialog.setButton(buttonok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				} });
			alertDialog.show();
			DataManager.strToastMessage = null;
		}
	}

	/**
	 * The flag is stored in this activity's own preferences before the dialog appears, so the
	 * advice shows only on the first call.
	 */
	private void doTestForInitialHelp() {
	    SharedPreferences p = getPreferences(MODE_PRIVATE);
	    if  (p.getBoolean("firstStart", true)  ) {
	    	p.edit().putBoolean("firstStart", false).commit();
	    	new AlertDialog.Builder(this)
				.setTitle(R.string.Alert_AdviceToMoveMap_Title)
	    	 	.setMessage(R.string.Alert_AdviceToMoveMap_Message)
	    	 	.setPositiveButton(R.string.Button_OK, null).show();
	    }
	}

	/**
	 * Draws the route and formats its cost and distance, e.g. cost 12.5 becomes " <approx>
	 * 12.50<currency>" and 3456 m becomes " 3.46 <unit> ". A zero value hides its label; the
	 * progress view and the input block from start/targetPositionChosen are then removed.
	 */
	public BroadcastReceiver mShowRouteReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      drawRoute();
	    
	      TextView tvCost = (TextView)findViewById(R.id.textRouteCost);
	      TextView tvDistance = (TextView)findViewById(R.id.textRouteDistance);
	      String coststring, distancestring;
	      if (DataManager.routeCost != 0) {
	    	  coststring = "" + DataManager.routeCost;
	    	  
	    	  coststring = String.format(" " + approxstr + " %.2f" + currstr,DataManager.routeCost);
	    	  tvCost.setText(coststring);
	    	  tvCost.setVisibility(TextView.VISIBLE);
	      } else {
	    	  tvCost.setVisibility(TextView.INVISIBLE);
	      }
	      
	      if (DataManager.routeDistance != 0) {
	    	  double km = DataManager.routeDistance/1000.0;
	    	  
	    	  distancestring = "" + DataManager.routeDistance;
	    	  distancestring = String.format(" %.2f " + kmstr + " ",km);

	    	  tvDistance.setText(distancestring);
	    	  tvDistance.setVisibility(TextView.VISIBLE);
	      } else {
	    	  tvDistance.setVisibility(TextView.INVISIBLE);
	      }
	      
	      View progress = findViewById(R.id.progressRoute);
	      if (progress != null) {
	    	  progress.setVisibility(View.INVISIBLE);
	      }
	      unblockInput();
	    }
	};
	
	/**
	 * Clears the line and zeroes cost and distance in DataManager; showDistanceFromStart needs
	 * routeDistance to be 0 before it shows a straight-line distance again.
	 */
	public BroadcastReceiver mHideRouteReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	      pathoverlay.clearPath();
	      mOSMap.invalidate();
	      
	      TextView tvCost = (TextView)findViewById(R.id.textRouteCost);
	      TextView tvDistance = (TextView)findViewById(R.id.textRouteDistance);
	      tvCost.setVisibility(TextView.INVISIBLE);
	      tvDistance.setVisibility(TextView.INVISIBLE);
	      DataManager.routeCost = 0.0;
          DataManager.routeDistance = 0.0;
	    }
	};
	
	/**
	 * Reloads all three marker kinds from DataManager.allObjects and redraws the map.
	 */
	public BroadcastReceiver mLoadMapReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      loadTaxiData();
	      loadStationData();
	      loadObjectData();

	   	  mOSMap.invalidate();
		  System.gc();
	   	  DrawMapFlag++;
	    }
	};

	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
	{
	   public void onReceive(Context context,Intent i) {
	      finishSelf();
	   }
	};

	private BroadcastReceiver mRouteErrorReceiver = new BroadcastReceiver()
	{
	   public void onReceive(Context context,Intent i) {
	      showRouteErrorAndUnblockContent();
	   }
	};
	
	/**
	 * Shows the address held in locInfo, which the parser set before sending the message: the full
	 * text goes to the address field, and the first line, e.g. "street no" from "street no\nzip
	 * city", goes to the bar, which then expands.
	 */
	private class GeocoderHandler extends Handler {
		
	        @Override
	        public void handleMessage(Message message) {
	            String locationAddress;
	            switch (message.what) {
	                case 1:
	                    Bundle bundle = message.getData();
	                    locationAddress = bundle.getString("address");
	                    break;
	                default:
	                    break;
	            }
	            
	            TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
	            TextView balkentext = (TextView) findViewById(R.id.textAdressBalken);
	            results.setText(locInfo);
	            if ((locInfo !=null) && (locInfo.length() > 1)) {
           		 String regexp = "[\\n]+";
           		 String[] tokens = locInfo.split(regexp);
           	
           		 if (tokens.length > 0) {
           			 String firstline = tokens[0];
           			 if ((firstline != null) && (firstline.length() > 1)) {
           				 balkentext.setText(firstline);
           				 scaleBalkenUp();
           			 }
           		 }
           	}
	            
	        }
	    }
	
	/**
	 * Exists for its touch handling and the reverse-geocoding parsers and receiver; createItem
	 * returns null.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem>{

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		private static final String RADAR 		= "Taxi-eng";

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		@Override
		protected OverlayItem createItem(int arg0) {
		  return null;
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * Every touch event runs update; only ACTION_UP passes true and starts a lookup, while
		 * other events just clear locInfo and the address text.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			this.update(mapView, action==MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}
		
		public void update(MapView mapView, boolean b) {
			update(mapView, b, mapView.getMapCenter());
		}
		
		public String getJSONString(JSONObject job, String key) {
			String string;
			try {
				string = job.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				string = new String("");
			}
			return string;
		}

		/**
		 * Expects an "address" object with road, house_number, city and postcode, plus top-level
		 * lat and lon. TaxiApplication.currentLocation is replaced by a new object rather than
		 * updated.
		 */
		public void parseOSMResponse(String response) {
			try {
		        JSONObject jobb = new JSONObject(response);
		        
		        JSONObject address = jobb.getJSONObject("address");
		       
		        String street = getJSONString(address,"road");
		        String house = getJSONString(address,"house_number");
		        String city = getJSONString(address,"city");
		        String zip = getJSONString(address,"postcode");
		        
		        String latitude = getJSONString(jobb,"lat");
		        String longitude = getJSONString(jobb,"lon");

		        Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		        newLocation.latitude = Double.parseDouble(latitude);
		        newLocation.longitude = Double.parseDouble(longitude);
		        newLocation.street = street;
		        newLocation.streetNumber = house;
		        newLocation.city = city;
		        
		        TaxiApplication.currentLocation = newLocation;
		        
				// With a pending OK press the address goes straight into TaxiRufenActivity through
				// currentLocation; otherwise the text is posted to geohandler for display.
				if (bPrepareCallView == true) {
					prepareCallViewStop(); 
				} else {
					
					locInfo = newLocation.street + " " + newLocation.streetNumber;
					locInfo += "\n" + zip + " " + city;
					String resultstring = locInfo;
					Message msg = Message.obtain();
					
			        msg.setTarget(geohandler);
			        if (resultstring != null) {
			            msg.what = 1;
			            Bundle bundle = new Bundle();
			            bundle.putString("address", resultstring);
			            msg.setData(bundle);
			        } else {
			            msg.what = 0;
			        }
			        msg.sendToTarget();
				}
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
		}
		
		/**
		 * Reads the first entry of ResultSet.Results; an empty array throws JSONException, which
		 * is caught, so nothing is updated.
		 */
		public void parseYahooResponse(String response) {
			try {
		        JSONObject jobb = new JSONObject(response);
		        JSONObject resultset = jobb.getJSONObject("ResultSet");
		        JSONArray results = resultset.getJSONArray("Results");
		        JSONObject result = results.getJSONObject(0);
		        String street = getJSONString(result,"street");
		        String house = getJSONString(result,"house");
		        String city = getJSONString(result,"city");
		        String zip = getJSONString(result,"postal");
		        String latitude = getJSONString(result,"latitude");
		        String longitude = getJSONString(result,"longitude");

		        Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		        newLocation.latitude = Double.parseDouble(latitude);
		        newLocation.longitude = Double.parseDouble(longitude);

		        newLocation.street = street;
		        newLocation.streetNumber = house;
		        newLocation.city = city;
		        
		        TaxiApplication.currentLocation = newLocation;
		        
				if (bPrepareCallView == true) {
					
					prepareCallViewStop(); 
				} else {
					locInfo = newLocation.street + " " + newLocation.streetNumber;
					locInfo += "\n" + zip + " " + city;
					String resultstring = locInfo;
					Message msg = Message.obtain();
					
			        msg.setTarget(geohandler);
			        if (resultstring!=null) {
			            msg.what = 1;
			            Bundle bundle = new Bundle();
			            bundle.putString("address", resultstring);
			            msg.setData(bundle);
			        } else {
			            msg.what = 0;
			        }
			        msg.sendToTarget();
				}
		        
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
		}

		
		/**
		 * Picks the parser by DataManager.strGeoservice: "yahoo" and "own" share the ResultSet
		 * format, and any other value is read as an OSM response.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
			    
		    	String response = intent.getExtras().getString("jsonstring");
		    	if ((DataManager.strGeoservice.equals("yahoo")) ||
		    		(DataManager.strGeoservice.equals("own"))) {
		    		parseYahooResponse(response);
				} else {
					parseOSMResponse(response);
				}

		    }
		    
		};
		
		/**
		 * Clears locInfo first, so the address text is blank until a response arrives; when b is
		 * true the given center becomes TaxiApplication.currentLocation and a lookup is requested.
		 */
		public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
			locInfo = "";
			
			if (b) {
				double latitude = iGeoPoint.getLatitudeE6() / 1E6;
				double longitude = iGeoPoint.getLongitudeE6() / 1E6;
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;

				getAddressFromLocation(longitude,latitude,getApplicationContext(),new GeocoderHandler());

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816,9735936));
				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}
			
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
			
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
			return false;
		}
	}
	
	/**
	 * Same label formatting as mShowRouteReceiver, but it reads its strings each time, adds a
	 * trailing space after the currency and leaves progress and input as they are; onCreate calls
	 * it after restoring both markers.
	 */
	public void redrawRoute() {
		
		drawRoute();
	      TextView tvCost = (TextView)findViewById(R.id.textRouteCost);
	      TextView tvDistance = (TextView)findViewById(R.id.textRouteDistance);
	      String coststring, distancestring;
	      
	      if (DataManager.routeCost != 0) {

	    	  coststring = "" + DataManager.routeCost;
	    	
	    	  String approx = getResources().getString(R.string.Str_Approx);
	    	  String curr = getResources().getString(R.string.Str_Currency);
	    	  
	    	  coststring = String.format(" " + approx + " %.2f" + curr + " ",DataManager.routeCost);
	    	  
	    	  tvCost.setText(coststring);
	    	  tvCost.setVisibility(TextView.VISIBLE);
	      } else {
	    	  tvCost.setVisibility(TextView.INVISIBLE);
	      }
	      
	      if (DataManager.routeDistance != 0) {
	    	  double km = DataManager.routeDistance/1000.0;
	    	  
	    	  distancestring = "" + DataManager.routeDistance;
	    	  String unit = getResources().getString(R.string.Str_DistanceUnit);
	    	  distancestring = String.format(" %.2f " + unit + " ",km);
	    	  tvDistance.setText(distancestring);
	    	  tvDistance.setVisibility(TextView.VISIBLE);
	      } else {
	    	  tvDistance.setVisibility(TextView.INVISIBLE);
	      }
		
		
	}
	
	/**
	 * Takes the point under the cross as the start and resets the target to the HIDEPOS values,
	 * removing its marker. The HIDEROUTE broadcast clears any old route and its cost, and a new
	 * start marker is added.
	 */
	public void startPositionChosen() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		DataManager.startLatitude = TaxiApplication.currentLocation.latitude;
		DataManager.startLongitude = TaxiApplication.currentLocation.longitude;
		
		DataManager.targetLatitude = DataManager.HIDEPOSLAT;
		DataManager.targetLongitude = DataManager.HIDEPOSLNG;
		if (targetMarker != null) {
			mMyLocationOverlay.removeItem(targetMarker);
		}
		targetMarker = null;
		if (startMarker != null) {
			mMyLocationOverlay.removeItem(startMarker);
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_HIDEROUTE);
		sendBroadcast(broadcastIntent);

		startMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(DataManager.startLatitude,DataManager.startLongitude));
		Bitmap startbmp = BitmapFactory.decodeResource(getResources(), R.drawable.start5);
		int height = startbmp.getHeight();
		int width  = startbmp.getWidth();
		BitmapDrawable startdrawable = new BitmapDrawable(startbmp);
		mMyLocationOverlay.addItem(startMarker);
		startMarker.setMarker(startdrawable);
		
		mOSMap.invalidate();
		
		// A route request needs both positions set; input stays blocked until a SHOWROUTE or
		// ROUTEERROR broadcast arrives.
		if (DataManager.startLatitude != DataManager.HIDEPOSLAT && DataManager.startLongitude != DataManager.HIDEPOSLNG) {
			if (DataManager.targetLatitude != DataManager.HIDEPOSLAT && DataManager.targetLongitude != DataManager.HIDEPOSLNG) {
				myApplication.doIssueRouteRequest(this);
				String toasttext = getResources().getString(R.string.TOAST_CalculateRoute);
				Toast.makeText(OverviewActivity.this, toasttext, Toast.LENGTH_LONG).show();

				View progress = findViewById(R.id.progressRoute);
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
					blockInput();
				}
			}
		}
	}

	/**
	 * Takes the point under the cross as the target and keeps the start; when a start exists, a
	 * route is requested and input is blocked until the route or error broadcast.
	 */
	public void targetPositionChosen() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		DataManager.targetLatitude = TaxiApplication.currentLocation.latitude;
		DataManager.targetLongitude = TaxiApplication.currentLocation.longitude;
		
		if (targetMarker != null) {
			mMyLocationOverlay.removeItem(targetMarker);
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_HIDEROUTE);
		sendBroadcast(broadcastIntent);


		targetMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(DataManager.targetLatitude,DataManager.targetLongitude));
		Bitmap targetbmp = BitmapFactory.decodeResource(getResources(), R.drawable.target5);
		int height = targetbmp.getHeight();
		int width  = targetbmp.getWidth();
		BitmapDrawable startdrawable = new BitmapDrawable(targetbmp);
		mMyLocationOverlay.addItem(targetMarker);
		targetMarker.setMarker(startdrawable);
		
		mOSMap.invalidate();

		if (DataManager.startLatitude != DataManager.HIDEPOSLAT && DataManager.startLongitude != DataManager.HIDEPOSLNG) {
			if (DataManager.targetLatitude != DataManager.HIDEPOSLAT && DataManager.targetLongitude != DataManager.HIDEPOSLNG) {
				myApplication.doIssueRouteRequest(this);
				String toasttext = getResources().getString(R.string.TOAST_CalculateRoute);
				Toast.makeText(this, toasttext, Toast.LENGTH_LONG).show();

				View progress = findViewById(R.id.progressRoute);
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
					blockInput();
				}
			}
		}
	}

	/**
	 * Clears the OK-press state and marks the next pause as not caused by leaving for home before
	 * opening the order screen.
	 */
	public void prepareCallViewStop(){
		bPrepareCallView = false;
		TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview prepareCallViewStop");

		Intent i = new Intent(this, TaxiRufenActivity.class);
		startActivity(i);
	}

	/**
	 * Shows the panel dialog over the activity so touches go to it rather than to the map or
	 * buttons.
	 */
	public void blockInput() {
		overlayDialog.show();
		
	}

	public void unblockInput() {
		overlayDialog.hide();
	}

	/**
	 * Adds a start marker from DataManager when a start is set and reports whether it did; the old
	 * marker is not removed, since onCreate calls it on a fresh overlay.
	 */
	public boolean redrawStartPosition() {
		boolean bStartPosition = false;
		if (mMyLocationOverlay != null) {
			if ((DataManager.startLatitude != DataManager.HIDEPOSLAT && DataManager.startLongitude != DataManager.HIDEPOSLNG)
			&&
				(DataManager.startLatitude != DataManager.HIDEPOSLAT && DataManager.startLongitude != DataManager.HIDEPOSLNG)) {
				startMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(DataManager.startLatitude,DataManager.startLongitude));
				Bitmap startbmp = BitmapFactory.decodeResource(getResources(), R.drawable.start5);
				int height = startbmp.getHeight();
				int width  = startbmp.getWidth();
				BitmapDrawable startdrawable = new BitmapDrawable(startbmp);
				mMyLocationOverlay.addItem(startMarker);
				startMarker.setMarker(startdrawable);
				bStartPosition = true;
			}
		}
		return bStartPosition;
	}
	
	/**
	 * Target counterpart of redrawStartPosition.
	 */
	public boolean redrawTargetPosition() {
		boolean bTargetPosition = false;
		if (mMyLocationOverlay != null) {
			if ((DataManager.targetLatitude != DataManager.HIDEPOSLAT && DataManager.targetLongitude != DataManager.HIDEPOSLNG)
				&&
				(DataManager.targetLatitude != DataManager.HIDEPOSLAT && DataManager.targetLongitude != DataManager.HIDEPOSLNG)) {
				targetMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(DataManager.targetLatitude,DataManager.targetLongitude));
				Bitmap targetbmp = BitmapFactory.decodeResource(getResources(), R.drawable.target5);
				int height = targetbmp.getHeight();
				int width  = targetbmp.getWidth();
				BitmapDrawable startdrawable = new BitmapDrawable(targetbmp);
				mMyLocationOverlay.addItem(targetMarker);
				targetMarker.setMarker(startdrawable);
				bTargetPosition = true;
			}
		}
		return bTargetPosition;
	}

	public void stopSearching(){ 

		disableListenersNoSuccess();
	}

	/**
	 * Requests GPS and network updates with a 50000 ms and 50 m minimum; the first fix from either
	 * provider removes both listeners, so this works as a one-shot lookup.
	 */
	public void getCurrentLocation() {
			
		Log.d(RADAR,"getCurrentLocatiom");
		shouldZoom = false;
		LocationManager lman = (LocationManager)
		getSystemService(Context.LOCATION_SERVICE);
		
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50000, 50, this);
		lman.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 50000, 50, networkLocationListener);
        
	}

	/**
	 * Same as getCurrentLocation but sets shouldZoom, so the first fix also switches the zoom
	 * level.
	 */
	public void getCurrentLocationAndZoom() {
		
		Log.d(RADAR,"getCurrentLocatiom");
		shouldZoom = true;
		LocationManager lman = (LocationManager)
		getSystemService(Context.LOCATION_SERVICE);
		
		lman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 50000, 50, this);
		lman.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 50000, 50, networkLocationListener);
        
	}

	/**
	 * Network-provider counterpart of onLocationChanged; here the zoom runs before the location is
	 * saved.
	 */
	public class MyNetworkListener implements LocationListener { 
		@Override
	    public void onLocationChanged(Location location) {
			Log.d(RADAR,"MyNetworkListener LocationChanged");
			tryAnimatedZoom(location);
			saveLocation(location);
	    	moveMaptoNewLocation(location);
	    	disableListeners();
	    }
		@Override
	    public void onStatusChanged(String provider, int status, Bundle extras) { }
		
		@Override
	    public void onProviderEnabled(String provider) { }
		
		@Override
	    public void onProviderDisabled(String provider) { }
	}


	/**
	 * Animates to the fix, sets currentLocation and starts reverse geocoding; a null location only
	 * shows a failure toast.
	 */
	public void moveMaptoNewLocation(Location location) {
		MapView map = (MapView) findViewById(R.id.mymap);
		
		MapController mapControl = map.getController();
		
		if (location != null) {
	    	
			TaxiApplication.currentLocation.latitude = location.getLatitude();
			TaxiApplication.currentLocation.longitude = location.getLongitude();
	    	GeoPoint newPoint = new GeoPoint(
	    					(int)(TaxiApplication.currentLocation.latitude.doubleValue()*1E6),
	    					(int)(TaxiApplication.currentLocation.longitude.doubleValue()*1E6));
	    	mapControl.animateTo(newPoint);
	    	overlay.update(map,true,newPoint);
			getAddressFromLocation(TaxiApplication.currentLocation.longitude,
								   TaxiApplication.currentLocation.latitude,
								   	getApplicationContext(),
								   	new GeocoderHandler());
	        
	    } else {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes both location listeners; the success toast appears only while the activity is in the
	 * foreground.
	 */
	public void disableListeners() {
		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        lman.removeUpdates(this);
        lman.removeUpdates(networkLocationListener);
        if (iAmVisible) {
        	Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
        }
	}


	/**
	 * Same removal without a toast, used on pause and destroy.
	 */
	public void disableListenersNoSuccess() {
		LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    lman.removeUpdates(this);
	    lman.removeUpdates(networkLocationListener);
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	/**
	 * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles, times
	 * 1.1515 statute miles; "M" converts to meters and "N" to nautical miles. Example: two points
	 * 0.01° of latitude apart give 0.01 × 60 × 1.1515 × 1609.344 ≈ 1112 m.
	 */
	private double calculatePointDistance(double lat1, double lon1, double lat2, double lon2, String unit) {
	      double theta = lon1 - lon2;
	      double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) 
	      			+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
	      // rounding can take the cosine of two close points just above 1
	      dist = Math.acos(Math.min(dist, 1.0));
	      dist = rad2deg(dist);
	      dist = dist * 60 * 1.1515;
	      if (unit.equals("M")) {
	        	dist = dist * 1609.344;
	      } else if (unit.equals("N")) {
	      		dist = dist * 0.8684;
	      }
	      return (dist);
	    }		
	
	/**
	 * Puts the first line of the text into the bar; text of one character or less is ignored, and
	 * text without a newline, such as " ***", is used whole.
	 */
	private void trimAndSetBalkenText(String text) {
		Log.d(TAG,"trimAndSetBalkenText");
		if ((text != null) && (text.length() > 1)) {
			String regexp = "[\\n]+";
	   		String[] tokens = text.split(regexp);
	   		if (tokens.length > 0) {
	   			String firstline = tokens[0];
	   			TextView balkentext = (TextView) findViewById(R.id.textAdressBalken);
	   			Log.d(TAG,"firstline: " + firstline);
				balkentext.setText(firstline);
	   		}
		}
		
   		
	}
	
	/**
	 * Hides the bar text and home button at once, then shrinks the bar horizontally to nothing
	 * around 60% of its width in 200 ms; fillAfter keeps it collapsed.
	 */
	private void scaleBalkenDown() {
		bScaledDown = true;
		final TextView t = (TextView) findViewById(R.id.textAdressBalken);
		t.setVisibility(TextView.INVISIBLE);
		final Button b = (Button) findViewById(R.id.btnHome);
		b.setVisibility(Button.INVISIBLE);
		final ImageView balken = (ImageView) findViewById(R.id.Balken);
		ScaleAnimation anim = new ScaleAnimation(1.0f,0.0f,1.0f,1.0f,ScaleAnimation.RELATIVE_TO_SELF,0.6f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}});
		balken.startAnimation(anim);
	}
	
	/**
	 * Grows the bar back from its center in 300 ms; text and home button reappear only when the
	 * animation ends.
	 */
	private void scaleBalkenUp() {
		bScaledDown = false;
		final TextView t = (TextView) findViewById(R.id.textAdressBalken);
		final Button b = (Button) findViewById(R.id.btnHome);
		final ImageView balken = (ImageView) findViewById(R.id.Balken);
		ScaleAnimation anim = new ScaleAnimation(0.0f,1.0f,1.0f,1.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		anim.setDuration(300);
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				t.setVisibility(TextView.VISIBLE);
				b.setVisibility(Button.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}});
		balken.startAnimation(anim);
	}
	
	/**
	 * Shows the straight-line meters from the start to the map center only while a start exists,
	 * no target is set and no route distance is known, e.g. 1111.9 becomes " 1112 m " in the route
	 * distance label.
	 */
	public void showDistanceFromStart() {
		TextView tvDistance = (TextView)findViewById(R.id.textRouteDistance);
	      
	      String distancestring;
	      
		if ((DataManager.startLatitude != DataManager.HIDEPOSLAT && DataManager.startLongitude != DataManager.HIDEPOSLNG) &&
			(DataManager.targetLatitude == DataManager.HIDEPOSLAT && DataManager.targetLongitude == DataManager.HIDEPOSLNG) &&
			(DataManager.routeDistance == 0)) {
			
			double latitude;
			double longitude;
			IGeoPoint gp = mOSMap.getMapCenter();
			 
			latitude = gp.getLatitudeE6() / 1E6;
			longitude = gp.getLongitudeE6() / 1E6;
			
			double meters = calculatePointDistance(DataManager.startLatitude,DataManager.startLongitude,latitude,longitude,distanceMeasure);
			distancestring = "" + DataManager.routeDistance;
			distancestring = String.format(" %.0f m ", meters);
			tvDistance.setText(distancestring);
			tvDistance.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * Back clears DataManager before the default handling finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	  if (keyCode == KeyEvent.KEYCODE_BACK) {
		  DataManager.resetDataManager();
	  }
      
	  return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces the own-position marker and stores the fix as floats in the shared preferences that
	 * setMapToOwnPosition reads; the float cast keeps about seven significant digits.
	 */
	public void saveLocation(Location location) {
		
		ownPosition = location;
		DataManager.ownLatitude = location.getLatitude();
		DataManager.ownLongitude = location.getLongitude();
		
		if (ownPositionMarker != null) {
			mMyLocationOverlay.removeItem(ownPositionMarker);
		}
		ownPositionMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(location.getLatitude(),location.getLongitude()));
		Bitmap ownposbmp = BitmapFactory.decodeResource(getResources(), R.drawable.yellowperson);
		int height = ownposbmp.getHeight();
		int width  = ownposbmp.getWidth();
		BitmapDrawable ownposdrawable = new BitmapDrawable(ownposbmp);
		mMyLocationOverlay.addItem(ownPositionMarker);
		ownPositionMarker.setMarker(ownposdrawable);
		
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor e = appSharedPrefs.edit();
		e.putFloat("latitude", (float)location.getLatitude());
		e.putFloat("longitude", (float)location.getLongitude());
		e.commit();
	      
		
	}
	
	@Override
    public void onLocationChanged(Location location) {
		Log.d(RADAR,"GPS onLocationchanged");
    	
		saveLocation(location);
		tryAnimatedZoom(location);
    	moveMaptoNewLocation(location);
    	disableListeners();
		
    }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	@Override
    public void onProviderEnabled(String provider) { }
	
	@Override
    public void onProviderDisabled(String provider) { }
	
	

	/**
	 * Every button that opens another activity first clears the home-exit flag that onPause sets
	 * again.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.abholort_aktuelle_pos_btn:
			getCurrentLocationAndZoom();
			break;
		
		case R.id.btnHome: {
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview TaxiRufen pressed");
			Intent i = new Intent(this,TaxiRufenActivity.class);
			i.putExtra("bFocusOnHousenumber", "1");
			startActivity(i);
		}
			 break;
			
		case R.id.abholort_ok_btn:
			// Without a start the order screen opens directly; with one, the start is
			// reverse-geocoded and the parser opens the screen once the address arrives.
			if ((DataManager.startLatitude==DataManager.HIDEPOSLAT) || (DataManager.startLongitude==DataManager.HIDEPOSLNG)) {
				TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview TaxiRufen pressed");
				Intent i = new Intent(this, TaxiRufenActivity.class);
				startActivity(i);
			} else {
				bPrepareCallView = true;
				getAddressFromLocation(DataManager.startLongitude,DataManager.startLatitude,getApplicationContext(),new GeocoderHandler());
			}
		break;
			
		case R.id.abholort_fav_hinzufuegen_btn:
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Rating pressed");
			Intent i = new Intent(this, RatingActivity.class);
			startActivity(i);
			break;
		
		case R.id.BtnManuellEingabe:
			TaxiApplication.currentLocation.street = new String("");
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview ManuellEingabe pressed");
			Intent iManuell = new Intent(this, TaxiRufenActivity.class);
			startActivity(iManuell);
			break;
			
		case R.id.abholort_mehroptionen:
			Button button = (Button) findViewById(R.id.abholort_mehroptionen);
			Button startButton = (Button) findViewById(R.id.buttonStart);
			Button targetButton = (Button) findViewById(R.id.buttonZiel);
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(LinearLayout.VISIBLE);
				startButton.setVisibility(Button.INVISIBLE);
				targetButton.setVisibility(Button.INVISIBLE);
				buttonbarflag = 1;
			} else {
				buttonbar2.setVisibility(LinearLayout.INVISIBLE);
				startButton.setVisibility(Button.VISIBLE);
				targetButton.setVisibility(Button.VISIBLE);
				buttonbarflag = 0;
			} 
			break;
			
		case R.id.abholort_help:
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview Help pressed");
			i = new Intent(this, HelpActivity.class);
			startActivity(i);
			break;
			 
		case R.id.abholort_impressum:
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview About pressed");
			i = new Intent(this, AboutActivity.class);
			startActivity(i);
			break;
			
		case R.id.abholort_book:
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview Favoriten pressed");
			i = new Intent(this, FavoritenActivity.class);
			startActivity(i);
			break;
		case R.id.btnCallDriver:
			showCallDriverDialog();
			break;
		case R.id.button1: {
			try {
				// An empty or null strPhone falls back to the last taxi's phone; ACTION_CALL needs
				// the CALL_PHONE permission, and a missing dialer activity is silently ignored.
				if ((DataManager.strPhone==null) || (DataManager.strPhone.equals(""))) {
					TaxiApplication myApplication = TaxiApplication.getInstance(this);
					Store.Taxi lasttaxi = myApplication.getLastTaxi();
					if ((lasttaxi != null) && (lasttaxi.phone != null)) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:"+lasttaxi.phone));
						TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview Telefon pressed");
						startActivity(callIntent);
					}
				} else {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"+DataManager.strPhone));
					TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview Telefon pressed");
					startActivity(callIntent);
				}
			} catch (ActivityNotFoundException ex){
			}
		}
			break;
			
		case R.id.abholort_profil:
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false,"Overview Profil pressed");
			i = new Intent(this, ProfileActivity.class);
			startActivity(i);
			break;
			
		case R.id.buttonStart:
			startPositionChosen();
			break;
		case R.id.buttonZiel:
			targetPositionChosen();
			break;
		}
	
	}

	public void finishSelf() {
		finish();
	}
	
	/**
	 * Switches to whichever zoom level is farther away: at 16, diffmax 1 < diffmin 2 gives 14; at
	 * 15.5 both are 1.5, which gives 17. shouldZoom is cleared either way.
	 */
	public void tryAnimatedZoom(Location location) {
		if (shouldZoom) {
			float zoom = mOSMap.getZoomLevel();
			Log.d(RADAR,"Zoom-Level:" + zoom);
			float diffmax = Math.abs(MAX_ZOOM - zoom); 
			float diffmin = Math.abs(MIN_ZOOM - zoom); 
			Log.d(RADAR,"DiffMin:" + diffmin);
			Log.d(RADAR,"DiffMax:" + diffmax);
			if (diffmax < diffmin) { 
				makeAnimatedZoomToMin(); 
			} else { 
				makeAnimatedZoomToMax(); 				
			}
		}
		shouldZoom = false;
	}
	
	/**
	 * Converts through the current projection, so the result depends on the map's present position
	 * and zoom.
	 */
	public Point getScreenPointOfCoordinateLatLng(double lat, double lng) {
		Point screenPts;
		
		GeoPoint newgp = new GeoPoint(lat,lng);
		
		screenPts = new Point();
		mOSMap.getProjection().toPixels(newgp, screenPts);
		
		return screenPts;
	}
	
	/**
	 * MAX_ZOOM is truncated to an int for the controller.
	 */
	public void makeAnimatedZoomToMax() {
		Log.d(RADAR,"makeAnimatedZoomToMax");
		mOSMap.getController().setZoom((int)MAX_ZOOM);
	}
	
	public void makeAnimatedZoomToMin() {
		Log.d(RADAR,"makeAnimatedZoomToMin");
		mOSMap.getController().setZoom((int)MIN_ZOOM);
	}

	
	/**
	 * Dials the phone of the actual driver request; nothing happens if there is no request or no
	 * phone.
	 */
	public void callDriver() {
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		Map<String, String> lasttaxi = myApp.getActualDriverRequest();
		if ((lasttaxi != null) &&
			(lasttaxi.get("phone") != null)) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+lasttaxi.get("phone")));
			myApp.setExitBecauseHomeWasPressedFlag(false,"Waehlen Telefon pressed");
			startActivity(callIntent);
		}
	}
	
	/**
	 * The message quotes the driver's phone; the positive slot is labelled Cancel and only
	 * dismisses, while the negative slot, labelled Call, dials through callDriver.
	 */
	public void showCallDriverDialog() {
		
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		Map<String, String> lasttaxi = myApp.getActualDriverRequest();
		
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this)
			    .setTitle(R.string.Title_CallDriver2);
		String message = getResources().getString(R.string.Message_CallDriver2) + 
						 " " + lasttaxi.get("phone") + " " +
						 getResources().getString(R.string.Message_CallNumber);
		builder.setMessage(message);
		
		DialogInterface.OnClickListener callDriverListener =
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "callDriverListener");
					callDriver();
				}
			};
		DialogInterface.OnClickListener cancelButtonListener =
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "cancelButtonListener");
					dialog.dismiss();
				}
			};
				
		builder.setPositiveButton(R.string.Button_Cancel, cancelButtonListener)
		       .setNegativeButton(R.string.Button_Call, callDriverListener)
		       .show();

		
	}

	/**
	 * Undoes the input block and progress view from a route request and reports that no route was
	 * found.
	 */
	public void showRouteErrorAndUnblockContent() {
		unblockInput();
		View progress = findViewById(R.id.progressRoute);
		if (progress != null) {
			progress.setVisibility(View.INVISIBLE);
		}
		Toast.makeText(this,getText(R.string.TOAST_NoRoute),Toast.LENGTH_SHORT).show();
	}

	/**
	 * The phone button is hidden only when strPhone is null and no last taxi exists; an empty
	 * strPhone still shows it.
	 */
	private void checkPhoneButtonVisibility() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		if ((DataManager.strPhone==null) && (myApplication.getLastTaxi()==null)) {
			((Button)findViewById(R.id.button1)).setVisibility(View.INVISIBLE);
		} else {
			((Button)findViewById(R.id.button1)).setVisibility(View.VISIBLE);
		}
	}
	
}
