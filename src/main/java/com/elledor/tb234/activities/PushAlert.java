/*
 * Shows the text from the starting intent's "message" extra in an alert dialog. When OK is tapped,
 * it brings SplashActivity forward and closes itself. onCreate reads the message and registers a
 * FINISHSELF receiver on the application context. onStart builds the dialog, and onDestroy
 * dismisses it and unregisters the receiver.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.elledor.tb234.R;
import com.elledor.tb234.TaxiApplication;

public class PushAlert extends Activity {
  public static final String TAG = "Taxi-eng";

  public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
  
  String message;
  // the alert of this screen; onStart runs on every return and shows it only when it is not showing
  private AlertDialog alert;

	// Handle Broadcast Receiver
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      finishSelf();
	    }
	  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The intent must carry extras. A missing "message" key leaves message null, which the
    // concatenation in onStart shows as the text null.
    message = getIntent().getExtras().getString("message");

	// Register broadcast Finish_Receiver
    IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
    getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
  }


  @Override
  protected void onStart() {
	  super.onStart();
	

   final DialogInterface.OnClickListener OKButtonListener = 
	    new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    		stopActivity();
	    	}
	    };
	
	  // A blank line is added above and below the message, so "Hi" becomes "\nHi\n".
	  String dialogtext = new String("\n"+ message+"\n");
	
    if (alert == null || !alert.isShowing()) alert = new AlertDialog.Builder(this)
      .setTitle(R.string.app_name)
      .setMessage(dialogtext)
	    .setPositiveButton(R.string.Button_OK,OKButtonListener)
      .show();
  }
	
	protected void stopActivity() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		// Starting from the application context requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP closes
		// any activities above an existing SplashActivity in that task.
		Intent myInten = new Intent(myApplication, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myApplication.startActivity(myInten);
		finish();
  }
	public void finishSelf() {
		this.finish();
  }  

  @Override
  protected void onDestroy() {
      // A dialog that is still showing is dismissed so it does not stay attached to the finishing
      // activity's window.
      if (alert != null) alert.dismiss();
      getApplicationContext().unregisterReceiver(mFinishReceiver);
      super.onDestroy();
  }  

 }
