/*
 * Shows the user's rides page from the server in a WebView and keeps a spinner visible while it
 * loads. onCreate shows the spinner, then loads DataManager.strBaseUrl plus "myrides" with the
 * application's credential headers, and the WebViewClient hides the spinner when a page finishes.
 * Like the other screens, it reports resume and pause to the application, keeps the
 * exit-because-home flag, and finishes on the FINISHSELF broadcast.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elledor.tb234.DataManager;
import com.elledor.tb234.R;
import com.elledor.tb234.TaxiApplication;

public class RatingActivity extends Activity implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "Taxi-eng";
	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
	@SuppressWarnings("unused")
	private static final String ACTIVITYCYCLE = "activity";
	 
	private WebView mWebView;
	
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

	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    // The about layout is reused; the WebView, spinner and back button ids below come from it.
	    setContentView(R.layout.about);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

	    // The spinner is shown before the load starts and only onPageFinished hides it, so it
	    // stays visible if no page finishes.
	    showSpinner();

		mWebView = (WebView) findViewById(R.id.webViewAbout);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		
		String ratingurl = new String(DataManager.strBaseUrl + "myrides");
	    // The credential headers are attached to this request; the URL is the shared base URL with
	    // the path "myrides" appended.
	    mWebView.loadUrl(ratingurl, myApp.getCredentialHeaders());
	    
	    // Setting any WebViewClient also keeps links followed inside the page in this WebView.
	    // onPageFinished can fire once for each page loaded, and each call hides the spinner.
	    mWebView.setWebViewClient( new WebViewClient() {
	      public void onPageFinished(WebView view, String url) {
	    	  hideSpinner();
	      }
	    });

	    Button backButton = (Button) findViewById(R.id.buttonAboutBack);
	    backButton.setOnClickListener(this); 

	    // Register broadcast Finish_Receiver
	    IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
	    getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
	    
	  }
	  
	  @Override
	  protected void onStart() {
	    super.onStart();
	  }

	  @Override
	  public void onResume() {
		  super.onResume();
		  TaxiApplication.handleTopActivityResumed(this);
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
		  // This is set on every pause; only the back key or the back button clears it beforehand.
		  myApp.setExitBecauseHomeWasPressedFlag(true, "About onPause");
	  }
	  
		public void finishSelf() {
			this.finish();
	  }  

	  @Override
	  protected void onDestroy() {
	      getApplicationContext().unregisterReceiver(mFinishReceiver);
	      super.onDestroy();
	  }

	  public void onClick(View v) {
		if(v.getId() == R.id.buttonAboutBack)
		{
			// The flag is cleared before finish, so the pause that follows reads false.
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "About onClick FinishButton");
			finish();
		}
	  }

	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		    if (keyCode == KeyEvent.KEYCODE_BACK )    
		    {
		    	TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "About onKeyDown backKey");
		  	}
		  	return super.onKeyDown(keyCode, event);
	  }

	  /**
	   * The spinner is looked up on every call instead of being kept in a field, so it must exist
	   * in the current layout.
	   */
	  public void showSpinner()
	  {
		  ProgressBar spinner = (ProgressBar) findViewById(R.id.aboutSpinner);
		  spinner.setVisibility(View.VISIBLE);
	  }

	  public void hideSpinner()
	  {
		  ProgressBar spinner = (ProgressBar) findViewById(R.id.aboutSpinner);
		  // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
		  spinner.setVisibility(View.INVISIBLE);
	  }
	  
}
