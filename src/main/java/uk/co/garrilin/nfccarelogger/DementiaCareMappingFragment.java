/*
 * Builds the screen where a carer picks clients from a multi-select spinner and a start/end time
 * window, then opens DCMAssessmenList with those choices. The client table, online flag, user name
 * and bDC come from the host activity's intent extras when the view is created. The two text
 * fields hold "dd/MM/yyyy,HH:mm" strings and are what gets sent. Touching either field opens a
 * date/time dialog that re-parses that field into calendarStart or calendarEnd. Its OK button
 * rewrites that field and sets the other one six hours away. updateDisplay makes the time picker's
 * minute move in 5-minute steps.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.garrilin.nfccarelogger.dcm.DCMAssessmenList;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.util.MultiSpinner;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

public class DementiaCareMappingFragment extends Fragment {

	/**
	 * Host activity, cast from getActivity(); its intent supplies the extras and it is told of
	 * each user interaction through setTimeOut.
	 */
	DementiaCareMapping mParent;

	private boolean bOnLine = false;
	/**
	 * One row per client: initSpinnerClients shows column 0 as the name and collects column 1 as
	 * the ID.
	 */
	private String szClientRows[][];
	/**
	 * Kept parallel with selectedClientsID, so index i in both lists is the same client; both are
	 * cleared and rebuilt on every spinner selection.
	 */
	private ArrayList<String> selectedClients = new ArrayList<String>();
	private ArrayList<String> selectedClientsID = new ArrayList<String>();
	private String userName;
	private EditText tpStart, tpEnd;
	protected Calendar calendarStart,calendarEnd;
	protected Date dateStart,dateEnd;
	private SharedPreferencesHelper sph;
	private SimpleDateFormat formate;
	private MultiSpinner clientsSpinner;
	private String dmcStartTime, dmcEndTime;
	/**
	 * The default 2 is always replaced once onCreateView runs; Bundle.getInt gives 0 when the
	 * "bDC" extra is absent.
	 */
	int bDC=2;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = (DementiaCareMapping) super.getActivity();
		View dataView = inflater.inflate(R.layout.dementiacaremapping, container, false);
    	sph = new SharedPreferencesHelper(mParent.getApplicationContext());
	    final Bundle bundle = mParent.getIntent().getExtras();
		szClientRows =  ((UserData) bundle.get("WindowsCEData")).getData();
		bOnLine = bundle.getBoolean("bOnLine");		
		userName = (String) bundle.get("user");
		bDC=bundle.getInt("bDC");

		
		// Set background according to online
		View targentView = (View) dataView.findViewById(R.id.DCM);
		// Pink clipboard background when online, blue when offline.
		if (bOnLine)
		    {
		    targentView.setBackgroundResource(R.drawable.clipboardpink);
		    }
		else 
		    {
		    targentView.setBackgroundResource(R.drawable.clipboardblue);
	    }

		// Clients selector
		clientsSpinner = (MultiSpinner) dataView.findViewById(R.id.SpinnerDCM);
		initSpinnerClients();
		
		Button btnStart = (Button) dataView.findViewById(R.id.BtnStartAssessment);
		Button btnBack = (Button) dataView.findViewById(R.id.btnDCMBack);
		tpStart = (EditText) dataView.findViewById(R.id.etDCMStartTime);
		tpEnd = (EditText) dataView.findViewById(R.id.etDCMEndTime);		
		// The one pattern used to format both fields, to parse them back in the touch handlers,
		// and in calcTime; changing it changes what is sent as "start" and "end".
		formate = new SimpleDateFormat ("dd/MM/yyyy,HH:mm");		
		calendarStart = Calendar.getInstance();
		// Round the start time down to a multiple of 5 minutes
		if (calendarStart.get(Calendar.MINUTE)%5!=0)
			calendarStart.set(Calendar.MINUTE, calendarStart.get(Calendar.MINUTE)-calendarStart.get(Calendar.MINUTE)%5);
		dmcStartTime = formate.format(new Date(calendarStart.getTimeInMillis()));
		tpStart.setText(dmcStartTime);
		// End defaults to start plus six hours, e.g. 10:20 gives 16:20 the same day.
		tpEnd.setText(calcTime(calendarStart, true));
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
                mParent.finish();
			}
		});
		
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // With no client selected only a notice is shown and nothing is started.
                if (selectedClients.size() == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
                    builder.setMessage(getResources().getString(R.string.SelectClientsDialog));
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else{
                    // Names and IDs go as two lists in the same order; start and end are sent as
                    // the field text, not as the calendars.
                    Intent in = new Intent(mParent, DCMAssessmenList.class);
                    in.putExtra("bOnLine", bOnLine);
                    in.putExtra("clients", selectedClients);
                    in.putExtra("clientsID", selectedClientsID);
                    in.putExtra("userName", userName);
                    in.putExtra("start", tpStart.getText().toString());
                    in.putExtra("end", tpEnd.getText().toString());
                    in.putExtra("bDC", bDC);
                    startActivity(in);
                }
			}
		});
		
		tpStart.setOnTouchListener ( new View.OnTouchListener()
		{

			// Reads the calendarStart field at callback time, so it works on the calendar
			// re-created at each touch; it passes itself so updateDisplay can re-attach it after
			// silencing the picker.
			private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() 
			{
				public void onTimeChanged(android.widget.TimePicker view,int hourOfDay, int minute) 
				{
					updateDisplay(view,hourOfDay, minute,calendarStart,mStartTimeChangedListener);
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Only ACTION_DOWN opens the dialog, but true is returned for every event, so the
				// EditText's own touch handling (focus, typing) never runs.
				if(event.getAction()== MotionEvent.ACTION_DOWN) 
				{
					mParent.setTimeOut();
					final Dialog dialog = new Dialog(mParent);
				    dialog.setContentView(R.layout.datetime);
				    dialog.setCancelable(true);
				    dialog.setTitle("DateTime");
				    dialog.show();
					   
                    try 
                    {
						 // Re-parsing the text makes the dialog start from what the field shows,
						 // including a value written by the end dialog's OK.
						 dateStart = formate.parse(tpStart.getText().toString());
						 Log.i("Dementia Care Logger", "tpStart:"+tpStart.getText().toString());
						 Log.i("Dementia Care Logger", "dateStart:"+dateStart.getYear()+"-"+ (dateStart.getMonth())+"-"+(dateStart.getDay()));
						 
						 calendarStart = Calendar.getInstance();
						 calendarStart.setTime(dateStart);
						 Log.i("Dementia Care Logger", "calendarStart:"+calendarStart.get(Calendar.YEAR)+"-"+ (calendarStart.get(Calendar.MONTH))+"-"+(calendarStart.get(Calendar.DATE)));
				         TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
				         time_picker.setIs24HourView( true );				
					     // Minute and hour are set before the listener is attached at the next
					     // steps, so these initial values do not go through the 5-minute stepping.
					     time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
			             time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));							  					
						 time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
						 
						 DatePicker date_picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
					     Log.i("Dementia Care Logger", "calendarStart_1:"+calendarStart.get(Calendar.YEAR)+"-"+ (calendarStart.get(Calendar.MONTH))+"-"+(calendarStart.get(Calendar.DATE)));
						 // The month is 0-based as in Calendar; date changes are written straight
						 // into calendarStart.
						 date_picker.init(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DATE),new DatePicker.OnDateChangedListener()
	                        {
	                                @Override
	                                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	                                {			                                         	
	                                	calendarStart.set(year,monthOfYear,dayOfMonth);
	                                }
	                        });
						 	
					     Button btnOK = (Button)dialog.findViewById(R.id.buttondatetimeOK);
				         btnOK.setOnClickListener(new View.OnClickListener() 
				         {
				                    @Override
				                    public void onClick(View arg0) {
				                    	
				                    	// Commits calendarStart to the field and moves end to six
				                    	// hours later. Cancel commits nothing; any picker changes
				                    	// left in calendarStart are dropped at the next touch,
				                    	// which re-parses the text.
				                    	dmcStartTime = formate.format(new Date(calendarStart.getTimeInMillis()));
				                    	tpStart.setText(dmcStartTime);
				                    	tpEnd.setText(calcTime(calendarStart, true));
				                    	
				                    	dialog.cancel();
				                    }
				          });
				          
				          Button btnCancel = (Button)dialog.findViewById(R.id.buttondatetimeCancel);
				          btnCancel.setOnClickListener(new View.OnClickListener() 
				          {
				                    @Override
				                    public void onClick(View arg0) {
				                    	dialog.cancel();
				                    }
				          });
					 } 
                     catch (ParseException e) 
                     {
						e.printStackTrace();
					 }
				}
					return true;
			}		
		});
		
		tpEnd.setOnTouchListener ( new View.OnTouchListener()
		{

			// Same as the start listener despite its name, but it steps calendarEnd.
			private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() 
			{
				public void onTimeChanged(android.widget.TimePicker view,int hourOfDay, int minute) 
				{
					updateDisplay(view,hourOfDay, minute,calendarEnd,mStartTimeChangedListener);
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction()== MotionEvent.ACTION_DOWN) 
				{
					mParent.setTimeOut();
					final Dialog dialog = new Dialog(mParent);
				    dialog.setContentView(R.layout.datetime);
				    dialog.setCancelable(true);
				    dialog.setTitle("DateTime");
				    dialog.show();
					   
				    try 
                    {
						 dateEnd = formate.parse(tpEnd.getText().toString());

						 calendarEnd = Calendar.getInstance();
						 calendarEnd.setTime(dateEnd);

				         TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
				         time_picker.setIs24HourView( true );				
				         // Hour is set before minute here, the reverse of the start dialog; both
				         // happen before the listener is attached.
				         time_picker.setCurrentHour(calendarEnd.get(Calendar.HOUR_OF_DAY));							  					
						 time_picker.setCurrentMinute(calendarEnd.get(Calendar.MINUTE));							  			    
						 time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
						 
						 DatePicker date_picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
					     date_picker.init(calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DATE),new DatePicker.OnDateChangedListener()
	                        {
	                                @Override
	                                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	                                {			                                         	
	                                	calendarEnd.set(year,monthOfYear,dayOfMonth);
	                                }
	                        });
						 	
					     Button btnOK = (Button)dialog.findViewById(R.id.buttondatetimeOK);
				         btnOK.setOnClickListener(new View.OnClickListener() 
				         {
				                    @Override
				                    public void onClick(View arg0) {
				                    	dmcEndTime = formate.format(new Date(calendarEnd.getTimeInMillis()));
				                    	tpEnd.setText(dmcEndTime);
				                    	// Ending OK moves start to six hours earlier, so the field
				                    	// the user just edited always wins.
				                    	tpStart.setText(calcTime(calendarEnd, false));
				                    	dialog.cancel();
				                    }
				          });
				          
				          Button btnCancel = (Button)dialog.findViewById(R.id.buttondatetimeCancel);
				          btnCancel.setOnClickListener(new View.OnClickListener() 
				          {
				                    @Override
				                    public void onClick(View arg0) {
				                    	dialog.cancel();
				                    }
				          });
					 } 
                     catch (ParseException e) 
                     {
						e.printStackTrace();
					 }
				}
				return true;
			}		
		});


        return dataView;
    }

	private void initSpinnerClients() {
		// Fills the spinner from column 0 of each row; when szClientRows is null the spinner gets
		// no items and no listener.
		final ArrayList<String> items = new ArrayList<String>();
		if (szClientRows != null) {
			String[] users = new String[szClientRows.length];

			for (int i = 0; i < users.length; i++) {
				users[i] = szClientRows[i][0];
				items.add(users[i]);
			}
		} else
			return;
		
		// The selected flags line up by index with items and szClientRows, so row i supplies both
		// the name and the ID of a ticked entry.
		clientsSpinner.setItems(items, "Choose Clients", new MultiSpinner.MultiSpinnerListener() {
            public void onItemsSelected(boolean[] selected) {
        		mParent.setTimeOut();
            	selectedClients.clear();
            	selectedClientsID.clear();
                for (int i = 0; i < selected.length; i++){
                	Log.i("MultiSpinner","Spinner["+i+"]:"+selected[i]);
                	if (selected[i]){
                		selectedClients.add(items.get(i));
                		// Column 1 of the same row is the client ID.
                		selectedClientsID.add(szClientRows[i][1]);
                	}
                }
            }
        });
	}
	
	
	// Returns the time six hours after (or before) the given calendar
	private String calcTime(Calendar calendar, boolean bOneOfTwoClose){
		// 6 × 60 × 60 × 1000 = 21,600,000 ms. True adds it and false subtracts it, e.g. 01:00 with
		// false gives 19:00 on the previous day.
		final int m6h = 21600000;
		
		if (bOneOfTwoClose)
			return formate.format(new Date(calendar.getTimeInMillis() + m6h));
		else
			return formate.format(new Date(calendar.getTimeInMillis() - m6h));
	}
	
	// Moves the minute in 5-minute steps and applies the chosen hour
	private void updateDisplay(android.widget.TimePicker view,
			int hourOfDay, int minute, Calendar calendar, TimePicker.OnTimeChangedListener listener) {
		Log.i("tongxia","minute:"+minute);
		Log.i("tongxia","calendar:"+calendar.get(Calendar.MINUTE));
		// The picker's new minute is compared with the minute stored in the calendar, not with the
		// picker's last value. Any rise is one +5 step and any fall is one −5 step, e.g. stored
		// :20 and picker :21 gives :25. Stored :55 stepping up gives (55 + 5) % 60 = 0 without
		// touching the hour.
		if (minute > calendar.get(Calendar.MINUTE) ) 
		{
			// Scrolling below 0 makes the picker wrap to 59, which counts as a step down. The
			// minute wraps within the hour (0 to :55, :55 to 0), so the date never moves.
			if (minute == 59 && calendar.get(Calendar.MINUTE) == 0)
		          calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 55) % 60);
			else
			{
				Log.i("tongxia","------------------------");
				calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) + 5) % 60);
				Log.i("tongxia","calendar:"+calendar.get(Calendar.MINUTE));
			}
		} 
		
		else if (minute < calendar.get(Calendar.MINUTE) )
		{
			// Example: stored :20 and the picker moved to :19 gives :15.
			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 5);
		}
		// setCurrentMinute fires the change listener itself. Swapping in the no-op listener stops
		// that from re-entering updateDisplay and stepping again; the real listener is restored
		// straight after.
		view.setOnTimeChangedListener(mNullTimeChangedListener);
		view.setCurrentMinute(calendar.get(Calendar.MINUTE));
		view.setOnTimeChangedListener(listener);
		// The hour is applied last, so the picker's hour is the one kept.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		
		
	}
	
	/**
	 * Does nothing on purpose; it only stands in while updateDisplay sets the minute.
	 */
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() 
	{
		public void onTimeChanged(android.widget.TimePicker view,int hourOfDay, int minute) 
		{
		}
	};

};
