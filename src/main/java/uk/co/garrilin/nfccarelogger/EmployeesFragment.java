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

public class EmployeesFragment extends Fragment {

	// Data collected from the staff dataset
	private String[][] szStaffRows;

	// Collection of staff names
	String[] users;

	// Select employee spinner
	private Spinner spinnerEmployee;

	private String userName;
	private boolean bOnLine = false;
	Employees mParent;
	private int index;
	int bSD = 2;
	int bRT = 2;
	private SharedPreferencesHelper sph;
	private TextView textView;
	private ProgressDialog progressDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = (Employees) super.getActivity();

		View dataView = inflater.inflate(R.layout.employees, container, false);

		sph = new SharedPreferencesHelper(mParent.getApplicationContext());

		// Load bundle from the previous page
		Bundle bundle = mParent.getIntent().getExtras();

		UserData staffUserData = (UserData) bundle.get("WindowsCEStaffData");

		// Initialise szStaffRows with the user data that was returned from the
		// previous screen.
		szStaffRows = staffUserData.getData();

		// Connection type boolean
		bOnLine = bundle.getBoolean("bOnLine");

		userName = (String) bundle.get("user");
		mParent.setTitle("Employees - logged in as " + userName);

		bSD = bundle.getInt("bSD");
		bRT = bundle.getInt("bRT");

		// Root view of the layout
		View rootView = dataView.findViewById(R.id.employees);

		// Set the background depending on the connection
		if (bOnLine) {
			rootView.setBackgroundResource(R.drawable.holdinghandpink);
		} else {
			rootView.setBackgroundResource(R.drawable.holdinghandblue);
		}

		// Initialise the page
		spinnerEmployee = (Spinner) dataView
				.findViewById(R.id.SpinnerEmployees);
		// Set the index to keep track of the staff selected
		index = 0;

		// Call function to setup and initialise the employees spinner
		initSpinnerEmployee();

		// Set up the rota button
		Button btnRota = (Button) dataView.findViewById(R.id.BtnRota);

		// A value of 0 for bRT hides the rota button. INVISIBLE still keeps its space in the
		// layout, so the other buttons stay where they are.
		if (bRT == 0) {
			btnRota.setVisibility(View.INVISIBLE);
		}

		// The rota, rota dates and on-site screens are all handed szStaffRows. Without staff data
		// each of these buttons is left disabled.
		if (szStaffRows == null) {
			btnRota.setEnabled(false);
		}

		btnRota.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Reset the timeout
				mParent.setTimeOut();

				Intent in = new Intent(mParent, Rota.class);
				in.putExtra("WindowsCEStaffData", new UserData(szStaffRows));
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("user", userName);
				in.putExtra("bRT", bRT);
				in.putExtra("bMyRota", false);
				mParent.startActivity(in);
			}
		});

		// Set up the rota dates button, only shown when online
		Button btnRotaDates = (Button) dataView.findViewById(R.id.BtnRotaDates);

		// The rota dates button needs both bSD not equal to 0 and an online connection.
		if (bSD == 0 || !bOnLine) {
			btnRotaDates.setVisibility(View.INVISIBLE);
		}

		if (szStaffRows == null) {
			btnRotaDates.setEnabled(false);
		}

		btnRotaDates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Reset the timeout
				mParent.setTimeOut();

				Intent in = new Intent(mParent, RotaDates.class);
				in.putExtra("WindowsCEStaffData", new UserData(szStaffRows));

				// This reads HomeFragment.szClientRows at the moment of the click, not when the
				// fragment was created.
				in.putExtra("WindowsCEData", new UserData(
						HomeFragment.szClientRows));

				in.putExtra("bOnLine", bOnLine);
				in.putExtra("userName", userName);
				in.putExtra("bRT", bRT);
				mParent.startActivity(in);
			}
		});

		Button btnOnSite = (Button) dataView.findViewById(R.id.BtnOnSite);

		// The on-site button shows only when bRT is not 0 and the device is online.
		if (bRT == 0 || !bOnLine) {
			btnOnSite.setVisibility(View.INVISIBLE);
		}

		if (szStaffRows == null) {
			btnOnSite.setEnabled(false);
		}

		btnOnSite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Reset the timeout
				mParent.setTimeOut();

				Intent in = new Intent(mParent, OnSite.class);
				in.putExtra("WindowsCEStaffData", new UserData(szStaffRows));
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("user", userName);
				in.putExtra("bRT", bRT);
				mParent.startActivity(in);
			}
		});

		// Set up back button listener
		Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Reset the timeout
				mParent.setTimeOut();

				mParent.finish();
			}
		});

		// Set up text view to display details
		textView = (TextView) dataView.findViewById(R.id.TextViewEmployees);

		// When bSD is 0 the details text is hidden, but getEmployeeData below still runs whenever
		// there is staff data.
		if (bSD == 0) {
			// Hide the details
			textView.setVisibility(View.INVISIBLE);
		}

		// Check if there is any staff data
		if (szStaffRows != null) {

			// Call method to get data
			getEmployeeData();

		}

		return dataView;
	}

	// Method to sort Employees spinner
	private void initSpinnerEmployee() {

		spinnerEmployee.setPrompt(getResources().getText(
				R.string.spinnerEmployeeTitle));

		if (szStaffRows != null) {
			int nLen = szStaffRows.length;

			// If SD = 1 then restrict the employees in the spinner to this user
			if (bSD == 1) {
				// With bSD equal to 1 the list holds only rows whose column 8 equals the logged-in
				// user name. The rows are counted first so that users can be sized exactly.
				nLen = 0;

				for (int i = 0; i < szStaffRows.length; i++) {

					if (userName.equals(szStaffRows[i][8])) {
						nLen++;
					}
				}
			}

			users = new String[nLen];

			// Only counts when the list is restricted to this user
			int counter = 0;

			// The order of szStaffRows is kept. When the list is not restricted, users[i] matches
			// szStaffRows[i], so a spinner position is also a staff row index.
			for (int i = 0; i < szStaffRows.length; i++) {
				if (bSD == 1) {

					if (userName.equals(szStaffRows[i][8])) {
						users[counter] = szStaffRows[i][0];
						counter++;
					}
				} else {
					users[i] = szStaffRows[i][0];
				}
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mParent,
					android.R.layout.simple_spinner_item, users);

			// Drop down layout style - list view with radio button
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Attach data to spinner
			spinnerEmployee.setAdapter(adapter);

			// Retrieve the employee index from shared preferences
			index = sph.getInt(SharedPreferencesHelper.EMPLOYEE_INDEX);

			// If the index value falls within the array of employees
			if (index >= 0 && index < users.length) {

				// Set the spinner to the employee saved in shared preferences
				spinnerEmployee.setSelection(index, true);

			} else {

				// If no employees were counted
				if (counter == 0) {

					// Show no employees
					index = -1;

				} else {
					// Set to first employee in array
					spinnerEmployee.setSelection(0, true);

					// Set index to zero
					index = 0;
				}
			}

			// Add the listener
			spinnerEmployee
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View v, int position, long id) {

							// Reset the timeout
							mParent.setTimeOut();

							// Set the spinner visibility
							parent.setVisibility(View.VISIBLE);

							// Set the current employee index
							index = position;

							// Save the selection to shared preferences
							sph.putInt(SharedPreferencesHelper.EMPLOYEE_INDEX,
									index);
							// Committing the index lets the next initSpinnerEmployee restore this
							// employee, as long as the index is still within the users array.
							sph.commit();

							// Call method to get employee details
							getEmployeeData();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

		}
	}

	/**
	 * Shows the returned rows in the text view, one per line
	 * 
	 * @param szInfoRows
	 *            the returned rows
	 */
	private void setTextView(String[][] szInfoRows) {

		// Each row's first column goes on its own line, and a blank value is shown as "-" so its
		// line still appears. For example, rows "A", " ", "B" become "A<br />-<br />B".
		StringBuffer sb = new StringBuffer();

		// Loop through the array and format the view
		for (int i = 0; i < szInfoRows.length; i++) {

			// Text displayed
			if (szInfoRows[i][0].trim().equals("")) {
				sb.append("-");
			} else {
				sb.append(szInfoRows[i][0]);
			}

			// add a new line after every item
			if (i != szInfoRows.length - 1) {
				// The separator goes between rows only, so there is no trailing break after the
				// last one.
				sb.append("<br />");
			}
		}

		// Render as HTML
		textView.setText(Html.fromHtml(sb.toString()));
	}

	// SOAP Handler
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A what value of 1 is success, 2 is failure, and any other value only closes the
			// dialog. Each branch dismisses the dialog that initProgressDialog opened before the
			// request.
			case 1:
				// Load data
				progressDialog.dismiss();

				// Get the staff data
				String szStaff = msg.getData().getString(
						"WindowsCEGeneralStaff");

				// Initialise the array
				String[][] szInfoRows = null;

				// Parse the returned string
				if (szStaff != null)
					szInfoRows = StringUtil.getReturnedRows(szStaff);

				// Check if the rows returned are empty
				if (szInfoRows == null || szInfoRows.length == 0) {
					// A null reply and a reply with no rows both show the NoData text.
					textView.setText(getResources().getText(R.string.NoData));
				} else {
					// Set the details in the text view
					setTextView(szInfoRows);
				}

				break;
			case 2:
				// If any of the SOAP functions fail
				progressDialog.dismiss();

				// Print the error to the log
				Log.d("Home", msg.getData().getString("error"));

				// Show a message dialog
				new AlertDialog.Builder(mParent)
						.setTitle(
								getResources().getText(
										R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getResources().getText(
										R.string.loadingErrorMessage))
						.setNeutralButton(
								getResources().getText(R.string.Retry),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dlg, int sumthin) {

										// Retry sends the same request again. That opens a new
										// progress dialog, and this handler receives the result.
										getEmployeeData();

										// Reset the timeout
										mParent.setTimeOut();
									}
								})
						.setNegativeButton(
								getResources().getText(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dlg, int sumthin) {

										// Reset the timeout
										mParent.setTimeOut();

									}
								}).show();
				break;
			default:
				progressDialog.dismiss();
			}
		}
	};

	// Call function to get data
	private void getEmployeeData() {

		// Check if no staff data to show
		if (index == -1) {
			return;
		}

		initProgressDialog();

		HttpThread httpThread = new HttpThread(handler, mParent, bOnLine);

		// A LinkedHashMap keeps the parameters in the order they are put.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		if (bSD == 1) {
			// Check if value is found in users employee array list
			for (int i = 0; i < szStaffRows.length; i++) {

				// In the restricted list, a spinner position does not match a staff row index. The
				// selected name is looked up in column 0 instead. If several rows share that name,
				// the ID from the last match is sent.
				if (users[index].equals(szStaffRows[i][0])) {
					// Set the value of index to the Employee ID
					parameters.put("nID", szStaffRows[i][1]);
				}
			}

		} else {

			// Column 1 of the selected staff row is sent as nID.
			parameters.put("nID", szStaffRows[index][1]);
		}

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

		WebServiceObject userWebServiceObject = new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()),
				"WindowsCEGeneralStaff", getResources().getText(
						R.string.NAME_SPACE).toString(), parameters);

		webServiceObjects.add(userWebServiceObject);

		httpThread.doStart(webServiceObjects);
	}

	// Initialise the progress dialog
	private void initProgressDialog() {
		// A new dialog is built for every request, and progressDialog always points to the latest
		// one. The handler dismisses that one.
		progressDialog = new ProgressDialog(mParent);
		progressDialog.setTitle(getResources().getText(
				R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(
				R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

					}
				});
		progressDialog.show();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

} // EmployeesFragment
