/*
 * Runs a dialog-style screen for choosing a pickup date and time that must fall between a computed
 * earliest moment and the end of a later day. Changes made in either picker pass through
 * isDateAfter. That method either records the values as the last accepted choice or resets both
 * pickers to that choice. The OK button formats the accepted choice with the TaxiCall_Time_Format
 * resource and stores both the text and the Date in DataManager, where onCreate reads it back the
 * next time. A FINISHSELF broadcast, received on the application context between onCreate and
 * onDestroy, closes the screen.
 */
package com.elledor.tb234.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb234.DataManager;
import com.elledor.tb234.R;
import com.elledor.tb234.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener,
TimePicker.OnTimeChangedListener {

	private static final String ACTIVITYCYCLE = "activity";
    private static final String TAG = "Taxi-eng";
    public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
	public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";

	public static final String RESULT_TIME = "time";

	/**
	 * Last accepted date and time; the month is zero-based, as in Calendar and DatePicker.
	 */
	public int mHour,mMinute,mDay,mMonth,mYear;
	public Date minDate, maxDate;
	/**
	 * Held true while isDateAfter moves the time picker back, so the onTimeChanged callbacks
	 * caused by that move skip validation.
	 */
	public boolean timelock = false;

	private TimePicker tp;
	private DatePicker dp;

	 private DatePicker.OnDateChangedListener mDateSetListener =
		        new DatePicker.OnDateChangedListener() {
		    @Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
		                int dayOfMonth) {
				// Pairs the new date with the time picker's current value, so the full moment is
				// checked against the allowed range.
				isDateAfter(dayOfMonth,monthOfYear,year,tp.getCurrentMinute(), tp.getCurrentHour());
		    }
		};

	/**
	 * Rebuilds a Date from the parts and compares it with minDate and maxDate, restoring the
	 * pickers if it falls outside. For example, with minDate at today 14:30, choosing 14:00 today
	 * is before minDate, so both pickers return to the last accepted values.
	 */
	private void isDateAfter(int day, int month, int year, int minute,int hour)
	{
		Calendar calendar = Calendar.getInstance();

		// Seconds and milliseconds stay those of the current moment, because only year, month and
		// day are set here and only hour and minute below.
		calendar.set(year, month, day);
		Date tmpDate = calendar.getTime();
		tmpDate.setHours(hour);
		tmpDate.setMinutes(minute);

		if(tmpDate.before(minDate))
		{
			// init both sets the date and re-attaches the listener.
			dp.init(mYear, mMonth, mDay,mDateSetListener);
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else
		if(tmpDate.after(maxDate))
		{
			dp.init(mYear, mMonth, mDay,mDateSetListener);
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else
		{
			mYear = year;
			mMonth = month;
			mDay = day;
			mHour = hour;
			mMinute  = minute;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		TaxiApplication.handleTopActivityResumed(this);
	}

	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	        switch ( keyCode )
	        {
	        case KeyEvent.KEYCODE_BACK:
	       	 TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "TimeDialog onKeyDown backKey");
	        }

	        return super.onKeyDown(keyCode, event);
	    }

	@Override
	public void onPause() {


	    TaxiApplication myApp = TaxiApplication.getInstance(this);

	    boolean orientationchanged = myApp.hasScreenOrientationChanged();

		super.onPause();

		TaxiApplication.handleTopActivityPaused(this);

		 if (myApp.getExitBecauseHomeFlag() && !orientationchanged) {
		    	Intent finishSplashIntent = new Intent(ACTION_FINISHSPLASH);

		    }


		    // Set on every pause; the back key and OK handlers clear it before the screen closes.
		    myApp.setExitBecauseHomeWasPressedFlag(true,  "TimeDialog onPause");
	}

	public void finishSelf() {
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.setContentView(R.layout.dialog_abholzeit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);

		// Days the pickup may lie ahead; it stays 0 when strAdvancedTime is null or not numeric,
		// so maxDate falls on the same day as minDate.
		int advance = 0;
		if(DataManager.strAdvancedTime!= null)
			try{
				advance = Integer.parseInt(DataManager.strAdvancedTime);
				}catch(NumberFormatException e)
			{

			}

		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);

		// With no stored choice, the date starts at the picker's own current value; otherwise the
		// stored date is restored.
		if(DataManager.dateTime == null)
		{
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
			dp.init(mYear, mMonth, mDay,mDateSetListener);

		}
		else
		{
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = DataManager.dateTime.getDate();
			mMonth = DataManager.dateTime.getMonth();
			// Date.getYear() counts from 1900
			mYear = DataManager.dateTime.getYear() + 1900;
			dp.init(mYear, mMonth, mDay,mDateSetListener);

		}

		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		Calendar calendar = Calendar.getInstance();
		Date d = new Date();
		calendar.setTime(d);

		// Earliest moment is now plus iMinutes; at 10:00 with iMinutes 30 it is 10:30.
		calendar.add(Calendar.MINUTE, DataManager.iMinutes);

		minDate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate = calendar.getTime();

		if(DataManager.dateTime == null)
		{
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		}
		else
		{
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}

		//set maxDate to end of the day
		//as the valid time depends from dateview

		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();


		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);

		tp.setOnTimeChangedListener(this);

		Button ok = (Button)findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);




		// Register the notification receiver for FINISHSELF
		IntentFilter intentFilter = new IntentFilter(ACTION_FINISHSELF);
		// Registered on the application context, so onDestroy must unregister on that same
		// context.
		getApplicationContext().registerReceiver(mFinishReceiver, intentFilter);

	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.dialog_abholzeit_ok_btn:
				// Builds the Date the same way as isDateAfter, from the last accepted values.
				Calendar calendar = Calendar.getInstance();
				calendar.set(mYear, mMonth, mDay);
				Date tmpDate = calendar.getTime();
				tmpDate.setHours(mHour);
				tmpDate.setMinutes(mMinute);
				String formatString = getText(R.string.TaxiCall_Time_Format).toString();
		        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);

		        String timeString = dateFormat.format(tmpDate);
		        // Stored as a result; the next onCreate restores the pickers from dateTime.
		        DataManager.strTime = timeString;
		        DataManager.dateTime = tmpDate;
				 TaxiApplication.getInstance(this).setExitBecauseHomeWasPressedFlag(false, "TimeDialog okButton");

				finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregister notification receivers
		getApplicationContext().unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {



		// Uses the last accepted date with the new time.
		if(!timelock)
			isDateAfter(mDay,mMonth,mYear,minute, hourOfDay);
	}

	/**
	 * Closes the screen through finishSelf when ACTION_FINISHSELF arrives.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			finishSelf();
		}

	};
}
