/*
 * Shows a care plan as an editable table in which each plan row has four text fields: title, need,
 * aim and action. The fields are filled from the plan and label arrays that the hosting CarePlan
 * activity received as intent extras. Back compares every field with the original data and then
 * either closes at once or asks whether to save first. Save joins each column into one
 * block-separated string, encrypts the values with ASE and sends them with a timestamp and record
 * ID through HttpThread. handlerSave takes the reply, closing on "OK" and offering a retry on
 * error. szPlans, szPlanControls and szPlanBullets share row indexes, and initTable must fill the
 * controls before Back or Save can read them.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class CarePlanFragment extends Fragment
{
	/**
	 * Hosting activity, set in onCreateView; every view, dialog, setTimeOut and finish call goes
	 * through it.
	 */
	CarePlan mParent;
	private TableLayout tableLayout;
	/**
	 * One entry per plan row: [0] need text, possibly with a "{bullet points}" marker, [1] aim,
	 * [2] action, [3] record ID, and [5] title only when the row is longer than 5. Save reads [3],
	 * so each row needs at least four entries.
	 */
	private String[][]	szPlans;
	/**
	 * Editors per plan row in column order 0 title, 1 need, 2 aim, 3 action, at the same row index
	 * as szPlans.
	 */
	private EditText[][] szPlanControls;
	/**
	 * Only column 1 is ever set; it records that the need text had the bullet marker so that Save
	 * can put it back.
	 */
	private boolean[][]	szPlanBullets;
	/**
	 * Used only when it has exactly four rows; the first entry of rows 1 to 3 replaces the need,
	 * aim and action headers, and row 0 is ignored.
	 */
	private String[][] szCarePlanLabels;
	private boolean bOnLine = false;
	private String evalName = "";
	private String szProblemA = "Title";
	private String szProblem = "Need";
	private String szAim = "Aim";
	private String szAction = "Action";
	private String	clientUser, user;
	private ProgressDialog progressDialog = null;
	/**
	 * At 2 the Save button shows and Back offers to save edits; below 2 Save is hidden and Back
	 * just closes. Bundle.getInt yields 0 when the extra is absent, which would hide Save.
	 */
	int	bCP = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

		// The cast requires the host activity to be CarePlan.
		mParent = (CarePlan) super.getActivity();
        View dataView = inflater.inflate(R.layout.careplan, container, false);
        View rootView = dataView.findViewById(R.id.careplantable);

		Bundle bundle = mParent.getIntent().getExtras();
		szPlans = ((UserData)bundle.get("WindowsCECarePlans")).getData();
		szCarePlanLabels = ((UserData)bundle.get("WindowsCECarePlanLabels")).getData();
		bOnLine = bundle.getBoolean("bOnLine");
		evalName = bundle.get("evalName").toString();
		clientUser = (String)bundle.get("clientUser");
		user = (String)bundle.get("user");
		bCP = bundle.getInt("bCP");
		mParent.setTitle("Care Plan - " + evalName + " (" + clientUser + ")");

		// Pink backgrounds mark online mode and blue mark offline; the same choice is repeated for
		// the row colour below.
		if (bOnLine)
			rootView.setBackgroundResource(R.drawable.nursehatpink);
		else
			rootView.setBackgroundResource(R.drawable.nursehatblue);

		// Get Labels
		if ((szCarePlanLabels != null) && (szCarePlanLabels.length == 4))
		{
			for (int i = 0; i < szCarePlanLabels.length; i++)
			{
				if (i == 1)
					szProblem = szCarePlanLabels[i][0];
				if (i == 2)
					szAim = szCarePlanLabels[i][0];
				if (i == 3)
				{
					szAction = szCarePlanLabels[i][0];
					break;
				}
			}
		}

		// The title header always reads "Title"; unlike the other headers, it is never taken from
		// the labels.
		szProblemA = "Title";

        tableLayout = (TableLayout)dataView.findViewById(R.id.TableLayoutCarePlan);
        tableLayout.setStretchAllColumns(true);
        tableLayout.setShrinkAllColumns(true);

        // row 1
        TableRow tableRow = new TableRow(mParent);
		if (bOnLine)
			tableRow.setBackgroundResource(R.color.LightPinkBackground);
		else
			tableRow.setBackgroundResource(R.color.LightBlueBackground);

		// Init Each Table Row
		initTable();
		return dataView;
    }

    private void initTable() {

		// First row is header
		TableRow tableRowHeader = new TableRow(mParent);
		TextView tv1AHeader = new TextView(mParent);
		tv1AHeader.setTextColor(R.color.White);
		tv1AHeader.setBackgroundColor(R.color.TableHeaderColor);
		tv1AHeader.setText(szProblemA);
		tableRowHeader.addView(tv1AHeader, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		TextView tv1Header = new TextView(mParent);
		tv1Header.setTextColor(R.color.White);
		tv1Header.setBackgroundColor(R.color.TableHeaderColor);
		tv1Header.setText(szProblem);
		tableRowHeader.addView(tv1Header, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		TextView tv2Header = new TextView(mParent);
		tv2Header.setTextColor(R.color.White);
		tv2Header.setBackgroundColor(R.color.TableHeaderColor);
		tv2Header.setText(szAim);
		tableRowHeader.addView(tv2Header, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		TextView tv3Header = new TextView(mParent);
		tv3Header.setTextColor(R.color.White);
		tv3Header.setBackgroundColor(R.color.TableHeaderColor);
		tv3Header.setText(szAction);
		tableRowHeader.addView(tv3Header, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		tableLayout.addView(tableRowHeader, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Add small amount for line
		View view = new View(mParent);
		view.setMinimumHeight(1);
		view.setBackgroundColor(R.color.TableHeaderColor);
		tableLayout.addView(view, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Each editor is given a quarter of this width, while the layout params (width 0, weight
		// 1.0) also share the row equally between the four columns.
		int nWidth = tableLayout.getWidth();

		// Controls per row in order 0)Title 1)Need 2)Aim 3)Action
		szPlanControls = new EditText[szPlans.length][4];

		// Only column 1 can carry bullet points
		szPlanBullets = new boolean[szPlans.length][4];

		// Insert Table Rows
		for (int i = 0; i < szPlans.length; i++)
		{
			TableRow tableRow = new TableRow(mParent);

			EditText tv1 = new EditText(mParent);
			tv1.setTextColor(Color.BLACK);
			tv1.setWidth(nWidth/4);
			tv1.setIncludeFontPadding(false);
			// Title is only present when the row has more than 5 entries
			if (szPlans[i].length > 5)
				tv1.setText(szPlans[i][5]);
			else
				tv1.setText("");
			tableRow.addView(tv1, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			tv1.setTag(szPlans[i][0]);
			szPlanControls[i][0] = tv1;

			EditText tv = new EditText(mParent);
			tv.setTextColor(Color.BLACK);
			tv.setWidth(nWidth/4);
			tv.setIncludeFontPadding(false);
			// Remove {Bullet Points} identifier
			int nPos = szPlans[i][0].indexOf("{bullet points}");
			if (nPos == -1)
			{
				tv.setText(szPlans[i][0]);
				szPlanBullets[i][1] = false;
			}
			else
			{
				tv.setText(szPlans[i][0].substring(nPos+15));
				szPlanBullets[i][1] = true;
			}
			tableRow.addView(tv, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			szPlanControls[i][1] = tv;

			EditText tv2 = new EditText(mParent);
			tv2.setTextColor(Color.BLACK);
			tv2.setWidth(nWidth/4);
			tv2.setIncludeFontPadding(false);
			tv2.setText(szPlans[i][1]);
			tableRow.addView(tv2, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			tv2.setTag(szPlans[i][0]);
			szPlanControls[i][2] = tv2;

			EditText tv3 = new EditText(mParent);
			tv3.setTextColor(Color.BLACK);
			tv3.setWidth(nWidth/4);
			tv3.setIncludeFontPadding(false);
			tv3.setText(szPlans[i][2]);
			tableRow.addView(tv3, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			tv3.setTag(szPlans[i][0]);
			szPlanControls[i][3] = tv3;

			tableLayout.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// Add small amount for line
			View viewLine = new View(mParent);
			viewLine.setMinimumHeight(1);
			viewLine.setBackgroundColor(R.color.TableHeaderColor);
			tableLayout.addView(viewLine, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		//Back button
		Button btnBack = new Button(mParent);
		btnBack.setText(R.string.BackButtonText);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mParent.setTimeOut();

				// Look for Changes
				boolean bChange = false;
				// Each field is compared against the same source initTable used to fill it: title
				// against [5] or "", need against the text after the marker, aim against [1] and
				// action against [2]. One difference in any row is enough to count as a change.
				for (int j = 0; j < szPlans.length; j++)
				{
					String szTitle = szPlans[j].length > 5 ? szPlans[j][5] : "";
					if (!szPlanControls[j][0].getText().toString().equals(szTitle))
						bChange = true;
					int nPos = szPlans[j][0].indexOf("{bullet points}");
					if (nPos == -1)
					{
						if (!szPlanControls[j][1].getText().toString().equals(szPlans[j][0]))
							bChange = true;
					}
					else if (!szPlanControls[j][1].getText().toString().equals(szPlans[j][0].substring(nPos+15)))
						bChange = true;
					if (!szPlanControls[j][2].getText().toString().equals(szPlans[j][1]))
						bChange = true;
					if (!szPlanControls[j][3].getText().toString().equals(szPlans[j][2]))
						bChange = true;
				}
				// With no edits the screen closes at once. With edits and bCP 2, the user is asked
				// whether to save first. Below 2 edits can't be saved, so it closes too.
				if (!bChange)
					mParent.finish();
				else if (bCP == 2)
				{
					// Save Warning
					new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Warning))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("You have made changes that have not been saved. Do you want to save the changed data?")
						.setNeutralButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// The screen closes once the save is answered OK.
								SaveCarePlanChanges();
							}
						})
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								mParent.finish();
							}
						})
						.show();
				}
				else
					mParent.finish();
			}
		});

		//Save button
		Button btnSave = new Button(mParent);
		// INVISIBLE rather than GONE keeps the button's cell, so Back still takes only half the
		// row.
		if (bCP < 2)
			btnSave.setVisibility(View.INVISIBLE);
		btnSave.setText(R.string.SaveButtonText);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mParent.setTimeOut();

				SaveCarePlanChanges();
			}
		});

		TableRow tableRowButtons = new TableRow(mParent);
		tableRowButtons.addView(btnBack, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		tableRowButtons.addView(btnSave, new TableRow.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		tableLayout.addView(tableRowButtons, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		tableLayout.setStretchAllColumns(true);
    }

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the indeterminate wait dialog, titled for saving or loading. It returns before show()
	 * when the front task's top activity is not mParent, but progressDialog is still assigned, so
	 * the later dismiss in handlerSave has a dialog to act on.
	 */
	private void initProgressDialog(boolean saveData)
	{
		progressDialog = new ProgressDialog(mParent);
		if ( saveData )
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		else
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		// Only show the dialog when this activity is in front
		ActivityManager am = (ActivityManager) mParent.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns the task at the front, and its topActivity is compared with
		// this activity's component.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		if (!cn.equals(mParent.getComponentName()))
			return;
		progressDialog.show();
	}

	public void SaveCarePlanChanges()
	{
		// With no plan data there is nothing to send: no dialog and no request.
		if (szPlans == null)
			return;

		// Start wait dialog
		initProgressDialog(true);
		progressDialog.show();

		// Ends up holding the last non-empty record ID found across the rows, or " " if no row has
		// one.
		String szID = " ";
		// Each column string starts with a single space and gets one block per row, each ending in
		// "\r\r\n\r\n". A blank or whitespace-only field becomes "-" so the row count is kept;
		// needs "Pain" and "" give " Pain\r\r\n\r\n-\r\r\n\r\n".
		String szFirst = " ", szSecond = " ", szThird = " ", szFourth = " ";

		// Build data, one block per plan row in each column
		for (int j = 0; j < szPlans.length; j++)
		{
			if (szPlanControls[j][1].getText().toString().trim().length() > 0)
			{
				// Restores the marker that initTable removed for display, so a bulleted need is
				// saved as bulleted.
				if (szPlanBullets[j][1])
					szFirst += "{bullet points}" + szPlanControls[j][1].getText().toString() + "\r\r\n\r\n";
				else
					szFirst += szPlanControls[j][1].getText().toString() + "\r\r\n\r\n";
			}
			else
				szFirst += "-" + "\r\r\n\r\n";
			if (szPlanControls[j][2].getText().toString().trim().length() > 0)
				szSecond += szPlanControls[j][2].getText().toString() + "\r\r\n\r\n";
			else
				szSecond += "-" + "\r\r\n\r\n";
			if (szPlanControls[j][3].getText().toString().trim().length() > 0)
				szThird += szPlanControls[j][3].getText().toString() + "\r\r\n\r\n";
			else
				szThird += "-" + "\r\r\n\r\n";
			if (szPlans[j][3].length() > 0)
				szID = szPlans[j][3];
			// szFourth carries the title column and is sent as "Title".
			if (szPlanControls[j][0].getText().toString().trim().length() > 0)
				szFourth += szPlanControls[j][0].getText().toString() + "\r\r\n\r\n";
			else
				szFourth += "-" + "\r\r\n\r\n";
		}

		// Parameters are kept in insertion order
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		// Add time
		long dtMili = System.currentTimeMillis();
		Date dt = new Date(dtMili);
		// Local time in 24-hour form with seconds; logtime and szID are sent unencrypted.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateTimeString = format.format(dt);
		parameters.put("logtime", currentDateTimeString);
		parameters.put("szID", szID);
		try
		{
			// Each value is encrypted on its own. If encryption throws, that parameter is sent as
			// an empty string and the request still goes ahead.
			parameters.put("name", ASE.encrypt(user));
		}
		catch ( Exception ex )
		{
			parameters.put("name", "");
			Log.d("encrypt", ex.getMessage());
		}
		try
		{
			parameters.put("Problem", ASE.encrypt(szFirst));
		}
		catch ( Exception ex )
		{
			parameters.put("Problem", "");
			Log.d("encrypt", ex.getMessage());
		}
		try
		{
			parameters.put("Aim", ASE.encrypt(szSecond));
		}
		catch ( Exception ex )
		{
			parameters.put("Aim", "");
			Log.d("encrypt", ex.getMessage());
		}
		try
		{
			parameters.put("Action", ASE.encrypt(szThird));
		}
		catch ( Exception ex )
		{
			parameters.put("Action", "");
			Log.d("encrypt", ex.getMessage());
		}
		try
		{
			parameters.put("Title", ASE.encrypt(szFourth));
		}
		catch ( Exception ex )
		{
			parameters.put("Title", "");
			Log.d("encrypt", ex.getMessage());
		}

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		// The reply to this request comes back as a message to handlerSave.
		HttpThread httpThread1 = new HttpThread(handlerSave, mParent, bOnLine, true);
		WebServiceObject webServiceObject = new WebServiceObject(
			StringUtil.getUrl( mParent.getApplicationContext() ), "AndroidSaveCarePlan2",
			getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		webServiceObjects.add(webServiceObject);
		httpThread1.doStart(webServiceObjects);
	}

	/**
	 * A Handler built with no Looper argument is bound to the looper of the thread that constructs
	 * the fragment, so handleMessage runs there and can touch the views and dialogs.
	 */
	Handler handlerSave = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// what 1 carries the reply under the web method name. Any value other than "OK" leaves
			// the screen open with no message, and the progress dialog is still dismissed below.
			case 1:
				// The reply is keyed by the web method name. Only "OK" produces the saved message
				// and closes the screen.
				String replyMessage = msg.getData().getString("AndroidSaveCarePlan2");
				if (replyMessage != null && replyMessage.equals("OK"))
				{
					Toast.makeText(mParent, "Care Plan Saved", Toast.LENGTH_SHORT).show();
					mParent.finish();
				}
				break;
			// what 2 reports a failure. Retry builds and sends the whole request again from the
			// current field contents. No keeps the screen open with the edits intact.
			case 2:
				Log.d("Home", msg.getData().getString("error"));
				// Try again or abort
				new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getText(R.string.loadingErrorMessage))
					.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Re-Run the update
							SaveCarePlanChanges();
							mParent.setTimeOut();
						}
					})
					.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							mParent.setTimeOut();
						}
					})
					.show();
				break;
			}
			// Runs for every message, including values of what other than 1 and 2, so the wait
			// dialog closes on any reply.
			progressDialog.dismiss();
		}
	};
}
