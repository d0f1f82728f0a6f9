/*
 * Lets the user pick a from and to date, remembers the choice, and loads the client's care plan
 * report for that period into a WebView. Dates are kept in two forms: yyyy-MM-dd, which is sent to
 * the service and parsed back to seed the date pickers, and dd/MM/yyyy, which is shown in the
 * fields. Both forms are saved in SharedPreferencesHelper whenever a date is picked. Pressing
 * Create encrypts the dates and the client id and hands one web-service call to HttpThread. The
 * thread's outcome comes back to the handler as a message code, which either shows the report
 * HTML, offers a retry, or closes the progress dialog.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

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

public class EvalPeriodReport extends LockingActivity {
	
	private static final String TAG = "HomeCareLogger";
	private Button backButton;
	private Button createButton;
	private WebView reportView;
	private EditText editTextdate;
	private EditText editTextTodate;
	private ProgressDialog progressDialog = null;
	/**
	 * Holds the date in yyyy-MM-dd form, as sent to the service and split apart again by the touch
	 * handlers.
	 */
	private String date;
	private String toDate;
	/**
	 * Holds the dd/MM/yyyy form of each date, shown in the two fields; getDateByDatePicker sets
	 * these as a side effect.
	 */
	private String displayDate;
	private String displayToDate;
	private SharedPreferencesHelper sph;
	private DatePickerDialog datePickerDialogDate;
	private DatePickerDialog datePickerDialogToDate;
	protected Calendar calendarStart;
	private SimpleDateFormat formate;
	
	private String[][] szClientRows;
	private int clientIndex = 0;
	private boolean bOnLine = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.evalperiodreport);
        
        sph = new SharedPreferencesHelper(this);
        
        Bundle bundle = getIntent().getExtras();
        // The intent must carry "WindowsCEData", "clientIndex" and "bOnLine". A missing
        // "clientIndex" makes the int unboxing throw.
        UserData userData = (UserData) bundle.get("WindowsCEData");
        szClientRows = userData.getData();
        clientIndex = (Integer) bundle.get("clientIndex");
        bOnLine = bundle.getBoolean("bOnLine");
        View rootView = findViewById(R.id.evalperiodreport);
		if (bOnLine) {
			rootView.setBackgroundResource(R.color.LightPinkBackground);
		} else {
			rootView.setBackgroundResource(R.color.LightBlueBackground);
		}
        
        editTextdate = (EditText)findViewById(R.id.EditTextDate);
        editTextTodate = (EditText)findViewById(R.id.EditTextToDate);
        // The dates last chosen are read back; the default period below fills only those never
        // chosen, and getDateByDatePicker sets the display string of each date it fills.
        date = sph.getValue(SharedPreferencesHelper.FROM_DATE_DB);
        toDate = sph.getValue(SharedPreferencesHelper.TO_DATE_DB);
        displayDate = sph.getValue(SharedPreferencesHelper.FROM_DATE_VIEW);
        displayToDate = sph.getValue(SharedPreferencesHelper.TO_DATE_VIEW);
        
        // Default period: the last 14 days up to today
        	Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			// Today becomes the end date only when no end date was saved.
			if (toDate == null)
				toDate = getDateByDatePicker(year, month, day,
					true);
			// The start is now minus 14 whole days in milliseconds; at day 20 of a month this
			// gives day 6. It is used only when no start date was saved.
			long startTime = calendar.getTimeInMillis() - (1000l * 60 * 60 * 24 *14);
			calendar.setTimeInMillis(startTime);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			if (date == null)
				date = getDateByDatePicker(year, month, day,
					false);
		
        // displayDate comes either from preferences or from the default above, so the field shows
        // whichever of the two applied.
        editTextdate.setText(displayDate);
        editTextdate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the picker, so one tap opens one dialog. Returning true
				// below consumes every touch event, so the EditText's own touch handling (cursor
				// and keyboard) does not run.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setTimeOut();
					// The saved string is split as year-month-day and the month is made 0-based
					// for DatePickerDialog; "y-03-05" opens the picker at month index 2, day 5.
					String[] sliptStrings = date.split("-");
					int year = Integer.valueOf(sliptStrings[0]);
					int month = Integer.valueOf(sliptStrings[1]) - 1;
					int day = Integer.valueOf(sliptStrings[2]);

					datePickerDialogDate = new DatePickerDialog(
							EvalPeriodReport.this,
							new DatePickerDialog.OnDateSetListener() {

								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									
									// getDateByDatePicker also sets displayDate, so the text must
									// be set after this call. Both forms are then saved and
									// committed, so the choice is restored the next time this
									// screen opens.
									date = getDateByDatePicker(year, monthOfYear, dayOfMonth,
											false);
									editTextdate.setText(displayDate);
									sph.putValue(SharedPreferencesHelper.FROM_DATE_DB, date);
									sph.putValue(SharedPreferencesHelper.FROM_DATE_VIEW, displayDate);
									sph.commit();
								}

							}, year, month, day);

					datePickerDialogDate.show();

				}
				return true;
			}
		});
        
        editTextTodate.setText(displayToDate);
        editTextTodate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setTimeOut();
					String[] sliptStrings = toDate.split("-");
					int year = Integer.valueOf(sliptStrings[0]);
					int month = Integer.valueOf(sliptStrings[1]) - 1;
					int day = Integer.valueOf(sliptStrings[2]);
					
					datePickerDialogToDate = new DatePickerDialog(
							EvalPeriodReport.this,
							new DatePickerDialog.OnDateSetListener() {

								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									// Same steps as for the start date; passing true makes
									// getDateByDatePicker set displayToDate instead.
									toDate = getDateByDatePicker(year, monthOfYear, dayOfMonth, true);
									editTextTodate.setText(displayToDate);
									sph.putValue(SharedPreferencesHelper.TO_DATE_DB, toDate);
									sph.putValue(SharedPreferencesHelper.TO_DATE_VIEW, displayToDate);
									sph.commit();
								}

							}, year, month, day);

					datePickerDialogToDate.show();

				}
				return true;
			}
		});
        
        backButton = (Button)findViewById(R.id.BtnBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v) {
            	// Closes the screen without sending any request.
            	finish();
            	setTimeOut();
            }
        });  
        
        createButton = (Button)findViewById(R.id.BtnCreate);
        createButton.setOnClickListener(new View.OnClickListener()
        {
            /**
             * load the care plan report for the chosen period
             */
            public void onClick(final View v) {
            	GetCarePlanReport();    
            	setTimeOut();
            }
        });  
        
        reportView = (WebView)findViewById(R.id.reportView);
    }
	
	private String calcTime(Calendar calendar, boolean isStart) {
		if (isStart) {
			return formate.format(new Date(calendar.getTimeInMillis() + (1000l * 60 * 60 * 2)));
		} else {
			return formate.format(new Date(calendar.getTimeInMillis() - (1000l * 60 * 60 * 2)));
		}
	}
	
	/**
	 * Takes a 0-based month, as DatePicker gives it, and returns a zero-padded yyyy-MM-dd string.
	 * As a side effect it sets displayToDate or displayDate, chosen by isTodate, to dd/MM/yyyy.
	 * For example, (y, 2, 5, false) returns "y-03-05" and sets displayDate to "05/03/y".
	 */
	private String getDateByDatePicker(int year, int monthOfYear, int dayOfMonth, boolean isTodate) {
		StringBuffer sb = new StringBuffer();
		sb.append(year);
		sb.append("-");
		// Adding 1 turns the 0-based month into 1 to 12 for both strings.
		int month = monthOfYear + 1;
		if (month < 10) {
			sb.append(0);
			sb.append(month);
		} else {
			sb.append(month);
		}
		sb.append("-");
		if (dayOfMonth < 10) {
			sb.append(0);
			sb.append(dayOfMonth);
		} else {
			sb.append(dayOfMonth);
		}
		
		StringBuffer sbDisplayDate = new StringBuffer();
		if (dayOfMonth < 10) {
			sbDisplayDate.append(0);
			sbDisplayDate.append(dayOfMonth);
		} else {
			sbDisplayDate.append(dayOfMonth);
		}
		sbDisplayDate.append("/");
		if (month < 10) {
			sbDisplayDate.append(0);
			sbDisplayDate.append(month);
		} else {
			sbDisplayDate.append(month);
		}
		sbDisplayDate.append("/");
		sbDisplayDate.append(year);
		if (isTodate) {
			displayToDate = sbDisplayDate.toString();
		} else {
			displayDate = sbDisplayDate.toString();
		}
		return sb.toString();
	}
	
    private void setTextView(String txt)
    {
    	// The charset is given in the MIME type so that non-ASCII report text decodes as UTF-8.
    	// With a base URL the text is taken as it is, so '#' and '%' in it stay.
    	reportView.loadDataWithBaseURL(null, txt, "text/html; charset=utf-8", "UTF-8", null);
    }    
    
    /**
     * get client care plan report
     */
    private void GetCarePlanReport()
    {
    	// A fresh progress dialog is shown before the request. The handler closes it for every
    	// message code except 1.
    	initProgressDialog();
    	HttpThread thread = new HttpThread(handler, this, bOnLine);
		// LinkedHashMap keeps the parameters in the order they are put.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    	try {
			// Each value is encrypted with ASE. If encryption throws, an empty string is sent in
			// its place and the message is logged, so the request still goes out.
			parameters.put("dateFrom", ASE.encrypt(date));
		} catch (Exception e) {
			parameters.put("dateFrom", "");
			Log.d("encrypt", e.getMessage());
		}
		try {
			parameters.put("dateTo", ASE.encrypt(toDate));
		} catch (Exception e) {
			parameters.put("dateTo", "");
			Log.d("encrypt", e.getMessage());
		}
		try {
			// Column 1 of the selected client row holds the client id. An out-of-range clientIndex
			// also throws inside this try, so it too is sent as an empty string.
			parameters.put("clientID", ASE.encrypt(szClientRows[clientIndex][1]));
		} catch (Exception e) {
			parameters.put("clientID", "");
			Log.d("encrypt", e.getMessage());
		}
		parameters.put("type", "0");

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		// Makes a single call to the GetCarePlanReport web method, at the URL from StringUtil and
		// with the app's namespace string. The thread reports back through handler.
		WebServiceObject symbianHomeCareWebServiceObject = new WebServiceObject(
				StringUtil.getUrl(this),
				"GetCarePlanReport",
				getResources().getText(R.string.NAME_SPACE)
						.toString(), parameters);
		webServiceObjects
				.add(symbianHomeCareWebServiceObject);
		thread.doStart(webServiceObjects);      
    }
    
    /**
     * Init process dialog
     */
    private void initProgressDialog()
    {
    	// Create progress dialog
        progressDialog = new ProgressDialog(this);
        // Set progress dialog title
        progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));              
        // Set progress dialog message
        progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
                
        // Make it infinite
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
           
        // The listener is empty, so cancelling only closes the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialog) {
			}                	
        });
        
        // Show it
        progressDialog.show();
    }
    
	/**
	 * Created during field initialisation, so it is bound to the main thread's looper and its
	 * cases can safely touch views and dialogs.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) 
        {   	        	
        	switch (msg.what)
        	{
        		// Code 1 carries the report HTML under "GetCarePlanReport"; a null value is
        		// ignored. The progress dialog stays open until another code arrives.
        		case 1:	
        			String CarePlanReport = msg.getData().getString("GetCarePlanReport");
    				if (CarePlanReport != null)
    				{
    					Log.i(TAG, "Report:" + CarePlanReport);
    					setTextView(CarePlanReport);
    				}
    				break;
        		// Code 2 is a failure. The dialog is closed, then Retry sends the request again
        		// with the current dates and client, while No only calls setTimeOut.
        		case 2:
        			progressDialog.dismiss();
        	        
        	        //error detail
        	        Log.d("Home", msg.getData().getString("error"));
        	        
					new AlertDialog.Builder(EvalPeriodReport.this)
							.setTitle(getResources().getText(R.string.Error))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(
									getResources().getText(R.string.loadingErrorMessage))
							.setNeutralButton(
									getResources().getText(R.string.Retry),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int sumthin) {
											GetCarePlanReport();
											setTimeOut();
										}
									})
							.setNegativeButton(
									getResources().getText(R.string.No),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int sumthin) {
		                            		setTimeOut();
										}
									}).show();
        			break;
        		// Code 3, and any code not listed, only closes the progress dialog.
        		case 3:
					progressDialog.dismiss();
					break;
        		default:
        			progressDialog.dismiss();
        			break;
        	}   
        }  
    };
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	   
	}   

}
