/*
 * Shows a help page in a WebView, loaded from DataManager.strHelpUrl with the application's
 * credential headers, and hides a spinner once the page finishes loading. The screen closes
 * through its back button, the BACK key or an ACTION_FINISHSELF broadcast caught by a receiver on
 * the application context. Like the other screens, it clears TaxiApplication's home flag before
 * leaving on purpose. onPause reads that flag and then sets it to true again, so a pause with no
 * prior navigation counts as a HOME press.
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

public class HelpActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "Taxi-eng";
	private static final String ACTIVITYCYCLE = "activity";

	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";

	private WebView mWebView;

	// Broadcast receiver to finish this activity upon request
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finishSelf();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// show custom title header
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// setContentView has to follow requestWindowFeature, and setFeatureInt has to follow
		// setContentView, for the custom mytitle header to appear.
		setContentView(R.layout.help);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

		showSpinner();

		mWebView = (WebView) findViewById(R.id.webViewHelp);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);

		// If no help URL is set, the page never loads and onPageFinished never hides the spinner.
		if (DataManager.strHelpUrl != null)
		{
			TaxiApplication myApp = TaxiApplication.getInstance(this);
			mWebView.loadUrl(DataManager.strHelpUrl, myApp.getCredentialHeaders());
		}

		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				hideSpinner();
			}
		});

		Button backButton = (Button) findViewById(R.id.buttonHelpBack);
		backButton.setOnClickListener(this);

		IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
		// The application context receives this registration, so the matching unregister in
		// onDestroy has to use it too, or the receiver keeps this activity alive.
		getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);

	}

	@Override
	public void onStart()
	{		
		super.onStart();
	}

	/*
	 * we need to set the back button key in a way to return to the previous view
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only BACK clears the flag; every key still goes on to the default handling, which
		// finishes the activity for BACK.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// we need to set the flag here, becaus we are NOT pressing the HOME
			// button, but rather the BACK button
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Help onKeyDown backKey");
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * called every time the activity gains focus, even when returning from a
	 * modal activity
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		TaxiApplication.handleTopActivityResumed(this);
	}

	// perform the following actions, when the activity is paused
	@Override
	public void onPause()
	{
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		boolean end = false;
		// Orientation is checked before super.onPause, and the home flag after
		// handleTopActivityPaused, before the flag is reset to true for the next pause.
		boolean orientationchanged = myApp.hasScreenOrientationChanged();
		super.onPause();

		TaxiApplication.handleTopActivityPaused(this);

		// check whether the HOME button was pressed
		end = myApp.getExitBecauseHomeFlag();
		if (end && !orientationchanged)
		{
			new Intent(ACTION_FINISHSPLASH);
		}
		myApp.setExitBecauseHomeWasPressedFlag(true, "Help onPause");
	}

	@Override
	protected void onDestroy()
	{
		// unregister receivers
		getApplicationContext().unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	/*
	 * catching the click on the back button
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonHelpBack)
		{
			// The flag is cleared first so the onPause caused by finish is not seen as leaving
			// through HOME.
			TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "Help onClick FinishButton");
			this.finish();
		}
	}
	
	public void showSpinner()
	{
		((ProgressBar) findViewById(R.id.helpSpinner)).setVisibility(View.VISIBLE);
	}

	public void hideSpinner()
	{
		((ProgressBar) findViewById(R.id.helpSpinner)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Finishes this activity. We placed this method here to make it triggerable from outside.
	 * 
	 */
	public void finishSelf()
	{
		finish();
	}
}
