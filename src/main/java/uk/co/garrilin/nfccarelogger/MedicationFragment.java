/*
 * Shows the medication records of one client. The client list and chosen index arrive in the
 * activity's Intent extras, and the rows are fetched from a web service on an HttpThread.
 * getMedicationData opens a progress dialog and starts the request; results come back as messages
 * to the handler, which parses the rows, fills the spinner and renders the text, or on error
 * offers a retry. The selected spinner index is saved in shared preferences so the same position
 * is reselected next time. setTextView builds HTML from the client name and the selected
 * medication row's fields.
 */
package uk.co.garrilin.nfccarelogger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class MedicationFragment extends Fragment {

	Medication mParent;
	
	private Button backButton;
	private Spinner medicationSpinner;
	private TextView medicationTextView;
	private ProgressDialog progressDialog = null;
	private String[][] szMeds;
	private String[][] szClientRows;
	private int index = 0;
	private int clientIndex = 0;
	private SharedPreferencesHelper sph;
	private boolean bOnLine = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = (Medication)super.getActivity();
		
		View dataView = inflater.inflate(R.layout.medication, container, false);   

		sph = new SharedPreferencesHelper(mParent.getApplicationContext());

		Bundle bundle = mParent.getIntent().getExtras();
		// In each client row, column 0 is the name shown at the top of the text and column 1 is
		// the ID sent to the service.
		szClientRows = ((UserData) bundle.get("WindowsCEData"))
				.getData();
		clientIndex = (Integer) bundle.get("clientIndex");
		// An index outside the array falls back to 0; with 3 clients, an index of 5 or -1 selects
		// the first client.
		if (clientIndex < 0 || clientIndex >= szClientRows.length) {
			clientIndex = 0;
		}

		// The flag picks the background here and is passed on to HttpThread for the request.
		bOnLine = bundle.getBoolean("bOnLine");

		View MedicationLayout = (View) dataView.findViewById(R.id.medication);
		if (bOnLine) {
			MedicationLayout.setBackgroundResource(R.drawable.pillspink);
		} else {
			MedicationLayout.setBackgroundResource(R.drawable.pillsblue);
		}

		medicationSpinner = (Spinner) dataView.findViewById(R.id.SpinnerClients);

		backButton = (Button) dataView.findViewById(R.id.BtnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.finish();
				mParent.setTimeOut();
			}
		});

		medicationTextView = (TextView) dataView.findViewById(R.id.TextViewClientsMedication);
		getMedicationData();
		return dataView;
	}

	// 1: medication rows received, 2: load error, anything else: finished
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 does not dismiss the progress dialog; it stays up until a later message of
			// another kind arrives.
			case 1: {
				String m = msg.getData().getString("WindowsCEMedication");
				if (m != null) {
					szMeds = StringUtil.getReturnedRows(m);
					initSpinnerMedications();
					setTextView();
				}
			}
				break;
			case 3:
				progressDialog.dismiss();
				break;

			case 2:				
				progressDialog.dismiss();
				Log.d("Home", msg.getData().getString("error"));
				new AlertDialog.Builder(mParent)
						.setTitle(
								getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getResources().getText(
										R.string.loadingErrorMessage))
						.setNeutralButton(
								getResources().getText(R.string.Retry),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int sumthin) {
										// Retry repeats the whole request, which also opens a new
										// progress dialog.
										getMedicationData();
										mParent.setTimeOut();
									}
								})
						.setNegativeButton(
								getResources().getText(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int sumthin) {
										mParent.setTimeOut();
									}
								}).show();
				break;

			default:
				progressDialog.dismiss();
				break;
			}
		}
	};

	private void initSpinnerMedications() {
		// Column 0 of each medication row becomes its spinner label.
		String[] users = new String[szMeds.length];

		for (int i = 0; i < szMeds.length; i++) {
			users[i] = szMeds[i][0];
		}
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				mParent, android.R.layout.simple_spinner_item, users);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		medicationSpinner.setAdapter(spinnerArrayAdapter);

		// restore previous position
		index = sph.getInt(SharedPreferencesHelper.MEDICATION_INDEX);

		// The preference key is the same for every client, so a saved index may exceed this
		// client's list; when it is out of range the selection falls back to 0.
		if (index >= 0 && index < users.length) {
			medicationSpinner.setSelection(index, true);
		} else {
			medicationSpinner.setSelection(0, true);
		}

		medicationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						mParent.setTimeOut();

						parentView.setVisibility(View.VISIBLE);

						medicationTextView.setText("");
						// Storing position in index before setTextView makes the text follow the
						// selection.
						index = position;

						// save selected medication index for next start
						sph.putInt(SharedPreferencesHelper.MEDICATION_INDEX, index);
						sph.commit();

						setTextView();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
						mParent.setTimeOut();
					}
				});
	}

	private void setTextView() {
		StringBuffer sb = new StringBuffer();
		sb.append(szClientRows[clientIndex][0]);
		sb.append("<br />");
		// If index is past the end of the list, for instance a saved value larger than this
		// client's row count, only the client name is shown.
		if (szMeds != null && szMeds.length > 0 && szMeds.length > index) {
			sb.append(szMeds[index][0]);
			sb.append("<br />");
			sb.append("<br />");
			// The loop starts at column 1, after the label shown above. For a row {"A", "5mg", "
			// "} the text is "A<br /><br />5mg<br />-": blank fields become "-" and no break
			// follows the last field.
			for (int i = 1; i < szMeds[index].length; i++) {		
				if (szMeds[index][i].trim().equals("")) {
					sb.append("-");
				} else {
					sb.append(szMeds[index][i]);
				}
				if (i == szMeds[index].length - 1) {
					// empty
				} else {
					sb.append("<br />");
				}
			}
		}
		// Html.fromHtml turns the break tags into line breaks in the TextView.
		medicationTextView.setText(Html.fromHtml(sb.toString()));
	}

	private void getMedicationData() {
		initProgressDialog();

		// The handler passed here is the one that receives the result, error and finish messages.
		HttpThread httpThread = new HttpThread(handler, mParent, bOnLine);
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		// The service takes a single parameter, nID, set to the selected client's column 1 value.
		parameters.put("nID", szClientRows[clientIndex][1]);

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		// One request object holds the URL built by StringUtil, the WindowsCEMedication method
		// name, the namespace string and the parameters.
		WebServiceObject windowsCEMedicationWebServiceObject = new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()),
				"WindowsCEMedication",
				getResources().getText(R.string.NAME_SPACE).toString(),
				parameters);
		webServiceObjects.add(windowsCEMedicationWebServiceObject);

		httpThread.doStart(webServiceObjects);
	}

	private void initProgressDialog() {
		// Each call replaces the field, so the handler's dismiss acts on the most recent dialog.
		this.progressDialog = new ProgressDialog(mParent);

		progressDialog.setTitle(getResources().getText(
				R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(
				R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		// The empty cancel listener only lets the dialog close; it does not stop the running
		// request.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface progress) {
			}
		});
		progressDialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

}
