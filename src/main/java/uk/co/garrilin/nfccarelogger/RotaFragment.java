/*
 * Shows one employee's rota for a chosen date range, fetched from a web service. onCreateView
 * reads the staff table and flags from the host Rota activity's intent, fills the employee
 * spinner, restores the from/to dates from shared preferences and wires up the date fields and
 * buttons. DoSearch checks the online flag and the range length, then getRateData starts an
 * HttpThread whose replies come back through handler, which draws rows into the table. Each view
 * the handler adds is tracked in searchRows, so clearRotaTable can remove it before a new search
 * or when another employee is picked. Dates are kept twice: date/toDate as yyyy-MM-dd for the
 * request, and displayDate/displayToDate as dd/MM/yyyy for the fields.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils.TruncateAt;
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.DateUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class RotaFragment extends Fragment {

	private SharedPreferencesHelper sph;
	
	/**
	 * Staff rows from the intent: column 0 is shown in the spinner, column 1 is sent as nID, and
	 * column 8 is compared with the login name.
	 */
	private String[][] szStaffRows;
	/**
	 * Request form of the start date, yyyy-MM-dd; toDate holds the end in the same form.
	 */
	private String date;
	private DatePickerDialog datePickerDialogDate;
	private EditText editTextdate;
	private DatePickerDialog datePickerDialogToDate;
	private EditText editTextTodate;
	private String toDate;
	/**
	 * Field forms of the two dates, dd/MM/yyyy, set as a side effect of getDateByDatePicker.
	 */
	private String displayDate;
	private String displayToDate;
	private ProgressDialog progressDialog = null;
	private TableLayout tableLayout;
	/**
	 * Every view that handler adds to tableLayout, so clearRotaTable removes exactly those and
	 * leaves the layout's own children in place.
	 */
	private final List<View> searchRows = new ArrayList<View>();
	/**
	 * Selected spinner position, persisted under EMPLOYEE_INDEX_ROTA; -1 means no employee, and
	 * getRateData then sends nothing.
	 */
	private int index;
	private Spinner spinnerEmployee;
	private boolean bOnLine = false;
	private String userName;
	/**
	 * When bRT is 1, users holds only the rows for this login, so a spinner position no longer
	 * matches a row of szStaffRows.
	 */
	int bRT = 2;
	boolean myRota = false;
	Rota mParent;	
	String[] users;
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// mParent must be set first, because the spinner setup, listeners and dialogs below all
		// use it as context.
		mParent = (Rota)super.getActivity();	
		View dataView = inflater.inflate(R.layout.rota, container, false);		
		
		sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		
		// initSpinnerEmployee depends on szStaffRows, bRT and userName, so these extras are read
		// before it runs.
		Bundle b = mParent.getIntent().getExtras();
		this.szStaffRows = ((UserData) b.get("WindowsCEStaffData")).getData();
		this.bOnLine = b.getBoolean("bOnLine");
		this.userName = (String) b.get("user");		
		this.bRT = b.getInt("bRT");
		this.myRota = b.getBoolean("bMyRota");
		
		View rootView = dataView.findViewById(R.id.rota);
		// The background colour marks online versus offline mode.
		if (this.bOnLine)
			rootView.setBackgroundResource(R.drawable.rotapink);		
		else
			rootView.setBackgroundResource(R.drawable.rotablue);
		
					
		spinnerEmployee = (Spinner) dataView.findViewById(R.id.SpinnerEmployees);	
		initSpinnerEmployee();
						
		editTextdate = (EditText) dataView.findViewById(R.id.EditTextDate);
		editTextTodate = (EditText) dataView.findViewById(R.id.EditTextToDate);
		
		// Dates stored by earlier searches; any that are missing are filled with today below.
		this.date = sph.getValue(SharedPreferencesHelper.FROM_DATE_DB);
		this.toDate = sph.getValue(SharedPreferencesHelper.TO_DATE_DB);
		
		this.displayDate = sph.getValue(SharedPreferencesHelper.FROM_DATE_VIEW);
		this.displayToDate = sph.getValue(SharedPreferencesHelper.TO_DATE_VIEW);

		// My-rota mode ignores the stored dates and uses today to seven days ahead, without
		// writing them back to preferences. Each getDateByDatePicker call also sets the matching
		// display string.
		if (this.myRota) {		
			Calendar cal1 = Calendar.getInstance();
			int year = cal1.get(Calendar.YEAR);
            int month = cal1.get(Calendar.MONTH);
            int day = cal1.get(Calendar.DAY_OF_MONTH);
			this.date = getDateByDatePicker(year, month, day, false);
			
			// get the current date 
			long l1 = cal1.getTimeInMillis();
			// 1 day has 86400000 milliseconds  86400000
			// 1 week has 86400000 * 7 = 604800000 milliseconds
			long l2 = l1 + 604800000;
			cal1.setTimeInMillis(l2);
			year = cal1.get(Calendar.YEAR);
            month = cal1.get(Calendar.MONTH);
            day = cal1.get(Calendar.DAY_OF_MONTH);
            this.toDate = getDateByDatePicker(year, month, day, true);			
		}
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        
        // With no stored value, an end defaults to today, and the call also refreshes its display
        // string.
        if (this.date == null)
        	this.date = getDateByDatePicker(year, month, day, false);
        
        if (this.toDate == null)
        	this.toDate = getDateByDatePicker(year, month, day, true);
        			
		editTextdate.setText(this.displayDate);
		editTextdate.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the picker, so one tap gives one dialog. Returning true
				// for every event consumes it, so the EditText's own touch handling never runs.
				if(event.getAction() == MotionEvent.ACTION_DOWN){		    
					mParent.setTimeOut();
				    
					// date is yyyy-MM-dd, while DatePickerDialog months run 0–11, hence the minus
					// one.
					String sliptStrings[] = date.split("-");
					int year1 = Integer.valueOf(sliptStrings[0]);
					int monthOfYear1 = Integer.valueOf(sliptStrings[1])-1;
					int dayOfMonth1 = Integer.valueOf(sliptStrings[2]);
					
				    datePickerDialogDate = new DatePickerDialog(mParent, new OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// getDateByDatePicker sets displayDate as a side effect, which is why
							// the next line can show it; both forms are then saved so the choice
							// survives a restart.
							date = getDateByDatePicker(year, monthOfYear, dayOfMonth, false);
							editTextdate.setText(displayDate);
				        	sph.putValue(SharedPreferencesHelper.FROM_DATE_DB, date);     	
				        	sph.putValue(SharedPreferencesHelper.FROM_DATE_VIEW, displayDate);
				        	sph.commit();
						}
					}, year1, monthOfYear1, dayOfMonth1);			
					datePickerDialogDate.show();				   
				}
				return true;
			}
		});
		 
		editTextTodate.setText(this.displayToDate);
		editTextTodate.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){		    
					mParent.setTimeOut();					
					// Works like the from-date handler but updates toDate and displayToDate under
					// the TO_ keys.
					String sliptStrings[] = toDate.split("-");
					int year1 = Integer.valueOf(sliptStrings[0]);
					int monthOfYear1 = Integer.valueOf(sliptStrings[1])-1;
					int dayOfMonth1 = Integer.valueOf(sliptStrings[2]);					
					datePickerDialogToDate = new DatePickerDialog(mParent, new OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							toDate = getDateByDatePicker(year, monthOfYear, dayOfMonth, true);
							editTextTodate.setText(displayToDate);
				        	sph.putValue(SharedPreferencesHelper.TO_DATE_DB, toDate);
				        	sph.putValue(SharedPreferencesHelper.TO_DATE_VIEW, displayToDate);	
				        	sph.commit();
						}
					}, year1, monthOfYear1, dayOfMonth1);			
					datePickerDialogToDate.show();
				}
				return true;
			}
		});
		
		Button btnBack = (Button)dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new OnClickListener() {       
            public void onClick(View arg0) {
            	mParent.setTimeOut();
            	// In my-rota mode Back goes to the home screen instead of closing the activity.
            	if (myRota) {            	
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);      
            	} else {
            		mParent.finish();
            	}
            }
        });
			    
		Button searchButton = (Button)dataView.findViewById(R.id.BtnSearchRota);
		searchButton.setOnClickListener(new OnClickListener() {       
            public void onClick(View arg0) {
            	mParent.setTimeOut();
            	DoSearch();
            }
        });
		     		
		// tableLayout must be assigned before DoSearch runs, since clearRotaTable and handler
		// remove views from it and add views to it.
		tableLayout = (TableLayout) dataView.findViewById(R.id.TableLayoutRota);
		tableLayout.setStretchAllColumns(true);
		// My-rota mode searches at once with the week computed above.
		if (myRota) {
			DoSearch();
		}
				
		return dataView;
	}
	
	/**
	 * Old results are cleared first, so a rejected search leaves an empty table. The span is
	 * measured on the display strings; a negative span or one over 31 shows a toast, so only 0 to
	 * 31 reaches getRateData.
	 */
	private void DoSearch() {
		clearRotaTable();
		if (!this.bOnLine) {
			Toast.makeText(mParent, getResources().getString(R.string.rotaOnLine), Toast.LENGTH_LONG).show();
			return;
		}
		long days = DateUtil.getDays(this.displayDate, this.displayToDate);
		if (days < 0) {
			Toast.makeText(mParent, getResources().getString(R.string.rotaFromDateLessThanToDate), Toast.LENGTH_LONG).show();
			return;
		} else if (days > 31) {
			Toast.makeText(mParent, getResources().getString(R.string.rotaDateRestriction), Toast.LENGTH_LONG).show();
			return;
		} else {				
			getRateData();
		}
	}
	
	/**
	 * Builds the request string and, as a side effect, the display string for the end chosen by
	 * isTodate; monthOfYear arrives 0-based. Example: (Y, 0, 5, false) returns "Y-01-05" and sets
	 * displayDate to "05/01/Y".
	 */
	private String getDateByDatePicker(int year, int monthOfYear, int dayOfMonth, boolean isTodate) {
		StringBuffer sb = new StringBuffer();
		sb.append(year);
		sb.append("-");
		
		// From here monthOfYear is 1-based in both strings.
		monthOfYear+=1;
		if (monthOfYear<10) {
			sb.append(0);
			sb.append(monthOfYear);
		} else {
			sb.append(monthOfYear);
		}
		sb.append("-");
		if (dayOfMonth<10) {
			sb.append(0);
			sb.append(dayOfMonth);
		} else {
			sb.append(dayOfMonth);
		}

		StringBuffer sbDisplayDate = new StringBuffer();			
		if (dayOfMonth<10) {
			sbDisplayDate.append(0);
			sbDisplayDate.append(dayOfMonth);
		} else {
			sbDisplayDate.append(dayOfMonth);
		}
		sbDisplayDate.append("/");
		if (monthOfYear<10) {
			sbDisplayDate.append(0);
			sbDisplayDate.append(monthOfYear);
		} else {
			sbDisplayDate.append(monthOfYear);
		}
		sbDisplayDate.append("/");
		sbDisplayDate.append(year);
		if (isTodate)
			displayToDate = sbDisplayDate.toString();
		else 
			displayDate = sbDisplayDate.toString();										
		return sb.toString();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void getRateData() {
		// index is -1 when no employee can be selected, and the method returns before any progress
		// dialog is shown.
		if (this.index == -1) return;
		initProgressDialog();
		HttpThread httpThread = new HttpThread(handler, mParent, bOnLine);
		// LinkedHashMap keeps the parameters in the order they are inserted: nID, from, to.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		// With bRT 1 the spinner position indexes users, not szStaffRows, so the name is matched
		// against column 0 to find nID. If several rows share the name, the last match wins
		// because put replaces the earlier value.
		if (this.bRT == 1) {
			for (int i = 0; i < szStaffRows.length; i++) {
				if (this.users[this.index].equals(szStaffRows[i][0]))
					parameters.put("nID", szStaffRows[i][1]);
			}
		} else {
			// Otherwise users mirrors szStaffRows one-to-one, so the position indexes it directly.
			parameters.put("nID", szStaffRows[this.index][1]);
		}
		
		parameters.put("from", this.date);	
		parameters.put("to", this.toDate);
		
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		// A single call named WindowsCERotaFromTo; handler reads the reply under the same name.
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "WindowsCERotaFromTo", 
				getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		webServiceObjects.add(userWebServiceObject);					
		httpThread.doStart(webServiceObjects);			
	}
		
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(mParent);
		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		// The listener is empty, so cancelling only closes the dialog.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
			}
		});
		progressDialog.show();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 carries data, 2 an error, and 3 or any other value closes the progress
			// dialog; case 1 leaves the dialog open.
			switch (msg.what) {
				default:
					progressDialog.dismiss();
					break;
				case 1:
					String WindowsCERotaFromTo = msg.getData().getString("WindowsCERotaFromTo");
					// A null or blank reply adds nothing. Each returned row becomes a TableRow
					// with a 1-pixel coloured TextView between its cells as a column divider, so a
					// row of three cells holds five views.
					if (WindowsCERotaFromTo != null && !WindowsCERotaFromTo.trim().equals("")) {
						String[][] szInfoRows = StringUtil.getReturnedRows(WindowsCERotaFromTo);
						
						for (int j = 0; j < szInfoRows.length; j++) {
							TableRow tableRow1 = new TableRow(mParent);
							for (int k = 0; k < szInfoRows[j].length; k++) {
								TextView view = new TextView(mParent);
								view.setTextColor(Color.BLACK);
								view.setText(szInfoRows[j][k]);
								view.setEllipsize(TruncateAt.END);
								tableRow1.addView(view);
								
								if (k != szInfoRows[j].length-1) {
									TextView commaView = new TextView(mParent);
									commaView.setWidth(1);
									commaView.setMaxWidth(1);
									commaView.setMinimumWidth(1);
									commaView.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
									tableRow1.addView(commaView);
								}
							}
							
							// A horizontal rule goes above the first row only, and every row gets
							// one below it, so n rows yield n+1 rules.
							if (j == 0) {
								View myView = new View(mParent);
								myView.setMinimumHeight(1);
								myView.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
								tableLayout.addView(myView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
								searchRows.add(myView);
							}
														
							tableLayout.addView(tableRow1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							
							View myView1 = new View(mParent);
							myView1.setMinimumHeight(1);
							myView1.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
							tableLayout.addView(myView1, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
							
							// Rules and rows are recorded so clearRotaTable can remove them.
							searchRows.add(myView1);					
							searchRows.add(tableRow1);
						}
					}
					break;
				case 2:
					progressDialog.dismiss();
						
					// Retry calls getRateData again with the current index and dates, which opens
					// a new progress dialog. Either button also resets the parent's timeout.
					String errorMessage = msg.getData().getString("error");
					Log.d("Home",errorMessage);
					new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								getRateData();
								mParent.setTimeOut();
							}
						})			    
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								mParent.setTimeOut();
							}
						})
						.show();
					break;
			 	case 3:
			 		progressDialog.dismiss();
			 		break;
			}
		}
	};

	/**
	 * Fills users from szStaffRows and restores the saved selection. With bRT 1 it takes two
	 * passes: the first counts rows whose column 8 equals userName to size the array, the second
	 * copies their names.
	 */
	private void initSpinnerEmployee() {
		spinnerEmployee.setPrompt(getResources().getText(R.string.spinnerEmployeeTitle));
		if (szStaffRows != null) {
			int nLoginUsers = szStaffRows.length;
			if (this.bRT == 1) {
				nLoginUsers = 0;
				for (int i = 0; i < szStaffRows.length; i++) {
					if (this.userName.equals(szStaffRows[i][8])) nLoginUsers++;
				}
			}
			this.users = new String[nLoginUsers];
			// counts only the entries filled in the bRT == 1 branch
			int index = 0;
			for (int i = 0; i < szStaffRows.length; i++) {
				if (this.bRT == 1) {
					if (this.userName.equals(szStaffRows[i][8])) {
						this.users[index] = szStaffRows[i][0];
						index++;
					} 
				} else {
					this.users[i] = szStaffRows[i][0];
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mParent, android.R.layout.simple_spinner_item, users);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerEmployee.setAdapter(adapter);
			
			// A saved index in range is reselected. An out-of-range value equal to 0 means users
			// is empty, so index becomes -1 and getRateData does nothing. Any other out-of-range
			// value, such as 5 with three users, falls back to the first entry.
			this.index = sph.getInt(SharedPreferencesHelper.EMPLOYEE_INDEX_ROTA);
			if ( !(this.index < 0 || this.index >= this.users.length)) {
				spinnerEmployee.setSelection(this.index, true);
			} else if (this.index == 0) {
				this.index = -1;
			} else {
				spinnerEmployee.setSelection(0, true);
				this.index = 0;
			}
			
			spinnerEmployee.setOnItemSelectedListener(new OnItemSelectedListener() {
				// A new choice clears the old results and is saved at once, so the spinner reopens
				// on it next time.
				public void onItemSelected(AdapterView<?> parent, View view, int index, long arg3) {
					mParent.setTimeOut();
					parent.setVisibility(View.VISIBLE);	
					RotaFragment.this.index = index;	
					clearRotaTable();
					sph.putInt(SharedPreferencesHelper.EMPLOYEE_INDEX_ROTA, RotaFragment.this.index);
					sph.commit();
				}

				public void onNothingSelected(AdapterView<?> arg0) {
					mParent.setTimeOut();
				}
			});
		}
	}

	/**
	 * Removes only the views listed in searchRows, then empties the list.
	 */
	private void clearRotaTable() {
		if (!searchRows.isEmpty()) {
			for (int i = 0; i < searchRows.size(); i++) {
				tableLayout.removeView(searchRows.get(i));
			}
			searchRows.clear();
		}
	}
}
