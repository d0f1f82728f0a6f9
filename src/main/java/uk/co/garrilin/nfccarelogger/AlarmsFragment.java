/*
 * Loads the care-alarm or task-alarm list from a web service and draws each returned row into a
 * table with coloured separator lines. onCreateView reads bOnLine and nTab from the hosting
 * activity's intent, picks layout and background, and calls getAlarmData. getAlarmData clears
 * earlier rows, shows a progress dialog and starts an HttpThread with one request. Results come
 * back through handler on the UI thread. The function name is chosen from nTab and HomeFragment's
 * static area fields, both in getAlarmData and again in handler, so the two choices must stay
 * identical. searchRows records every view added to the table so that the next load can remove
 * them.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class AlarmsFragment extends Fragment {
    /**
     * Hosting Alarms activity, set in onCreateView; it serves as Context for every created view
     * and supplies setTimeOut.
     */
    Alarms mParent;
    
    private SharedPreferencesHelper sph;
    
    private ProgressDialog progressDialog = null;
    /**
     * Read from intent extras; it picks the pink or blue background and is passed on to
     * HttpThread.
     */
    private boolean bOnLine = false;
    private TableLayout tableLayout;
    /**
     * 0 selects the care layout and care functions, 1 the task layout and task functions; any
     * other value gets the task layout but care functions.
     */
    private int nTab = 0;
    
    /**
     * Holds only views this fragment added to tableLayout, so clearRotaTable removes those and
     * leaves the layout's own children in place.
     */
    private final List<View> searchRows = new ArrayList<View>();
   
    /**
     * Handles the web service results: 1 = data, 2 = error, anything else closes the progress dialog.
     **/
    Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			 
			 String functionName;
			 
			 switch(msg.what) {
			  case 1:
				    // The payload is stored under the function name that was called, so this must
				    // repeat getAlarmData's rule exactly or the lookup returns null.
				    functionName = "AndroidCareAlarmsWithArea";
					if(nTab == 1) {
				    	functionName = "AndroidTaskAlarmsWithArea";
				    }
				    if (HomeFragment.szArea.length() == 0 && HomeFragment.szAreaRows.size() == 0) {
				    	functionName = "AndroidCareAlarms";
				    	if(nTab == 1) {
				    		functionName = "AndroidTaskAlarms";
				    	}
					}
				    
					String WindowsCECareAlarms = msg.getData().getString(functionName);
					// A null or blank reply adds no rows.
					if (WindowsCECareAlarms == null || WindowsCECareAlarms.trim().equals("")) {
						break;
					}
					
					// Each inner array is one table row and each element one cell; row 0 also gets
					// a top border.
					String szInfoRows [][] = StringUtil.getReturnedRows(WindowsCECareAlarms);
					int lineColor = mParent.getResources().getColor(R.color.TableHeaderColor);
					
					for (int i=0; i < szInfoRows.length; i++) {
						TableRow tableRow = new TableRow(mParent);
						
						for (int j=0; j < szInfoRows[i].length; j++) {				
							TextView tv = new TextView(mParent);
							
							tv.setTextColor(Color.BLACK);
							tv.setText(szInfoRows[i][j]);
							tv.setSingleLine(false);
							// Multi-line text with end ellipsis, so long cells wrap rather than
							// widen the column.
							tv.setEllipsize(TextUtils.TruncateAt.END);
							
							tableRow.addView(tv);
							
							// Vertical separator between columns
							if(j != szInfoRows[i].length - 1) {
								// A 1-pixel coloured TextView, so a row of n cells holds 2n-1
								// children, e.g. 3 cells give 5.
								TextView view = new TextView(mParent);
								view.setWidth(1);
								view.setMaxWidth(1);
								view.setMinimumWidth(1);
								view.setBackgroundColor(lineColor);
								tableRow.addView(view);
							}
						}
						
						// The top border is added once, before the first row only.
						if(i == 0) {
							View view = new View(mParent);
				    		
				    		view.setMinimumHeight(1);
				    		view.setBackgroundColor(lineColor);
				    		tableLayout.addView(view, new TableLayout.LayoutParams(
											    			 ViewGroup.LayoutParams.FILL_PARENT,
											                 ViewGroup.LayoutParams.WRAP_CONTENT));
							
				    		searchRows.add(view);
						}
						
						tableLayout.addView(tableRow, new TableLayout.LayoutParams(
										                 ViewGroup.LayoutParams.FILL_PARENT,
										                 ViewGroup.LayoutParams.WRAP_CONTENT));
						
						// Every row gets a line beneath it; for 3 rows the table gains 1 + 3 × 2 =
						// 7 views.
						View view = new View(mParent);
			    		
			    		view.setMinimumHeight(1);
			    		view.setBackgroundColor(lineColor);
			    		tableLayout.addView(view, new TableLayout.LayoutParams(
										    			 ViewGroup.LayoutParams.FILL_PARENT,
										                 ViewGroup.LayoutParams.WRAP_CONTENT));
			    		// Order in searchRows need not match layout order, since clearRotaTable
			    		// only removes them.
			    		searchRows.add(view);
			    		searchRows.add(tableRow);
					
					}
					
					break;
					
				case 2:
					// The progress dialog is dismissed before the error alert is shown.
					progressDialog.dismiss();
                 
					Log.d("Home", msg.getData().getString("error"));
					
					new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getResources().getText(R.string.loadingErrorMessage))
					
						.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
							
							// Retry reruns the whole load, which clears the table and opens a
							// fresh progress dialog, and also resets the timeout.
							public void onClick(DialogInterface dialog, int which) {
								getAlarmData();
								mParent.setTimeOut();
							}
						})
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
							
							// Declining only resets the timeout and leaves the table as it is.
							public void onClick(DialogInterface dialog, int which) {
								mParent.setTimeOut();
							}
						})
					.show();
                 
					break;
					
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The cast requires the fragment to be hosted by Alarms; any other activity throws
    	// ClassCastException.
    	mParent = (Alarms)super.getActivity();
    	
    	// Expects the launching intent to carry extras, as AlarmsTabsFragment supplies; with none,
    	// getExtras returns null and the next line throws.
    	Bundle bundle = mParent.getIntent().getExtras();	
    	bOnLine = bundle.getBoolean("bOnLine");
    	nTab = bundle.getInt("nTab");
    	
    	View dataView = null, rootView = null;
    	
    	if (nTab == 0) {
    		dataView = inflater.inflate(R.layout.alarms, container, false);
    		rootView = dataView.findViewById(R.id.alarms);
    	} else {
    		dataView = inflater.inflate(R.layout.taskalarms, container, false);
    		rootView = dataView.findViewById(R.id.taskalarms);
    	}
    	
    	sph = new SharedPreferencesHelper(mParent.getApplicationContext());
    	
    	if(bOnLine) {	
			rootView.setBackgroundResource(R.drawable.alarmpink);
		} else {
			rootView.setBackgroundResource(R.drawable.alarmblue);
		}
        
		Button btnBack = (Button)dataView.findViewById(R.id.BtnBack);
    	// Resets the timeout before closing the activity.
    	btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mParent.setTimeOut();
				
				mParent.finish();
			}
		});
    	
        tableLayout = (TableLayout) dataView.findViewById(R.id.TableLayoutRota);
        tableLayout.setStretchAllColumns(true);
        
        // Every creation of the view starts a new load.
        getAlarmData();
        
        return dataView;
	}
    
    /**
     * Builds a new dialog on each call; the field keeps only the latest one, and that is the one
     * handler dismisses.
     */
    private void initProgressDialog() {
    	progressDialog = new ProgressDialog(mParent);
    	
    	progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
    	progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
    	progressDialog.setIndeterminate(true);
    	progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
    	
    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		
    		public void onCancel(DialogInterface dialog) {
    		}
    	});
    	
    	progressDialog.show();
   	}
    
    /**
     * Clears first so a reload never stacks rows on the old ones, then shows the dialog before the
     * thread can post a reply.
     */
    private void getAlarmData() {
		clearRotaTable();
		
		initProgressDialog();
		
		HttpThread thread = new HttpThread(handler, mParent, bOnLine);
				   
		// LinkedHashMap keeps parameters in insertion order for the request.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
				   
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
				   
		String functionName = "AndroidCareAlarmsWithArea";
    	if(nTab == 1) {
    		functionName = "AndroidTaskAlarmsWithArea";
    	}
		// Both area fields empty means no area filter and no parameter. If szAreaRows has entries
		// but szArea is empty, the WithArea function is still used and szAreas is sent as an empty
		// string.
		if (HomeFragment.szArea.length() == 0 && HomeFragment.szAreaRows.size() == 0) {
			functionName = "AndroidCareAlarms";
			if(nTab == 1) {
	    		functionName = "AndroidTaskAlarms";
	    	}
		} else {
			parameters.put("szAreas", HomeFragment.szArea);
		}
				   
		WebServiceObject userWebServiceObject = new WebServiceObject(
														StringUtil.getUrl(mParent.getApplicationContext()),
														functionName, 
														getResources().getText(R.string.NAME_SPACE).toString(), 
														parameters);
				   
		webServiceObjects.add(userWebServiceObject);
				   
		thread.doStart(webServiceObjects);
	}
    
    /**
     * Each recorded view is removed one by one, then the list is emptied so the next load starts
     * from zero.
     */
    private void clearRotaTable() {
		if(!searchRows.isEmpty()) {
			for (int i = 0; i < searchRows.size(); i++) {
				tableLayout.removeView(searchRows.get(i));
			}
			searchRows.clear();
		}
    }
}
