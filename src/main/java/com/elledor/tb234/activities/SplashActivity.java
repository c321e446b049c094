/*
 * Start screen, which PushAlert also brings forward. On create it broadcasts FINISHSELF, so every
 * open screen listening for it closes, and it listens itself only for FINISHSPLASH. onStart asks
 * the data manager for info and bundle information. A tap on the main layout opens
 * OverviewActivity when DataManager.token is null, and otherwise starts polling through the
 * application. Destroying it stops radar info, closes the other screens, resets DataManager,
 * clears the top activity and stops the service.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.elledor.tb234.DataManager;
import com.elledor.tb234.R;
import com.elledor.tb234.TaxiApplication;

public class SplashActivity extends Activity implements View.OnClickListener {

private static final String TAG = "Taxi-eng";
public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
private static final String ACTIVITYCYCLE = "activity";

private final int topmarginpercent = 10;
private final int leftmarginpercent = 5;

private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
    	finishSelf();
    }
  };

  ////////////////////////////////////////////////////////////////////////////
  /////////////////////////////H A N D L E HOME KEY//////////////////////////////
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public void onResume() {
	  super.onResume();
	  TaxiApplication.handleTopActivityResumed(this);
	  
	  // splashactive is a static flag that is true only between this screen's onResume and
	  // onPause.
	  TaxiApplication.splashactive = true;

	  // Start and target are set to the HIDEPOS values on every resume, so returning here drops
	  // any positions chosen earlier.
	  DataManager.startLatitude = DataManager.HIDEPOSLAT;
      DataManager.startLongitude = DataManager.HIDEPOSLNG;
      DataManager.targetLatitude = DataManager.HIDEPOSLAT;
      DataManager.targetLongitude = DataManager.HIDEPOSLNG;
  }
  
	@Override
	public void onPause() {
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		boolean orientationchanged = myApp.hasScreenOrientationChanged();

		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);

		TaxiApplication.splashactive = false;
		
		if( myApp.getExitBecauseHomeFlag() && (orientationchanged == false))
		{
			@SuppressWarnings("unused")
			Intent brcIntent = new Intent (ACTION_FINISHSPLASH);
		}
			
		myApp.setExitBecauseHomeWasPressedFlag(true, "Splash onPause");
  }
  
	public void finishSelf() {
		this.finish();
  }
////////////////////////////////////////////////////////////////////////////
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.splash);
    
    // Register broadcast Finish_Receiver
    IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSPLASH);
    // It listens for FINISHSPLASH rather than FINISHSELF, so its own FINISHSELF broadcasts here
    // and in onDestroy do not close it.
    getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
    
    Intent finishIntent = new Intent(ACTION_FINISHSELF);
	// This closes the profile, rating, registration and push alert screens if they are open, since
	// each of them finishes on this action.
	getApplicationContext().sendBroadcast(finishIntent);
	
    Display display = getWindowManager().getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();
  }
  
  public void onStart() {
    super.onStart();

	RelativeLayout taxibutton = (RelativeLayout)findViewById(R.id.relativeLayout1);
	// The listener and both data calls below run on every onStart, not only on create, so they
	// repeat each time the screen becomes visible.
	taxibutton.setOnClickListener(this);
    
    TaxiApplication myApplication = TaxiApplication.getInstance(this);


    myApplication.datamanager.getInfo();

    myApplication.datamanager.gatherBundleInformation(this);



  }

  @Override
  protected void onDestroy() {
	  	Log.d(ACTIVITYCYCLE, "Splash onDestroy");

	    TaxiApplication myApplication = TaxiApplication.getInstance(this);
	    // Radar info stops first, and the FINISHSELF broadcast is sent before DataManager is reset
	    // and the service is stopped.
	    myApplication.stopRadarInfo();
	    
		Intent finishIntent = new Intent(ACTION_FINISHSELF);
		getApplicationContext().sendBroadcast(finishIntent);		
		
	    getApplicationContext().unregisterReceiver(mFinishReceiver);
	    DataManager.resetDataManager();
	    // Clearing myTopActivity stops the application from keeping a reference to this destroyed
	    // activity.
	    myApplication.myTopActivity = null;
	    myApplication.doStopService();

	    super.onDestroy();
  }
  
  public void onClick(View v) {
	  if(v.getId() == R.id.relativeLayout1)
	  {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);	
		// A null token opens the overview screen, with the home flag cleared first so this
		// screen's onPause does not count the change as leaving by home. With a token, polling
		// starts through the application instead, without clearing the flag.
		if(DataManager.token == null)
		{
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Splash Klick auf gelber Button");
			Intent intent = new Intent(this, OverviewActivity.class);
		    startActivity(intent);
		}
		else
		{   
			myApplication.startPollingActivity(this);
		}
	  }
  }
  
}
