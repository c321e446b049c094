/*
 * Lets the user edit the stored profile (last name, fore name, phone and company) and hand it to
 * the application for saving. onCreate fills the fields from TaxiApplication's user data. onClick
 * checks the last name and phone, then passes a new Store.UserData to startSetUserData. The back
 * key and the back button clear the application's exit-because-home flag, while every onPause sets
 * it again. A receiver registered on the application context finishes the screen when the
 * FINISHSELF broadcast arrives.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb234.R;
import com.elledor.tb234.Store;
import com.elledor.tb234.TaxiApplication;

public class ProfileActivity extends Activity implements View.OnClickListener {
	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
	private static final String TAG = "Taxi-eng";    
	@SuppressWarnings("unused")
	private static final String ACTIVITYCYCLE = "activity";
	
	// Handle Broadcast Receiver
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the back key clears the flag; the event still goes to super, so the default back
	    // handling closes the screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK )    
	    {
	    	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Profile onKeyDown backKey");
	  	}
	  	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause() {
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		boolean orientationchanged = myApp.hasScreenOrientationChanged();
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		
		if( myApp.getExitBecauseHomeFlag() && (orientationchanged == false))
		{
			@SuppressWarnings("unused")
			Intent brcIntent = new Intent (ACTION_FINISHSPLASH);
		}		
		// This is set to true on every pause, so a pause counts as leaving by home unless back
		// cleared the flag first. For example, pressing back sets false, the finish that follows
		// runs this pause, which reads false, and then the flag is true again.
		myApp.setExitBecauseHomeWasPressedFlag(true, "Profile onPause");
  }
	
////////////////////////////////////////////////////////////////////////////
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestWindowFeature must run before setContentView, and the custom title can only be set
    // after it, so these three calls keep this order.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.registration);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

    Button regButton = (Button) findViewById(R.id.reg_savebutton);
    regButton.setOnClickListener(this);
    
    Button backButton = (Button) findViewById(R.id.reg_back);
    backButton.setOnClickListener(this);
    // The layout is shared with RegistrationActivity, which hides this button; here it is shown so
    // the user can leave without saving.
    backButton.setVisibility(Button.VISIBLE);

    // Register broadcast Finish_Receiver
    IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
    // The receiver is registered on the application context, so onDestroy must unregister it from
    // that same context.
    getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
    
    // The SIM line number is only filled in on a fresh start; a null or empty number leaves the
    // field blank.
    if(savedInstanceState == null )
    {	      
	    TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    String phoneNumber = mTelephonyMgr.getLine1Number();
	    EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		telnrET.setText(phoneNumber );
    }
    
	TaxiApplication myApplication = TaxiApplication.getInstance(this);
	
	EditText nameET = (EditText) findViewById(R.id.reg_name);
	EditText vornameET =(EditText) findViewById(R.id.reg_vorname);
	EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
	EditText companyET = (EditText) findViewById(R.id.reg_company);

	// The stored values are written on every create, so they replace both the SIM number above and
	// any text restored after recreation.
	Store.UserData ud = myApplication.getUserData(); 
	nameET.setText(ud.lastName);
	vornameET.setText(ud.foreName);
	telnrET.setText(ud.phone);
	companyET.setText(ud.company);

  }

  public void onClick(View v) {

    if (v.getId() == R.id.reg_savebutton) 
    {
      EditText nameET = (EditText) findViewById(R.id.reg_name);

      EditText vornameET =(EditText) findViewById(R.id.reg_vorname);

      EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

      EditText companyET = (EditText) findViewById(R.id.reg_company);

	  // Spaces are removed only for the emptiness checks, and the saved values keep the text as
	  // typed. For example, a last name of three spaces gives wsName "" and shows the
	  // missing-last-name toast.
	  String wsName = nameET.getText().toString().replace(" ", ""); 
	  String wsPhone = telnrET.getText().toString().replace(" ", "");

	  // The last name is checked first, so with both fields blank only its toast appears; the fore
	  // name and company may be empty.
	  if( (nameET.getText().toString().length() < 1) || (wsName.length() == 0)   )
	  {
		  Toast.makeText(this, R.string.TOAST_Profile_MissingLastname, Toast.LENGTH_SHORT).show();
	  }
	  else
	  if( (telnrET.getText().toString().length() < 1) || (wsPhone.length() == 0)   )
	  {
		  Toast.makeText(this, R.string.TOAST_Profile_MissingPhone, Toast.LENGTH_SHORT).show();
	  }
	  else
	  {        
	    TaxiApplication myApplication = TaxiApplication.getInstance(this);
        Store.UserData userData = new Store.UserData();
        
        userData.foreName = vornameET.getText().toString();
        userData.lastName = nameET.getText().toString();
        userData.phone = telnrET.getText().toString();
        userData.company = companyET.getText().toString();
        
	    myApplication.startSetUserData(this, userData);
      }        
    }
    else
    if (v.getId() == R.id.reg_back) 
    {
    	// The flag is cleared before finish so the following onPause reads false, the same as the
    	// back key.
    	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Profile onClick");
    	
    	finish();
    }
    
  }
  public void onStart() {
    super.onStart();
  }

	public void finishSelf() {
		this.finish();
	}  

  @Override
  protected void onDestroy() {
      getApplicationContext().unregisterReceiver(mFinishReceiver);
      super.onDestroy();
  }  

}
