/*
 * Shows the main page for one client and lets staff log an accident or open other screens.
 * onCreateView reads the client rows, accident descriptions, user, permission level and online
 * flag from the host activity's intent extras. It then sets the title and background, fills the
 * accident spinner and wires the buttons. The spinner position, stored in index, decides what
 * saveAccident sends. saveAccident shows a progress dialog and starts an HttpThread that reports
 * back to handlerSave, which closes the dialog and shows a toast or a retry dialog. Each click or
 * selection calls mParent.setTimeOut().
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class TasksReadingFragment extends Fragment {
	/**
	 * One row per client: column 0 is the name shown in the title, and column 1 is the ID sent as
	 * "nID".
	 */
	private String[][] szClientRows = null;

	private Spinner spinnerAccident;
	private int clientIndex = 0;
	private boolean bOnLine = false;
	private ProgressDialog progressDialog = null;
	private String clientUser = "";
	private String user = null;
	/**
	 * Spinner position, where 0 is the "No Selection" entry, so position p stands for
	 * szAccidents[p - 1].
	 */
	private int index;
	TasksReading mParent;
	private Button logAccidentButton;
	/**
	 * Column 0 of each row holds the description text, used both for display and as the saved
	 * reading.
	 */
	private String szAccidents[][] = null;
    /**
     * A value below 2 hides the accident button; the field defaults to 2 until the extras set it.
     */
    int bRD = 2;
    
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		       
    // The host must be a TasksReading, since the cast fails for any other activity.
    mParent = (TasksReading)super.getActivity();
    View dataView = inflater.inflate(R.layout.tasksreading, container, false);
	
    Bundle bundle = mParent.getIntent().getExtras();
	
    // Each extra read here must be present; a missing UserData or clientIndex value throws as soon
    // as it is dereferenced or unboxed.
    szClientRows = ((UserData) bundle.get("WindowsCEData")).getData();
    bRD = bundle.getInt("bRD");	
	user = (String) bundle.get("user");
	szAccidents = ((UserData) bundle.get("WindowsCEAccidentDescriptions")).getData();
	clientIndex = (Integer) bundle.get("clientIndex");
	// An out-of-range index falls back to the first client; for example, index 5 with 3 rows
	// becomes 0.
	if (clientIndex < 0 || clientIndex >= szClientRows.length) {
		clientIndex = 0;
	}

	user = (String) bundle.get("user");
	bOnLine = bundle.getBoolean("bOnLine");
	//*************************************************
	//***************** Screen Allocation *************
	//*************************************************
	View rootView = dataView.findViewById(R.id.tasksreading);
	// The background shows the mode: pink when online, blue when offline.
	if (bOnLine) {
		rootView.setBackgroundResource(R.drawable.clipboardpink);
	} else {
		rootView.setBackgroundResource(R.drawable.clipboardblue);
	}

	
	String title = getResources().getText(R.string.TasksReading_title).toString();
 
    clientUser = szClientRows[clientIndex][0];
		
    // Gives a title such as "<title>(name) - logged in as user".
    title += "(" + clientUser + ")" + " - logged in as " + user;
	mParent.setTitle(title);
	spinnerAccident = (Spinner) dataView.findViewById(R.id.SpinnerAccidents);
	initSpinner();
	logAccidentButton = (Button) dataView.findViewById(R.id.BtnLogAccident);
	// When hidden, the button still keeps its listener; it only becomes usable when visible and
	// enabled.
	if (bRD < 2) {
		logAccidentButton.setVisibility(View.INVISIBLE);
	}	
	// Starts disabled and is enabled only once the spinner selects a real accident, which keeps
	// saveAccident from reading szAccidents[-1].
	logAccidentButton.setEnabled(false);
	logAccidentButton.setOnClickListener(new View.OnClickListener() {
 		public void onClick(View v) {	
 			saveAccident();
 			mParent.setTimeOut();
		}
	});
	

	
	
	Button btnLogReading = (Button) dataView.findViewById(R.id.BtnLogReading);
	btnLogReading.setOnClickListener(new View.OnClickListener() {
 		public void onClick(View v) {	
	
				// The Reading screen gets the client ID from column 1 together with the mode, user
				// and permission level.
				Intent in = new Intent(mParent, Reading.class);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("nID", szClientRows[clientIndex][1]);
		    	in.putExtra("user", user);
		    	in.putExtra("bRD", bRD);
				mParent.startActivity(in);
 	 			mParent.setTimeOut();
		}
	});
	
	
	//*************************************************
	//*******************  Task ***********************
	//*************************************************
	Button btnTask = (Button) dataView.findViewById(R.id.BtnTask);
	btnTask.setOnClickListener(new View.OnClickListener() {
 		public void onClick(View v) {
			Intent in = new Intent(mParent, Tasks.class);
			in.putExtra("bOnLine", bOnLine);
			in.putExtra("clientUser", clientUser);
			in.putExtra("user", user);
			in.putExtra("nID", szClientRows[clientIndex][1]);
			mParent.startActivity(in);
 			mParent.setTimeOut();
		}
	});
		
	//*************************************************
	//****************Back Button **********************
	//*************************************************
	Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
	btnBack.setOnClickListener(new View.OnClickListener() {
 		public void onClick(View v) {
			mParent.finish();
 			mParent.setTimeOut();
	}
	});
	
	return dataView;
	}
	
	
	private void initSpinner() {
		// With no descriptions the spinner gets no adapter, so the accident button stays disabled.
		if (szAccidents != null) {
			// One extra slot holds the placeholder; 3 descriptions give 4 entries, with
			// description i at position i + 1.
			String[] users = new String[szAccidents.length + 1];
			users[0] = "No Selection";
			for (int i = 0; i < szAccidents.length; i++) {
				users[i + 1] = szAccidents[i][0];
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					mParent, android.R.layout.simple_spinner_item, users);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAccident.setAdapter(adapter);
			spinnerAccident.setSelection(0, true);
			spinnerAccident.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					mParent.setTimeOut();
					parent.setVisibility(View.VISIBLE);
					index = position;
					// Enabling tracks the selection, so going back to the placeholder disables
					// logging again.
					if (index == 0) {
						logAccidentButton.setEnabled(false);
					} else {
						logAccidentButton.setEnabled(true);						
					}
				}
				public void onNothingSelected(AdapterView<?> parent) {
					return;
				}
			});
		} 
	}
	
	/**
	 * Receives the HttpThread result. In message 1 the server reply sits under the method name,
	 * and in message 2 the error text sits under "error". The progress dialog created by
	 * saveAccident is dismissed first in both cases.
	 */
	Handler handlerSave = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case 1:
				Bundle bundleData = null;
				bundleData = msg.getData();

				String responseData = bundleData.getString("AndroidSaveAccident");

				// Only "OK" and "Error" produce feedback; a null or any other reply just closes
				// the dialog.
				if (responseData != null) {
					if (responseData.equals("OK")) {
						Toast.makeText(mParent, "Accident Noted",Toast.LENGTH_SHORT).show();
					} else if (responseData.equals("Error")) {
						showErrorDialog();
					}
				}
				break;
			case 2:
				Bundle bundleError = null;
				bundleError = msg.getData();
				Log.d("Checks", bundleError.getString("error"));
				showErrorDialog();
					
				break;
				
			}
		}
	};	
	

	/**
	 * Reached only while index is at least 1, whether from the button, which is disabled at 0, or
	 * from the retry dialog, which keeps the same selection.
	 */
	private void saveAccident() {
		initProgressDialog(true);
		// LinkedHashMap keeps the parameters in insertion order: nID, Reading, dt, user.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);
		parameters.put("nID", szClientRows[clientIndex][1]);
		String szReading;
		try {
			// If encryption throws, an empty string is sent instead of failing the save.
			szReading = ASE.encrypt(szAccidents[index-1][0]);
		} catch (Exception e) {
			szReading = "";
			Log.d("encrypt", e.getMessage());
		}

		parameters.put("Reading", szReading);

		long dtMili = System.currentTimeMillis();
		Date dt = new Date(dtMili);
		// Local time in 24-hour form, year first, with no time zone.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateTimeString = sdfDate.format(dt);

		
		parameters.put("dt", currentDateTimeString);
		try {
			parameters.put("user", ASE.encrypt(user));
		} catch (Exception e) {
			parameters.put("user", "");
			Log.d("encrypt", e.getMessage());
		}
		
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		
		// Builds a single request to the "AndroidSaveAccident" method, using the URL from
		// StringUtil and the namespace from resources.
		WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()),  "AndroidSaveAccident",
				getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		webServiceObjects.add(cMFullDataWebServiceObject);
		thread.doStart(webServiceObjects);
	}	
	
	/**
	 * Retry resends the same accident with a fresh progress dialog, while No only restarts the
	 * timeout.
	 */
	private void showErrorDialog() {
		new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(
						getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								saveAccident();
 								mParent.setTimeOut();
							}
						}).setNegativeButton(
						getResources().getText(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {								
 								mParent.setTimeOut();
							}
						}).show();
	}

	
	/**
	 * saveData picks the save title over the loading title; the only call here passes true.
	 */
	private void initProgressDialog(boolean saveData) {
		progressDialog = new ProgressDialog(mParent);
		if (saveData)
			progressDialog.setTitle(getResources().getText(
					R.string.progressSaveDialogTitle));
		else
			progressDialog.setTitle(getResources().getText(
					R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(
				R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.show();
	}	
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);	   
	}
	
}
