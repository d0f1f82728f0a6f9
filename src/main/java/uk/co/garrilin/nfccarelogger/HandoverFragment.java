/*
 * Fetches handover, falls or call-log text from the web service and shows one line per returned
 * row in a text view. onCreateView reads the hosting Handover activity's intent extras, including
 * nTab, which chooses the service function, and then calls getHandoverData. The function name is
 * worked out identically in getHandoverData and in the handler, and the two must agree because the
 * handler reads the result under that name. The WithArea variants, with szAreas sent, are used
 * unless both HomeFragment's area string and its area rows are empty.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class HandoverFragment extends Fragment
{
	Handover mParent;
	private ProgressDialog progressDialog = null;
	private SharedPreferencesHelper sph;
	private String[][] szClientRows;
	private TextView generalTextView;
	private String userName;
	private boolean bOnLine = false;
	/**
	 * The default of 2 is always overwritten from the intent; getInt yields 0 when the extra is
	 * absent.
	 */
	int bMG = 2;
	// EX 0= Handover,1=Falls & 2=CallLogs
	private int nTab = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The fragment must be hosted by Handover, or this cast throws.
		mParent = (Handover) super.getActivity();
		View dataView = inflater.inflate(R.layout.handover, container, false);
		sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		Bundle bundle = mParent.getIntent().getExtras();
		szClientRows = ((UserData) bundle.get("WindowsCEData")).getData();
		bOnLine = bundle.getBoolean("bOnLine");
		userName = (String) bundle.get("user");
		bMG = bundle.getInt("bMG");
		nTab = bundle.getInt("nTab");
		mParent.setTitle("Handover - logged in as " + userName);
		View rootView = dataView.findViewById(R.id.handover);
		if (bOnLine)
			rootView.setBackgroundResource(R.drawable.handshakepink);

		else
			rootView.setBackgroundResource(R.drawable.handshakeblue);
		Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);

		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				mParent.setTimeOut();
				mParent.finish();
			}
		});
		generalTextView = (TextView) dataView.findViewById(R.id.TextViewGeneral);
		// The listener returns true, so it consumes every touch and the text view's own touch
		// handling does not run; each touch only resets the timeout.
		generalTextView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				mParent.setTimeOut();
				return true;
			}
		});
		// A request is made each time the view is created, including when the pager rebuilds the
		// page.
		getHandoverData();
		return dataView;
	}

	private void initProgressDialog()
	{
		progressDialog = new ProgressDialog(mParent);

		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		// The cancel listener is empty, so cancelling just closes the dialog and the request
		// carries on.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		progressDialog.show();
	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					String function = "AndroidHandoverWithArea";
					if (nTab == 1)
						function = "AndroidFallsWithArea";
					if (nTab == 2)
						function = "AndroidCallLogWithArea";
					// This must stay in step with the same test in getHandoverData; otherwise the
					// result is looked up under a name the request never used.
					if (HomeFragment.szArea.length() == 0
						&& HomeFragment.szAreaRows.size() == 0)
					{
						function = "AndroidHandover";
						if (nTab == 1)
							function = "AndroidFalls";
						if (nTab == 2)
							function = "AndroidCallLog";
					}
					String szHandover =
						msg.getData().getString(function);
					// A null or blank result leaves the text view as it was.
					if (szHandover != null
						&& !szHandover.trim().equals(""))
					{
						String[][] szInfoRows =
							StringUtil.getReturnedRows(szHandover);
						setTextView(szInfoRows, generalTextView);
					}
					break;
				case 2:
					progressDialog.dismiss();
					Log.d("Home", msg.getData().getString("error"));
					new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
							getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(getResources().getText(R.string.Retry),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dlg, int sumthin)
								{
									getHandoverData();
									mParent.setTimeOut();
								}
							})
						.setNegativeButton(getResources().getText(R.string.No),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dlg, int sumthin)
								{
									mParent.setTimeOut();
								}
							}).show();
					break;
				case 3:
				default:
					progressDialog.dismiss();

			}
		}

	};

	private void getHandoverData()
	{
		initProgressDialog();
		HttpThread thread =
			new HttpThread(handler, mParent, bOnLine);

		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		String function = "AndroidHandoverWithArea";
		if (nTab == 1)
			function = "AndroidFallsWithArea";
		if (nTab == 2)
			function = "AndroidCallLogWithArea";
		// Only the WithArea functions get the szAreas parameter; the plain functions are sent an
		// empty parameter map.
		if (HomeFragment.szArea.length() == 0
			&& HomeFragment.szAreaRows.size() == 0)
		{
			function = "AndroidHandover";
			if (nTab == 1)
				function = "AndroidFalls";
			if (nTab == 2)
				function = "AndroidCallLog";
		}
		else
			parameters.put("szAreas", HomeFragment.szArea);

		WebServiceObject userWebServiceObject =
			new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()),
				function,
				getResources().getText(R.string.NAME_SPACE).toString(),
				parameters);
		webServiceObjects.add(userWebServiceObject);
		thread.doStart(webServiceObjects);
	}

	/**
	 * Joins the first column of each row with HTML line breaks, with no trailing break, and writes
	 * a dash for a blank cell. Rows "Fed", " ", "Slept" become "Fed<br />-<br />Slept".
	 * Html.fromHtml then renders the result, so any markup in the data is interpreted.
	 */
	private void setTextView(String[][] szInfoRows, TextView tv)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < szInfoRows.length; i++)
		{
			if (szInfoRows[i][0].trim().equals(""))
				sb.append("-");
			else
				sb.append(szInfoRows[i][0]);
			if (i == (szInfoRows.length - 1))
				continue;
			sb.append("<br />");
		}
		tv.setText(Html.fromHtml(sb.toString()));

	}
}
