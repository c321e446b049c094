/*
 * Collects a new user's last name, fore name, phone and company and hands them to the
 * application's startRegistration. It shares its layout with ProfileActivity but hides the back
 * button and does not load stored user data. The phone field is filled from the SIM line number on
 * a fresh start. A last name or phone made only of spaces is rejected with a toast. The lifecycle
 * hooks report to the application and keep its exit-because-home flag. A receiver on the
 * application context finishes the screen on FINISHSELF.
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

public class RegistrationActivity extends Activity implements View.OnClickListener {
	  
// Handle Broadcast Receiver
	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
	 
	private static final String TAG = "Taxi-eng";   
	@SuppressWarnings("unused")
	private static final String ACTIVITYCYCLE = "activity";
	  
	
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
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back clears the flag so the pause that follows is not counted as leaving by home. The
	    // key is still passed on, so the default handling closes the screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK )    
	    {
	    	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Registration onKeyDown backKey");
	  	}
	  	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		// The orientation state is read before super.onPause and handleTopActivityPaused run.
		boolean orientationchanged = myApp.hasScreenOrientationChanged();
		
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		
		if( myApp.getExitBecauseHomeFlag() && (orientationchanged == false))
		{
			@SuppressWarnings("unused")
			Intent brcIntent = new Intent (ACTION_FINISHSPLASH);
		}
			
		// This is set to true on every pause. Only the back key clears it, because this screen
		// hides its back button.
		myApp.setExitBecauseHomeWasPressedFlag(true, "Registration onPause");
  }
	
	////////////////////////////////////////////////////////////////////////////
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestWindowFeature must come before setContentView, and the custom title layout can only
    // be set after it.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.registration);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

    Button regButton = (Button) findViewById(R.id.reg_savebutton);
    regButton.setOnClickListener(this);
    
    // Only on a fresh start; after recreation the field restores what the user typed. A null or
    // empty line number leaves the field blank.
    if(savedInstanceState == null )
    {	      
	    TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    String phoneNumber = mTelephonyMgr.getLine1Number();
	    EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		telnrET.setText(phoneNumber );
    }
    
    Button backButton = (Button) findViewById(R.id.reg_back);
    // INVISIBLE keeps the button's space in the layout, and the button gets no click listener
    // here.
    backButton.setVisibility(Button.INVISIBLE);
    
    // Register broadcast Finish_Receiver
    IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
    // The receiver is registered on the application context, so onDestroy unregisters it from that
    // same context.
    getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
    
  }

  /**
   * Every click is handled as save without checking the view id, because the save button is the
   * only view given this listener.
   */
  public void onClick(View v) {

    EditText nameET = (EditText) findViewById(R.id.reg_name);

    EditText vornameET =(EditText) findViewById(R.id.reg_vorname);

    EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

    EditText companyET = (EditText) findViewById(R.id.reg_company);

	  // Spaces are removed only for the checks, and the stored values keep them. A phone of "  "
	  // gives wsPhone "" and shows the missing-phone toast.
	  String wsName = nameET.getText().toString().replace(" ", ""); 
	  String wsPhone = telnrET.getText().toString().replace(" ", "");

    // The last name is checked before the phone, so with both blank only the last-name toast
    // shows.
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
    	
	    // The screen does not finish here; it closes on the FINISHSELF broadcast or by back.
	    myApplication.startRegistration(this, userData,false);
	  }        
 }

	public void finishSelf() {
		this.finish();
	}  
  
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onDestroy() {
      getApplicationContext().unregisterReceiver(mFinishReceiver);
      super.onDestroy();
  }  
  
}
