/*
 * Shows the state of a taxi request on a map and a status screen: start, target and own-position
 * markers, the route as a blue path, and a marker for the accepted taxi that moves as new
 * coordinates arrive. handleGetTaxis interprets each TaxiButtonResponse for the request. While the
 * job is pending it reposts doStartGetTaxis every 5 seconds and fills a scrolling ticker with
 * server messages under an animated dots label. On "accepted" it stores the driver in DataManager,
 * switches to the driver view and starts a 5-second follow poll read by handleGetFollowTaxis; on
 * error or rejected it deletes the request token and offers a dialog. Every delayed step goes
 * through the one Handler that exists only between onResume and onPause, and each post checks it
 * for null, so all loops stop while paused.
 */
package com.elledor.tb234.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb234.DataManager;
import com.elledor.tb234.ImageLoader;
import com.elledor.tb234.R;
import com.elledor.tb234.ResourceProxyImpl;
import com.elledor.tb234.Store;
import com.elledor.tb234.TaxiApplication;
import com.elledor.tb234.service.TaxiButtonResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Item clicks on the list do nothing; view clicks from the two phone buttons both open the call
 * dialog.
 */
public class TaxiWaehlenActivity extends Activity implements
		AdapterView.OnItemClickListener,		 
		View.OnClickListener {
	
	/**
	 * Intent extra with the city name, put into the search URL when no phone number is known.
	 */
	public static final String PARAM_CITY = "city";
	/**
	 * Intent extra with a start time in milliseconds, used as lastTour of the accepted taxi; the
	 * current time is the default.
	 */
	public static final String PARAM_TIME = "time";	
	/**
	 * Broadcast action that makes mFinishReceiver finish this activity; the receiver is registered
	 * on the application context in onCreate.
	 */
	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	/**
	 * Broadcast action sent from the readiness dialog shown by the back key.
	 */
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
	
	private static final String TAG = "Taxi-eng";
	private static final String RADAR = "Radar";
	private static final String TAG_WAEHLEN = "TaxiWaehlen";
	private static final String ACTIVITYCYCLE = "activity";
	
	private ListView waehlenLV;
	/**
	 * Its rows come from lastResult, and getCount returns 0 while that is null.
	 */
	private MyListAdapter mListAdapter;
	/**
	 * Exists only between onResume and onPause; null means paused, and every postDelayed in this
	 * class checks it first.
	 */
	private Handler handler;
	/**
	 * Which of the two driver-view labels receives the next text: 2 at first, set to 1 by
	 * swapFromLabel1ToLabel2 and back to 2 by swapFromLabel2ToLabel1.
	 */
	private int nextActiveLabel = 2;
	/**
	 * Texts rotated through the two labels: the short confirmation first, then the motto if one is
	 * given; indexOnDriverViewTexts points at the one shown last.
	 */
	private ArrayList<String> driverViewTexts = new ArrayList<String>();  
	int indexOnDriverViewTexts = 0;	
    /**
     * Static, so shared by every instance of this activity; resetMessages clears it.
     */
    public static ArrayList<TextView> messageViews = new ArrayList<TextView>();
    
    private ResourceProxy mResourceProxy;
    private  MyOverlay overlay;
    private ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
    private PathOverlay pathoverlay;
    /**
     * The follow-taxi marker now on mMyLocationOverlay; it is removed before a new one is added,
     * so this field holds at most one taxi marker.
     */
    OverlayItem taxiitem;
    /**
     * One tenth of the longitude and latitude gap between current location and taxi, set when the
     * job is accepted.
     */
    private  double  diffLong = 0.0;
    private  double  diffLat = 0.0;
    /**
     * Step counter from 0 to at most 10, reset on acceptance and raised by updateFollowTaxi.
     */
    private  int index = 0;
    private  int testnumber=0;
    /**
     * Set when a failed job carries showalts "1"; it turns the dialog's positive button into the
     * phone-list link. onResume resets it.
     */
    boolean showalts = false;
    /**
     * Copy of the request token taken before the token is deleted, so openPhoneListActivity can
     * still build the alternatives URL.
     */
    String tmptoken;
    public MapView mMap;
    /**
     * The label that shows the moving dots and then receives the next ticker message; null means
     * the ticker has no label yet.
     */
    public TextView pointlabel;
    

	@Override
	public void onResume() {
		super.onResume();
		
		TaxiApplication.handleTopActivityResumed(this);
		// A fresh Handler per resume, since onPause drops the old one together with everything it
		// still had queued.
		handler = new Handler();		
		// The paused screen's last poll is no reason to drop this one as its duplicate: the pause
		// cancelled the post that would have polled next.
		TaxiApplication.lastRequest = null;
		// Restarts the poll that onPause stopped.
		doStartGetTaxis();
					
		// Empties the ticker, so the first pending response builds a new dots label and spacer.
		resetMessages();
		// flagPolling is set to 1 by the readiness dialog; it is consumed once here and replaced
		// by the please-wait text.
		if(TaxiApplication.flagPolling ==1){
			TaxiApplication.flagPolling = 0;
			((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(
		    		R.string.NOTICE_PLEASEWAIT);    	
		}
		

		// Lets updatePoints and updateMessages work again; both return at once while this is
		// false.
		DataManager.tickerviewVisible = true;
		
		showalts=false;
					
		// The driver view stays hidden unless a taxi was already found.
		RelativeLayout ral = (RelativeLayout)findViewById(R.id.wDriverAnsicht);
		ral.setVisibility(View.INVISIBLE);
		// check if there is a driver already 
		if(DataManager.taxiFound){
			prepareSuccessScreenOrTickerView();
		}
	}
	
	/**
	 * Refits the map around start and taxi on every focus change, gaining or losing, since
	 * hasFocus is not checked.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		zoomAroundLocations();
		
	}

	public void onPause() {		
		
		TaxiApplication myApp = TaxiApplication.getInstance(this);    		    
  		// Read before the exit flag is set to true at the end of this method.
  		boolean orientationchanged = myApp.hasScreenOrientationChanged();  
		
		super.onPause();
		
		TaxiApplication.handleTopActivityPaused(this);
		// Posts still waiting are dropped, and every delayed post checks handler for null before
		// reposting, so no chain runs on after the pause.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		// Clears the ticker, so a later resume starts from an empty list.
		resetMessages();
		
		if(myApp.getExitBecauseHomeFlag() && !orientationchanged){			
			Intent finishIntent = new Intent(ACTION_FINISHSPLASH);			
		}
		
		// The flag read above was false only if setHomeExitFlagToFalse ran before starting another
		// activity; it is set to true again here for the next pause.
		myApp.setExitBecauseHomeWasPressedFlag(true,"TaxiWaehlen onPause");		
	}
	

	/**
	 * Removes all ticker rows, including the spacer, and forgets the dots label; called on both
	 * resume and pause.
	 */
	public void resetMessages() {
		

		LinearLayout contentlayout;		
		
		contentlayout = (LinearLayout) findViewById(R.id.waehlen_content);
		contentlayout.removeAllViews();
		//kill the textviews; the next updatePoints builds a new dots label
		messageViews.clear();
		pointlabel = null;
		
	}
	
	
	/**
	 * Turns the current dots label into a message line and adds a new empty label for the dots. It
	 * needs pointlabel to be set, which handleGetTaxis ensures by calling updatePoints first.
	 * Example: with children [label, spacer] the count is 2, the new label goes in at index 1,
	 * giving [message, new label, spacer], so the spacer always stays last.
	 */
	public void updateMessages(String message) {
		

		LinearLayout contentlayout;
		
		if (DataManager.tickerviewVisible == false) {
			return;
		}
		contentlayout = (LinearLayout) findViewById(R.id.waehlen_content);
		// The old label keeps the message text; from here on pointlabel refers to the new label.
		pointlabel.setText(message);	

		pointlabel = new TextView(this);
		pointlabel.setText("");
		pointlabel.setLines(2);
		pointlabel.setTextSize(16);
		int number = contentlayout.getChildCount();
		number--;
		
		contentlayout.addView(pointlabel,number);
		
		// ScrollView mit dem neuen Eintrag	
		final ScrollView sv = (ScrollView) findViewById(R.id.waehlen_scroll);			

		// Eight flings 25 ms apart from 100 ms on, then a smooth scroll at 300 ms; each step runs
		// later than the one before, so the last one reads the content height after the new row
		// has been added.
		if((sv != null)&&(handler !=null)){	
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 100);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 125);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 150);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 175);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 200);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 225);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 250);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					flingscrollview();
				}
			}, 275);
			
			handler.postDelayed(new Runnable() {				
				public void run() {					
					smoothscrolltobottom();
				}
			}, 300);
		}
		
	}
	
	/**
	 * Scrolls to the full content height; ScrollView limits the target to its scroll range, so the
	 * view ends at the bottom.
	 */
	public void smoothscrolltobottom(){
		
		ScrollView sv = (ScrollView) findViewById(R.id.waehlen_scroll);
		LinearLayout contentlayout = (LinearLayout) findViewById(R.id.waehlen_content);
		
		if(sv != null){
			sv.smoothScrollTo(0, contentlayout.getHeight());
		}
	}

	/**
	 * A positive velocity flings the content upward, toward the newest entries at the bottom.
	 */
	public void flingscrollview(){

		ScrollView sv = (ScrollView) findViewById(R.id.waehlen_scroll);
     	if(sv !=null){	
 			sv.fling(150);

    	}

	}
	
	
	/**
	 * The first call builds the dots label and a 12-pixel spacer; later calls step the text "",
	 * ".", up to ".....", then back to "", one step a second. The method reposts itself, and the
	 * chain ends when handler is null or when the ticker is hidden, because the early return below
	 * skips the repost.
	 */
	public void updatePoints() {
		

		LinearLayout contentlayout;
		
		if (DataManager.tickerviewVisible == false) {
			return;
		}
		contentlayout = (LinearLayout) findViewById(R.id.waehlen_content);
		
		if (pointlabel == null) {			
			pointlabel = new TextView(this);
			pointlabel.setLines(2);
			pointlabel.setTextSize(16);			
			pointlabel.setText("");
			
			// The label is added before the spacer, and updateMessages relies on the spacer being
			// the last child.
			contentlayout.addView(pointlabel);
			
			// Platzhalter
			TextView platzhalter = new TextView(this);
			platzhalter.setLines(1);
			platzhalter.setTextSize(12);
			platzhalter.setText(" ");
			platzhalter.setMinHeight(12);			
			contentlayout.addView(platzhalter);			
		} else {
			// A text outside these six values is left as it is.
			if (pointlabel.getText().equals("")) {
				pointlabel.setText(".");
			} else if (pointlabel.getText().equals(".")) {
				pointlabel.setText("..");
			} else if (pointlabel.getText().equals("..")) {
				pointlabel.setText("...");
			} else if (pointlabel.getText().equals("...")) {
				pointlabel.setText("....");
			} else if (pointlabel.getText().equals("....")) {
				pointlabel.setText(".....");
			} else if (pointlabel.getText().equals(".....")) {
				pointlabel.setText("");
			}
		}
		
		// Without a handler, that is while paused, the dots stop and onPause has already cleared
		// the ticker.
		if(handler != null){

			handler.postDelayed(new Runnable() {				
				public void run() {					
					updatePoints();
				}
			}, 1000);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Window features must be requested before setContentView; the custom title layout is then
        // set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.taxi_waehlen);
		
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
		        		
		mListAdapter = new MyListAdapter();
		
		waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
		waehlenLV.setAdapter(mListAdapter);
		
		waehlenLV.setOnItemClickListener(this);
		
   		// The map only displays: zoom controls, multitouch and clicks are all off.
   		mMap= (MapView)findViewById(R.id.mymap2);        		
   		
   		mMap.setBuiltInZoomControls(false);
   		mMap.setMultiTouchControls(false);
   		mMap.setClickable(false);
   		
   		mResourceProxy = new ResourceProxyImpl(this.getApplicationContext());
   		// Add Single Marker
   		Drawable icon = this.getResources().getDrawable(R.drawable.map_dot);
   		// Overlays are drawn in list order, so this overlay and the route path come first and the
   		// markers added later are drawn over them.
   		overlay = new MyOverlay(icon, mResourceProxy);
   		mMap.getOverlays().add(overlay);
   		    
   		// The path paint is replaced by a 4-pixel blue stroke.
   		pathoverlay = new PathOverlay(getResources().getColor(R.color.blue), this);
   		Paint paint = new Paint();
   		paint.setColor(getResources().getColor(R.color.blue));
   		paint.setStrokeWidth(4);
   		paint.setStyle(Paint.Style.STROKE);
   		pathoverlay.setPaint(paint);
   		mMap.getOverlays().add(pathoverlay);
   		
   		mMap.setTileSource(TileSourceFactory.MAPQUESTOSM);
   		mMap.getController().setZoom(14);
   		
   		
   		// define an OSM Layer to store all Places
   		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
   		
   		// Single taps on a marker return true and long presses false; onTouchEvent returns false,
   		// so map touches are not taken by this overlay.
   		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {        		 
        	public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }
               
        	public boolean onItemLongPress(final int index, final OverlayItem item) {
                return false;
            }
        },mResourceProxy) {

        	@Override
            public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
                return false;
            }
        };        		
		
        mMap.getOverlays().add(mMyLocationOverlay);
		
	 	       
       	// The route is drawn only when both markers were placed; with the start hidden, the &&
       	// skips redrawTargetPosition, so the target marker is not drawn either.
       	if(redrawStartPosition() && redrawTargetPosition()){
       		
       		redrawRoute();
		
       	}
       	
       	
       	// The own-position marker is added whatever the coordinates are.
       	redrawOwnPosition();
				       				       	
        // The taxi position starts at the current location, so zoomAroundLocations spans start and
        // current location until the first accepted response arrives.
        DataManager.followTaxiLatitude = TaxiApplication.currentLocation.latitude;
        DataManager.followTaxiLongitude = TaxiApplication.currentLocation.longitude;        
       	
       	MapController mapControl;

   		mapControl = mMap.getController();
   		mapControl.setCenter(new GeoPoint(TaxiApplication.currentLocation.latitude,TaxiApplication.currentLocation.longitude));
       	mMap.invalidate();
       	
       	

		// Both call buttons and the phone text stay hidden until a driver or a station phone is
		// known.
		Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
		phoneBT.setOnClickListener(this);
		phoneBT.setVisibility(View.INVISIBLE);
		
		
		Button callDriver = (Button) findViewById(R.id.wbtnCallDriver);
		callDriver.setOnClickListener(this);		
		callDriver.setVisibility(View.INVISIBLE);
		

		TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
		phoneTV.setVisibility(View.INVISIBLE);
		
		ScrollView sv = (ScrollView) findViewById(R.id.waehlen_scroll);
		
		sv.setHorizontalScrollBarEnabled(false);
		sv.setVerticalScrollBarEnabled(false);
		
		sv.setSmoothScrollingEnabled(true);
		
		// Registered on the application context and unregistered in onDestroy on the same context;
		// mFinishReceiver is already set by its field initializer when onCreate runs.
		IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);		
        getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
	}
	
	/**
	 * Adds a start marker when neither start coordinate equals its hide value and returns true in
	 * that case. Each call adds a new item and leaves earlier ones in place; the marker is set on
	 * the item after it was added, which works because the overlay keeps the same object.
	 */
	public boolean redrawStartPosition(){

    	boolean ret = false;
		if((mMyLocationOverlay != null)
				&& (DataManager.startLatitude != DataManager.HIDEPOSLAT) 
				&& (DataManager.startLongitude != DataManager.HIDEPOSLNG)
				&& (DataManager.startLatitude != DataManager.HIDEPOSLAT) 
				&& (DataManager.startLongitude != DataManager.HIDEPOSLNG)){
    
    		OverlayItem startMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(DataManager.startLatitude,DataManager.startLongitude));
   	        Bitmap startbmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.start3); 
   	        int xpos =startbmp.getHeight();
   	        int ypos = startbmp.getWidth();
   	        
   	        BitmapDrawable startdrawable = new BitmapDrawable(startbmp);
   	        
 			mMyLocationOverlay.addItem(startMarker);
			
			startMarker.setMarker(startdrawable);
			
			ret = true;
		}
    	
    	return ret;
    	
    }
    
/**
 * Same as redrawStartPosition for the target coordinates and target icon; returns true when the
 * marker was added.
 */
public boolean redrawTargetPosition(){
    	
    	boolean ret = false;   	
    	    	
    	if((mMyLocationOverlay != null)
				&& (DataManager.targetLatitude != DataManager.HIDEPOSLAT) 
				&& (DataManager.targetLongitude != DataManager.HIDEPOSLNG)
				&& (DataManager.targetLatitude != DataManager.HIDEPOSLAT) 
				&& (DataManager.targetLongitude != DataManager.HIDEPOSLNG)){
        								
    		OverlayItem targetMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(DataManager.targetLatitude,DataManager.targetLongitude));
	        Bitmap targetbmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.ziel3); 
	        int ypos = targetbmp.getHeight();
	        int xpos = targetbmp.getWidth();
	        
	        BitmapDrawable startdrawable = new BitmapDrawable(targetbmp);
	        
			mMyLocationOverlay.addItem(targetMarker);
			
			targetMarker.setMarker(startdrawable);
			
			ret = true;
		}
    	
    	
    	return ret;
    	
    }
    
	/**
	 * Replaces the path with every point of DataManager.routePoints in order; a null or empty list
	 * leaves the current path as it is.
	 */
	public void drawRoute(){

		if(DataManager.routePoints != null && DataManager.routePoints.size()>0){					
			
			pathoverlay.clearPath();

			for (int i = 0; i < DataManager.routePoints.size(); i++) {

				DataManager.CPoint pt = DataManager.routePoints.get(i);
				
				GeoPoint gp = new GeoPoint(pt.latitude, pt.longitude);
				pathoverlay.addPoint(gp);
				      					
			}
           	
			mMap.invalidate();

		}

	}
    
    public void redrawRoute(){
    	
    	drawRoute();
 
    }
    
    /**
     * Places the person icon at DataManager's own position; the coordinates are not checked
     * against the hide values.
     */
    public void redrawOwnPosition(){
    	double lat = DataManager.ownLatitude;
    	double lon = DataManager.ownLongitude;
    	
		OverlayItem ownPositionMarker = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(lat,lon));
        Bitmap ownposbmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.yellowperson); 
        int ypos = ownposbmp.getHeight();
        int xpos = ownposbmp.getWidth();        
        
        BitmapDrawable ownposdrawable = new BitmapDrawable(ownposbmp);
        
		mMyLocationOverlay.addItem(ownPositionMarker);
		
		ownPositionMarker.setMarker(ownposdrawable);
    	
    }
    
    /**
     * Replaces the taxi marker with one at the latest follow coordinates, then refits the map.
     * Callers store the new coordinates in DataManager first. index stops at 10, so ten updates
     * after acceptance the counter stays there.
     */
    private void updateFollowTaxi(){
    	if(index<10)index++;
    	
    	double x = diffLong *index;
    	double y = diffLat *index;

    	  
    	if(mMyLocationOverlay !=null){
					
			// Removing the old item first keeps a single taxi marker on the overlay.
			if(taxiitem != null){
				mMyLocationOverlay.removeItem(taxiitem);
				taxiitem = null;				
			}
			
			double lat=DataManager.followTaxiLatitude;
			double longi = DataManager.followTaxiLongitude;
				
			taxiitem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(lat,longi));        						
			Bitmap taxibmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.followtaxi);        						
			int ypos = taxibmp.getHeight();
			int xpos = taxibmp.getWidth();
		        
			BitmapDrawable taxidrawable = new BitmapDrawable(taxibmp);
			taxiitem.setMarker(taxidrawable);
					
			mMyLocationOverlay.addItem(taxiitem);					      
					    		
			mMap.invalidate();   
				
			zoomAroundLocations();
    	}
    	
    }
    
    /**
     * Takes the taxi off the map, goes back to zoom 14, clears the route path, hides the phone
     * button and text, and drops DataManager.followTaxi.
     */
    private void hideFollowTaxi(){
    	//	hide the taxi        				
		if(taxiitem != null){
			mMyLocationOverlay.removeItem(taxiitem);
			taxiitem = null;
		}
		mMap.getController().setZoom(14);
		pathoverlay.clearPath();
		
		Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
		phoneBT.setVisibility(View.INVISIBLE);
		TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
		phoneTV.setVisibility(View.INVISIBLE);
		DataManager.followTaxi = null;    	
    }

    /**
     * Fits the map around two points: the start, or the current location if the start is hidden,
     * and the taxi. Their bounds are taken in microdegrees, the map zooms to twice that span and
     * centres on the midpoint. Example: latitudes 50.000000 and 50.010000 give 50000000 and
     * 50010000, a span of 10000 that is doubled to 20000, or 0.02 degrees.
     */
    public void zoomAroundLocations(){
    	
		double x = diffLong *index;
    	double y = diffLat *index;
    	Location l1 = new Location("");
    	
    	// Only when both start coordinates differ from the hide values is the start used;
    	// otherwise the current location stands in for it.
    	if(DataManager.startLatitude != DataManager.HIDEPOSLAT && DataManager.startLongitude != DataManager.HIDEPOSLNG){
    		l1.setLongitude(DataManager.startLongitude);
    		l1.setLatitude(DataManager.startLatitude);
    	}else{
    		
    		l1.setLongitude(TaxiApplication.currentLocation.longitude);
    		l1.setLatitude(TaxiApplication.currentLocation.latitude);
    	}
    	
    	Location l2 = new Location("");
    	l2.setLongitude(DataManager.followTaxiLongitude);
    	l2.setLatitude(DataManager.followTaxiLatitude);
    	
    	 MapController mapControl;

    		mapControl = mMap.getController();
    		
    	       GeoPoint gp1;
    	       GeoPoint gp2;
    	      
    	       gp1 = new GeoPoint(l1.getLatitude(), l1.getLongitude());
    	       gp2 = new GeoPoint(l2.getLatitude(), l2.getLongitude());
    	        
    	  		// Extreme starting values, so the first point sets both the minimum and the
    	  		// maximum.
    	  		int minLatitude = Integer.MAX_VALUE; 
    	  		int maxLatitude = Integer.MIN_VALUE; 
    	    
    	        int minLongitude = Integer.MAX_VALUE; 
    	        int maxLongitude = Integer.MIN_VALUE ;
    	        
    	        ArrayList<GeoPoint> geolist = new ArrayList<GeoPoint>();
    	        geolist.add(gp1);
    	        geolist.add(gp2);
    	        // Find the boundaries of the item set
    	        for (GeoPoint item : geolist)
    	          {
    	            int lat = item.getLatitudeE6(); 
    	            int lon = item.getLongitudeE6(); 

    	            maxLatitude = Math.max(lat, maxLatitude); 
    	            minLatitude = Math.min(lat, minLatitude); 
    	            maxLongitude = Math.max(lon, maxLongitude); 
    	            minLongitude = Math.min(lon, minLongitude); 
    	          } 
    	        
    	        // At zoom 16 or closer the span step is skipped and the map is only recentred.
    	        if (mMap.getZoomLevel() < 16)
    	        	mapControl.zoomToSpan(Math.abs(maxLatitude - minLatitude)*2, Math.abs(maxLongitude - minLongitude)*2);    	              
    	           
    	        GeoPoint gpCenter = null;
    	        
    	        gpCenter = GeoPoint.fromCenterBetween(gp1, gp2);
    	        
    	        mapControl.setCenter(gpCenter);	        
    	
    }
    

	/**
	 * Back restores the main layout and hides the ticker. Before a taxi is found it shows the
	 * readiness dialog and consumes the key, so the activity stays open; after a taxi was found it
	 * clears the taxi state, starts the splash activity and lets the default back handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			// Hide the ticker view and show the rest of main-layout
			Log.d(TAG_WAEHLEN,"finish all activities");
			
			hideTickerView();
				
			// redraw main		
			TableLayout tMain = (TableLayout)findViewById(R.id.TableLayout01);
			tMain.setVisibility(View.VISIBLE);
			TextView tBlack = (TextView)findViewById(R.id.abholort_strasse_background);
			tBlack.setVisibility(View.VISIBLE);
			LinearLayout lOut = (LinearLayout)findViewById(R.id.LinearLayout02);
			lOut.setVisibility(View.INVISIBLE);
			
			
			// No driver yet: the user chooses whether the service keeps running after this screen.
			if(!DataManager.taxiFound){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
			     .setTitle(R.string.TITLE_READINESS)
			     .setCancelable(false);
				
				// Keeps the service running, sets flagPolling to 1 so the next screen shows the
				// please-wait text, and broadcasts FINISHSPLASH.
				DialogInterface.OnClickListener serviceOnListener = new DialogInterface.OnClickListener() {			
					
					public void onClick(DialogInterface dialog, int id) {
						
						Log.d(TAG_WAEHLEN,"service stays on");
						dialog.dismiss();
						TaxiApplication.flagPolling = 1;
						Intent finishIntent = new Intent(ACTION_FINISHSPLASH);			
						getApplicationContext().sendBroadcast(finishIntent);	
						
					}
				};				 
				
				// Same as the listener above, but stops the service first.
				DialogInterface.OnClickListener serviceOffListener = new DialogInterface.OnClickListener() {
			
					
					public void onClick(DialogInterface dialog, int id) {
						
						Log.d(TAG_WAEHLEN,"service stays off");
						forceTaxiServiceStop();
						dialog.dismiss();
						TaxiApplication.flagPolling = 1;
						Intent finishIntent = new Intent(ACTION_FINISHSPLASH);			
						getApplicationContext().sendBroadcast(finishIntent);
					}
				};
				
				// any account on the device counts as push-enabled
				boolean c2dEnabled = false;
				// Accounts are only queried from API level 8 on; on older devices the yes/no
				// dialog is always shown.
				if(TaxiApplication.currentapiVersion >= 8){
				
					AccountManager manager= (AccountManager) getSystemService(ACCOUNT_SERVICE);
					Account[] list = manager.getAccounts();
					if(list != null && list.length > 0)
						c2dEnabled = true;							
				}
				
				// With an account there is only an OK button, which keeps the service on; without
				// one, "yes please" keeps it on and "no thanks" stops it.
				if(c2dEnabled)
					
					builder.setMessage(R.string.MESSAGE_SIMPLEALARMREADY)
				.setPositiveButton(R.string.Button_OK, serviceOnListener)				

				.show();
				
				else
					builder.setMessage(R.string.MESSAGE_ALARMIFREADY)
					.setNegativeButton(R.string.Button_YesPlease, serviceOnListener)
					.setPositiveButton(R.string.Button_NoThanks, serviceOffListener)				
					
					.show();
				
				return true;							
			}
			
			// Cleared so that a later onResume does not restore the driver view.
			DataManager.taxiFound = false;						
			DataManager.followTaxi = null;					
			DataManager.followTaxiToken = null;
					
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			myApplication.doStartSplashActivity();
					
		}
		
		return super.onKeyDown(keyCode,event);
	}

	
	
	public void forceTaxiServiceStop(){
		
		Log.d(TAG_WAEHLEN,"forceTaxiServiceStop");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.forceStopService();
		
	}
	
	
	
	/**
	 * Hands this activity to the application, which runs the request-status poll.
	 */
	private void doStartGetTaxis() {		
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);	    		
		myApplication.startGetTaxis(this);
		
	}
	
	/**
	 * Hands this activity to the application, which runs the poll for the accepted taxi's
	 * position.
	 */
	private void doStartGetFollowTaxis() {		
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);	    		
		myApplication.startRequestFollowTaxi(this);
		
	}
	
	/**
	 * Reads a follow-poll response. For an accepted job it moves the taxi marker and polls again
	 * in 5 seconds until the job is done or the coordinates are missing. An error, a rejection or
	 * a missing provider list leads to the info dialog. A null response only deletes the request
	 * token and posts nothing further.
	 */
	public void handleGetFollowTaxis(TaxiButtonResponse response) {
		
		if(response !=null){
			
			if(response.polling != null){
				String status = response.polling.status;
				String jobstatus="";
				String message = response.message;

				
                /*
                 * Check status
                 */			
				if (status.equals("ok")) {
					if(response.polling.jobs !=null && response.polling.jobs.size()>0
							 ){
						jobstatus = response.polling.jobs.get(0).jobstatus;
						
						// Without providers the status becomes "error", which sends this response
						// into the dialog branch below.
						if((response.polling.jobs.get(0).providers !=null )){
						
							if ((jobstatus != null)
									&& (jobstatus.equals("accepted"))){
														
								if((response.polling.jobs.get(0).providers.get(0).longitude !=null )
										&& (response.polling.jobs.get(0).providers.get(0).latitude !=null)){
									
									
									// Coordinates come as text; a value that is not a number
									// throws NumberFormatException out of this method.
									double longitude = Double.parseDouble(response.polling.jobs.get(0).providers.get(0).longitude);
									double latitude = Double.parseDouble(response.polling.jobs.get(0).providers.get(0).latitude);
									
									DataManager.followTaxiLatitude = latitude;
		                    		DataManager.followTaxiLongitude = longitude;
								}else{
		                    		DataManager.followTaxiToken = null;
		                    	}
								
								  // done "1" ends following even when coordinates were given.
								  if(response.polling.jobs.get(0).done !=null)
                    			  {
                    				  if(response.polling.jobs.get(0).done.equals("1")){
                    					  
                    					  DataManager.followTaxiToken = null;   
                    					  
                    				  }              				  
                    			  }
				               	
				                // A kept token means another follow poll in 5 seconds; a cleared
				                // one removes the taxi and ends the chain.
				                if(DataManager.followTaxiToken != null){
				                	updateFollowTaxi();
				                	if(handler != null){ 
				            			handler.postDelayed(new Runnable() {				
				            				public void run() {					
				            					doStartGetFollowTaxis();
				            				}
				            			}, 5000);// 5 seconds
				            		}
				                	  
				                }else{
				                	hideFollowTaxi();
				                } 
							}
						
						}else{
							status = new String("error");
		            			new String("No job");
								
						}
						
					}
						
				}
				
				// An explicit null job status is treated as an error. With status "ok" but no
				// jobs, jobstatus stays empty, neither branch runs and no further poll is posted.
				if(jobstatus == null){
					jobstatus= new String("error");
				}
				
				if (status.equals("error")||(jobstatus.equals("rejected"))||(jobstatus.equals("error"))) {
					
					// Copied before deleteRequestToken below, so the alternatives URL still has
					// the token.
					tmptoken = new String(""+DataManager.token);
					
					if(response.polling.jobs !=null && response.polling.jobs.size()>0 && response.polling.jobs.get(0) !=null){
						if(response.polling.jobs.get(0).showalts !=null){
							
							if(response.polling.jobs.get(0).showalts.equals("1"))
								showalts=true;
						}
					}
					
					DataManager.deleteRequestToken(this);
					
					// message
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
				     .setTitle(R.string.DialogTitle_Info)
				     .setCancelable(true);
					
					TaxiApplication.flagPolling = 0;
					
					// The default message is the driver's phone followed by a fixed question, or
					// empty; a job message replaces it unless the status is "error".
					String message1 = new String("");
					if(DataManager.followTaxi != null && DataManager.followTaxi.get("phone") != null){
						message1 += DataManager.followTaxi.get("phone") + " anrufen?";
					}
					builder.setMessage(message1);
					
					if(!status.equals("error")){
						if(response.polling.jobs !=null && response.polling.jobs.size()>0 && response.polling.jobs.get(0) !=null){
							if(response.polling.jobs.get(0).message !=null){
								String newmessage = response.polling.jobs.get(0).message;
								builder.setMessage(newmessage);
							}
						}
					}
					
					// showalts opens the phone list; otherwise a known station phone is called,
					// and without one the browser searches by the city extra. The screen finishes
					// in every case.
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {			
						
						public void onClick(DialogInterface dialog, int id) {						
							
							if(showalts){								
								openPhoneListActivity();
								
							}else{
								
								if(DataManager.strPhone !=null && DataManager.strPhone.length() >0){
									
									zentraleAnrufen();
									
								}else{							
									String city = getIntent().getStringExtra(PARAM_CITY);
									
									final StringBuilder sb = new StringBuilder( 100 ) ;
									sb.append( getText( R.string.TaxiSearch_Url_part1 ) );
									sb.append( Uri.encode( city ) );
									sb.append( getText(R.string.TaxiSearch_Url_part2 ));

									Uri taxiZentraleUri = Uri.parse( sb.toString() );
									// Marks the coming pause as caused by an external activity.
									setHomeExitFlagToFalse("TaxiWaehlen  Nach anderen Zentralen im Internetsuchen");						
									startActivity( new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
									
								}
								
							}
							dialog.dismiss();
							finish();							
						}
					};
					// Cancel goes back to the splash activity; a cancel with the back key below
					// only finishes this screen.
					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				/*
				 * Cancel-Button-Handler
				 */
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);							
							finish();
						}
					};
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
				/*				
				 * Back-Button-Handler
				 */
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							finish();
						}
					};
					
					builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
						// Show "Call taxi centre" button
					.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
					.setOnCancelListener(backKeyListener).show();
				}
				
			}
			else{

				// A response without polling data schedules the request-status poll, not another
				// follow poll.
				if(handler != null){ 
					handler.postDelayed(new Runnable() {				
						public void run() {					
							doStartGetTaxis();
						}
					}, 5000);// 5 seconds
				}
			}			
		}else{
			DataManager.deleteRequestToken(this);
		}	

		
	}
	
	/**
	 * Clears the exit flag before starting another activity; onPause reads it and then sets it
	 * back to true.
	 */
	public void setHomeExitFlagToFalse(String reason){
		
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		
		// set HomeExitFlag to false, because we will start an "external" activity
		// which return to our app
		myApp.setExitBecauseHomeWasPressedFlag(false,reason);
		
	}
	
	/**
	 * Opens the alternatives page for the saved token in the browser; for token "abc" the address
	 * is strBaseUrl followed by "jobs/abc/alt".
	 */
	public void openPhoneListActivity(){
		
		if(tmptoken != null){

    		String url;				    		
    		url = DataManager.strBaseUrl +"jobs/" +tmptoken+"/alt";

    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			setHomeExitFlagToFalse("TaxiWaehlen Telefonliste oeffnen");						
			startActivity(i);	    
			
		}
	}
	
	/**
	 * Reads a request-status response. Pending and other open states show the ticker and poll
	 * again in 5 seconds. "accepted" stores the driver, starts the follow poll and switches to the
	 * driver view. "error" or "rejected" delete the token and show a dialog. A null response only
	 * deletes the token, and a response without polling data is retried after 5 seconds.
	 */
	public void handleGetTaxis(TaxiButtonResponse response) {
		
		String tmp="";
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		if(response !=null){
			
			if(response.polling != null){
				String status = response.polling.status;
				String jobstatus="";
				String message = response.message;
				String ticker = response.ticker;

				
				/*
				 * Check status
				 */
				if (status.equals("ok")) {
					if(response.polling.jobs !=null && response.polling.jobs.size()>0
							 ){
						jobstatus = response.polling.jobs.get(0).jobstatus;
						
						// The notice text tells whether the server listed any providers for the
						// job.
						if(response.polling.jobs.get(0).providers ==null){
							
							// text 
							
							TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);							
							tmp = String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));
							tv.setText(tmp);
							
							
						}else{
							// text
							
							TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);							
							tmp = String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));
							tv.setText(tmp);
							
							
						}
						
						// The please-wait text from the readiness dialog overrides the notice
						// while flagPolling is 1.
						if(TaxiApplication.flagPolling ==1){							
							TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);			    	
					    	tv.setText(R.string.NOTICE_PLEASEWAIT);
						}   
						
						// While paused the response is dropped here, accepted and rejected ones
						// included; onResume polls again.
						if(handler == null)
							return;
						

						if (jobstatus != null){
							ScrollView sv = (ScrollView) findViewById(R.id.waehlen_scroll);
							TextView header = (TextView) findViewById(R.id.waehlen_messageheader);
							ImageView v = (ImageView) findViewById(R.id.waehlen_messageview);
							
							// Every job status other than these three keeps the poll going; only
							// "pending" also shows the ticker.
							if(!jobstatus.equals("error") && !jobstatus.equals("accepted") && !jobstatus.equals("rejected")){
								// im Zweifelsfall so lange versuchen bis es endgueltig error, rejected oder accepted gibt
								if(jobstatus.equals("pending")){
									if(sv.getVisibility() == View.INVISIBLE){
										sv.setVisibility(View.VISIBLE);
									}
									if(header.getVisibility() == View.INVISIBLE){
										header.setVisibility(View.VISIBLE);
									}
									if(v.getVisibility() == View.INVISIBLE){
										v.setVisibility(View.VISIBLE);
									}
									// Starts the dots chain only when no label exists, so there is
									// one chain at a time.
									if(pointlabel == null){
										updatePoints();
									}
									if(ticker != null && ticker.length() > 0){
										updateMessages(ticker);
									}
								}
								
								if(handler != null){ 
									handler.postDelayed(new Runnable() {				
										public void run() {					
											doStartGetTaxis();
										}
									}, 5000);// 5 seconds
								}
								return;
							}
							
							// A final status hides the ticker; with tickerviewVisible false the
							// dots chain stops at its next tick.
							if(sv.getVisibility() == View.VISIBLE){						
			    				sv.setVisibility(View.INVISIBLE);
			    			}
			    			if(header.getVisibility()==View.VISIBLE){
			    				header.setVisibility(View.INVISIBLE);
			    			}
			    			if(v.getVisibility()==View.VISIBLE){
			    				v.setVisibility(View.INVISIBLE);
			    			}
			    			
			    			
			    			pointlabel = null;
			    			
			    			DataManager.tickerviewVisible = false;
						}
						
						View progress =findViewById(R.id.Taxi_waehlen_progress);
						if(progress != null){
							progress .setVisibility(View.GONE);
						}
						
						if ((jobstatus != null)
								&& (jobstatus.equals("accepted"))){
							
                    		TaxiApplication.blockJobsFlag = false;
                					
							// Only the first provider is read.
							if((response.polling.jobs.get(0).providers.get(0).longitude !=null )
									&& (response.polling.jobs.get(0).providers.get(0).latitude !=null)){
								
								
								double longitude = Double.parseDouble(response.polling.jobs.get(0).providers.get(0).longitude);
								double latitude = Double.parseDouble(response.polling.jobs.get(0).providers.get(0).latitude);
								
								// The request token becomes the follow token, which keeps the
								// follow poll going until it is cleared.
								DataManager.followTaxiToken = DataManager.token;
								DataManager.followTaxiLatitude = latitude;
		                    	DataManager.followTaxiLongitude = longitude;
		                    	
		                    	 // Example: current longitude 10.00 and taxi longitude 10.05 give
		                    	 // betragX -0.05 and diffLong -0.005.
		                    	 double betragX = TaxiApplication.currentLocation.longitude - DataManager.followTaxiLongitude;
		                         double betragY = TaxiApplication.currentLocation.latitude - DataManager.followTaxiLatitude;
		                         diffLong = betragX/10;
		                         diffLat = betragY/10;		                         
		                         index =0;                         
		                    	                    	
							}else{
		                    	DataManager.followTaxiToken = null;
		                    }
							
							// Lets onResume restore the driver view and makes the back key leave
							// without the readiness dialog.
							DataManager.taxiFound = true;														
							
							  if(response.polling.jobs.get(0).done !=null)
                			  {
                				  if(response.polling.jobs.get(0).done.equals("1")){
                					  
                					  DataManager.followTaxiToken = null;   
                					  
                				  }              				  
                			  }			               	
			               
			                if(DataManager.followTaxiToken != null){
			                	updateFollowTaxi();
			                	if(handler != null){ 
			            			handler.postDelayed(new Runnable() {				
			            				public void run() {					
			            					doStartGetFollowTaxis();
			            				}
			            			}, 5000);// 5 seconds
			            		}
			                	  
			                }else{
			                	hideFollowTaxi();
			                }
			                /*
			                 *  Taxi gefunden, loesche Anfrage Token
			                 */
			                DataManager.deleteRequestToken(this);
                    		/*
					         *  Erzeuge einen Store.Taxi
					         *  
					         */
                    		
                    		Store.Taxi callTaxi = new Store.Taxi();
	            			
	        				callTaxi.nickId = "";
	        				callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
	        				callTaxi.phone =  response.polling.jobs.get(0).providers.get(0).phone;
	        				callTaxi.icon  = response.polling.jobs.get(0).providers.get(0).icon;
	        				callTaxi.motto = response.polling.jobs.get(0).providers.get(0).motto;
	        				// Driver phone first, then the station phone; with neither the call
	        				// button and text are hidden.
	        				if (callTaxi != null && callTaxi.phone !=null && callTaxi.phone.length() > 0) {
								
								Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
								phoneBT.setVisibility(View.VISIBLE);
								
								String phonetext = getResources().getString(R.string.Title_CallDriver);
								phonetext +=  ": "+ callTaxi.phone;
								TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
								phoneTV.setText(phonetext);
								phoneTV.setVisibility(View.VISIBLE);
								
							}else{// stations Phone
								if(DataManager.strPhone !=null && DataManager.strPhone.length() >0){

									Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
									phoneBT.setVisibility(View.VISIBLE);
									
									String phonetext = getResources().getString(R.string.Title_CallStation);
									phonetext +=  ": "+ DataManager.strPhone;
									TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
									phoneTV.setText(phonetext);
									phoneTV.setVisibility(View.VISIBLE);
								}else{							
									Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
									phoneBT.setVisibility(View.INVISIBLE);
									TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
									phoneTV.setVisibility(View.INVISIBLE);
								}
								
							}
	        				// define a startime
	        				long time = System.currentTimeMillis(); 
	        				time = getIntent().getLongExtra(PARAM_TIME, time);  			
	        				callTaxi.lastTour = new Date(time); 				
	        				
	        				Log.d(TAG, "LastTour: " + callTaxi.lastTour);	        				
	        				
                    		// The map gets the license plate as well and is kept as
                    		// DataManager.followTaxi, which prepareSuccessScreenOrTickerView reads
                    		// on a later resume.
                    		Map<String, String> taximap = myApplication.convertCallTaxiToHashMap(callTaxi);
                    		taximap.put("licenseplate",response.polling.jobs.get(0).providers.get(0).licenseplate);
                    		DataManager.followTaxi = taximap;
                    		
                    		myApplication.showAcceptedDialogue(this,taximap);					        				
	        				
	        				showDriverView(taximap);	        				
	        				
	        				TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);							
							tmp = String.format("" + getText(R.string.Alert_SelectTaxiConfirmation_Message_Short),
									callTaxi.nickName);
							tv.setText(tmp);					
		                	
		                    // Returns without reposting doStartGetTaxis; from here on only the
		                    // follow poll runs.
		                    TaxiApplication.flagPolling = 0;
		                    return;
						}
						
					}
											
				}	
				/*
				 * Falls jobstatus explizit nicht gesetzt war, setzte error, damit wir in die Behandlung unten hineinlaufen
				 */
				if(jobstatus == null){
            		
            			jobstatus= new String("error");            			
				}
				
				// Same handling as in handleGetFollowTaxis, with a phone-list message and button
				// when showalts is set, and blockJobsFlag cleared as well.
				if (status.equals("error")||(jobstatus.equals("rejected"))||(jobstatus.equals("error"))) {
					
                    TaxiApplication.blockJobsFlag = false;
					
					tmptoken = new String(""+DataManager.token);
					
                    if(response.polling.jobs !=null && response.polling.jobs.size()>0 && response.polling.jobs.get(0) !=null){
        				if(response.polling.jobs.get(0).showalts !=null){
        					
        					if(response.polling.jobs.get(0).showalts.equals("1"))
        						showalts=true;
        				}
        			}

                    DataManager.deleteRequestToken(this);// we can end that request
					
					// message
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
				     .setTitle(R.string.DialogTitle_Info)
				     .setCancelable(true);
					
					TaxiApplication.flagPolling = 0;
					
					if(showalts){
						String message1 = getString(R.string.Message_PhoneList);
						builder.setMessage(message1);
					}else{
						String message1 = new String("");
						if(DataManager.followTaxi != null && DataManager.followTaxi.get("phone") != null){
							String callnumber = getResources().getString(R.string.CallNumber);
							message1 += DataManager.followTaxi.get("phone") + callnumber;
						}
						builder.setMessage(message1);
						
						if(!status.equals("error")){
							//display rejected text
							if(response.polling.jobs !=null && response.polling.jobs.size()>0 && response.polling.jobs.get(0) !=null){
								if(response.polling.jobs.get(0).message !=null){
									String newmessage = response.polling.jobs.get(0).message;
									
									builder.setMessage(newmessage);
								}	
							}
						}
					}
					
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {			
						
						public void onClick(DialogInterface dialog, int id) {						
							
							
							if(showalts){								
								openPhoneListActivity();
								
							}else{
								
								if(DataManager.strPhone !=null && DataManager.strPhone.length() >0){
									
									zentraleAnrufen();

								}else{							
									String city = getIntent().getStringExtra(PARAM_CITY);
									
									final StringBuilder sb = new StringBuilder( 100 ) ;
									sb.append( getText( R.string.TaxiSearch_Url_part1 ) );
									sb.append( Uri.encode( city ) );
									sb.append( getText(R.string.TaxiSearch_Url_part2 ));

									Uri taxiZentraleUri = Uri.parse( sb.toString() );
									setHomeExitFlagToFalse("TaxiWaehlen Zentralen anzeigen");						
									startActivity( new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));

								}
								
							}
							dialog.dismiss();
							finish();							
						}
					};
					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				/*
				 * Cancel-Button-Handler
				 */
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);							
							finish();
						}
					};
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
				/*				
				 * Back-Button-Handler
				 */
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							finish();
						}
					};					
					
					if(showalts){
						builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
							// Show "Phone list" button
						.setPositiveButton(R.string.Button_PhoneList, taxiWebViewListener)
						.setOnCancelListener(backKeyListener).show();
					}else{
						builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
							// Show "Call taxi centre" button
						.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
						.setOnCancelListener(backKeyListener).show();
					}
					
				}
			}else{

				if(handler != null){ 
					handler.postDelayed(new Runnable() {				
						public void run() {					
							doStartGetTaxis();
						}
					}, 5000);// 5 seconds
				}
			}			
		}else{
			DataManager.deleteRequestToken(this);
		}	

		
	}
	
	/**
	 * Hides the scroll view, header and image, stops the dots by setting tickerviewVisible to
	 * false, and removes every ticker row.
	 */
	public void hideTickerView(){
		
		ScrollView sv = (ScrollView) findViewById(R.id.waehlen_scroll);
		TextView header = (TextView) findViewById(R.id.waehlen_messageheader);
		ImageView v = (ImageView) findViewById(R.id.waehlen_messageview);
		LinearLayout contentlayout;		
		contentlayout = (LinearLayout) findViewById(R.id.waehlen_content);
		
		if(sv.getVisibility() == View.VISIBLE){						
			sv.setVisibility(View.INVISIBLE);
		}
		if(header.getVisibility()==View.VISIBLE){
			header.setVisibility(View.INVISIBLE);
		}
		if(v.getVisibility()==View.VISIBLE){
			v.setVisibility(View.INVISIBLE);
		}
    	
    	
    	DataManager.tickerviewVisible = false;
    	
    	pointlabel = null;
    	
    	contentlayout.removeAllViews();
		
	}
	
	/**
	 * Rebuilds the success screen from DataManager.followTaxi; without that map nothing changes.
	 * The phone text uses the driver's phone, else the station phone, else nothing is shown.
	 */
	public void prepareSuccessScreenOrTickerView(){
		
		
		if(DataManager.followTaxi !=null){
						    			
			// delete ticker view
			hideTickerView();
			
			// initialize Button for calling driver
			
			if (DataManager.followTaxi != null && DataManager.followTaxi.get("phone") !=null && DataManager.followTaxi.get("phone").length() > 0) {

				Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
				phoneBT.setVisibility(View.VISIBLE);

				String phonetext = getResources().getString(
						R.string.Title_CallDriver);
				phonetext += ": " + DataManager.followTaxi.get("phone");

				TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
				phoneTV.setText(phonetext);
				phoneTV.setVisibility(View.VISIBLE);

			} else {// stations Phone, if we do not have the phone from the
					// followTaxi instance
				if (DataManager.strPhone != null
						&& DataManager.strPhone.length() > 0) {

					Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
					phoneBT.setVisibility(View.VISIBLE);

					String phonetext = getResources().getString(
							R.string.Title_CallStation);
					phonetext += ": " + DataManager.strPhone;
					TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
					phoneTV.setText(phonetext);
					phoneTV.setVisibility(View.VISIBLE);
				} else {
					Button phoneBT = (Button) findViewById(R.id.waehlen_phone);
					phoneBT.setVisibility(View.INVISIBLE);
					TextView phoneTV = (TextView) findViewById(R.id.waehlen_phonetext);
					phoneTV.setVisibility(View.INVISIBLE);
				}

			}
			// switch to driver view here										
			showDriverView(DataManager.followTaxi);
			
			TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
			String message2 = String.format("" + getText(R.string.Alert_SelectTaxiConfirmation_Message_Short),
					DataManager.followTaxi.get("nickName"));
			tv.setText(message2);

		}
		
	}
	
	/**
	 * Swaps the main table for the driver layout and fills in name, the first label and the photo.
	 * A null or empty nickName leaves the name view as it was. The rotating texts are built from
	 * the application's current driver request, not from the taxi map passed in.
	 */
	public void showDriverView(Map<String,String> taxi){
		
		TableLayout tl = (TableLayout)findViewById(R.id.TableLayout01);
		tl.setVisibility(View.INVISIBLE);
		TextView blackTV = (TextView)findViewById(R.id.abholort_strasse_background);
		blackTV.setVisibility(View.INVISIBLE);
		

		Log.d(TAG,"showDriverView (withTaxi)");
		
		RelativeLayout driveransicht = (RelativeLayout)findViewById(R.id.wDriverAnsicht);
		driveransicht.setVisibility(View.VISIBLE);
		Button callDriver = (Button) findViewById(R.id.wbtnCallDriver);		
		callDriver.setVisibility(View.VISIBLE);		
		TextView txtDrivername = (TextView)findViewById(R.id.wDrivername);
		TextView txtLabel1 = (TextView)findViewById(R.id.wTextLabel1);
		TextView txtLabel2 = (TextView)findViewById(R.id.wTextLabel2);
		ImageView fotoView = (ImageView)findViewById(R.id.wImageIcon);
		//Fill values
		if(taxi.get("nickName") != null && taxi.get("nickName").length() >0){
			txtDrivername.setText(taxi.get("nickName"));
		}
		txtLabel1.setVisibility(View.VISIBLE);
		txtLabel1.setText(getText(R.string.Message_ShortConfirmation));
		txtLabel2.setVisibility(View.INVISIBLE);  
		
		// Texte verarbeiten
		prepareArrayForDriverViewTexts();
		
		chooseNextLabelContent();
		
		// set foto
		ImageLoader il = new ImageLoader();		
		// The photo is loaded off the UI thread from the "icon" value.
		il.fetchDrawableOnThread(taxi.get("icon"),fotoView);
		
	}
	
	
	
	/**
	 * Rebuilds the rotation list: the short confirmation, then the motto when one is set; the
	 * index goes back to 0.
	 */
	private void prepareArrayForDriverViewTexts(){
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);	    		    		
		Map<String,String> taxi = myApplication.getActualDriverRequest();
		
		
		// Removing the list from itself empties it.
		driverViewTexts.removeAll(driverViewTexts);
		
		String text1 = (String)this.getText(R.string.Message_ShortConfirmation);
		driverViewTexts.add(text1);
		if(taxi != null){
			if(taxi.get("motto") != null && taxi.get("motto").length() >0)
				driverViewTexts.add(taxi.get("motto"));
		}
		
		indexOnDriverViewTexts = 0;
		
	}
	
	/**
	 * Writes the next text into the label that is hidden now and starts the swap 2 seconds later;
	 * the swap's animation end calls this again, so the texts keep rotating every 2.5 seconds
	 * until handler is null. With one text, that is without a motto, nothing rotates. Example with
	 * two: index 0 becomes 1 and the motto goes into label 2; next time 2 wraps to 0 and the
	 * confirmation goes into label 1.
	 */
	public void chooseNextLabelContent(){
		Log.d(TAG,"chooseNextLabelContent");
		
		if(driverViewTexts.size()> 1){
		
			if(nextActiveLabel == 2){
				TextView txtLabel2 = (TextView)findViewById(R.id.wTextLabel2);
				indexOnDriverViewTexts++;
				if(indexOnDriverViewTexts >= driverViewTexts.size())indexOnDriverViewTexts = 0;
				String text = driverViewTexts.get(indexOnDriverViewTexts);
				txtLabel2.setText(text);
				
				if(handler != null){ 
					handler.postDelayed(new Runnable() {				
						public void run() {					
							swapFromLabel1ToLabel2();
						}
					}, 2000);// 2 seconds
				}
			}else if(nextActiveLabel == 1){
				TextView txtLabel1 = (TextView)findViewById(R.id.wTextLabel1);
				indexOnDriverViewTexts++;
				if(indexOnDriverViewTexts >= driverViewTexts.size())indexOnDriverViewTexts = 0;
				String text = driverViewTexts.get(indexOnDriverViewTexts);
				txtLabel1.setText(text);
				if(handler != null){ 
					handler.postDelayed(new Runnable() {				
						public void run() {					
							swapFromLabel2ToLabel1();
						}
					}, 2000);// 2 seconds
				}
			}
		}
		
	}
	
	/**
	 * Label 1 shrinks to nothing toward its top while label 2 grows from its bottom, both over 500
	 * ms; fillAfter keeps the end state. Only label 1's animation end calls
	 * chooseNextLabelContent, so each swap schedules exactly one next step.
	 */
	public void swapFromLabel1ToLabel2(){
		Log.d(TAG,"swapFromLabel1ToLabel2");
		TextView txtLabel1 = (TextView)findViewById(R.id.wTextLabel1);
		TextView txtLabel2 = (TextView)findViewById(R.id.wTextLabel2);
		txtLabel1.setVisibility(View.VISIBLE);
		txtLabel2.setVisibility(View.VISIBLE);
		
		// The collapsed label 1 gets the next text.
		nextActiveLabel = 1;
		
		ScaleAnimation anim1 = new ScaleAnimation(1.0f,1.0f,1.0f,0.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.0f);
		anim1.setDuration(500);
		anim1.setFillAfter(true);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG,"label1 scaledDown");
				chooseNextLabelContent();
			}
		});
		
		ScaleAnimation anim2 = new ScaleAnimation(1.0f,1.0f,0.0f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1.0f);
		anim2.setDuration(500);
		anim2.setFillAfter(true);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG,"label2 scaledDown");
				
			}
		});
		txtLabel1.startAnimation(anim1);
		txtLabel2.startAnimation(anim2);
		
		
	}
	
	/**
	 * The reverse swap: label 1 grows from its bottom while label 2 shrinks toward its top; label
	 * 2 receives the next text, and only label 1's animation end continues the chain.
	 */
	public void swapFromLabel2ToLabel1(){
		Log.d(TAG,"swapFromLabel2ToLabel1");
		TextView txtLabel1 = (TextView)findViewById(R.id.wTextLabel1);
		TextView txtLabel2 = (TextView)findViewById(R.id.wTextLabel2);
		txtLabel1.setVisibility(View.VISIBLE);
		txtLabel2.setVisibility(View.VISIBLE);
		
		nextActiveLabel = 2;
		
		ScaleAnimation anim1 = new ScaleAnimation(1.0f,1.0f,0.0f,1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1.0f);
		anim1.setDuration(500);
		anim1.setFillAfter(true);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG,"label1 scaledDown");
				
				chooseNextLabelContent();
			}
		});
		
		ScaleAnimation anim2 = new ScaleAnimation(1.0f,1.0f,1.0f,0.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.0f);
		anim2.setDuration(500);
		anim2.setFillAfter(true);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
				Log.d(TAG,"label2 scaledDown");
				
			}
		});
		txtLabel1.startAnimation(anim1);
		txtLabel2.startAnimation(anim2);
		
		
	}
	
	/**
	 * Dials the station phone directly, which needs the CALL_PHONE permission; the exit flag is
	 * cleared first so the pause caused by the dialer is recognised.
	 */
	public void zentraleAnrufen(){
		
	  	Intent callIntent = new Intent(Intent.ACTION_CALL);
	    callIntent.setData(Uri.parse("tel:"+DataManager.strPhone));
	    setHomeExitFlagToFalse("TaxiWaehlen Zentrale anrufen");						
		startActivity(callIntent);
	    
	}

	
	public void onItemClick(AdapterView<?> a, View v, int position, long arg3) {
		
	}
	
	/**
	 * Dials the phone of the application's current driver request; without a map or a phone
	 * nothing happens.
	 */
	public void callDriver(){
		/*
		 * Versuche anzurufen
		 */
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		
    	
    	Map<String, String> lasttaxi = myApp.getActualDriverRequest();
    	if(lasttaxi != null && lasttaxi.get("phone") !=null){
    		Intent callIntent = new Intent(Intent.ACTION_CALL);    	
    		callIntent.setData(Uri.parse("tel:" + lasttaxi.get("phone")));
    		myApp.setExitBecauseHomeWasPressedFlag(false,"Waehlen Telefon pressed");
    		startActivity(callIntent);
    	}
		
	}
	
	/**
	 * Asks before calling. It expects getActualDriverRequest to return a map, since get is called
	 * on it without a check.
	 */
	public void showCallDriverDialog(){
		/*
		 * Frage nochmal an
		 */
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		
		
    	Map<String, String> lasttaxi = myApp.getActualDriverRequest();
    	
    	// A driver without a phone is shown with the firm's phone, so the call goes to the firm.
    	final boolean station = lasttaxi.get("phone") == null || lasttaxi.get("phone").length() == 0;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(station ? R.string.Title_CallStation : R.string.Title_CallDriver2);
    	
    	// Create the message
		
    	String message  = getResources().getString(R.string.Message_CallDriver2);
        
    	message +=" "+(station ? DataManager.strPhone : lasttaxi.get("phone"))+" "+getResources().getString(R.string.Message_CallNumber);
    	builder.setMessage(message);
	    
		// Create the call listener
		DialogInterface.OnClickListener callDriverListener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				Log.d("Taxi-eng","callDriverListener");
				if (station) zentraleAnrufen(); else callDriver();

			}
		};
		
		// Create the cancel listener		
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int id) {
				Log.d("Taxi-eng","cancelButtonListener");
				// nothing to do here
				dialog.dismiss(); 
			}
		};
		
		// The positive button is Cancel and the negative button places the call.
		builder.setPositiveButton(R.string.Button_Cancel, cancelButtonListener)		
		.setNegativeButton(R.string.Button_Call, callDriverListener)
		.show();
    	
	}

	public void onClick(View v) {
		int id = v.getId();
		
		if ((id == R.id.waehlen_phone) ||(id == R.id.wbtnCallDriver)) {      	
	    	showCallDriverDialog();
	    }
		
	}
	
	/**
	 * An ItemizedOverlay whose size comes from mOverlays. update adds an item with the default
	 * marker at the map centre each time it is called with visible true. Touch and snap events
	 * return false.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
    	
    	private final static String TAG_WAEHLEN = "Taxi-eng";
    
        private Drawable mDrawable;        
        public ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
       
        
        public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {        		
               
                super(pDefaultMarker, pResourceProxy);
                mDrawable = pDefaultMarker;
                
        }
       	
    	@Override
         public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
             return false;
     	}

		
		@Override
		protected OverlayItem createItem(int arg0) {
			
			return null;
		}		

    			public void update(MapView map,boolean visible){
						this.update(map, visible, map.getMapCenter());
    			}
    			
    	public void update(MapView map, boolean visible, IGeoPoint mapCenter)
        {
    			if(!visible) 
                return;

                // Microdegrees to degrees: 52500000 / 1E6 gives 52.5.
                double latitude = mapCenter.getLatitudeE6() / 1E6;
                double longitude = mapCenter.getLongitudeE6() / 1E6;
                
                OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude,longitude));
                mOverlays.add(oItem);
                
                
                // The marker gets its own size at the origin.
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                
                oItem.setMarker(mDrawable);
                
        }
		@Override
		public int size() {			
			return mOverlays.size();
		}
		

    	@Override
        public boolean onSnapToItem(final int arg1, final int arg2, final Point arg3, final IMapView arg4) {
            return false;
    	}

    }
    
	// ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

	private class MyListAdapter extends BaseAdapter {
		/**
		 * Fetched on the first new row and reused after that.
		 */
		private LayoutInflater mInflater;
		/**
		 * getCount is 0 when this, availableTaxis or taxis is null, so getView only runs for
		 * positions within that list.
		 */
		public TaxiButtonResponse lastResult;

		@Override
		public int getCount() {
			return lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null ? lastResult.availableTaxis.taxis
					.size() : 0;
		}

		@Override
		public Object getItem(final int position) {
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			TwoLineListItem view;
			// Reuses the recycled row when the list passes one.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			String fmt;
			String text;
			
			fmt = getText(R.string.ListItem_SelectTaxi_Line1).toString(); 
			text = String.format(fmt, taxi.nickname);
			line1.setText(text);
			
			// Under 1000 the distance is shown in metres; from 1000 on in kilometres, for example
			// 1500 as 1.5.
			if (taxi.distance < 1000) {
				fmt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				text = String.format(fmt, taxi.distance);
			} else {
				final float km = taxi.distance / 1000.0f;
				fmt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				text = String.format(fmt, km);					
			}
			line2.setText(text);
			
			return view;
		}

	}
	
	/**
	 * Any FINISHSELF broadcast finishes this activity.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			finishSelf();
		}
	};
	
	public void finishSelf(){
		
		finish();
		
	}

	@Override
	public void onStart(){
		super.onStart();
		
	}
	@Override
	protected void onDestroy(){		
		
		// Matches the registration in onDestroy's counterpart onCreate on the same application
		// context; without it the receiver would stay registered after the activity is gone.
		getApplicationContext().unregisterReceiver(mFinishReceiver);
		
		super.onDestroy();
		
	}

}
