/*
 * Android service that connects the shared TaxiApplication engine to background network work. Each
 * start fetches the engine and reports itself to it, and onDestroy reports the shutdown and clears
 * the field, so worker threads check the engine for null before calling back. sendHttpRequest runs
 * one GET per thread and hands the body, or "noresponse" on failure, to engine.parseHTTPResponse.
 * A single PushListener thread builds a TaxiPushClient and forwards connection events and parsed
 * push messages to the engine. Keep-alive alarms broadcast PUSH_ALIVE_ACTION, but they only take
 * effect after registerReceiver() has run.
 */
package com.elledor.tb234.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;

import com.elledor.tb234.Store;
import com.elledor.tb234.TaxiApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.XMPPException;

public class TaxiService extends Service {
	
	private static final boolean USE_ALARM_MANAGER = true;
	/**
	 * Request code of the keep-alive PendingIntent; with the action it identifies the same pending
	 * broadcast on every call.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	/**
	 * Milliseconds, so 600000 is ten minutes between keep-alive alarms.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000; // periodic keep alive signals to server.
	/**
	 * The fully qualified class name serves as both the alarm's broadcast action and the
	 * receiver's filter, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	
	private static final String TAG = "Taxi-eng";
	private TaxiApplication engine ;
	private PushListener mPushListenerThread;
	int dummy = Dummy();
	private MyBroadcastReceiver keepAliveReceiver;
	
	static int Dummy() {
		return 4;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Clearing engine afterwards makes running HTTP and push threads stop forwarding results
		// to it.
		engine.processServiceDestroyed();
		engine = null;
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		engine = TaxiApplication.getInstance(this);
		// The engine receives this service so it can call back into it.
		engine.processServiceCreated(this);
		Store.UserData udata = engine.getUserData();
		if (udata != null) {
			if (udata.androidPushRegistrationData != null) {
			}
		}
	}
	
	public void registerReceiver() {
		// unregisterReceiver removes the instance stored here, so it must follow a call to this
		// method.
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		registerReceiver(keepAliveReceiver, f);
	}
	
	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}
	
	public void doStartTaxiPushClient( TaxiButtonResponse.AndroidPushRegistrationData pushUserData ){
		// Only one push thread runs at a time; the field is nulled on its first reported failure
		// so a later call can start a new one.
		if( mPushListenerThread == null ) {
			mPushListenerThread = new PushListener( pushUserData );
			mPushListenerThread.start(); // start the thread that performs the push client talk
		}
	}
	
	
	/*
	 * This method is used when the alarm manager is used to send an intend to keep the server connection alive. 
	 */
	private PendingIntent pushKeepAliveAlarmIntent;
	public void startKeepAliveTimer( long intervall ) {
		AlarmManager am = (AlarmManager) getSystemService( Context.ALARM_SERVICE );
		// Built once and reused; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
		// intent.
		if( pushKeepAliveAlarmIntent == null ) {
			Intent i = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast( this, PUSH_KEEP_ALIVE, i, PendingIntent.FLAG_UPDATE_CURRENT );
		}
		long triggerAtTime = SystemClock.elapsedRealtime() + intervall;
		// A one-shot alarm on the monotonic clock that wakes the device. Setting it again with the
		// same PendingIntent replaces the pending alarm rather than adding another one.
		am.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent );
	}
	
	
	public void sendHttpRequest( String request, int type ) {
		// Each request gets its own thread, so responses can reach the engine in any order.
		HTTPSender sender = new HTTPSender( request, type );
		sender.start();
	}
	
	private class HTTPSender extends Thread {
		final String serverRequest;
		final int type;
		public HTTPSender( String request, int type ){
			this.serverRequest = request;
			this.type = type;
		}
		public void run() {
			// Left unchanged when any step throws, so the engine still gets a result on failure.
			String responsestring = "noresponse";
			BufferedReader input = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet httpget = new HttpGet();  
				httpget.setURI( new URI( serverRequest ));
		        HttpResponse response = client.execute(httpget);
		        input =	new BufferedReader(new InputStreamReader(response.getEntity().getContent()));    
		        StringBuffer stringBuffer = new StringBuffer("");    
		        String line = "";
		        String NL = System.getProperty("line.separator");
		        while ((line = input.readLine()) != null)        {
		            // Every line gets a separator, including the last, so lines "a" and "b" become
		            // "a\nb\n".
		            stringBuffer.append(line + NL);    
		        }
		        input.close();
		        String result = stringBuffer.toString();
		        responsestring = result;
		        System.out.println(result);
		    } catch (Exception e) {
		        e.printStackTrace();
		    } finally {
		    	if (input != null)
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			// Runs after finally on both success and failure.
			if( engine != null ) engine.parseHTTPResponse( responsestring, type );
		}
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				
			} else if ( PUSH_ALIVE_ACTION.equals(action)) {
			
				// Restarts this service with ACTION_SYNC on each alarm, then rearms the alarm,
				// which otherwise fires only once.
				Intent i = new Intent( TaxiService.this, TaxiService.class);
		    	i.setAction( Intent.ACTION_SYNC );
		    	startService( i );
		    	startKeepAliveTimer( PUSH_KEEP_ALIVE_INTERVALL );
 
			}
			
		}
	}
	
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
		/**
		 * Ensures a single failure report when both the client callback and run's finally report
		 * one.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		private TaxiPushClient mPushClient;
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		/**
		 * Set by the connected callback; run checks it to tell whether a connection was ever made.
		 */
		boolean isConnected;
		
		PushListener( TaxiButtonResponse.AndroidPushRegistrationData pushUserData ) {
			this.pushUserData = pushUserData;
		}
		
		boolean sendKeepAlive() {
			return mPushClient != null ? mPushClient.sendKeepAlive() : false;
		}
		
		public void run() {
			try {
				// The client gets this listener for its connection and message callbacks.
				mPushClient = new TaxiPushClient( pushUserData, this );
			} catch( final XMPPException e ) {
				return;
			} catch( final Exception e ) {
				return;
			} finally {
				// Runs even after a catch returns, so an exception, or a client that never
				// signalled a connection, yields a failure event.
				if( ! isConnected ) handlePushConnectionEvent( false );
			}
		}

		@Override
		public void handlePushConnectionEvent(boolean connected) {
			if( connected ) {
				isConnected = true;
				if( engine != null ) engine.processPushConnectionEvent( connected );
			} else if( ! isConnectionFailureReported.getAndSet(true) ){ // report only one failure
				// Frees the slot so doStartTaxiPushClient can start a fresh listener.
				mPushListenerThread = null;
				if( mPushClient != null ) mPushClient.disconnect();
				if( engine != null ) engine.processPushConnectionEvent( connected );
			} else {
				// ignore second failure report
			}
		}

		@Override
		public void handlePushMessage(String pushMessage) {
			try {
				// Messages that fail to parse never reach the engine.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(pushMessage);
				if( engine != null ) engine.processPushMessage(msg);
			} catch( Exception e ){
			}
			
		}
	}
}
