/*
 * Shows a client's risk or health assessments as a list fetched from a web service, and opens the
 * tapped one in AssessmentTabs. onCreateView copies the launching intent's extras into fields,
 * sets the title and background, wires the list click, and then calls getRiskData. getRiskData
 * shows a progress dialog and hands one or two WebServiceObject requests to an HttpThread. The
 * thread reports back through handler, where message 1 fills szRisk, szRALabels and the list
 * adapter, and message 2 offers a retry. The click listener indexes szRisk by list position, so it
 * depends on the adapter having been built from that same array.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class AssessmentsListFragment extends Fragment {
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Chooses the pink or blue background and is passed on to HttpThread and to AssessmentTabs.
	 */
	private boolean bOnLine = false; 
	private boolean isRisk = true;
	private int clientId;
	/**
	 * Each szRisk row holds the display text in column 0 and the evaluation ID in column 1, as the
	 * click listener reads them; szRALabels is only requested in risk mode.
	 */
	private String clientUser, szRisk[][], szRALabels[][]; 
	AssessmentsList mParent;
	private ListView listView;
	/**
	 * Overwritten from the intent extras in onCreateView and passed unchanged to AssessmentTabs.
	 */
	int bRA = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = (AssessmentsList) super.getActivity();
		View dataView = inflater.inflate(R.layout.assessmentslist, container, false);
		
		Bundle bundle = mParent.getIntent().getExtras();
		bOnLine = bundle.getBoolean("bOnLine");
		isRisk = bundle.getBoolean("isRisk");
		clientUser = (String)bundle.get("clientUser");
		clientId = bundle.getInt("clientId");
		bRA = bundle.getInt("bRA");
		
		String title = getResources().getText(R.string.RiskAssessments_title).toString();
		// Risk mode is the default title; health mode replaces it, and the client name is then
		// appended in brackets.
		if (!isRisk) title = getResources().getText(R.string.HealthAssessments_title).toString();
		title += "(" + clientUser + ")";
		mParent.setTitle(title);
		
		final View rootView = dataView.findViewById(R.id.riskassessmentslist);
		if (bOnLine) {
			rootView.setBackgroundResource(R.drawable.graphpink);
		} else {
			rootView.setBackgroundResource(R.drawable.graphblue);
		}
		
		Button btnBack = (Button)dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mParent.finish();
			}
		});
		
		listView = (ListView)dataView.findViewById(R.id.ListViewRistAssessments);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setBackgroundColor(Color.GRAY);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent in = new Intent(mParent, AssessmentTabs.class);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("clientUser", clientUser);
				in.putExtra("clientId", clientId);
				// The position maps straight to a szRisk row because the adapter array is built
				// from szRisk in the same order.
				in.putExtra("nEvalID", szRisk[position][1]);
				in.putExtra("szProblem", szRisk[position][0]);
				in.putExtra("isRisk", isRisk);
				in.putExtra("szRALabels", new UserData(szRALabels));
				in.putExtra("bRA", bRA);
				// The DCM flag depends only on the fourth list position, not on the content of the
				// row.
				if (position == 3) {
					in.putExtra("isDCM", true);
				} else {
					in.putExtra("isDCM", false);
				}
				mParent.startActivity(in);
				mParent.setTimeOut();
			}
		});
		// The fetch starts each time the view is created, so recreating the fragment requests the
		// data again.
		getRiskData();
		return dataView;
	}
	
	/**
	 * Risk mode queues the labels request ahead of the assessments request, while health mode
	 * sends only the health request; both send clientId as their only parameter.
	 */
	private void getRiskData() {
		initProgressDialog(false);
		progressDialog.show();

		// Results come back asynchronously as messages to handler, not as a return value.
		HttpThread thread = new HttpThread(handler, mParent, bOnLine);
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

		WebServiceObject userWebServiceObject;
		if (!isRisk) {
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			parameters.put("clientId", clientId); 
			userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidHealthAssessmentsWithFilter", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		} else {
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			parameters.put("clientId", clientId); 
			userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidRiskAssessmentsWithFilter", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
			WebServiceObject userLabelWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidRALabels", getResources().getText(R.string.NAME_SPACE).toString(), null);
			webServiceObjects.add(userLabelWebServiceObject);
		}
		webServiceObjects.add(userWebServiceObject);
		thread.doStart(webServiceObjects);
	}
	
	/**
	 * The saveData flag only picks the title, and this class always passes false.
	 */
	private void initProgressDialog(boolean saveData) {
		progressDialog = new ProgressDialog(mParent);

		if (saveData) {
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		} else {
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		}
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * The message codes are 1 for results, 2 for a failure offering retry, and 3 or any other
	 * code, which only closes the progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
				{
					progressDialog.dismiss();

					// Results are keyed by web-service method name, so in each mode only the keys
					// of the requests that were actually sent can be present.
					String onlineString = msg.getData().getString("AndroidRiskAssessmentsWithFilter");
					if (onlineString != null) {
						szRisk = StringUtil.getReturnedRows(onlineString);
						String s[] = new String[szRisk.length];

						for (int i=0; i< szRisk.length; i ++) {
							s[i] = szRisk[i][0];
						}
						listView.setAdapter(new ArrayAdapter<String>(mParent, android.R.layout.simple_list_item_1, s));
					}
	                onlineString = msg.getData().getString("AndroidHealthAssessmentsWithFilter");
	                if (onlineString != null) {
	                    szRisk = StringUtil.getReturnedRows(onlineString);
	                    String s[] = new String[szRisk.length];

	                    for (int i=0; i< szRisk.length; i ++) {
	                        s[i] = szRisk[i][0];
	                    }
	                    listView.setAdapter(new ArrayAdapter<String>(mParent, android.R.layout.simple_list_item_1, s));
	                }


	                // Stored for later clicks, which wrap it in UserData for AssessmentTabs.
	                onlineString = msg.getData().getString("AndroidRALabels");
					if (onlineString != null) {
						szRALabels = StringUtil.getReturnedRows(onlineString);
					}
				}
				break;
				case 2:
				{
					progressDialog.dismiss();
					Log.d("RiskAssessmentsList", msg.getData().getString("error"));
					new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getText(R.string.loadingErrorMessage))
					.setNeutralButton(getResources().getText(R.string.Retry),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int clickId) {
							// Retry builds a new progress dialog and a new HttpThread through the
							// same path as the first load.
							getRiskData();
							mParent.setTimeOut();
						}
					}).setNegativeButton(getResources().getText(R.string.No),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int clickId) {
							mParent.setTimeOut();
						}
					}).show();
				}
				break;
				case 3:
				{
					progressDialog.dismiss();
				}
				break;
				default:
				{
					progressDialog.dismiss();
				}
				break;
			}
		}
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
