/*
 * Builds a form for sending a message to another staff member and posts it to a web service.
 * onCreateView reads the launching intent's extras and fills the recipient spinner from
 * HomeFragment.UserRows. When replying, it locks the recipient to the sender. It also presets the
 * start and end fields to today's midnight and 24 hours later. Touching an enabled time field
 * opens a date and time dialog that edits calendarStart or calendarEnd and writes the confirmed
 * value back as text. save() packs the form into a parameter map for the AndroidSendMessage call
 * and runs it on an HttpThread, whose reply arrives at handlerSave.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class AddMessageFragment extends Fragment {
	
	private Spinner spinnerStaff;
	private Spinner spinnerType;
	
	private EditText tpStart;
	private EditText tpEnd;
	
	private Button saveButton;
	private Button backButton;
	
	private EditText notes = null;
	private SharedPreferencesHelper sph;
	
	private ProgressDialog progressDialog = null;
	private TextView messageTextView;
	
	private int index = 0;
	
	private String[] szMessage;
	
	private boolean bOnLine = false;
	String userName;
	/**
	 * Starts at 2, but onCreateView overwrites it from the intent, where getInt gives 0 if the
	 * extra is absent; only 2 makes the save button visible.
	 */
	int bMG = 2;
	/**
	 * Sender ID sent with every message, parsed from HomeFragment.EmployeeID; 0 if that text is
	 * not a number.
	 */
	int nID = 0;
	
	/**
	 * Working values behind the two time fields; save() sends these, not the field text.
	 */
	protected Calendar calendarStart;
	protected Calendar calendarEnd;
	
	protected Date dateStart;
	protected Date dateEnd;
	
	/**
	 * Text last confirmed with a picker's OK button.
	 */
	private String dmcStartTime, dmcEndTime;
	/**
	 * Pattern dd/MM/yyyy,HH:mm is used both to show times in the fields and to parse them back, so
	 * times round-trip at minute precision.
	 */
	private SimpleDateFormat formate;
	
	AddMessage mParent;
	
	Handler handlerSave = new Handler() {
		 public void handleMessage(Message msg) {
			// Dismissed on every reply, so initProgressDialog must run before the thread is
			// started.
			progressDialog.dismiss();
			switch (msg.what) {
			  case 1:
				  // what 1 carries the service's reply under the method name; a null reply or one
				  // other than OK or Error only closes the progress dialog and leaves the form
				  // open.
				  String szRet = msg.getData().getString("AndroidSendMessage");	
				  if(szRet != null) {
					 if(szRet.equals("OK")) {
						 
						 Toast.makeText(mParent,
						 		 "Information Saved", Toast.LENGTH_SHORT).show();
						 mParent.finish();
						 mParent.setTimeOut();
					 } else if(szRet.equals("Error")) {
						 showErrorDialog();
					 }
				  }
			    break;
			  case 2:
				  // what 2 carries failure text under "error", which is logged before the error
				  // dialog.
				  Log.d("Checks", msg.getData().getString("error"));
				  showErrorDialog();
				  break;
			}
		 }
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
	 super.onConfigurationChanged(newConfig);

	}
	/**
	 * Any parse failure, including null, non-digits or a value beyond int range, gives 0 instead
	 * of throwing.
	 */
	private int Int32Parse(String textContent) {
		try {
			return Integer.parseInt(textContent);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mParent = (AddMessage) super.getActivity();
	
        View dataView = inflater.inflate(R.layout.addmessage, container, false);
        
        View rootView = dataView.findViewById(R.id.addmessage);
        
        sph = new SharedPreferencesHelper(mParent.getApplicationContext());
        
        // The launching intent must carry extras; "message" may be absent, which makes this a new
        // message rather than a reply.
        Bundle bundle = mParent.getIntent().getExtras();
		
    	bOnLine = bundle.getBoolean("bOnLine");
    	userName = (String) bundle.get("user");
    	szMessage = (String[]) bundle.get("message");
    	bMG = bundle.getInt("bMG");
    	
    	if(bOnLine)
    		rootView.setBackgroundResource(R.drawable.notepadpink);
    	else
    		rootView.setBackgroundResource(R.drawable.notepadblue);
    	
    	nID = Int32Parse(HomeFragment.EmployeeID);
		
		saveButton = (Button)dataView.findViewById(R.id.BtnSave);
		saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	save();
            }
		});
		
		backButton = (Button)dataView.findViewById(R.id.BtnBack);
		backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	mParent.finish();
            }
		});
		
		notes = (EditText) dataView.findViewById(R.id.TextViewMessage);
	
		spinnerType = (Spinner) dataView.findViewById(R.id.SpinnerType);
		// Position 0 is a general message and 1 a holiday request; onItemSelected relies on this
		// order to enable the time fields only for position 1.
		String[] users1 = {
			"General Message",
			"" + "Holiday Request"
		};
		
		ArrayAdapter adapter1 = new ArrayAdapter(mParent, android.R.layout.simple_spinner_item, users1);
		adapter1.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
		
		tpStart = (EditText)dataView.findViewById(R.id.etDCMStartTime);
		tpEnd = (EditText)dataView.findViewById(R.id.etDCMEndTime);
		// Disabled to match the initial position 0; Android calls a view's touch listener only
		// while the view is enabled, so the picker dialogs open only once Holiday Request is
		// chosen.
		tpStart.setEnabled(false);
		tpEnd.setEnabled(false);
		
		spinnerType.setAdapter(adapter1);
		spinnerType.setSelection(0,true);
		spinnerType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				parent.setVisibility(View.VISIBLE);
				
				if (position == 0) {
					tpStart.setEnabled(false);
					tpEnd.setEnabled(false);
				}
				else {
					tpStart.setEnabled(true);
					tpEnd.setEnabled(true);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		spinnerStaff = (Spinner) dataView.findViewById(R.id.SpinnerEmployees);
	     
        int nFromID = 0;
        
        // A non-null message is a reply: the recipient is locked, and index 1 must hold the
        // sender's ID as numeric text for parseInt.
        if(szMessage != null) {
        	spinnerStaff.setEnabled(false);
        	nFromID = Integer.parseInt(szMessage[1]);
        }   
        
        // Two passes: the first counts the rows to list, and the second fills an array of exactly
        // that size. A row is listed only if its DID is above 0 and its Name differs from the
        // current user; for example, DIDs 0, 5 and 7, with 7 being the user, give one entry, the
        // name for DID 5.
        if(HomeFragment.UserRows != null) {
        	int nLen = 0;
			for(int i=0; i<HomeFragment.UserRows.length; i++) {
				int nID = HomeFragment.UserRows[i].DID;
				
				if(nID > 0 && !HomeFragment.UserRows[i].Name.equals(userName))
					nLen++;	
			}
			
			String[] users = new String[nLen];
			
			nLen = 0;
			int nFromPos = -1;
			for(int i=0; i<HomeFragment.UserRows.length; i++) {
				int nID = HomeFragment.UserRows[i].DID;
				
				if(nID > 0 && !HomeFragment.UserRows[i].Name.equals(userName)) {
					// nFromPos is a position in the filtered list, not an index into UserRows.
					if(nID == nFromID)
						nFromPos = nLen;
					users[nLen] = HomeFragment.UserRows[i].Name;
					nLen++;	
				}
			}
			
			ArrayAdapter adapter = new ArrayAdapter(mParent, android.R.layout.simple_spinner_item, users);
			adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
			
			spinnerStaff.setAdapter(adapter);
			
			// A reply selects the sender's row: the user whose DID is nFromID. If the sender is not
			// listed, nothing is selected and the saved index is ignored.
			int saveIndex = sph.getInt(SharedPreferencesHelper.USER_INDEX);
				
			if(nFromID > 0) {
				if(nFromPos >= 0)
					spinnerStaff.setSelection(nFromPos,true);
				
			} else {
				if(saveIndex  >= 0 && saveIndex < users.length)
					spinnerStaff.setSelection(saveIndex,true);
				else
					spinnerStaff.setSelection(0,true);
			}
			
			// Sits inside the UserRows check, so with no user rows the button keeps whatever
			// visibility the layout gives it.
			if(bMG == 2)
				saveButton.setVisibility(View.VISIBLE);
			else
				saveButton.setVisibility(View.INVISIBLE);
        }
		
		
		formate = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
		// Start defaults to 00:00:00 today. The end field gets the time 86400000 ms later, i.e.
		// the next midnight. That text is parsed back so calendarEnd matches the shown text to the
		// minute.
		calendarStart = Calendar.getInstance();
		calendarStart.set(Calendar.HOUR_OF_DAY, 0);
		calendarStart.set(Calendar.MINUTE, 0);
		calendarStart.set(Calendar.SECOND, 0);
		dmcStartTime = formate.format(new Date(calendarStart.getTimeInMillis()));
		tpStart.setText(dmcStartTime);
		tpEnd.setText(calcTime(calendarStart, true));
		
		try {
			dateEnd = formate.parse(tpEnd.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		calendarEnd = Calendar.getInstance();
		calendarEnd.setTime(dateEnd);
		
		// Looks up the same view id as notes.
		messageTextView = (TextView) dataView.findViewById(R.id.TextViewMessage);
		
		tpStart.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    // Only the press opens a dialog; returning true consumes every touch event, so the
			    // field itself never handles it.
			    if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {		        
			        
			        
			        mParent.setTimeOut();
			        
			        final Dialog dialog = new Dialog(mParent);
						dialog.setContentView(R.layout.datetime);
						dialog.setCancelable(true);
						dialog.setTitle("DateTime");
						
						dialog.show();
						
						try {
							dateStart = formate.parse(tpStart.getText().toString());
							Log.i("Dementia Care Logger", "tpStart:" + tpStart.getText().toString());
							Log.i("Dementia Care Logger", "dateStart:" + dateStart.getYear() + "-" + dateStart.getMonth() + "-" + dateStart.getDay());							
							// A new Calendar is rebuilt from the field text, so unconfirmed edits
							// from an earlier dialog are dropped. The time listener reads the
							// calendarStart field each time it fires, so it follows this new
							// instance.
							calendarStart = Calendar.getInstance();
							calendarStart.setTime(dateStart);
							resetOnCancel(dialog, calendarStart, tpStart);
							Log.i("Dementia Care Logger", "calendarStart:" + calendarStart.get(Calendar.YEAR) + "-" + calendarStart.get(Calendar.MONTH) + "-" + calendarStart.get(Calendar.DAY_OF_MONTH));
							TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
							time_picker.setIs24HourView(true);
							time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
							time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));
							// Minute changes pass through updateDisplay, which snaps them to
							// 15-minute steps.
							time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
							DatePicker date_picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
							Log.i("Dementia Care Logger", "calendarStart_1:" + calendarStart.get(Calendar.YEAR) + "-" + calendarStart.get(Calendar.MONTH) + "-" + calendarStart.get(Calendar.DAY_OF_MONTH));
							// Date changes go straight into the calendar and keep its hour and
							// minute; the field text changes only on OK.
							date_picker.init(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE), new OnDateChangedListener() {
								@Override
								public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									calendarStart.set(year, monthOfYear, dayOfMonth);
								}
							});
							Button btnOK = (Button)dialog.findViewById(R.id.buttondatetimeOK);
							btnOK.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dmcStartTime = formate.format(new Date(calendarStart.getTimeInMillis()));
									// The text must be set before cancel(), because cancel runs
									// the resetOnCancel listener, which re-reads the field; the
									// new value is then kept rather than reverted.
									tpStart.setText(dmcStartTime);
									dialog.cancel();
								}
							});
					        
							Button btnCancel = (Button)dialog.findViewById(R.id.buttondatetimeCancel);
							btnCancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.cancel();
								}
							});
						} catch (ParseException e) {
							e.printStackTrace();
						}
			    }
			    
			    return true;
			    
			}
			
			private TimePicker.OnTimeChangedListener mStartTimeChangedListener = 
					new TimePicker.OnTimeChangedListener() {
			    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			    	updateDisplay(view, hourOfDay, minute, calendarStart, this);
			    };
			};
		});
		
		// Same flow as the start field, acting on calendarEnd and tpEnd.
		tpEnd.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {		        
			        mParent.setTimeOut();
			        
			        final Dialog dialog = new Dialog(mParent);
						dialog.setContentView(R.layout.datetime);
						dialog.setCancelable(true);
						dialog.setTitle("DateTime");
						
						dialog.show();
						
						try {
							dateEnd = formate.parse(tpEnd.getText().toString());
							calendarEnd = Calendar.getInstance();
							calendarEnd.setTime(dateEnd);
							resetOnCancel(dialog, calendarEnd, tpEnd);
							TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
							time_picker.setIs24HourView(true);
							time_picker.setCurrentHour(calendarEnd.get(Calendar.HOUR_OF_DAY));
							time_picker.setCurrentMinute(calendarEnd.get(Calendar.MINUTE));
							time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
							DatePicker date_picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
							date_picker.init(calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DATE), new OnDateChangedListener() {
								@Override
								public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
									calendarEnd.set(year, monthOfYear, dayOfMonth);
								}
							});
							Button btnOK = (Button)dialog.findViewById(R.id.buttondatetimeOK);
							btnOK.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dmcEndTime = formate.format(new Date(calendarEnd.getTimeInMillis()));
									tpEnd.setText(dmcEndTime);
									dialog.cancel();
								}
							});
					        
							Button btnCancel = (Button)dialog.findViewById(R.id.buttondatetimeCancel);
							btnCancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									dialog.cancel();
								}
							});
						} catch (ParseException e) {
							e.printStackTrace();
						}
			    }
			    
			    return true;
			    
			}
			
			private TimePicker.OnTimeChangedListener mStartTimeChangedListener = 
					new TimePicker.OnTimeChangedListener() {
			    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			    	updateDisplay(view, hourOfDay, minute, calendarEnd, this);
			    };
			};
		});
		
		return dataView;
	}
	
	/**
	 * OK, Cancel and Back all cancel the picker dialog: the calendar is set back to the time the
	 * field shows, so a cancelled change is not sent.
	 */
	private void resetOnCancel(Dialog dialog, final Calendar calendar, final EditText field) {
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				try {
					// Reads the field when the dialog is cancelled, not when the listener is set,
					// so it picks up text just written by OK.
					calendar.setTime(formate.parse(field.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shifts by 86400000 ms, which is 24 hours: forward when isStart is true, back otherwise; a
	 * 00:00 start gives 00:00 on the following day.
	 */
	private String calcTime(Calendar calendar, boolean isStart) {
		if (isStart)
			return formate.format(new Date(calendar.getTimeInMillis() + 86400000));
		else
			return formate.format(new Date(calendar.getTimeInMillis() - 86400000));
	}
	
	/**
	 * Shows an indeterminate dialog with a save or a load title; handlerSave dismisses it when the
	 * reply arrives.
	 */
	private void initProgressDialog(boolean saveData) {
		progressDialog = new ProgressDialog(mParent);
		
		if(saveData)
			progressDialog.setTitle(this.getResources().getText(R.string.progressSaveDialogTitle));
		else
			progressDialog.setTitle(this.getResources().getText(R.string.progressDialogTitle));
		
		progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.show();
	}
	
	/**
	 * OK only calls mParent.setTimeOut(); the form stays as filled so the user can try again.
	 */
	private void showErrorDialog() {
		new AlertDialog.Builder(mParent)
			.setTitle(this.getResources().getText(R.string.Error))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(this.getResources().getText(R.string.loadingErrorMessage))
			.setNegativeButton(this.getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mParent.setTimeOut();
				}
			}).show();
	}
	
	/**
	 * Nothing is sent when the spinner has no selection (-1), as happens when no user rows were
	 * listed.
	 */
	private void save() {
		mParent.setTimeOut();
		
		int nPos = spinnerStaff.getSelectedItemPosition();
		
		if(nPos != -1) {
			initProgressDialog(true);	
			// A LinkedHashMap keeps the parameters in the order they are put.
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();	 
	        HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);
	        
	        mParent.setTimeOut();
			
			parameters.put("nID", nID);
			
			try {
				parameters.put("szSender", ASE.encrypt(userName));
			} catch (Exception e) {
				parameters.put("szSender", "");
				Log.d("encrypt", e.getMessage());
			}
			
			int nRecipientID = 0;
			
			// The recipient's DID is found by matching the shown name against every row, including
			// unlisted ones; the last match wins, and no match leaves 0.
			for(int i=0; i<HomeFragment.UserRows.length; i++) {
				if(((String)spinnerStaff.getItemAtPosition(nPos)).equals(HomeFragment.UserRows[i].Name)) {

					nRecipientID = HomeFragment.UserRows[i].DID;				
				}
			}
			
			parameters.put("nRecipientID", nRecipientID);
			
			try {
				parameters.put("szRecipient", ASE.encrypt((String)spinnerStaff.getItemAtPosition(nPos)));
			} catch (Exception e) {
				parameters.put("szRecipient", "");
				Log.d("encrypt", e.getMessage());
			}
			
			// Both times are sent for every message type, so a general message carries the
			// defaults or the last confirmed picks.
			String fromDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendarStart.getTime());
			
			try {
				parameters.put("dtFrom", fromDateTimeString);
			} catch (Exception e) {
				parameters.put("dtFrom", "");
				Log.d("encrypt", e.getMessage());
			}
			
			String dateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendarEnd.getTime());
			
			try {
				parameters.put("dtTo", dateTimeString);
			} catch (Exception e) {
				parameters.put("dtTo", "");
				Log.d("encrypt", e.getMessage());
			}
			
			
			// Time of sending, taken from the device clock.
			long dtMili = System.currentTimeMillis();

			Date dt = new Date(dtMili);
			dateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
			
			
			try {
				parameters.put("TimeLogged", dateTimeString);
			} catch (Exception e) {
				parameters.put("TimeLogged", "");
				Log.d("encrypt", e.getMessage());
			}
			
			try {
				parameters.put("szNotes", ASE.encrypt(notes.getText().toString()));
			} catch (Exception e) {
				parameters.put("szNotes", "");
				Log.d("encrypt", e.getMessage());
			}
			
			try {
				parameters.put("szType", ASE.encrypt((String)spinnerType.getSelectedItem()));
			} catch (Exception e) {
				parameters.put("szType", "");
				Log.d("encrypt", e.getMessage());
			}
			
			List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
			WebServiceObject webServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidSendMessage", this.getResources().getText(R.string.NAME_SPACE).toString(),parameters);
			webServiceObjects.add(webServiceObject);
			
			thread.doStart(webServiceObjects);
		} else {
			Toast.makeText(mParent,
			 		 "Message not sent - no recipient", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Does nothing; updateDisplay swaps it in while it sets the minute itself.
	 */
	private OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
	    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	    };
	};

	
	/**
	 * Moves the calendar's minute one quarter hour in the direction the picker moved, then writes
	 * it back to the picker. For example, a calendar at 30 with the picker moved to 31 gives 45,
	 * and moved to 29 gives 15. A move from 0 down to 59 counts as a step back and gives 45.
	 * Starting from :00, the minute stays on 0, 15, 30 or 45.
	 */
	private void updateDisplay(TimePicker timePicker,
			int hourOfDay, int minute, Calendar calendar, OnTimeChangedListener listener) {
		Log.i("timepicker", "minute:" + minute);
		Log.i("timepicker", "calendar:" + calendar.get(Calendar.MINUTE));
		// Step the minute by 15 in the direction the picker moved; it wraps within the hour, so
		// the date never moves
		if (minute > calendar.get(Calendar.MINUTE)) {
			if(minute == 59 && calendar.get(Calendar.MINUTE) == 0) {
				calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 45) % 60);
			} else {
				Log.i("timepicker", "------------------------");
				calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 15) % 60);
				Log.i("timepicker", "calendar:" + calendar.get(Calendar.MINUTE));
			}
		} else if (minute < calendar.get(Calendar.MINUTE)) {
			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 15);
		}
		// Detach the listener while setting the minute so the change doesn't fire it again
		timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(listener);
		// This must come after the minute step, so the picker's hour is the one kept.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	}
}
