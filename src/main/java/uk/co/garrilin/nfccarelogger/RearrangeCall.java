/*
 * Shows one scheduled call, taken from the launching intent's extras, and lets the user delete it
 * or move it to another staff member with new start and end times. onCreate parses the incoming
 * display times into two calendars, fills the staff spinner and wires touch listeners that open a
 * date/time dialog for either field. Choosing one end shifts the other by the original duration
 * held in nGap. Confirmed actions go through deleteRecord or reassignRecord, which show a progress
 * dialog and start an HttpThread whose results arrive on handlerDelete or handlerReassign. Those
 * handlers close the screen on success or offer a retry that replays the request from fields saved
 * on the first attempt.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Rearrange call form, 
 * 
 * Users can delete,or redeploy calls.
 *
 */
public class RearrangeCall extends LockingActivity {

	/**
	 * Selectors for initProgressDialog that choose the dialog's title; deleteRecord passes
	 * DELETE_DATE and reassignRecord passes REASSIGN.
	 */
	private static final int LOADING_DATE = 1;
	private static final int DELETE_DATE = 2;
	private static final int REASSIGN = 3;

	/**
	 * Taken from the intent; it picks the background colour and is handed to each HttpThread.
	 */
	private boolean bOnLine;
	/**
	 * Call identifier from the intent, sent by both the delete and the rearrange buttons.
	 */
	private String	RotaID;
	private String	StaffID;
	/**
	 * Saved by deleteRecord so the retry button in handlerDelete can resend the same deletion.
	 */
	private String 	DID;

	/**
	 * Saved by reassignRecord, together with szNewEmployee, so the retry in handlerReassign can
	 * resend the same request; it is separate from RotaID, which holds the intent's value.
	 */
	private String 	rotaID;
	private String 	szNewEmployee;
	/**
	 * Initial start and end, parsed from displayDate and displayToDate; if parsing fails they keep
	 * the time at which the screen was created.
	 */
	Date			dateStart;
	Date 		dateEnd;
	/**
	 * Pattern that both edit fields show and parse, such as 09:15 written as dd/MM/yyyy,09:15;
	 * text in any other form makes parse throw ParseException in the dialogs and in
	 * reassignRecord.
	 */
	private SimpleDateFormat current_date_format;
	
	private	String			date;
	private String			toDate;
	
	/**
	 * consisting of staff information
	 */
	private String[][]		szStaffRows;
	
	/**
	 * Names from column 0 of szStaffRows in row order, so a spinner position is also a row index
	 * into szStaffRows.
	 */
	private String[] 		users;
	private Spinner 		spinnerEmployee;

	/**
	 * user editing call start time
	 */
	private EditText 		editTextdate;
	
	/**
	 * user editing call end time
	 */
	private EditText 		editTextTodate;
	
	private ProgressDialog 	progressDialog = null;
	private String 			userName;
	/**
	 * selected position in the employee spinner
	 */
	int 					index = 0;
	
	/**
	 * duration between call start and end, kept when one of the times is changed
	 */
	private long			nGap = 0;
	
	/**
	 * caculating time
	 */
	private Calendar		calendarStart;
	/**
	 * Holds only the initial end time; the end-time dialog uses calendarStart as its working
	 * calendar instead.
	 */
	private Calendar		calendarEnd;
	/**
	 * Start and end strings from the intent, expected in the dd/MM/yyyy,HH:mm pattern.
	 */
	private String 			displayDate;
	private String 			displayToDate;

	/**
	 * Pattern for times sent to the web service, yyyy-MM-dd HH:mm:ss, so a chosen 09:15 goes out
	 * as 09:15:00 on that day.
	 */
	private SimpleDateFormat current_date_format_param ;
	
    /**
     * Builds the screen from the intent extras, which must all be supplied; a missing
     * WindowsCEStaffData extra leaves nothing to call getData on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rearrangecall);
        
		Bundle bundle = this.getIntent().getExtras();
		bOnLine      = bundle.getBoolean("bOnLine");
		userName	 = bundle.getString("userName");

		displayDate 	= bundle.getString("displayDate");
		displayToDate 	= bundle.getString("displayToDate");
		// Each staff row holds a display name in column 0 and a staff identifier in column 1;
		// initSpinnerEmployee and the rearrange button both depend on that layout.
		szStaffRows	 = ((UserData) bundle.get("WindowsCEStaffData")).getData();
		RotaID			 = bundle.getString("RotaID");
		StaffID			 = bundle.getString("StaffID");

		current_date_format_param = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		current_date_format = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
		
		calendarStart		= Calendar.getInstance();
		calendarEnd			= Calendar.getInstance();

		dateStart  = new Date();
		dateEnd    = new Date();
		// Both parses share one try, so a failure leaves whichever value was not yet parsed at its
		// default of the creation time.
		try {
			dateStart = current_date_format.parse(displayDate);
			dateEnd = current_date_format.parse(displayToDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		calendarStart.setTime(dateStart);
		calendarEnd.setTime(dateEnd);
		
		// background colour depends on online mode
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rearrange);
		if (bOnLine) {
			rootView.setBackgroundResource(R.color.LightPinkBackground);
		} else {
			rootView.setBackgroundResource(R.color.LightBlueBackground);
		}
	
		// The spinner must be found before initSpinnerEmployee runs, because that method fills and
		// preselects it.
		this.spinnerEmployee = (Spinner) this.findViewById(R.id.SpinnerEmployees);
		this.initSpinnerEmployee();
		
        Button btn = (Button) this.findViewById(R.id.BtnBack);
		btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				RearrangeCall.this.finish();
			}
		});

        // The deletion runs only after the user confirms; Cancel does nothing and the dialog
        // simply closes.
        btn = (Button) this.findViewById(R.id.BtnDelete);
		btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RearrangeCall.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.InsertDialogTitle);
				String szMess;
				szMess  = "Are you sure you want to delete this call?";
				builder.setMessage(szMess);
				// Add the buttons
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	    						RearrangeCall.this.deleteRecord(RearrangeCall.this.RotaID);	                   		
	                           }
	                    });
				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                           }
	                    });
				Dialog dialog = builder.create();
				dialog.show();
			}
		});
      
        btn = (Button) this.findViewById(R.id.BtnRearrange);
		btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(RearrangeCall.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.InsertDialogTitle);
				String szMess;
				// The message names the selected employee from column 0; with no selection
				// (position -1) the name is left out.
				szMess    = "Are you sure you want to rearrange this call? To ";
				int nPos = RearrangeCall.this.spinnerEmployee.getSelectedItemPosition();
				if (nPos >= 0) {
					szMess += RearrangeCall.this.szStaffRows[nPos][0];
				}
				szMess    += " at ";
				szMess    += RearrangeCall.this.editTextdate.getText().toString();
				builder.setMessage(szMess);
				// Add the buttons
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	    						// The position is read again when OK is pressed, and the staff
	    						// identifier from column 1 is sent; with no selection no request
	    						// is made.
	    						int nPos = RearrangeCall.this.spinnerEmployee.getSelectedItemPosition();
	    						if ( nPos >= 0 ) {
		    						String szStaff = RearrangeCall.this.szStaffRows[ nPos ][1];
		    						RearrangeCall.this.reassignRecord(RearrangeCall.this.RotaID, szStaff);
	    						}		                   		
	                           }
	                    });
				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	                           public void onClick(DialogInterface dialog, int id) {
	                           }
	                    });
				Dialog dialog = builder.create();
				dialog.show();
			}
		});
			
		
		// Looking these up after the button listeners are set works because those listeners read
		// the fields only when clicked.
		editTextdate = (EditText) this.findViewById(R.id.EditTextDate);
		editTextTodate = (EditText) this.findViewById(R.id.EditTextToDate);
		
		current_date_format = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
		calendarStart.get(Calendar.YEAR);
		calendarStart.get(Calendar.MONTH);
		calendarStart.get(Calendar.DATE);
		// The fields are refilled by formatting the calendars rather than copying the intent
		// strings, so they take current_date_format's pattern exactly.
		String dmcStartTime = current_date_format.format(new Date(calendarStart.getTimeInMillis()));
		String dmcEndTime = current_date_format.format(new Date(calendarEnd.getTimeInMillis()));
		// Duration in milliseconds, computed once here from the intent times; 09:00 to 10:30 gives
		// 5,400,000. The dialogs never change it, so both fields keep that span.
		nGap = calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis();
		
		
		editTextdate.setText(dmcStartTime);
		editTextTodate.setText(dmcEndTime);
		
		// Tapping the start field opens the date/time dialog; the listener returns true for every
		// event, so the touch is consumed.
		editTextdate.setOnTouchListener(new View.OnTouchListener() {
			
			// Passes picker changes to updateDisplay with calendarStart to force 15-minute steps;
			// it passes itself so updateDisplay can reattach it after muting the picker.
			private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					RearrangeCall.this.updateDisplay(view, hourOfDay, minute, calendarStart, mStartTimeChangedListener);
				}
			};
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_DOWN opens the dialog, so one tap, which also delivers ACTION_UP,
				// opens a single dialog.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					RearrangeCall.this.setTimeOut();
					final Dialog dialog = new Dialog(RearrangeCall.this);
					dialog.setContentView(R.layout.datetime);
					dialog.setCancelable(true);
					dialog.setTitle("DateTime");
					dialog.show();
					
					
					Date dateStart;
					try {
						// The dialog starts from the field's current text rather than the
						// calendar, so a start moved by the end field's dialog is picked up here.
						dateStart = current_date_format.parse(editTextdate.getText().toString());
					    Log.i("Dementia Care Logger","tpStart:"+editTextdate.getText().toString());
					    Log.i("Dementia Care Logger","dateStart:"+dateStart.getYear()+"-"+dateStart.getMonth()+"-"+dateStart.getDay());
					    // A fresh calendar replaces calendarStart, and the listeners below read
					    // the field each time they run, so they all work on this new instance.
					    calendarStart = Calendar.getInstance();
					    calendarStart.setTime(dateStart);
					    Log.i("Dementia Care Logger","calendarStart:"+calendarStart.get(Calendar.YEAR)+"-"+calendarStart.get(Calendar.MONTH)+"-"+calendarStart.get(Calendar.DATE));
						TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
						time_picker.setIs24HourView(true);
						time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
						time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));
						time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
						
					    DatePicker date_picker =(DatePicker)dialog.findViewById(R.id.datePicker1);
					    
					    Log.i("Dementia Care Logger","calendarStart_1:"+calendarStart.get(Calendar.YEAR)+"-"+calendarStart.get(Calendar.MONTH)+"-"+calendarStart.get(Calendar.DATE));
					    // DatePicker months are zero-based like Calendar.MONTH, so the values pass
					    // straight through.
					    date_picker.init(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE),
					    		new DatePicker.OnDateChangedListener() {
									
									@Override
									public void onDateChanged(DatePicker view, int year, int monthOfYear,
											int dayOfMonth) {
										// Only the date part changes here; the hour and minute in
										// the calendar come from the time picker.
										calendarStart.set(year, monthOfYear, dayOfMonth);
									}
								});
					    
					    Button btnOK = (Button) dialog.findViewById(R.id.buttondatetimeOK);
					    btnOK.setOnClickListener(new Button.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// OK writes the chosen start and moves the end to start plus nGap
								// through calcTime; a new start of 14:00 with a 90-minute gap puts
								// the end at 15:30.
								String dmcStartTime = current_date_format.format(new Date(calendarStart.getTimeInMillis()));
								editTextdate.setText(dmcStartTime);
								editTextTodate.setText(calcTime(calendarStart, true));
								dialog.cancel();
							}
						});
					    
					    Button btnCancel = (Button) dialog.findViewById(R.id.buttondatetimeCancel);
					    btnCancel.setOnClickListener(new Button.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Cancel writes nothing to the fields; picker changes already made
								// stay in calendarStart, but the next opening reparses from the
								// text.
								dialog.cancel();
							}
					    	
						});
					    
					         
					    } catch (ParseException e) {
								e.printStackTrace();
						 }
					
				}

				return true;
			
			};
		});
		
		
		// Mirrors the start field: the same dialog edits the end time, again using calendarStart
		// as its working calendar, and moves the start back by nGap.
		editTextTodate.setOnTouchListener(new View.OnTouchListener() {
			
			
			private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					RearrangeCall.this.updateDisplay(view, hourOfDay, minute, calendarStart, mStartTimeChangedListener);
				}
			};
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					RearrangeCall.this.setTimeOut();
					final Dialog dialog = new Dialog(RearrangeCall.this);
					dialog.setContentView(R.layout.datetime);
					dialog.setCancelable(true);
					dialog.setTitle("DateTime");
					dialog.show();
					
					
					Date dateStart;
					try {
						// calendarStart is loaded from the end field here, so from now on it holds
						// the end time until the start dialog reparses the start field.
						dateStart = current_date_format.parse(editTextTodate.getText().toString());
					    Log.i("Dementia Care Logger","tpStart:"+editTextTodate.getText().toString());
					    Log.i("Dementia Care Logger","dateStart:"+dateStart.getYear()+"-"+dateStart.getMonth()+"-"+dateStart.getDay());
					    calendarStart = Calendar.getInstance();
					    calendarStart.setTime(dateStart);
					    Log.i("Dementia Care Logger","calendarStart:"+calendarStart.get(Calendar.YEAR)+"-"+calendarStart.get(Calendar.MONTH)+"-"+calendarStart.get(Calendar.DATE));
						TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
						time_picker.setIs24HourView(true);
						time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
						time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));
						time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
						
					    DatePicker date_picker =(DatePicker)dialog.findViewById(R.id.datePicker1);
					    
					    Log.i("Dementia Care Logger","calendarStart_1:"+calendarStart.get(Calendar.YEAR)+"-"+calendarStart.get(Calendar.MONTH)+"-"+calendarStart.get(Calendar.DATE));
					    date_picker.init(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE),
					    		new DatePicker.OnDateChangedListener() {
									
									@Override
									public void onDateChanged(DatePicker view, int year, int monthOfYear,
											int dayOfMonth) {
										calendarStart.set(year, monthOfYear, dayOfMonth);
									}
								});
					    
					    Button btnOK = (Button) dialog.findViewById(R.id.buttondatetimeOK);
					    btnOK.setOnClickListener(new Button.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Writes the chosen end and sets the start to end minus nGap; an
								// end of 17:00 with a 90-minute gap gives a start of 15:30.
								String dmcStartTime = current_date_format.format(new Date(calendarStart.getTimeInMillis()));
								editTextTodate.setText(dmcStartTime);
								editTextdate.setText(calcTime(calendarStart, false));
								dialog.cancel();
							}
						});
					    
					    Button btnCancel = (Button) dialog.findViewById(R.id.buttondatetimeCancel);
					    btnCancel.setOnClickListener(new Button.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
					    	
						});
					    
					         
					    } catch (ParseException e) {
								e.printStackTrace();
						 }
				}

				return true;
			
			};
		});
		
    }

	/**
	 * Fills the spinner with staff names and preselects the row whose identifier equals StaffID,
	 * keeping row 0 when none matches; with a null szStaffRows the spinner stays empty and gets no
	 * listener.
	 */
	private void initSpinnerEmployee() {
		spinnerEmployee.setPrompt(this.getResources().getText(R.string.spinnerEmployeeTitle));
		index = 0;
		if (szStaffRows != null) {
			users = new String[szStaffRows.length];
			for (int i=0; i<szStaffRows.length; i++) {
				users[i] = szStaffRows[i][0];
				// equals is called on the row's identifier, so every row needs a non-null column
				// 1; when several rows match, the last one wins.
				if (szStaffRows[i][1].equals(StaffID))
					index = i;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, users);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerEmployee.setAdapter(adapter);
			
			
			
			// setSelection is skipped for an empty list, where index 0 would not exist.
			if (users.length > 0) {
				spinnerEmployee.setSelection(index, true);
			}
			spinnerEmployee.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					RearrangeCall.this.setTimeOut();
					parent.setVisibility(View.VISIBLE);
					// index follows the choice, but the buttons read getSelectedItemPosition
					// directly.
					index = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					RearrangeCall.this.setTimeOut();
				}
			});
		}
		
	}
	
	    
	/**
	 * Sends a DeleteSQLData request for the given identifier, with the reply going to
	 * handlerDelete; the identifier is kept in DID first so a retry can repeat it.
	 */
	private void deleteRecord(String did) {
		this.setTimeOut();
		DID = did;
		// The progress dialog is shown before the thread starts, so it exists by the time
		// handlerDelete dismisses it.
		this.initProgressDialog(DELETE_DATE);
		HttpThread thread = new HttpThread(this.handlerDelete, RearrangeCall.this, bOnLine, true);
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		// LinkedHashMap keeps the insertion order TID then DID; DID goes out as an Integer, so a
		// non-numeric identifier throws NumberFormatException here, before any request starts.
		parameters.put("TID", 2007);
		parameters.put("DID", Integer.valueOf(DID));
		
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		/** Create a new instance of WebServiceObject. */
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil
				.getUrl(RearrangeCall.this), "DeleteSQLData", RearrangeCall.this
				.getResources().getText(R.string.NAME_SPACE).toString(),
				parameters);
		webServiceObjects.add(userWebServiceObject);


		// The request runs on the HttpThread, and its results come back as messages to
		// handlerDelete.
		thread.doStart(webServiceObjects);

	}

	/**
	 * Sends AndroidReallocateRota with the call, the new staff identifier and the times from both
	 * fields, with results going to handlerReassign; the arguments are stored first so the retry
	 * button can resend them.
	 */
	private void reassignRecord(String rotaid, String newEmployee) {
		this.setTimeOut();
		rotaID = rotaid;
		szNewEmployee = newEmployee;
		this.initProgressDialog(REASSIGN);
		HttpThread thread = new HttpThread(this.handlerReassign, RearrangeCall.this, bOnLine, true);
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();


        try {
    		String szText1 = editTextdate.getText().toString();
    		Date dt1 = current_date_format.parse(szText1);
    		
    		String szText2 = editTextTodate.getText().toString();
    		Date dt2 = current_date_format.parse(szText2);
    		// end time sent 15 minutes earlier
    		dt2.setTime(dt2.getTime() - 15 * 60 * 1000);
    		// Each value passes through ASE.encrypt, and the dates are reformatted from the
    		// display pattern into current_date_format_param.
    		parameters.put("szRotaID"		, ASE.encrypt(rotaid));
    		parameters.put("szNewEmployee"	, ASE.encrypt(szNewEmployee));
    		parameters.put("szDateFrom"		, ASE.encrypt(current_date_format_param.format(dt1)));
    		// An end field showing 10:30 is sent as 10:15:00 on the same day, in yyyy-MM-dd
    		// HH:mm:ss form, before encryption.
    		parameters.put("szDateTo"		, ASE.encrypt(current_date_format_param.format(dt2)));
        } catch (Exception e) {
			e.printStackTrace();
		}

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		/** Create a new instance of WebServiceObject. */
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil
				.getUrl(RearrangeCall.this), "AndroidReallocateRota", RearrangeCall.this
				.getResources().getText(R.string.NAME_SPACE).toString(),
				parameters);
		webServiceObjects.add(userWebServiceObject);


		thread.doStart(webServiceObjects);

	}

	/**
	 * Creates a new indeterminate ProgressDialog on each call and replaces the field, so the
	 * handlers dismiss the latest one; type sets only the title, and the empty cancel listener
	 * means cancelling just closes the dialog.
	 */
	private void initProgressDialog(int type) {
		progressDialog = new ProgressDialog(RearrangeCall.this);
		switch (type) {
			
			case LOADING_DATE:
				
				progressDialog.setTitle(this.getResources().getText(R.string.progressDialogTitle));
				progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
			    progressDialog.setIndeterminate(true);
				progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});
				progressDialog.show();
				break;
			case DELETE_DATE:
				
				progressDialog.setTitle(this.getResources().getText(R.string.DeleteProgressDialogTitle));
				progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
			    progressDialog.setIndeterminate(true);
				progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});
				progressDialog.show();
				break;
			case REASSIGN:
				progressDialog.setTitle(this.getResources().getText(R.string.ReassignButtonText));
				progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
			    progressDialog.setIndeterminate(true);
				progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});
				progressDialog.show();
				break;
		}
		
	}

	/**
	 * Handler built in a field initializer, so it runs on the main thread; what 1 means the delete
	 * returned, and what 2 carries an error string under the key error.
	 */
	Handler handlerDelete = new Handler() {
        public void handleMessage(Message msg) {
	   		switch (msg.what) {
	               // If we have data
                case 1:
                	RearrangeCall.this.progressDialog.dismiss();
                	// Any what-1 reply is handled the same way: the toast shows and the activity
                	// finishes.
                	String DeleteSQLData = msg.getData().getString("DeleteSQLData");

                	Toast.makeText(RearrangeCall.this, "Record deleted", Toast.LENGTH_SHORT).show();
                	RearrangeCall.this.finish();
                    break;
                // Got an error
                case 2:
                    String szErrorMessage2 = msg.getData().getString("error");
					Log.d("Home", szErrorMessage2);

                    new AlertDialog.Builder(RearrangeCall.this)
                    	.setTitle(RearrangeCall.this.getResources().getText(R.string.Error))
                    	.setIcon(android.R.drawable.ic_dialog_alert)
                    	.setMessage(RearrangeCall.this.getResources().getText(R.string.loadingErrorMessage))
                    	.setNeutralButton(RearrangeCall.this.getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {
    							// Retry resends using the DID saved by deleteRecord, which opens a
    							// new progress dialog.
    							RearrangeCall.this.deleteRecord( RearrangeCall.this.DID );
                                RearrangeCall.this.setTimeOut();
                           } })
                        .setNegativeButton(RearrangeCall.this.getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {
                                RearrangeCall.this.setTimeOut();
                        } })
                		.show();

                    break;
	           }
	   		// This dismiss follows the switch, so it also runs for message codes other than 1 and
	   		// 2.
	   		RearrangeCall.this.progressDialog.dismiss();
        }
	};

	/**
	 * Uses the same message codes as handlerDelete; the reply string stored under
	 * AndroidReallocateRota decides which toast appears.
	 */
	Handler handlerReassign = new Handler() {
        public void handleMessage(Message msg) {
	   		switch (msg.what) {
	               // If we have data
                case 1:
                	RearrangeCall.this.progressDialog.dismiss();
                	String AndroidReallocateRota = msg.getData().getString("AndroidReallocateRota");

                	// OK reports success and CL reports a shift clash; any other reply, including
                	// null, shows no toast, and the screen closes in every case.
                	if (AndroidReallocateRota != null && AndroidReallocateRota.equals("OK")) {
                		Toast.makeText(RearrangeCall.this, "Record reassigned", Toast.LENGTH_SHORT).show();
                	} else if (AndroidReallocateRota != null && AndroidReallocateRota.equals("CL")) {
                		Toast.makeText(RearrangeCall.this, "Re-assign failed due to shift clash", Toast.LENGTH_SHORT).show();
                	}
                	
                	
                	RearrangeCall.this.finish();
                    break;
                // Got an error
                case 2:
                    String szErrorMessage2 = msg.getData().getString("error");
					Log.d("Home", szErrorMessage2);

                    new AlertDialog.Builder(RearrangeCall.this)
                    	.setTitle(RearrangeCall.this.getResources().getText(R.string.Error))
                    	.setIcon(android.R.drawable.ic_dialog_alert)
                    	.setMessage(RearrangeCall.this.getResources().getText(R.string.loadingErrorMessage))
                    	.setNeutralButton(RearrangeCall.this.getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {
    							// Retry resends with the rotaID and szNewEmployee saved on the
    							// first attempt; the times are reread from the edit fields, so
    							// they reflect any edits made since.
    							RearrangeCall.this.reassignRecord( RearrangeCall.this.rotaID, RearrangeCall.this.szNewEmployee );
                                RearrangeCall.this.setTimeOut();
                           } })
                        .setNegativeButton(RearrangeCall.this.getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int which) {
                                RearrangeCall.this.setTimeOut();
                        } })
                		.show();

                    break;
	           }
	   		RearrangeCall.this.progressDialog.dismiss();
        }
	};
		
		/**
		 * Forces the time picker into 15-minute steps: a move of the minute spinner is read only
		 * as a direction relative to the calendar's minute, and the calendar moves 15 minutes that
		 * way.
		 */
		private void updateDisplay(
				TimePicker timePicker, int hourOfDay, int minute, Calendar calendar, TimePicker.OnTimeChangedListener listener) {
			
			//Modify the minutes in steps of 15
			Log.i("jsmith", "minute:"+minute);
			Log.i("jsmith", "calendar:"+calendar.get(Calendar.MINUTE));
			// A picker moved from 30 to 31 gives 45, and from 30 to 29 gives 15; scrolling down
			// from 00 wraps the picker to 59, which is caught here as a step down; when only the
			// hour changed, the minute stays.
			if(minute>calendar.get(Calendar.MINUTE)){
		    		if(minute==59&&calendar.get(Calendar.MINUTE)==0){
		    			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)-15);
		    		}else
		    		{
		    			Log.i("jsmith", "------------------------");
		    			// From 45 this sets minute 60; Calendar is lenient, so reading it back
		    			// rolls it to 00 of the next hour, and the hour set below then replaces
		    			// that hour with the picker's.
		    			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)+15);
		    			Log.i("jsmith", "calendar:"+calendar.get(Calendar.MINUTE));
		    		}
			}
			else if(minute<calendar.get(Calendar.MINUTE)){
				// From 00 this sets -15, which reads back as 45 of the previous hour before the
				// hour is reset below.
				calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)-15);
			}
			// The listener is swapped for a no-op while the minute is set, because
			// setCurrentMinute fires onTimeChanged and would otherwise call back into this method.
			timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			timePicker.setOnTimeChangedListener(listener);
			// The hour is set last, after the minute has been normalised, so the calendar ends on
			// the picker's hour with a quarter-hour minute.
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		
	}

	/**
	 * No-op listener that updateDisplay installs while it sets the minute itself.
	 */
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay,
				int minute) {
		}
	};

	/**
	 * Returns the other end of the call as text: with isStart true the calendar is the start and
	 * nGap is added, and with false it is the end and nGap is subtracted.
	 */
	private String calcTime(Calendar calendar, boolean isStart) {
		
		if (isStart) {
			return current_date_format.format(new Date(calendar.getTimeInMillis() + nGap));
		} else {
			return current_date_format.format(new Date(calendar.getTimeInMillis() - nGap));
		}
	}
}
