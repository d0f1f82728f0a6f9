/*
 * Records one fluid intake or output entry for a client and sends it to a web service. onCreate
 * reads the client rows, client id, user name and online flag from the intent extras, tints the
 * background by online state, and wires the date-time field to a picker dialog that edits the
 * shared calendarEnd. save validates the volume, builds an ordered map of separately encrypted
 * parameters and hands it to an HttpThread, whose reply arrives in handlerSave. handlerSave
 * dismisses the progress dialog, so save must show that dialog before it starts the thread.
 * setTimeOut, inherited from the parent activity, is called on most user actions.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class AddFluid extends LockingActivity{
	/**
	 * Display pattern "dd/MM/yyyy,HH:mm", shared by calcTime, the picker's OK button and the
	 * parsing of the field text back into a date.
	 */
	private SimpleDateFormat formate;
	private String[][] m_szClientRows;	
	private String dmcEndTime;
	protected Date dateEnd;
	/**
	 * Chosen time of the entry: the date picker and updateDisplay write to it, and save sends it
	 * as "dt".
	 */
	protected Calendar calendarEnd;
	private Button saveButton;
	private Button backButton;
	private EditText tpEnd;
	/**
	 * Its meaning follows the radio group: save sends it as "oral" when In is checked and as
	 * "urine" otherwise.
	 */
	private CheckBox cbOral;
	private RadioButton rbIn;
	private RadioButton rbOut;
	private RadioGroup rg;
	private EditText Comments;
	private EditText Volume;
	private int clientId = 0;
	private SharedPreferencesHelper sph;
	private String userName;
	/**
	 * Passed to HttpThread; it also picks the background colour and whether the Fluids list is
	 * refreshed after a successful save.
	 */
	private boolean bOnLine = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfluid);
		sph = new SharedPreferencesHelper(this);
				
		//Get the reference data from the List
		Bundle bundle = getIntent().getExtras();
		// The extras must hold "WindowsCEData" as UserData and "clientId" as an Integer; a missing
		// clientId unboxes null into an int and throws NullPointerException.
		m_szClientRows = ((UserData)bundle.get("WindowsCEData")).getData();		
		clientId = (Integer) bundle.get("clientId");
        userName = (String) bundle.get("user");
        bOnLine = bundle.getBoolean("bOnLine");
        
        // Set background color
        View rootView = (View)findViewById(R.id.addfluid);        
        if (bOnLine) {        
        	rootView.setBackgroundResource(R.color.LightPinkBackground);        	
        }
        else{        	
        	rootView.setBackgroundResource(R.color.LightBlueBackground);
        }
        
		//Get handle to the EditText field
		tpEnd = (EditText) findViewById(R.id.etDCMEndTime);
		tpEnd.setEnabled(true); 									
        Comments = (EditText) findViewById(R.id.Comments);
        Volume = (EditText) findViewById(R.id.volFluid);

        cbOral = (CheckBox) findViewById(R.id.cbOral); 
        // Checked by default, matching the "Oral" label shown for In.
        cbOral.setChecked(true);
        rbIn = (RadioButton) findViewById(R.id.FluidIn);
        rbOut = (RadioButton) findViewById(R.id.FluidIn);
		
		rg = (RadioGroup)findViewById(R.id.radioGroup1);		
        // Relabels the checkbox on every selection: the In button gives "Oral" and any other
        // button gives "Urine".
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener () {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				rg.check(checkedId);
				if (rbIn.getId() == checkedId) {
					cbOral.setText("Oral");
				}
				else{
					cbOral.setText("Urine");
				}
			}
          } 
        );
		// Initialise the date stamping
		formate = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
		calendarEnd = Calendar.getInstance();
		// Starts from the current time; parsing the displayed text back below drops seconds and
		// milliseconds, so 14:37:52.4 becomes 14:37:00.000 in calendarEnd.
		dmcEndTime = formate.format(new Date(calendarEnd.getTimeInMillis()));							   
		tpEnd.setText(calcTime(calendarEnd));	
		// Parse the displayed text back into a Date
		try {
			dateEnd = formate.parse(tpEnd.getText().toString());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		calendarEnd.setTime(dateEnd);

		// Add a click listener event for the tp, which will allow the user to set the date and time
		tpEnd.setOnTouchListener(new View.OnTouchListener(){
			
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the dialog, but returning true consumes every touch
				// event, so the EditText's own touch handling never runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{	
					setTimeOut();
					final Dialog dialog = new Dialog(AddFluid.this);
					dialog.setContentView(R.layout.datetime);
					dialog.setCancelable(true);
					dialog.setTitle("DateTime");    
					dialog.show();
    		
					try {
						// Each opening re-parses the field and replaces calendarEnd, so the
						// pickers start from the text currently shown rather than from earlier
						// picker state.
						dateEnd = formate.parse(tpEnd.getText().toString());
			            // Initialise calendar to have date/time in it    
						calendarEnd= Calendar.getInstance(); 
			            calendarEnd.setTime(dateEnd);	            	
	            	                	
						TimePicker time_picker = (TimePicker)dialog.findViewById(R.id.timePicker1);
						time_picker.setIs24HourView(true);
						time_picker.setCurrentHour(calendarEnd.get(Calendar.HOUR_OF_DAY));
						time_picker.setCurrentMinute(calendarEnd.get(Calendar.MINUTE));
						// Time changes go through mStartTimeChangedListener, which snaps the
						// minute in 15-minute steps rather than taking it as picked.
						time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
    		
						DatePicker date_picker = (DatePicker)dialog.findViewById(R.id.datePicker1);
						date_picker.init(calendarEnd.get(Calendar.YEAR),
							           	 calendarEnd.get(Calendar.MONTH),
							           	 calendarEnd.get(Calendar.DAY_OF_MONTH),
							           	 new DatePicker.OnDateChangedListener() {
											public void onDateChanged(DatePicker view, int year, int monthOfYear,
													int dayOfMonth) {																	
												// Only the date fields change here; the hour and
												// minute already in calendarEnd are kept.
												calendarEnd.set(year, monthOfYear, dayOfMonth);
											}
							           });				
    								
						// Use okay button to set values and cancel to cancel dialog
						Button button_ok = (Button) dialog.findViewById(R.id.buttondatetimeOK);					
						button_ok.setOnClickListener(new View.OnClickListener(){
    						
							public void onClick(View arg0) {
							    				
								// Only OK writes calendarEnd back into the field.
								dmcEndTime = formate.format(new Date(calendarEnd.getTimeInMillis()));
								tpEnd.setText(dmcEndTime);
    		
								dialog.cancel();
							}    				
						});  		  		        	          
    	        
						Button cancel_button = (Button) dialog.findViewById(R.id.buttondatetimeCancel);	  		  

						cancel_button.setOnClickListener(new View.OnClickListener(){
    						
							public void onClick(View arg0) {            					
								dialog.cancel();             					        					
							}        	
						});    			
					}
					catch (ParseException e) {
						e.printStackTrace();
					}
				}		
			
				return true;
			}    		
			// Snaps the picked minute in steps via updateDisplay
			private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						updateDisplay(view, hourOfDay, minute, calendarEnd, this);
				}
			};
    	
    	});
    	
		// Add button
    	
		saveButton = (Button) findViewById(R.id.BtnSave);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				save();
			}
		});
		
		// Back button
		backButton = (Button) findViewById(R.id.BtnBack);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
				setTimeOut();
			}
		});

	}
	
	   /**
	    * Returns 0 for empty, non-numeric or out-of-range text, so "", "abc" and "0" all fail the
	    * volume check in save.
	    */
	   private int Int32Parse(String textContent){
	        
	        try {
				return Integer.parseInt(textContent);
			} catch (Exception e) {
			}
			return 0;
	    }		
			
	private void save() {
		
		SimpleDateFormat dateFormat;
		long dtMili;
		Date dt;
		String currentDateTimeString;
		String nowDateTimeString;
		String volin;
		String volout;
		String urine;		
		String oral;		
		
		// A volume that parses to 0 only shows an error; nothing is sent.
		if (Int32Parse(Volume.getText().toString()) == 0) {
			new AlertDialog.Builder(AddFluid.this)
		   	     .setTitle(getResources().getText(R.string.Error))
		   	     .setIcon(android.R.drawable.ic_dialog_alert)
		   	     .setMessage("The volume of fluid box must be completed")
		   	     .setNeutralButton(getResources().getText(R.string.OK),
		   	      new DialogInterface.OnClickListener() {
		   	      public void onClick(DialogInterface dlg, int which) {
		   	    	  setTimeOut();
		   	       }
		   	   })
		   	    .show();
		}
		else {
			setTimeOut();
					
			// Must come before thread.doStart, because handlerSave dismisses progressDialog when
			// the reply arrives.
			initProgressDialog(true);
			
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			HttpThread thread = new HttpThread(handlerSave, this, bOnLine, true);
			// Date and Time to format
			setTimeOut();	
			// Server-side format, used for both the chosen entry time (dt) and the moment of
			// saving (dtadded).
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			currentDateTimeString = dateFormat.format(calendarEnd.getTime());
			dtMili = System.currentTimeMillis();
			dt = new Date(dtMili);
			nowDateTimeString = dateFormat.format(dt);		

			// Example with volume 200 and the box checked: In gives volin "200", oral "1", volout
			// "0", urine "0"; Out gives volin "0", oral "0", volout "200", urine "1".
			if (rbIn.isChecked()) {
				volin = Volume.getText().toString();
				if (cbOral.isChecked())
					oral = "1";
				else
					oral = "0";
				volout = "0";
				urine = "0";
			}
			else{
				volin = "0";
				oral = "0";
				volout = Volume.getText().toString();
				if (cbOral.isChecked())
					urine = "1";
				else
					urine = "0";
			}
			// datepicker
			try {
				// Each value is encrypted on its own; on failure the key is still sent, with an
				// empty string, so the LinkedHashMap always holds all nine keys in the order dt,
				// refid, volin, volout, oral, urine, comments, dtadded, user.
				parameters.put("dt", ASE.encrypt(currentDateTimeString));
				
			} catch (Exception e1) {
				parameters.put("dt", "");
				Log.d("encrypt", e1.getMessage());
			}
			try {
				parameters.put("refid", ASE.encrypt(Integer.toString(clientId)));
			} catch (Exception e) {
				parameters.put("refid", "");
				Log.d("encrypt", e.getMessage());
			}
									  												      
			//  input and output
			try {
				parameters.put("volin", ASE.encrypt(volin));  
			} catch (Exception e1) {
				parameters.put("volin", "");
				Log.d("encrypt", e1.getMessage());
			}
			try {		    
				parameters.put("volout", ASE.encrypt(volout));
			} catch (Exception e) {
				parameters.put("volout", "");
				Log.d("encrypt", e.getMessage());
			}
					                    
			// add oral or urine
			try {
				parameters.put("oral", ASE.encrypt(oral));
			}catch (Exception e) {
				parameters.put("oral", "");
				Log.d("encrypt", e.getMessage());
			}
					                    
			// urine or oral
			try {                                                    
				parameters.put("urine", ASE.encrypt(urine));
			}catch (Exception e) {
				parameters.put("urine", "");
				Log.d("encrypt", e.getMessage());
			}
			
			try {
				parameters.put("comments", ASE.encrypt(Comments.getText().toString()));
			}catch (Exception e) {
				parameters.put("comments", "");
				Log.d("encrypt", e.getMessage());
			}
			try {
				parameters.put("dtadded", ASE.encrypt(nowDateTimeString));
			}catch (Exception e) {
				parameters.put("dtadded", "");
				Log.d("encrypt", e.getMessage());
			}
			try {
				parameters.put("user", ASE.encrypt(userName));
			}catch (Exception e) {
				parameters.put("user", "");
				Log.d("encrypt", e.getMessage());
			}
	
			
			List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
			// A single request to the "AddFluid" method, using the URL from StringUtil and the
			// namespace from resources.
			WebServiceObject webServiceObject = new WebServiceObject(StringUtil.getUrl(getApplicationContext()),
					"AddFluid", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
			webServiceObjects.add(webServiceObject);
			thread.doStart(webServiceObjects);
		}
	}
	private ProgressDialog progressDialog=null;

    /**
     * saveData only picks the title; the dialog is indeterminate and is shown at once.
     */
    private void initProgressDialog(boolean saveData){
    	progressDialog = new ProgressDialog(AddFluid.this);
    	
    	if (saveData) {
    		progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
    	}
    	else {
    		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
    	}
	    progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));

	    progressDialog.setIndeterminate(true);	    
	    progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    progressDialog.show();    	
    }
	/**
	 * Created while the activity is constructed on the main thread, so messages from HttpThread
	 * are handled on that thread and may touch the views.
	 */
	Handler handlerSave = new Handler(){                
        @Override
        public void handleMessage(Message msg) {

        	// Dismiss the progress dialog which was initiated earlier
        	AddFluid.this.progressDialog.dismiss();        	
            switch(msg.what) {
	            case 1:
	            	// A null result, or any text other than "OK" or "Error", leaves the screen
	            	// open with no message; the progress dialog has already been dismissed.
	            	final String result = msg.getData().getString("AddFluid");
	            	if (result != null) {
	            		if (result.equals("OK")) {
	            			Toast.makeText(AddFluid.this, "Information Saved", Toast.LENGTH_SHORT).show();
	            			// When online, the Fluids screen's list is reloaded before this
	            			// activity closes.
	            			if (bOnLine)
	            				Fluids.m_fl.GetFluidsForToday();
		      				finish();
	            			setTimeOut();
	            		}
	            		else if (result.equals("Error")) {
	            			showErrorDialog();
		    	    	}	           		
	            	}        	
	            	break;        
	            // Code 2 is the transport failure path: the "error" text is logged and the generic
	            // loading error dialog is shown.
	            case 2:
	                Log.d("Checks", msg.getData().getString("error"));
	                showErrorDialog();
	                break;
       }
            
    }};
    private void showErrorDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getResources().getText(R.string.Error))
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setMessage(getResources().getText(R.string.loadingErrorMessage))
    	.setNegativeButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			setTimeOut();
    		}
    	});
    	
    	builder.show();
    }	

	// Format the calendar time for display
	private String calcTime(Calendar calendar) {            
				
			// Uses the same pattern as formate, so the text it returns parses back with
			// formate.parse.
			return formate.format(new Date(calendar.getTimeInMillis())); 	        
	}

	// Listener that ignores time changes
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
    
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		}    	
	};
    
	// Move the minute in 15-minute steps and update the picker and calendar
	private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute, Calendar calendar, TimePicker.OnTimeChangedListener listener) {
    	
		Log.i("tongxia","minute:" + minute);
		Log.i("tongxia","calendar:" + calendar.get(Calendar.MINUTE));
		if(minute > calendar.get(Calendar.MINUTE)){
			
			// The picker jumping from 0 to 59 means the user scrolled down past zero, so this
			// counts as a step down; setting minute -15 makes the lenient Calendar roll back to 45
			// of the previous hour.
			if(minute == 59 && calendar.get(Calendar.MINUTE) == 00){
				calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 15); 
			} else { 
				Log.i("tongxia","------------------------");
				calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 15);
				Log.i("tongxia","calendar:" + calendar.get(Calendar.MINUTE));
			}
		}else if(minute < calendar.get(Calendar.MINUTE)){
			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 15); 
		}
		// The order matters: the silent listener goes on first, the minute is set, then the real
		// listener is restored.
		timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));  		
		timePicker.setOnTimeChangedListener(listener);
		// The hour comes from the picker after the minute arithmetic, replacing any hour roll-over
		// it caused, e.g. 45 plus 15 rolls to the next hour's 00 and is then set back to
		// hourOfDay.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	}
}
