/*
 * Shows a thank-you message and a text box for the relative's comments, and on Save sends the
 * comments to the web service with the row's identifiers and the current time. save starts the
 * request on an HttpThread with handlerSave as its callback. handlerSave dismisses the progress
 * dialog, then closes the screen on an "OK" reply or shows an error dialog. Row data, row index
 * and the online flag come from the intent extras passed on by the login screen.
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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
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
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Lets a relative leave comments on the visit and sends them to the server.
 */

public class RelativeNotesFragment extends Fragment {

	private Button saveButton;

	RelativeNotes mParent;

	private TextView medicationTextView;

	private TextView messageTextView;

	private SharedPreferencesHelper sph;

	private ProgressDialog progressDialog = null;

	/**
	 * Rows forwarded from the login screen; save reads columns 0, 1, 2 and 5 of the row at index.
	 */
	private String szRelativeRows[][];

	/**
	 * The row chosen on the login screen, read from the "relativeIndex" extra.
	 */
	private int index = 0;

	private boolean bOnLine = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mParent = (RelativeNotes) super.getActivity();

		View dataView = inflater.inflate(R.layout.relativenotes, container,
				false);

		// preferences
		sph = new SharedPreferencesHelper(mParent.getApplicationContext());

		// intent
		Intent intent = mParent.getIntent();
		Bundle bundle = intent.getExtras();

		UserData userData = (UserData) bundle.get("AndroidRelativeLogin");
		szRelativeRows = userData.getData();

		bOnLine = bundle.getBoolean("bOnLine");
		index = bundle.getInt("relativeIndex");

		// background picture
		View rootView = dataView.findViewById(R.id.relativenotes);
		if (bOnLine) {
			rootView.setBackgroundResource(R.drawable.holdinghandpink);
		} else {
			rootView.setBackgroundResource(R.drawable.holdinghandblue);
		}

		// send info information to the server
		saveButton = (Button) dataView.findViewById(R.id.BtnSave);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The listener reads medicationTextView at click time, so the field can be
				// assigned after this listener is set.
				save(medicationTextView.getText().toString().trim(),
						"AndroidRelativeExit");
			}
		});

		medicationTextView = (TextView) dataView
				.findViewById(R.id.TextViewClientsMedication);

		messageTextView = (TextView) dataView.findViewById(R.id.TextViewMessage);

		setTextView();

		return dataView;
	}

	private void setTextView() {
		StringBuffer sb = new StringBuffer();
		// Built as HTML so the break tag puts the two sentences on separate lines.
		sb.append("Thank you for visiting today");
		sb.append("<br />");
		sb.append("Please take this opportunity to make any comments on your visit");

		messageTextView.setText(Html.fromHtml(sb.toString()));
	}

	/**
	 * The flag only picks the title, saving or loading; the dialog is indeterminate because no
	 * progress is reported.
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

	private void showErrorDialog() {
		new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNegativeButton(getResources().getText(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Calls setTimeOut on the host when the user acknowledges the
								// error.
								mParent.setTimeOut();
							}
						}).show();
	}

	/**
	 * Handles the result of the save request.
	 */
	Handler handlerSave = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// processing data
			progressDialog.dismiss();

			// Code 1 carries the server reply and code 2 carries an error text under "error".
			switch (msg.what) {
			case 1:
				Bundle b = msg.getData();

				// The reply key matches the method name that the save button passes to save.
				String AndroidRelativeLogOut = b
						.getString("AndroidRelativeExit");
				// A missing reply, or one other than "OK" or "Error", leaves the screen as it is,
				// with only the progress dialog removed.
				if (AndroidRelativeLogOut != null) {
					if (AndroidRelativeLogOut.equals("OK")) {
						Toast.makeText(mParent, "Information Saved",
								Toast.LENGTH_SHORT).show();
						// On success the screen closes and setTimeOut is called on the host.
						mParent.finish();
						mParent.setTimeOut();
					} else if (AndroidRelativeLogOut.equals("Error")) {
						showErrorDialog();
					}
				}
				break;
			case 2:
				Bundle bError = msg.getData();
				String szError = bError.getString("error");
				Log.d("Checks", szError);

				showErrorDialog();
				break;
			}
		}
	};

	private void save(String strText, String szMethodName) {
		mParent.setTimeOut();

		initProgressDialog(true);

		// LinkedHashMap keeps insertion order, so the parameters go out as nID, dt, relative,
		// nClientID, client, Notes.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);

		mParent.setTimeOut();

		// Columns 1 and 5 must hold decimal integers, otherwise parseInt throws
		// NumberFormatException here.
		parameters.put("nID", Integer.parseInt(szRelativeRows[index][1]));
		long dtMili = System.currentTimeMillis();

		Date dt = new Date(dtMili);

		// Local time in the pattern year-month-day hours:minutes:seconds, with a 24-hour clock.
		String currentDateTimeString = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(dt);
		try {
			// Each text value is encrypted separately; if encryption throws, that parameter is
			// sent as an empty string and the failure is logged, so the request still goes out.
			parameters.put("dt", ASE.encrypt(currentDateTimeString));
		} catch (Exception e) {
			parameters.put("dt", "");
			Log.d("encrypt", e.getMessage());
		}
		try {
			parameters.put("relative", ASE.encrypt(szRelativeRows[index][2]));
		} catch (Exception e) {
			parameters.put("relative", "");
			Log.d("encrypt", e.getMessage());
		}
		parameters.put("nClientID", Integer.parseInt(szRelativeRows[index][5]));
		try {
			parameters.put("client", ASE.encrypt(szRelativeRows[index][0]));
		} catch (Exception e) {
			parameters.put("client", "");
			Log.d("encrypt", e.getMessage());
		}
		try {
			parameters.put("Notes", ASE.encrypt(strText));
		} catch (Exception e) {
			parameters.put("Notes", "");
			Log.d("encrypt", e.getMessage());
		}

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		// One call object holds the service URL from StringUtil, the given method name, the
		// namespace string resource and the parameters.
		WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()),
				szMethodName, getResources().getText(R.string.NAME_SPACE)
						.toString(), parameters);
		webServiceObjects.add(cMFullDataWebServiceObject);

		thread.doStart(webServiceObjects);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
