/*
 * Builds a form at runtime from the shared array DataManager.jarrMoreOptions. Each entry pairs a
 * type name with a widget object that holds a label, a name, an optional answer and, for choice
 * types, label/value options. onCreate inflates one row per entry. Each row's listener finds its
 * widget again by the name kept in the view tag and hands the new answer to saveStringAsAnswer,
 * which stores it in that object and commits the whole array to shared preferences.
 * Multiple-choice rows fill activity fields before showing a dialog whose OK button turns the
 * checked items into the answer.
 */
package com.elledor.tb234.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elledor.tb234.DataManager;
import com.elledor.tb234.R;
import com.elledor.tb234.TaxiApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener only for its own Back button; the dynamic rows get their own anonymous
 * listeners.
 */
public class MoreOptionsActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "Taxi-eng";
	private static final String ACTIVITYCYCLE = "activity";
	public static final String ACTION_FINISHSPLASH = "com.elledor.mytaxidriver.intent.action.FINISHSPLASH";
    /**
     * Broadcast action that makes mFinishReceiver close this screen.
     */
    public static final String ACTION_FINISHSELF = "com.elledor.mytaxidriver.intent.action.FINISHSELF";
	/**
	 * Result views of all multiple-choice rows, each tagged with its widget name so
	 * printSelectedOptions can find the one to update.
	 */
	ArrayList<TextView> allResultTexts = new ArrayList<TextView>();
	/**
	 * Static, so the count carries across instances. Every dialog opening takes the next id, and
	 * Activity builds a dialog through onCreateDialog only the first time an id is shown, so each
	 * opening gets a new dialog built from the current fields.
	 */
	static int dialogid=0;
	/**
	 * State of the multiple-choice dialog being shown: _options holds labels, _values the matching
	 * values and _selections the checked flags. All three are parallel arrays of one length,
	 * replaced on each button click.
	 */
	protected CharSequence[] _options;
	protected boolean[] _selections;
	protected CharSequence[] _values;
	protected String _dialogname;
	/**
	 * Current answer of that widget split at commas, or null when it has none.
	 */
	protected String[] _answers;
	/**
	 * Name of the widget the dialog edits; printSelectedOptions saves the answer under it.
	 */
	String _xmlname;
	
	
	//-------------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Builds the dialog from the fields set just before showDialog; the id itself is not read.
		// The selections array is handed over, so the checks the user makes land in _selections.
		return new AlertDialog.Builder(this)
			.setTitle(_dialogname)
			.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
			.setPositiveButton(R.string.Button_OK, new DialogButtonClickHandler()).create();
	}
	//-------------------------------------------------------------------------------------------------
	protected void printSelectedOptions() 
	{
		// Joins the values and labels of checked items in option order, comma separated: with
		// values a, b, c, labels Alpha, Beta, Gamma and checks true, false, true, the answer is
		// "a,c" and the shown text is "Alpha,Gamma".
		String result=new String("");
		String showtext=new String("");
		// Only marks whether the first item was written, so every later one gets a leading comma.
		int zaehler=0;
		for (int i=0; i<_options.length; i++) 
		{
			if (_selections[i]) 
			{//selected
				String valuename = new String(_values[i].toString());	
				String labelname = new String(_options[i].toString());
				if (zaehler==0)
				{
					result = result+valuename;
					showtext = showtext+labelname;
					zaehler++;
				}
				else
				{
					result=result+","+valuename;
					showtext=showtext+","+labelname;
				}
			}
		}
		// The answer is written once with the full list; with nothing checked a null answer removes
		// it, as if it had never been given.
		saveStringAsAnswer(result.length() > 0 ? result : null, this._xmlname);
		// The result view registered for this widget in onCreate shows the chosen labels.
		TextView tv=getResultTextViewWithTag(_xmlname);
		tv.setText(showtext);
	}
	//-------------------------------------------------------------------------------------------------
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
    {
        /**
         * Only OK reacts; the dialog has no other button.
         */
        public void onClick( DialogInterface dialog, int clicked )
        {
            switch( clicked )
            {
	            case Dialog.BUTTON_POSITIVE:
	            	printSelectedOptions();
	            	break;
            }
        }
    }// ClickHandler
	//-------------------------------------------------------------------------------------------------
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
    {
        public void onClick( DialogInterface dialog, int clicked, boolean selected )
        {
           // the dialog updates _selections itself; it is read when OK is pressed
        }
    }
    //-------------------------------------------------------------------------------------------------
    public boolean checkDateString(String eingabe)
    {
    	// Returns true only for non-empty text in day.month.four-digit-year form that is today or
    	// later; every other case shows a toast and returns false. The input must not be null.
    	boolean valid=false;
    	if (!eingabe.equals(""))
		{
			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd.MM.yyyy");
			// Non-lenient parsing rejects values such as day 32 or month 13 instead of rolling
			// them into the next month or year.
			inputFormatter.setLenient(false);
			try 
			{
				Date date=inputFormatter.parse(eingabe);
				
				if (date!=null)
				{//Checking not "in the past"
					// A parsed date falls at midnight, so it is compared with today's midnight.
					Date heute = inputFormatter.parse(inputFormatter.format(new Date()));
					if (date.before(heute))
					{	
						Toast.makeText(this, R.string.TOAST_DateInPast, Toast.LENGTH_SHORT).show();
					}
					else
					{
						valid=true;
					}
				}
				else
				{//Date is not valid
					Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
				}
				
			} 
			catch (ParseException e) 
			{
				// Text that does not parse is no valid date either.
				Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
			}
			
		}
    	else
    	{
			Toast.makeText(this, R.string.TOAST_NoValidDate, Toast.LENGTH_SHORT).show();
    	}
    	return valid;
    }
    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	// A custom title must be requested before setContentView adds content, which is why the
    	// title layout is set only afterwards.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.options2);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mytitle);
    	
    	Button tBT=(Button) findViewById(R.id.optionsBackButton);
    	tBT.setText(R.string.Button_Back);
    	tBT.setOnClickListener(this);
    	
    	
    	// Registered on the application context, so onDestroy has to unregister it from that same
    	// context.
    	IntentFilter intentFilter2 = new IntentFilter(ACTION_FINISHSELF);
    	getApplicationContext().registerReceiver(mFinishReceiver, intentFilter2);
    	
		LinearLayout tl = (LinearLayout) findViewById(R.id.optionslayout);
		int tlwidth=tl.getWidth();
		
		// Each element is expected as [typeName, widgetObject]; type names other than the five
		// handled below add no row.
		JSONArray formdata = DataManager.jarrMoreOptions;
		
		if (formdata!=null)
		{
			for (int i=0; i<formdata.length(); i++)
			{
				// A JSONException in one entry stops only that entry; the loop goes on with the
				// next.
				try 
				{
					JSONArray header = formdata.getJSONArray(i);
					String typname = (String) header.get(0);
					JSONObject widget = (JSONObject) header.get(1);
					
					
					if (typname.equals("text"))
					{//In case of text
						
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						
												
						LayoutInflater vi = LayoutInflater.from(getBaseContext());
						View v = vi.inflate(R.layout.dynamictext, null);
						v.setMinimumWidth(tlwidth);
					
						TextView tv = (TextView) v.findViewById(R.id.textView1);
						
						EditText et = (EditText) v.findViewById(R.id.editText1);
						
						// The listener reads the name back from the tag of the view it is given,
						// so the same listener code serves every row.
						et.setTag(xmlname);//to get the name in onEditAction
						
						et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
					    {
					        @Override
					        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					        {
					        		boolean handled=false;
						            // Only the Done action saves, and the text is stored as typed,
						            // without checks.
						            if (actionId == EditorInfo.IME_ACTION_DONE) 
						            {
						            	Log.d(TAG,"Eingabe beendet.");
						            	
						            	EditText et = (EditText) v;
						            	String xmlname = (String) et.getTag();
						            	saveStringAsAnswer(v.getText().toString(), xmlname );
						            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						                imm.hideSoftInputFromWindow(et.getWindowToken(), 0); 
						            	handled=true;
							   	     }
							   
						            
									return handled;
					        	
					        }
					    });
						
						InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
						
					    tv.setText(label);
						tl.addView(v);
						
						
						// If the widget has no answer, getString throws and the outer catch ends
						// this entry; the row was already added, so it shows with an empty field.
						String answer = widget.getString("answer");
						if (answer!=null)
						{
							et.setText(answer);
						}
					}
					else if (typname.equals("date"))
					{
						//In case of text as date
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						
							
						
						LayoutInflater vi = LayoutInflater.from(getBaseContext());
						View v = vi.inflate(R.layout.dynamicdate, null);
						
					
						TextView tv = (TextView) v.findViewById(R.id.dynDateText);
						
						EditText et = (EditText) v.findViewById(R.id.dynDateEdit);
						et.setTag(xmlname);//saving name for the answer label
						
						et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
					    {
					        @Override
					        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					        {
					        		boolean handled=false;
					        		// Done and Go both submit; an invalid date is not saved, but
					        		// the keyboard is hidden and the event consumed either way.
					        		if ((actionId == EditorInfo.IME_ACTION_DONE) ||(actionId == EditorInfo.IME_ACTION_GO)) 
					        		{
						            	EditText et = (EditText) v;
						            	String xmlname = (String) et.getTag();
						            	String eingabe=v.getText().toString();
						            	if (checkDateString(eingabe))
						            	{
											saveStringAsAnswer(v.getText().toString(), xmlname );
						            	}
						            	
						                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						                imm.hideSoftInputFromWindow(et.getWindowToken(), 0); 
						                handled=true;
					        		}
					        		return handled;
					        	}
						});
							
						
						InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
						
						tv.setText(label);
										
						tl.addView(v);
						
						// As for text, a missing answer is caught outside, after the row has been
						// added.
						String answer = widget.getString("answer");
						if (answer!=null)
						{
							Log.d(TAG, "Answer: "+answer);
							et.setText(answer);
						}
					
					}
					else if (typname.equals("checkbox"))
					{
						//in case of a checkbox
						Log.d(TAG, "Checkbox");
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						
						Log.d(TAG, label);
						Log.d(TAG, xmlname);
						
						LayoutInflater vi = LayoutInflater.from(getBaseContext());
						View v = vi.inflate(R.layout.dynamicswitch, null);
						
					
						TextView tv = (TextView) v.findViewById(R.id.dynSwitchText);
						tv.setText(label);
						//ToggleButton-----------------------)
						ToggleButton togglebutton = (ToggleButton) v.findViewById(R.id.dynSwitchToggle);
						
						
						
						togglebutton.setTag(xmlname);//to get the name in the listener
						
						
						String on = getResources().getString(R.string.Switch_On);
						String off = getResources().getString(R.string.Switch_Off);
						togglebutton.setTextOff(off);
						togglebutton.setTextOn(on);
					
						
						
					
						// Stores "1" when switched on and "0" when switched off.
						togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
						{
					  	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
					  	        {
					  	        		String xmlname = (String) buttonView.getTag();
					  	        		String answer="0";
					  	        		if (isChecked) 
					  	        		{
					  	        			answer="1";
					  	        		} 
					  	        		saveStringAsAnswer(answer, xmlname );
					  	        } 
					  	    });//end oncheckchangelistener
						
						
						tl.addView(v);
						
						// Own try, so a missing answer leaves the toggle at its default without
						// skipping the entry. The listener is already attached, so a setChecked
						// that changes the state also fires it and saves the same value back.
						try 
						{
							String answer = widget.getString("answer");
							if (answer!=null)
							{
								Log.d(TAG, "Answer: "+answer);
								// Only "1" means on; any other stored text shows the switch off.
								if (answer.equals("1"))
								{
									togglebutton.setChecked(true);
								}
								else
								{
									togglebutton.setChecked(false);
								}
							}
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
							Log.d(TAG,"No answer found for checkbox");
						}
						
					
					}
					else if (typname.equals("multiple"))
					{					
						//in case of a multiple input
						Log.d(TAG, "Multi");
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						
						Log.d(TAG, label);
						Log.d(TAG, xmlname);
						
						LayoutInflater vi = LayoutInflater.from(getBaseContext());
						View v = vi.inflate(R.layout.dynamicmulti, null);
						
					
						TextView tv = (TextView) v.findViewById(R.id.dynMultiText);
						tv.setText(label);
						
						//------------------------------------------------Anzeige eigentlicher Multi
						TextView tvResult = (TextView) v.findViewById(R.id.dynMultiAuswahl);
						tvResult.setTag(xmlname);
						// Registered so printSelectedOptions can find this view by its tag after
						// the dialog closes.
						this.allResultTexts.add(tvResult);
						
						// A saved answer such as "a,c" is shown as labels, for example
						// "Alpha,Gamma", each value mapped through getLabelWithValue. A missing
						// answer only logs and leaves the view unset.
						try 
						{
							String answer = widget.getString("answer");
							String[] chosen;
							chosen = answer.split(",");
							String showtext = new String("");
							int zaehler=0;
							for (int h=0; h<chosen.length; h++)
							{
								String answername = new String(chosen[h].toString());
								String answerlabel = getLabelWithValue(xmlname, answername);
								if (zaehler==0)
								{
									showtext=showtext+answerlabel;
									zaehler++;
								}
								else
								{
									showtext=showtext+","+answerlabel;
								}
							}
							tvResult.setText(showtext);
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
							Log.d(TAG, "No answer found for display");
						}
						
						 
						//------------------------------------------------Button and Dialog
						Button button = (Button) v.findViewById(R.id.dynMultiButton);
						button.setTag(xmlname);//saving to get it in the onClickListener...
							//1.Title
							//2.Options
							//3.Answer
							//4.Onclick dialog-->getselected
						//Title is already set.here comes the dialog!
						
						button.setOnClickListener(new View.OnClickListener() 
						{
					      
							// Rebuilds the dialog state from the widget object at click time, so
							// answers saved earlier in this session are pre-checked.
							public void onClick(View v) 
							{
								Log.d(TAG, "ClickOnOpenDialogButton");
								Button b = (Button) v;
								String tag = (String) b.getTag();
								
								
								//find the JSON-object
								JSONObject jo = getJSONObjectWithName(tag);
								JSONArray options;
								try
								{
									//generate dialog
									String label = jo.getString("label");
									_dialogname=new String(label);
									options = jo.getJSONArray("options");
									Log.d(TAG, "trying to find answers");
									// Cleared first, so the answers of a widget opened earlier
									// never carry over when this one has none.
									_answers = null;
									try
									{
										String answer = jo.getString("answer");
										if (answer!=null)
										{
											_answers=answer.split(",");
											
										}
									}
									catch (JSONException e)
									{
										e.printStackTrace();
										Log.d(TAG, "No answer found for multiple");
									}
									Log.d(TAG, "Going on");
									// Fresh arrays each time, sized to this widget's option count.
									CharSequence seq[] =new CharSequence[options.length()];
									_options=seq;
									boolean bool[]=new boolean[options.length()];
									_selections=bool;
									CharSequence values[]=new CharSequence[options.length()];
									_values = values;
									
									for (int j=0; j<options.length(); j++)
									{
										JSONObject joitem;
										joitem = options.getJSONObject(j);
										if (joitem!=null)
										{
											String itemlabel = joitem.getString("label");
											String value = joitem.getString("value");
											Log.d(TAG, itemlabel);
											_options[j]=itemlabel;
											_values[j]=value;
											_xmlname=tag;
										}
									}
									// Checks each value that appears in the answer list: values a,
									// b, c with answers c, a give selections true, false, true.
									// Values not in the list stay false, the default of a new
									// boolean array.
									if (_answers!=null)
									{
										//save selection to boolean
										for (int l=0; l<_values.length; l++)
										{
											String val = (String) _values[l];
											Log.d(TAG, val);
											for (int m=0; m<_answers.length; m++)
											{
												String ans = _answers[m];
												Log.d(TAG, ans);
												if (ans.equals(val))
												{
													Log.d(TAG, ans+val+" sind gleich");
													_selections[l]=true;
												}
												else
												{
													Log.d(TAG, ans+val+" sind nicht gleich");
												}
											
											}//for m
										}//for l
										
									}//end if answers not zero
									
									dialogid=dialogid+1;
									showDialog(dialogid);
									
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}
						}
						);
						Log.d(TAG, "Tag: "+xmlname);
						tl.addView(v);
	
					}
					else if (typname.equals("select"))
					{
						//in case of a select input
						Log.d(TAG, "Select");
						String label = widget.getString("label");
						String xmlname = widget.getString("name");
						// Stays null when the widget has no answer, which skips the pre-selection
						// below.
						String answer=null;
						
						try 
						{
							answer = widget.getString("answer");
						} 
						catch (JSONException e1) 
						{
							e1.printStackTrace();
						}
						
						JSONArray options = widget.getJSONArray("options");
						
						Log.d(TAG, label);
						Log.d(TAG, xmlname);
						
						LayoutInflater vi = LayoutInflater.from(getBaseContext());
						View v = vi.inflate(R.layout.dynamicselect, null);
						
					
						TextView tv = (TextView) v.findViewById(R.id.dynSelText);
						tv.setText(label);
						
						
						Spinner sp = (Spinner) v.findViewById(R.id.dynSelSpinner);
						sp.setTag(xmlname);
						Log.d(TAG, "Tag: "+xmlname);
						
						// The spinner shows labels only; when an item is picked, its value is
						// found again from the label.
						ArrayList<String> optionen = new ArrayList<String>();
						for (int j=0; j<options.length(); j++)
						{
							JSONObject joitem;
							joitem = options.getJSONObject(j);
							if (joitem!=null)
							{
								String itemlabel = joitem.getString("label");
								Log.d(TAG, itemlabel);
								optionen.add(itemlabel);
							}
						}
						
						Log.d(TAG, "Anzahl Optionen: "+optionen.size());
						
						ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(
								this, android.R.layout.simple_spinner_item, optionen);
						arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sp.setAdapter(arrayAdater);
						sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
						{
					       
							public void onItemSelected(AdapterView<?> parent, View view,
									int pos, long id) 
							{
								
					            String label = parent.getSelectedItem().toString();
					            
					            Spinner s =(Spinner) parent;
					            String tag = (String)s.getTag();
					            
					            // The lookup takes the first option with that label, so two
					            // options sharing a label both save the first one's value.
					            String value = getValueWithLabel(tag, label); //it takes the selected(!) label from parent
					          
					            saveStringAsAnswer(value, tag);
					            
					            
					        }

							
							public void onNothingSelected(AdapterView<?> parent) 
							{
					        }
					    });
						
						tl.addView(v);
						
						//handle the pre selection
						for (int j=0; j<options.length(); j++)
						{
							JSONObject option = options.getJSONObject(j);
							if (option!=null)
							{
								String itemvalue = option.getString("value");
								if (answer!=null)
								{
									if (answer.equals(itemvalue))
									{
										sp.setSelection(j, true);
									}
								}
							}
						}
	
					}
					
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}//End of try catch
			}//end of for
		}//end if formdata not null
		
		
		
	}//end on create
  	//-------------------------------
  	@Override
    public void onStart() 
    {
    	super.onStart();
    }
   //----------------------------------------
   @Override
   protected void onResume()
   {
   	super.onResume();
   	TaxiApplication.handleTopActivityResumed(this);
   }
   
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key clears the exit flag before the activity pauses, so onPause reads it as
		// false.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			final TaxiApplication myApp = TaxiApplication.getInstance(this);
			myApp.setExitBecauseHomeWasPressedFlag(false,"MoreOptions onKeyDown backKey");
		}
		return super.onKeyDown(keyCode, event);
	}

   @Override
   public void onPause()
   {
   	TaxiApplication myApp = TaxiApplication.getInstance(this);
   	boolean orientationchanged=myApp.hasScreenOrientationChanged();
   	super.onPause();
   	TaxiApplication.handleTopActivityPaused(this);	
   	
   	// The flag is read before it is set back to true below; the back key and the Back button clear
   	// it just before leaving, so their pause sees false.
   	if (myApp.getExitBecauseHomeFlag() && !orientationchanged)
   	{	
   		new Intent(ACTION_FINISHSPLASH);
   	}
   	// Resetting to true means a later pause sees the flag set unless something clears it again
   	// first.
   	myApp.setExitBecauseHomeWasPressedFlag(true,"MoreOptions onPause");
   }
   //-------------------------------------------------------------------------------------------------
  
   
   
   public void saveStringAsAnswer(String answer, String xmlname)
   {
	   	// Writes the answer into the widget object found by name, then serializes the whole shared
	   	// array, not just this widget, and commits it synchronously under "dynoptions". An unknown
	   	// name changes nothing.
	   	Log.d(TAG, "saveStringAsAnswer");
		Log.d(TAG, "Answer:"+answer+"  tag:"+xmlname);
		//saving to jarray and to shared prefs
		JSONObject jo = getJSONObjectWithName(xmlname);
		if (jo!=null)
		{
			try 
			{
				jo.put("answer", answer);
				//Saving to shared preferences
				final TaxiApplication myApplication = TaxiApplication.getInstance(this);
				
				SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				
				String json=DataManager.jarrMoreOptions.toString();
				Log.d(TAG, "jo to String: "+json);
				prefsEditor.putString("dynoptions", json);
				prefsEditor.commit();
				Log.d(TAG, "Changes commited");
			} 
			catch (JSONException e) 
			{
				Log.d(TAG,"saveStringAsAnswer JSON exception");
				e.printStackTrace();
				
			}
		}
   }
   
   
   
   /**
    * Linear search that returns the first widget object whose name equals the argument. Entries
    * that fail to parse are skipped, and a null name or no match gives null.
    */
   public JSONObject getJSONObjectWithName(String name)
   {
	  
	  if (name!=null) //in case of good call
	  {
			//Iterate trough jarray to get an item with the name
			JSONArray formdata = DataManager.jarrMoreOptions;
			for (int i=0; i<formdata.length(); i++)
			{
				try 
				{
					JSONArray header = formdata.getJSONArray(i);
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = widget.getString("name");
					if (name.equals(xmlname))
					{
						return widget;
					}
		
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			
			}
		}//end if
		return null;
   }
   /**
    * Returns the value of the first option with the given label, or null when the widget, its
    * options or a match is missing.
    */
   public String getValueWithLabel(String xmlname, String label)
   {
	    JSONObject o = getJSONObjectWithName(xmlname);
		if (o!=null)
		{
			JSONArray options;
			try
			{
				options = o.getJSONArray("options");
				for (int i=0; i<options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String l = itemlist.getString("label");
					if (l.equals(label))
					{
						return itemlist.getString("value");
					}
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				Log.d(TAG,"JSON exception");
			}
			
		}
		
		return null;
   }
   /**
    * Inverse of getValueWithLabel: returns the label of the first option with the given value, or
    * null.
    */
   public String getLabelWithValue(String xmlname, String value)
   {
	   
	   JSONObject o = getJSONObjectWithName(xmlname);
		if (o!=null)
		{
			JSONArray options;
			try
			{
				options = o.getJSONArray("options");
				for (int i=0; i<options.length(); i++)
				{
					JSONObject itemlist = options.getJSONObject(i);
					String v = itemlist.getString("value");
					if (v.equals(value))
					{
						return itemlist.getString("label");
					}
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				Log.d(TAG,"get LabelWithValueJSON exception");
			}
		}
		
		return null;
		
	   
   }
   /**
    * Returns the first result view whose tag equals the given name, or null.
    */
   public TextView getResultTextViewWithTag(String tag) 
   {
		for (int i=0; i<this.allResultTexts.size(); i++)
		{
			TextView tv = this.allResultTexts.get(i);
			String testtag = (String)tv.getTag();
			if (testtag.equals(tag))
			{
				return tv;
			}
		}
		return null;
   }
	//-------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v)
	{
		// The Back button clears the exit flag before finish, so the coming onPause reads it as
		// false.
		switch (v.getId())
		{
			case R.id.optionsBackButton:
			{
				TaxiApplication myApp = TaxiApplication.getInstance(this);
				myApp.setExitBecauseHomeWasPressedFlag(false,"MoreOptions backButton");
				finish();
			}
		}
	}
	/**
     * finish Activity.
     */
    public void finishSelf()
    {
    	finish();
    }    
    
    /**
     * Created with the activity, before onCreate registers it; any ACTION_FINISHSELF broadcast
     * closes this screen.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	finishSelf();
        }
    };
    
    //-------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Must use the same context that onCreate used to register the receiver.
		getApplicationContext().unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}
	
	
}
