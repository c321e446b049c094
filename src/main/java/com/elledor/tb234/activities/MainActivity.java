/*
 * Acts as the launch screen: on start it loads bundled app data, then either requests a C2DM push
 * registration (on API 8 or later, when the device has any account) or goes straight to
 * doStartApp. After a registration request, the ACTION_C2DMREGRECEIVED broadcast drives
 * mC2DMRegReceiver into doStartApp, and a check 7 seconds later shows an error if
 * TaxiApplication.c2dmSuccessFlag is still false. doStartApp parses the stored white-label options
 * and, depending on DataManager.strStatus, opens a tracking URL once, starts the splash screen, or
 * shows a message before finishing. The handler field doubles as a visibility marker: it is set in
 * onResume and cleared in onPause. Both receivers are registered on the application context in
 * onStart and removed in onDestroy.
 */
package com.elledor.tb234.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.elledor.tb234.DataManager;
import com.elledor.tb234.R;
import com.elledor.tb234.Store;
import com.elledor.tb234.TaxiApplication;

public final class MainActivity extends Activity {
    /**
     * Broadcast action for a push registration result; mC2DMRegReceiver answers it by running
     * doStartApp.
     */
    public static final String ACTION_C2DMREGRECEIVED = "com.elledor.taxibutton.intent.action.C2DMREGRECEIVED";
    /**
     * Broadcast action that makes mFinishReceiver close this activity from elsewhere in the app.
     */
    public static final String ACTION_FINISHSELF ="com.elledor.mytaxidriver.intent.action.FINISHSELF";
    
    private static final String TAG = "Taxi-eng";

    private static final String ACTIVITYCYCLE = "activity";		
	    
    /**
     * Base of the one-time tracking URL; doStartApp appends product, add=1 and the device ID as
     * query parameters.
     */
    private final String FirstStartUrl = "http://tracking.example/t.php";

	/**
	 * Stays null until the first onStart of this instance, so the registration receiver is
	 * registered at most once per instance.
	 */
	private IntentFilter intentFilterC2DM;
	/**
	 * Non-null only between onResume and onPause; checkC2DMSuccess reads it to tell whether the
	 * screen is still shown, and nothing is posted to it.
	 */
	private Handler handler = new Handler();

	
    public  void onResume() {
        Log.d(ACTIVITYCYCLE, "Main onResume");
    	super.onResume();
        TaxiApplication.handleTopActivityResumed(this);    	   
        // Recreated so that checkC2DMSuccess sees the activity as visible again.
        handler = new Handler();
    }
    
    public  void onPause() {
        Log.d(ACTIVITYCYCLE, "Main onPause");
        TaxiApplication.handleTopActivityPaused(this);
        // Clearing this makes a pending checkC2DMSuccess skip its error dialog while the activity
        // is not in the foreground.
        handler = null;    
        super.onPause();
        // Runs on every pause, including the pause that follows a finish() made after another path
        // set this flag to false with its own reason string.
        TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(true , "Main onPause");
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "In MainActivity onCreate() ");        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
    }
	

    public void finishMain(){
    	finish();
    }

    @Override	
    public void onStart() {    	
        super.onStart();
        Log.d(ACTIVITYCYCLE, "In MainActivity onStart() ");
        
    	TaxiApplication app = TaxiApplication.getInstance(this);
        
    	if (app.getscrOrientation(this)==false){
    	    Log.d(TAG, "Screen-Orientierung konnte nicht festgestellt werden");
    	    Log.d(ACTIVITYCYCLE, "Screen-Orientierung konnte nicht festgestellt werden");
    	    finish();    	    	
    	}
    	
	    // The extras are only read to log how many entries they hold.
	    Bundle extrasmap=this.getIntent().getExtras();
	    if(extrasmap==null){
	        Log.d(ACTIVITYCYCLE, "extrasmap == null");
	    }
	    else{
	        int iBundleSize = extrasmap.size();
	        Log.d(ACTIVITYCYCLE, "Bundle Size" + iBundleSize);		        
	    }
    	
		IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
		// Registered on the application context on every onStart; onDestroy removes it.
		getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);

    		
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		if (intentFilterC2DM == null){
		  	intentFilterC2DM = new IntentFilter(ACTION_C2DMREGRECEIVED);
		  	getApplicationContext().registerReceiver(mC2DMRegReceiver, intentFilterC2DM);
		}

		// Order matters: the bundled appdata resource is parsed first, then the request token
		// lookup and bundle information gathering run on the data manager.
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
		myApplication.datamanager.lookForRequestToken(this.getApplicationContext());	
        myApplication.datamanager.gatherBundleInformation(getApplicationContext());
        
		boolean withGoogleAccount = false; 
		
		// Push registration is only attempted on API level 8 (FROYO) or later; older devices go
		// directly to doStartApp.
		if (TaxiApplication.currentapiVersion >= android.os.Build.VERSION_CODES.FROYO){
	        			
			if (TaxiApplication.currentapiVersion >= android.os.Build.VERSION_CODES.FROYO){
				
				
			    AccountManager manager;
			    manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
			    // Any account counts here, whatever its type; a null or empty list leads straight
			    // to doStartApp.
			    Account[] list = manager.getAccounts();		    
		           
			    if (list != null ) {
			        if (list.length > 0) withGoogleAccount = true; //wir wissen noch nicht, ob Google oder nicht
			    }		    
			    			   
			    if (withGoogleAccount == true){
			    	
			    	Log.d(ACTIVITYCYCLE, "sending C2DM Registration-Request");
			    		
	 	    	    //sender= Email des Entwicklers -- für Google Anmeldung
				    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				    // Sets the app name in the intent
				    registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
				    // Sets the sender ID in the intent
				    registrationIntent.putExtra("sender", "push-sender@vendor.example");
				    //start the registration (via C2DM app on phone):
				    startService(registrationIntent);
			    		
				    //... and check for success after a delay:
			        // A fresh Handler: after onPause, as on a return to this stopped screen, the field is null.
			        new Handler().postDelayed(new Runnable() {
			        		// After 7000 ms the outcome is checked, whether or not a registration
			        		// result has arrived by then.
			        		public void run() { checkC2DMSuccess(); }
			        }, 7000);
			        
			    } else {
			    	doStartApp();
			    }
			    
			}
		} else {
		   	doStartApp();
		}    	

    }

    
    /**
     * Shows a non-cancelable general error dialog, whose OK button finishes the activity, only
     * when the screen is still in the foreground (handler non-null) and
     * TaxiApplication.c2dmSuccessFlag is false. If the activity is paused, nothing is shown.
     */
    public void checkC2DMSuccess(){    
    	if (handler != null){ //abort if this activity is no more visible    	
    		if (TaxiApplication.c2dmSuccessFlag == false){
    			
    	    	String message = String.format(getText(R.string.Alert_GeneralError_Message) + "");
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    	builder.setTitle(R.string.Alert_GeneralError_Title)
    	    	.setMessage(message)
    	    	.setCancelable(false)
    	    	.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int which) {
        	        	dialog.dismiss();
        	        	MainActivity.this.finish();
    	    		}
    	    	}).show();    	    		

    		}
    	}    	
    	// Cleared in every case, so the next check starts from false and needs a fresh success to
    	// pass.
    	TaxiApplication.c2dmSuccessFlag = false;
    }
    
    /**
     * Marks the exit as not caused by the home button, then finishes; used by the network error
     * dialog.
     */
    public void stopMain(){
    	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false , "TaxiApplication.doHandlePushMessage");
    	finishMain();    	
    }
    
    /**
     * Parses the white-label options JSON stored under "dynoptions" (an empty string when the key
     * is absent) and branches on DataManager.strStatus. It runs either directly from onStart or,
     * after a registration request, from mC2DMRegReceiver. Any status other than active, inactive
     * or deprecated leaves the activity open with no dialog.
     */
    public void doStartApp(){
    	Log.d(ACTIVITYCYCLE, "doStartApp");
    	final TaxiApplication myApplication = TaxiApplication.getInstance(this);

        String jstring = "";
        SharedPreferences settings = myApplication.getSharedPreferences();
        jstring = settings.getString("dynoptions", "");
        
        boolean parseok = myApplication.datamanager.parseWhiteLabelJSON(jstring, this.getApplicationContext());
        
        // Needs both a successful parse and a loaded jobAll; otherwise the network error dialog is
        // shown.
        if (parseok && DataManager.jobAll != null){
        	if(DataManager.strStatus.equals("active")){            		
        		
        		myApplication.checkFavListCompatibility();
        		
            	Store store = myApplication.getStore();            	
            	
            	// The tracking page opens only when tracking is on and this is the first start.
            	// FirstStartFlag is set to 1 and saved before the browser opens, so later starts
            	// take the splash branch.
            	if ((store.FirstStartFlag != 1) && (DataManager.bTracking))  {
            		String deviceid = myApplication.getDeviceID();
            		String urlstring = FirstStartUrl + "?product=com.elledor.tb234&add=1&deviceid=" + deviceid;
            		
                	store.FirstStartFlag =1;
                	myApplication.storeAppData();
                	
                	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false , "Main.doStartApp  show tracking screen");
                				    		              	                	
                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));           
                	finish();
            	}
            	else 
            	{ 	
            		TaxiApplication.startSplashActivity(this);     
                	myApplication.makeSplashInvisible();
                	// Unlike the tracking branch, this path marks the exit as home-pressed before
                	// finishing.
                	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(true , "Main.doStartApp - startSplash");
                		            		             
                	finish();                	                		 
            	}            	
            }
            else
            {
            	// Inactive and deprecated statuses show the same info dialog with
            	// DataManager.strMessage, and both exit through exitBecauseInactive.
            	if(DataManager.strStatus.equals("inactive")){
            		
            		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        		    alertDialog.setTitle(R.string.DialogTitle_Info);
        		    alertDialog.setMessage(DataManager.strMessage);
        		    String okbutton = getResources().getString(R.string.Button_OK);		
        		    alertDialog.setButton(okbutton, 
        		        new DialogInterface.OnClickListener() {
        		        public void onClick(DialogInterface dialog, int which) {	  
        		           exitBecauseInactive();
        		       } 
        		    }); 
        		    alertDialog.show();    		        	
            	}
            	else 
            	{
                	if (DataManager.strStatus.equals("deprecated") ){
                		
                		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            		    alertDialog.setTitle(R.string.DialogTitle_Info);
            		    alertDialog.setMessage(DataManager.strMessage);
            		    String okbutton = getResources().getString(R.string.Button_OK);
            		    
            		    alertDialog.setButton(okbutton, 
            		        new DialogInterface.OnClickListener() {
            		        public void onClick(DialogInterface dialog, int which) {	  
            		           exitBecauseInactive();
            		       } 
            		    }); 
            		    alertDialog.show();    		        	
                	}    		            	               
                		                
            	}
            }
        }
        else
        {
    		// Reached when parsing failed or jobAll is null; OK runs stopMain.
    		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		    alertDialog.setTitle(getText(R.string.Alert_NetworkError_Title));
		    alertDialog.setMessage(getText(R.string.Alert_NetworkError_Message));
		    String buttonok = getResources().getString(R.string.Button_OK);
		    
		    alertDialog.setButton(buttonok, 
		        new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {	  
		        	stopMain();
		       } 
		    }); 
		    alertDialog.show();    		        	
        }
    }

    /**
     * Marks the exit as not caused by the home button and finishes; used by the inactive and
     * deprecated dialogs.
     */
    public void exitBecauseInactive(){
    	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false , "Main.exitBecauseInactive");
    	finishMain();
    	
    }	
    //------------------------------------------------------------------------------------------------------------------------------------------------------	
    	
   	public BroadcastReceiver mC2DMRegReceiver = new BroadcastReceiver() {
		// Continues startup once the registration result broadcast arrives; the delayed success
		// check still runs on its own.
		public void onReceive(Context context, Intent intent2) {
		   	doStartApp(); //C2DM registration result received, Intent ACTION_C2DMREGRECEIVED		            
        }
	};	
    
	   
	/**
	 * Lets any sender of ACTION_FINISHSELF close this activity.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent3) {
        	finishSelf();
		}
	};

	public void finishSelf() {
		finish();
	}
	
	
//------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {		
		// Both receivers are registered on the application context, so they must be removed here
		// or they would keep referencing this finished activity.
		getApplicationContext().unregisterReceiver(mC2DMRegReceiver);		
		Log.d(ACTIVITYCYCLE, "Main onDestroy");
		Log.d(TAG, "Main onDestroy");
		getApplicationContext().unregisterReceiver(mFinishReceiver);		
	    super.onDestroy();
	}	

}
