/*
 * Lets the user pick a from and to date-time for a rota search, then opens RotaSpreadsheet with
 * that window and the staff rows received in the intent. Both edit boxes open the same kind of
 * date/time dialog. It edits the activity-wide calendarStart and keeps minutes on 15-minute steps
 * through updateDisplay. On OK it keeps the two boxes exactly two hours apart through calcTime,
 * and Search accepts a window of 0 to 360 minutes. getRateData fetches rota rows for the selected
 * client, staff member and preference dates; handler turns rows into table rows with Delete and
 * Reassign buttons, whose web calls end in handlers that reload through getRateData again.
 * Failures offer a Retry that repeats the call from values kept in fields.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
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

/**
 * Holds the staff and client rows from the intent, the picked window, the current dialog calendar
 * and the arguments of the last delete or reassign, so that the Retry buttons can resend them.
 */
public class RotaDates extends LockingActivity {
	
	private static final String TAG = "NFCCareLogger";
	
	 //Progress dialog
    private ProgressDialog progressDialog = null;
    /**
     * These codes select the progress dialog title in initProgressDialog and are also the message
     * codes on handler, where LOADING_DATE carries a loaded response and DELETE_DATE carries a
     * load failure.
     */
    private static final int LOADING_DATE = 1;
    private static final int DELETE_DATE = 2;
    private static final int REASSIGN = 3;
	   
	//Initial dates
	private String date;
	/**
	 * date and toDate are read from preferences in onCreate and sent by getRateData as "from" and
	 * "to"; the display pair is rewritten by getDateByDatePicker.
	 */
	private String toDate;
	private String displayDate;
	private String displayToDate;
		
	//DatePicker 
	private EditText editTextdate	=	null;
	/**
	 * Both boxes hold text in the formate pattern, and every reader parses them back with it, so
	 * text in any other shape fails to parse.
	 */
	private EditText editTextTodate	=	null;
	
	private DatePickerDialog datePickerDialogDate 		= null;
	private DatePickerDialog datePickerDialogToDate		= null;	
	
	/**
	 * Pattern "dd/MM/yyyy,HH:mm", shared by the edit boxes, the pickers' OK buttons, calcTime and
	 * the Search check.
	 */
	private SimpleDateFormat formate; 
	
	/**
	 * Each row's column 1 is the ID sent to the server; list positions are offset by one because
	 * position 0 stands for "-1".
	 */
	private String szStaffRows[][];
	private String szClientRows[][];
	
	//web service client parameter
    private String userName ;
    
    /**
     * Kept so the Retry button in handlerDelete can resend the same record.
     */
    private String DID ; //for delete record
    
    //rotaID : for reassign
    private String rotaID;
    /**
     * rotaID and szNewEmployee are kept so the Retry button in handlerReassign can repeat the same
     * reassignment.
     */
    private String szNewEmployee;    
    
    /**
     * Selection position for the client; 0 sends "-1", and n sends szClientRows[n-1][1].
     */
    private int indexc;
    
    /**
     * Chooses the background colour, is handed to each HttpThread and to RotaSpreadsheet, and when
     * false makes Delete and Reassign show a toast instead of calling the server.
     */
    private boolean bOnLine =false;
    
    //dropdown list
    private String[] users;
    /**
     * users feeds the reassign dialog, where item k above 0 maps to szStaffRows[k-1]; index is the
     * staff position used by getRateData the same way.
     */
    private String[] usersc;
    private int index;
	
	/**
	 * Emptied by clearRotaTable before each reload.
	 */
	private final List<View> searchRows = new ArrayList<View>(); 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rotadates);
		
		// Must be created before the preference reads below, since sph is only assigned here.
		sph	=	new SharedPreferencesHelper(this);
		
		// The intent must carry extras with both UserData entries; without extras getExtras
		// returns null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		UserData staffdata = (UserData)bundle.get("WindowsCEStaffData");
		szStaffRows = staffdata.getData();
		UserData clientdata = (UserData)bundle.get("WindowsCEData");
		szClientRows = clientdata.getData();
		
		bOnLine = bundle.getBoolean("bOnLine");
		
		userName = bundle.getString("userName");
		
		View rootView = this.findViewById(R.id.rotadates);
		if(bOnLine){
			rootView.setBackgroundResource(R.color.LightPinkBackground);
		}else{
			rootView.setBackgroundResource(R.color.LightBlueBackground);
		}
		
		editTextdate = (EditText)findViewById(R.id.EditTextDate); 
	    editTextTodate = (EditText)findViewById(R.id.EditTextToDate);
	    	 	
	 	//From one page to other
	    date= this.sph.getValue(SharedPreferencesHelper.FROM_DATE_DB);
	    toDate= this.sph.getValue(SharedPreferencesHelper.TO_DATE_DB);
		 
		displayDate= this.sph.getValue(SharedPreferencesHelper.FROM_DATE_VIEW);  
		displayToDate= this.sph.getValue(SharedPreferencesHelper.TO_DATE_VIEW);
		 
	    formate = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
			    
	    Calendar calendar=Calendar.getInstance();
	    //15 minutes rounding
	    if(calendar.get(Calendar.MINUTE)%15 != 0){
	    	calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)-calendar.get(Calendar.MINUTE)%15);
	    }
	    int nCalendarYear = calendar.get(Calendar.YEAR);
	    int nCalendarMonth = calendar.get(Calendar.MONTH);
	    int nCalendarDay = calendar.get(Calendar.DAY_OF_MONTH);

	    //Get current time
	    String dmcStartTime = formate.format(new Date(calendar.getTimeInMillis()));
    	
 		//Get current time + 2 hours
 		String dmcToDate = calcTime(calendar,true);
 	    
 	    editTextdate.setText(dmcStartTime );
     	editTextTodate.setText(dmcToDate);
 	    
	    
	    //Controlling the edit boxes
	    editTextdate.setOnTouchListener(new View.OnTouchListener() {
	    	
	    	// Refers to itself so that updateDisplay can reinstall it after briefly swapping in
	    	// mNullTimeChangedListener.
	    	private TimePicker.OnTimeChangedListener mStartTimeChangedListener
					= new TimePicker.OnTimeChangedListener() {
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					updateDisplay(view,hourOfDay, minute,calendarStart,mStartTimeChangedListener);
				}
			};	    	
	    	
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
                // Only the press opens the dialog; returning true below consumes every touch, so
                // the EditText's own touch handling does not run.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                	
                	setTimeOut();
                	
		        	final Dialog dialog=new Dialog(RotaDates.this); 
		        	
		        	// Include the date/time layout
		        	dialog.setContentView(R.layout.datetime);
		        	dialog.setCancelable(true);
		        	dialog.setTitle("DateTime");
		        	dialog.show();	
		        	
	        		try {
	        		    Date dateStart = formate.parse(editTextdate.getText().toString());	
		       		
	        		    Log.i("Dementia Care Logger", "tpStart:"
			        			+ editTextdate.getText().toString());
		        		Log.i("Dementia Care Logger", "dateStart:"
			        			+ String.valueOf((dateStart.getYear()))+"-"+String.valueOf((dateStart.getMonth()))+"-"+String.valueOf(dateStart.getDay()));
	        		    	        		    
	        		    // A fresh Calendar is parsed from the box on every open, so edits from a
	        		    // cancelled dialog are not carried over.
	        		    calendarStart=Calendar.getInstance();
	        		    calendarStart.setTime(dateStart);	        		
	        		    
		        		Log.i("Dementia Care Logger", "calendarStart:"
			        			+ String.valueOf(calendarStart.get(Calendar.YEAR)) +"-"+String.valueOf(calendarStart.get(Calendar.MONTH))+"-"+String.valueOf(calendarStart.get(Calendar.DAY_OF_MONTH)));
	        		
			        	TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
			        	time_picker.setIs24HourView(true);
			        	
			        	// Minute and hour are set before the listener is attached, so these
			        	// initial values do not go through updateDisplay.
			        	time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
			    		time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));
			    		time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
			        	
			        	DatePicker date_picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
			        	
			        	Log.i("Dementia Care Logger", "calendarStart_1:"
			        			+ String.valueOf(calendarStart.get(Calendar.YEAR)) +"-"+String.valueOf(calendarStart.get(Calendar.MONTH))+"-"+String.valueOf(calendarStart.get(Calendar.DAY_OF_MONTH)));
			        	// Date changes set only year, month and day, leaving the time chosen by
			        	// the TimePicker in calendarStart.
			        	date_picker.init(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							calendarStart.set(year,monthOfYear,dayOfMonth);
						}
		        		});
			        	
			            // Add action to buttonOK
			        	Button btnOK = (Button) dialog.findViewById(R.id.buttondatetimeOK);
			        	btnOK.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			// OK writes the chosen start and resets To to start plus two
			        			// hours, so any earlier gap between the boxes is replaced.
			        			String sztime = formate.format(new Date(calendarStart.getTimeInMillis()));
			        			editTextdate.setText(sztime);
			        			editTextTodate.setText(calcTime(calendarStart,true));
			        			dialog.cancel();
			        		}
			        	});
	
			        	//add action to buttonCancel
			        	Button btnCancel = (Button) dialog.findViewById(R.id.buttondatetimeCancel);
			        	btnCancel.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			//do nothing        			
			        			dialog.cancel();
			        		}
			        	});
		        	
					} catch (ParseException e) {
						e.printStackTrace();
					}
                }
                return true;
            }
        });
        
	    
	    editTextTodate.setOnTouchListener(new View.OnTouchListener() {
	    	
	    	// Same listener as for the From box; both work on the single calendarStart field,
	    	// which this box's dialog replaces on open.
	    	private TimePicker.OnTimeChangedListener mStartTimeChangedListener
					= new TimePicker.OnTimeChangedListener() {
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					updateDisplay(view, hourOfDay, minute,calendarStart,mStartTimeChangedListener);
				}
			};	    	
	    	
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                	
                	setTimeOut();
                	
		        	final Dialog dialog=new Dialog(RotaDates.this); 
		        	
		        	// Include the date/time layout
		        	dialog.setContentView(R.layout.datetime);
		        	dialog.setCancelable(true);
		        	dialog.setTitle("DateTime");
		        	dialog.show();			
		        	
	        		try {
	        		    // The dialog starts from the current To text.
	        		    Date dateStart = formate.parse(editTextTodate.getText().toString());	
		       		
	        		    Log.i("Dementia Care Logger", "tpStart:"
			        			+ editTextTodate.getText().toString());
		        		Log.i("Dementia Care Logger", "dateStart:"
			        			+ String.valueOf((dateStart.getYear()))+"-"+String.valueOf((dateStart.getMonth()))+"-"+String.valueOf(dateStart.getDay()));
	        		    	        		    
	        		    calendarStart=Calendar.getInstance();
	        		    calendarStart.setTime(dateStart);	        		
	        		    
		        		Log.i("Dementia Care Logger", "calendarStart:"
			        			+ String.valueOf(calendarStart.get(Calendar.YEAR)) +"-"+String.valueOf(calendarStart.get(Calendar.MONTH))+"-"+String.valueOf(calendarStart.get(Calendar.DAY_OF_MONTH)));
	        		
			        	TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
			        	time_picker.setIs24HourView(true);	
	
			        	time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
			    		time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));
			    		time_picker.setOnTimeChangedListener(mStartTimeChangedListener);
			        	
			        	DatePicker date_picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
			        	
			        	Log.i("Dementia Care Logger", "calendarStart_1:"
			        			+ String.valueOf(calendarStart.get(Calendar.YEAR)) +"-"+String.valueOf(calendarStart.get(Calendar.MONTH))+"-"+String.valueOf(calendarStart.get(Calendar.DAY_OF_MONTH)));
			        	date_picker.init(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							calendarStart.set(year,monthOfYear,dayOfMonth);
						}
		        		});
			        	
			            // Add action to buttonOK
			        	Button btnOK = (Button) dialog.findViewById(R.id.buttondatetimeOK);
			        	btnOK.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			// OK writes the chosen end and resets From to end minus two hours,
			        			// the mirror of the From dialog.
			        			String sztime = formate.format(new Date(calendarStart.getTimeInMillis()));
			        			editTextTodate.setText(sztime);
			        			editTextdate.setText(calcTime(calendarStart,false));
			        			dialog.cancel();
			        		}
			        	});
	
			        	//add action to buttonCancel
			        	Button btnCancel = (Button) dialog.findViewById(R.id.buttondatetimeCancel);
			        	btnCancel.setOnClickListener(new View.OnClickListener() {
			        		public void onClick(View v) {
			        			//do nothing        			
			        			dialog.cancel();
			        		}
			        	});
		        	
					} catch (ParseException e) {
						e.printStackTrace();
					}
                }
                return true;
            }
        });

		
		final Button btnBack = (Button)this.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(
		 
					new View.OnClickListener() {
					
						public void onClick(View v) {
							setTimeOut();
				 			RotaDates.this.finish();
						}
		
					}
  );
		
		final Button btnSearch = (Button)this.findViewById(R.id.BtnSearchRota);
		btnSearch.setOnClickListener(
		 
					new View.OnClickListener() {
					
						public void onClick(View v) {
							setTimeOut();
							
							// If either text fails to parse, that side keeps the current time from
							// new Date().
							Date dateStart = new Date();
							Date dateEnd = new Date();
           		
							try {
								dateStart = formate.parse(editTextdate.getText().toString());
								dateEnd = formate.parse(editTextTodate.getText().toString());
							} catch (ParseException e) {
	           				e.printStackTrace();
	           			} 
	           		
							long diff = dateEnd.getTime() - dateStart.getTime();

							// difference in minutes
							diff = diff/(60*1000);
							if(diff < 0)
							{
								Toast.makeText(RotaDates.this, getResources().getString(R.string.rotaFromDateLessThanToDate), Toast.LENGTH_LONG).show();
							}else if(diff > 360){
								Toast.makeText(RotaDates.this, getResources().getString(R.string.rotaDateRestriction), Toast.LENGTH_LONG).show();
							}else{
								// Only the two box texts, the online flag, the user name and the
								// staff rows are passed; client rows are not sent on.
								Intent in = new Intent(RotaDates.this,RotaSpreadsheet.class) ;
				 				//pass on the user info
								in.putExtra("bOnLine", bOnLine);
								in.putExtra("userName", userName);
								
								in.putExtra("displayDate", editTextdate.getText().toString());
								in.putExtra("displayToDate", editTextTodate.getText().toString());
								
								//Send the staff data to RotaSpreadsheet.java 	
								in.putExtra("WindowsCEStaffData", new UserData(szStaffRows));
								
								startActivity(in);
							}
						}
		
					}
		);
	}
	
	/**
	 * Shifts by 7,200,000 ms (two hours) on the raw millisecond time, so the date rolls over, e.g.
	 * 23:00 plus two hours is 01:00 the next day; the Calendar passed in is not changed.
	 */
	private String calcTime(Calendar calendarStart, boolean bAdd){
		String timeDate;
		if(bAdd){
			timeDate = formate.format(new Date(calendarStart.getTimeInMillis()+7200000));
		}else{
			timeDate = formate.format(new Date(calendarStart.getTimeInMillis()-7200000));
		}
	
		return timeDate;
	}
	
	 
	/**
	 * Builds a yyyy-MM-dd string from DatePicker values and, as a side effect, stores the same day
	 * as dd/MM/yyyy in displayDate or displayToDate, chosen by bEndDate. For example, month index
	 * 2 and day 5 give "-03-05" and "05/03/".
	 */
	private String getDateByDatePicker(int year, int monthOfYear, int dayOfMonth, boolean bEndDate){
		     	String strDate;

				StringBuffer sb = new StringBuffer();

				sb.append(year); 


			// month, padded to two digits

			  monthOfYear = monthOfYear + 1;

			  sb.append("-");

			if (monthOfYear < 10)
			{
				sb.append(0);
				sb.append(monthOfYear);
			}
			else
				sb.append(monthOfYear);

			// day, padded to two digits
			sb.append("-");

			if (dayOfMonth < 10)
			{
				sb.append(0);
				sb.append(dayOfMonth);
			}
			else
				sb.append(dayOfMonth);
			

			StringBuffer sbDisplayDate = new StringBuffer();
			if (dayOfMonth < 10)
			{
				sbDisplayDate.append(0);
				sbDisplayDate.append(dayOfMonth);
			}
			else
				sbDisplayDate.append(dayOfMonth);
			
			sbDisplayDate.append("/");
			 if (monthOfYear < 10)
				{
					sbDisplayDate.append(0);
					sbDisplayDate.append(monthOfYear);
				}
				else
					sbDisplayDate.append(monthOfYear);
			sbDisplayDate.append("/");
			sbDisplayDate.append(year);

			if(bEndDate)
				displayToDate = sbDisplayDate.toString();
			else
				displayDate = sbDisplayDate.toString();
			
	        strDate = sb.toString();
	        
	        return strDate;
	     }
	 
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}
		
		
		/**
		 * Sends the rota query synchronously through callWebServiceEx on the calling thread, then
		 * posts the result to handler, which dismisses the progress dialog opened first.
		 */
		private void getRateData() {
			initProgressDialog(LOADING_DATE);		
			HttpThread thread = new HttpThread(handler, this,bOnLine); 
			
		    Map<String, Object> parameters = new LinkedHashMap<String, Object>();	
		 
		    // Position 0 sends "-1"; position n sends column 1 of row n-1, e.g. indexc 3 sends
		    // szClientRows[2][1].
		    if(indexc == 0){
		    	parameters.put("nClientID", "-1");
		    }else{
		    	parameters.put("nClientID", szClientRows[indexc-1][1]);
		    }
		    
		    if(index == 0){
		    	parameters.put("nID", "-1");
		    }else{
		    	parameters.put("nID", szStaffRows[index-1][1]);
		    }
		       
		    Log.i("tongxia","from:"+date);
		    Log.i("tongxia","to:"+toDate);
		    
		    // If ASE.encrypt throws, the trace is printed and the map is left without "from" and
		    // "to", yet the call is still made.
		    try {
				parameters.put("from", ASE.encrypt(date));
				parameters.put("to", ASE.encrypt(toDate));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			List<WebServiceObject> list = new ArrayList<WebServiceObject>();
			// handler reads the response under the key "AndroidRotaFromToClient", so
			// getStrippedMethod must give that same name for rows to appear.
			WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(this), "AndroidRotaFromToClient", getResources().getText(R.string.NAME_SPACE).toString(), parameters);

			// The "Error" response and a real response both reach handler as LOADING_DATE. Only
			// GarriLinException is routed to the error dialog.
			try {
				// Call the user web service methods
				String respone = thread.callWebServiceEx(userWebServiceObject);
				//Check the response
				
				if(!respone.equals("Error"))
				{
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = LOADING_DATE;
					bundle.putString(userWebServiceObject.getStrippedMethod(), respone);
					message.setData(bundle);
					// Removing queued LOADING_DATE messages first means only this newest response
					// is handled.
					handler.removeMessages(LOADING_DATE);
					handler.sendMessage(message);
				}
				else
				{
					//error response is passed on as a normal result
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = LOADING_DATE;
					bundle.putString(userWebServiceObject.getStrippedMethod(), respone);
					message.setData(bundle);
					handler.removeMessages(LOADING_DATE);
					handler.sendMessage(message);	
				}

			} catch (GarriLinException e) {// fail
				// The failure is posted under DELETE_DATE, which handler treats as a load error
				// and answers with a Retry dialog.
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = DELETE_DATE;
				bundle.putString("error", e.getMessage());
				message.setData(bundle);
				handler.removeMessages(DELETE_DATE);
				handler.sendMessage(message);
			}
		}


	/**
	 * Replaces the progressDialog field each time, so later dismiss calls reach only the newest
	 * dialog. The three cases differ only in title, and an unknown code creates a dialog that is
	 * never shown.
	 */
	private void initProgressDialog(int whatOperation){
		progressDialog = new ProgressDialog(this);
		
		switch(whatOperation){
		case LOADING_DATE:
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
			progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
			progressDialog.setIndeterminate(true);
			progressDialog.setIcon(android.R.drawable.ic_dialog_alert); 
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog){
	            }
	        });
			progressDialog.show();		
	        break;
		case DELETE_DATE:
			progressDialog.setTitle(getResources().getText(R.string.DeleteProgressDialogTitle));
			progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
			progressDialog.setIndeterminate(true);
			progressDialog.setIcon(android.R.drawable.ic_dialog_alert); 
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog){
	            }
	        });
			progressDialog.show();		
			break;
		case REASSIGN:
			progressDialog.setTitle(getResources().getText(R.string.ReassignButtonText));
			progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
			progressDialog.setIndeterminate(true);
			progressDialog.setIcon(android.R.drawable.ic_dialog_alert); 
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog){
	            }
	        });
			progressDialog.show();		
			break;
		}
	}
	
	/**
	 * Runs on the thread that created it. LOADING_DATE builds rows from the response, DELETE_DATE
	 * shows the load error with Retry, and any other code only dismisses the progress dialog.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message message) {
			switch(message.what){
			case LOADING_DATE://success
				
				progressDialog.dismiss();
					
				Bundle strResponseRotaSpreadsheetClient = message.getData();
				String rotaFromToClient = strResponseRotaSpreadsheetClient.getString("AndroidRotaFromToClient");					
				
				Log.i("NFCCareLogger", "AndroidRotaFromToClient:" + rotaFromToClient);	
				// A null or blank response adds no rows.
				if(rotaFromToClient == null || rotaFromToClient.trim().equals("")){
					//nothing to show
				}else{			
					// Each returned row has its record ID in column 0 and a date in column 1 that
					// is parsed as dd/MM/yyyy for the range check.
					String szInfoRows[][] = StringUtil.getReturnedRows(rotaFromToClient);
						
					for(int nRecordNumber=0; nRecordNumber < szInfoRows.length; nRecordNumber++)
					{

						recordRow = nRecordNumber;
						//check time within the range
						
						SimpleDateFormat df1 = new SimpleDateFormat("dd/MM/yyyy");
						Date recodDate = new Date();
						Date startDate = new Date();
						Date endDate = new Date();
						// If a parse fails, that variable keeps the current time from new Date().
						try {
							recodDate = df1.parse(szInfoRows[nRecordNumber][1]);
							startDate = df1.parse(editTextdate.getText().toString());
							endDate = df1.parse(editTextTodate.getText().toString());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						// Both ends are inclusive; only rows dated before From's day or after To's
						// day are skipped.
						if (recodDate.getTime()< startDate.getTime() || recodDate.getTime() > endDate.getTime() )
						{
							//date not in range: skip
						}else{									
							TableRow tableRow = new TableRow(RotaDates.this);		
							//Put the buttons into the last columns
							
							for(int nFieldNumber=0; nFieldNumber< szInfoRows[nRecordNumber].length; nFieldNumber++)
							{ 
								TextView textField = new TextView(RotaDates.this);
								
								textField.setTextColor(R.color.TextViewColor);
								
				            	textField.setText(szInfoRows[nRecordNumber][nFieldNumber]);
				            	
				            	textField.setEllipsize(TextUtils.TruncateAt.END);
				            	tableRow.addView(textField);
				            	
				            	if(nFieldNumber != (szInfoRows[nRecordNumber].length - 1))
								{
						            
						            TextView textField_t = new TextView(RotaDates.this);
						            textField_t.setWidth(1);
						            textField_t.setMaxWidth(1);
						            textField_t.setMinimumWidth(1);
						            textField_t.setBackgroundColor(R.color.TableHeaderColor);
						            tableRow.addView(textField_t);

								}								

								
				            }
							
							TextView textField_t = new TextView(RotaDates.this);
							textField_t.setWidth(1);
							textField_t.setMaxWidth(1);
							textField_t.setMinimumWidth(1);
				            textField_t.setBackgroundColor(R.color.TableHeaderColor);
				            tableRow.addView(textField_t);
		
				            final Button deleteButton = new Button(RotaDates.this);
				            deleteButton.setText(R.string.DeleteButtonText);
							// recordRow was just set to nRecordNumber, so the tag is this row's
							// record ID from column 0.
							deleteButton.setTag(szInfoRows[recordRow][0]);
			           	
							deleteButton.setOnClickListener(
							new View.OnClickListener(){
								public void onClick(View v) {		
									// Offline mode only shows a toast; deleting needs bOnLine.
									if(!bOnLine)
									{
										Toast.makeText(RotaDates.this, getResources().getString(R.string.rotaOnLine), Toast.LENGTH_LONG).show();
										
									}else
									{
										Log.i("NFCCareLogger", "record ID :" + deleteButton.getTag());
										AlertDialog.Builder builder = new AlertDialog.Builder(RotaDates.this);
										builder.setIcon(android.R.drawable.ic_dialog_alert);
										builder.setTitle(R.string.DeleteDialogTitle);
										builder.setMessage(R.string.DeleteDialogMessage);
										builder.setPositiveButton(R.string.OK,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The confirm button passes the ID from the button's
														// tag, so each row deletes its own record.
														deleteRecord(deleteButton.getTag().toString());
													}
												});
										builder.setNegativeButton(R.string.Cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												});
								
												Dialog dialog = builder.create();
												dialog.show();
									}
								}
							});
							tableRow.addView(deleteButton);
							
							TextView dt = new TextView(RotaDates.this);
							dt.setWidth(1);
							dt.setMaxWidth(1);
							dt.setMinimumWidth(1);
							dt.setBackgroundColor(R.color.TableHeaderColor);
							tableRow.addView(dt);
				         
							//reassign button
							final Button reassignButton = new Button(RotaDates.this);
							reassignButton.setText(R.string.ReassignButtonText);
							reassignButton.setTag(szInfoRows[recordRow][0]);
							
							reassignButton.setOnClickListener(
							new View.OnClickListener(){
								private String newEmployeeID;
								@Override
								public void onClick(View v) {		
									if(!bOnLine)
									{
										Toast.makeText(RotaDates.this, getResources().getString(R.string.rotaOnLine), Toast.LENGTH_LONG).show();
										
									}else
									{
										AlertDialog.Builder alt_bld = new AlertDialog.Builder(RotaDates.this);
										 
										alt_bld.setIcon(android.R.drawable.ic_dialog_alert);
										alt_bld.setTitle(R.string.spinnerEmployeeTitle);	
										// No item is preselected (-1), so newEmployeeID stays null
										// until the user taps an item.
										alt_bld.setSingleChoiceItems(users, -1,
												  new DialogInterface.OnClickListener() {
										            //dialog item click handled here
												    public void onClick(DialogInterface dialog, int item) {
												    	// Item 0 maps to "-1"; item k maps to
												    	// szStaffRows[k-1][1], matching the order of users.
												    	if(item >0){
													    	newEmployeeID = szStaffRows[item-1][1];							    	
												    	}else{
												    		newEmployeeID = "-1";
												    	}
															
										            }
										        });
										        
											    alt_bld.setPositiveButton(R.string.ReassignButtonText,
											      new DialogInterface.OnClickListener() {
										              public void onClick(DialogInterface dialog, int which) {
										              	
										              	// A reassignment is sent only after a staff item
										              	// other than 0 has been chosen; with no choice or
										              	// item 0 the button just closes the dialog.
										              	if(newEmployeeID != null && newEmployeeID != "-1"){					           		  	
										              		reassignRecord(reassignButton.getTag().toString(), newEmployeeID);
									              		
										              	}				      
										              }
										            });
										       
											   //dialog cancel
											   alt_bld.setNegativeButton(R.string.Cancel,
											          new DialogInterface.OnClickListener() {
											              public void onClick(DialogInterface dialog, int which) {
											              }
											            });
										       
										       
										       AlertDialog alert = alt_bld.create();
								            	alert.show();

									  }								}
								});
							tableRow.addView(reassignButton);
						}
					}				
				}
				
				
				break;
			case DELETE_DATE: //loading error Exception
				
				// Reached when getRateData caught GarriLinException; the message text is logged
				// and the user sees a fixed loading error.
				progressDialog.dismiss();
    			Log.d("Home", message.getData().getString("error"));
    			new AlertDialog.Builder(RotaDates.this)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
		    	.setNeutralButton(getResources().getText(R.string.Retry), 
		    		   new DialogInterface.OnClickListener() {
				    	   public void onClick(DialogInterface dlg, int sumthin) {
				    		   // Retry runs the whole query again, including a new progress
				    		   // dialog.
				    		   getRateData();
				    		   setTimeOut();	
				    	   		}
				    	   })
				    	   .setNegativeButton(getResources().getText(R.string.No), 
				    			   new DialogInterface.OnClickListener() {
				    		   public void onClick(DialogInterface dlg, int sumthin) {
				    			   setTimeOut();	
				    		   		}
				    	   }).show();
				break;
			default:
				progressDialog.dismiss();
				break;
	    	}
        }  
	};

	/**
	 * Stores the ID for Retry, then sends DeleteSQLData with table ID 2007 through doStart;
	 * handlerDelete receives the outcome. Integer.valueOf throws NumberFormatException for a
	 * non-numeric ID.
	 */
	private void deleteRecord(final String RecordID)
	{	
		setTimeOut();	
		
		DID = RecordID;
		
		initProgressDialog(DELETE_DATE);		
		HttpThread thread = new HttpThread(handlerDelete, this, bOnLine);
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();		
		
		//Table ID
		parameters.put("TID", 2007);

		//Record ID
		parameters.put("DID", Integer.valueOf(DID));
		
		List<WebServiceObject> list = new ArrayList<WebServiceObject>();
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(this), "DeleteSQLData", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		
		// doStart is given a list, with this delete call as its only entry.
		list.add(userWebServiceObject);
		
		thread.doStart(list);
	}
	
	/**
	 * rotaID:string :the ID of the row that is to be reassigned
	 * szNewEmployee:string :the ID of the new employee
	 */
	private void reassignRecord (final String rotaID, final String newEmployee){
		setTimeOut();	
		
		this.rotaID = rotaID;
		this.szNewEmployee = newEmployee;
		
		initProgressDialog(REASSIGN);		
		HttpThread thread = new HttpThread(handlerReassign, this, bOnLine);
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		try {
			parameters.put("szRotaID", ASE.encrypt(rotaID));
			parameters.put("szNewEmployee", ASE.encrypt(szNewEmployee));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		List<WebServiceObject> list = new ArrayList<WebServiceObject>();
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(this), "AndroidReallocateRota", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		
		list.add(userWebServiceObject);
		
		thread.doStart(list);
	}
	
	/**
	 * Code 1 carries the server reply and code 2 an error text. The dismiss after the switch runs
	 * for every code, including the error case, which has no earlier dismiss.
	 */
	Handler handlerReassign = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch(message.what){
			case 1: //success
				progressDialog.dismiss();   				
    			
    			Bundle strResponseReallocate = message.getData();
				String reallocDate = strResponseReallocate.getString("AndroidReallocateRota");										
				Log.i("NFCCareLogger", "reallocDate: "+reallocDate);	
				// "OK" and "CL" get toasts; any other reply, including null, shows nothing but
				// still reloads.
				if(reallocDate != null && reallocDate.equals("OK"))
				{
					//reassign ok
					Toast toast = Toast.makeText(RotaDates.this, "Record reassigned", Toast.LENGTH_SHORT);
					toast.show();
				}else if(reallocDate != null && reallocDate.equals("CL"))
				{
					//shift clash
					Toast toast = Toast.makeText(RotaDates.this, "Re-assign failed due to shift clash", Toast.LENGTH_SHORT);
					toast.show();
				}
				//to add effect on screen
				clearRotaTable();		
				// Reloads the rows so the change shows, which opens the loading progress dialog
				// again.
				RotaDates.this.getRateData();
				break;
			case 2: //error
    			Log.d("Home", message.getData().getString("error"));
    			new AlertDialog.Builder(RotaDates.this)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
		    	.setNeutralButton(getResources().getText(R.string.Retry), 
		    		   new DialogInterface.OnClickListener() {
				    	   public void onClick(DialogInterface dlg, int sumthin) {
				    		   // Retry resends the IDs saved by the last reassignRecord call.
				    		   reassignRecord(rotaID, szNewEmployee);
				    		   setTimeOut();	
				    	   		}
				    	   })
				    	   .setNegativeButton(getResources().getText(R.string.No), 
				    			   new DialogInterface.OnClickListener() {
				    		   public void onClick(DialogInterface dlg, int sumthin) {
				    			   setTimeOut();	
				    		   		}
				    	   }).show();
				break;
			}
			progressDialog.dismiss();
		}   
	};
	
	/**
	 * Same layout as handlerReassign: code 1 carries the DeleteSQLData reply, code 2 an error
	 * text, and the progress dialog is dismissed after the switch in every case.
	 */
	Handler handlerDelete = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch(message.what){
			case 1: //success
				progressDialog.dismiss();   				
    			
    			Bundle strResponseDeleteSQLData = message.getData();
				String deleteSQLData = strResponseDeleteSQLData.getString("DeleteSQLData");										
										
				// Only "OK" gives a toast; any other reply still clears and reloads.
				if(deleteSQLData != null && deleteSQLData.equals("OK"))
				{
					//delete ok
					Toast toast = Toast.makeText(RotaDates.this, "Record deleted", Toast.LENGTH_SHORT);
					toast.show();
				}
				
				clearRotaTable();		
				RotaDates.this.getRateData();
				break;
			case 2: //error
    			Log.d("Home", message.getData().getString("error"));
    			new AlertDialog.Builder(RotaDates.this)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
		    	.setNeutralButton(getResources().getText(R.string.Retry), 
		    		   new DialogInterface.OnClickListener() {
				    	   public void onClick(DialogInterface dlg, int sumthin) {
				    		   // Retry resends the record ID saved in DID.
				    		   deleteRecord(DID);
				    		   setTimeOut();	
				    	   		}
				    	   })
				    	   .setNegativeButton(getResources().getText(R.string.No), 
				    			   new DialogInterface.OnClickListener() {
				    		   public void onClick(DialogInterface dlg, int sumthin) {
				    			   setTimeOut();	
				    		   		}
				    	   }).show();
				break;
			}
			progressDialog.dismiss();
		}
	};
	
	/**
	 * Empties searchRows when it has entries; an empty list is left as is.
	 */
	private void clearRotaTable() {
		if (!searchRows.isEmpty()) {
			for (int i = 0; i < searchRows.size(); i++) {
			}
			searchRows.clear();
		}
	}
	
	
	/**
	 * Swapped in while updateDisplay sets the minute, so that setCurrentMinute does not call the
	 * real listener again.
	 */
	private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			//do nothing
		}
	};

	/**
	 * Set to the current record index in handler's loop just before that row's buttons read their
	 * tags.
	 */
	protected int recordRow;

	/**
	 * Shared by both edit boxes' dialogs; each open replaces it with a Calendar parsed from the
	 * tapped box, and OK reads it.
	 */
	protected Calendar calendarStart;
	
	//keeps the minute on 15-minute steps
	private void updateDisplay(TimePicker tp, int hourOfDay, int minute,Calendar calendar,TimePicker.OnTimeChangedListener  lis) {
		Log.i("tongxia", "minute:"+minute);
		Log.i("tongxia", "calendar:"+calendar.get(Calendar.MINUTE));
		// Stepping down from minute 0 makes the picker wrap to 59. That case moves back 15 instead
		// of forward; the minute wraps within the hour (0 to :45, :45 to 0), so the date never
		// moves.
		if(minute>calendar.get(Calendar.MINUTE)){
			if(minute==59&&calendar.get(Calendar.MINUTE)==0)
				calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE)+45)%60);
			else{
				Log.i("tongxia", "------------------------");
				// Step up, e.g. stored 30 with picker 31 gives 45.
				calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE)+15)%60);
				Log.i("tongxia", "calendar:"+calendar.get(Calendar.MINUTE));
			}
			
		}else if(minute<calendar.get(Calendar.MINUTE)){
			// Step down, e.g. stored 30 with picker 29 gives 15; the stored minute stays on a
			// quarter hour, so this never goes below 0.
			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)-15);
		}	
		//change off the minute listener
		tp.setOnTimeChangedListener(mNullTimeChangedListener);
		//reset the minute
		tp.setCurrentMinute(calendar.get(Calendar.MINUTE));
		// Puts back the listener the caller passed in, so the next change is stepped again.
		tp.setOnTimeChangedListener(lis);		
		
		// The hour is set last, so the picker's hour is the one kept. For example, stored 9:45
		// with the picker at 9:46 gives minute 0, and hour 9 then makes it 9:00.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	}
	
	/**
	 * Assigned in onCreate and read there for the four stored date values.
	 */
	private SharedPreferencesHelper sph;
	

}
