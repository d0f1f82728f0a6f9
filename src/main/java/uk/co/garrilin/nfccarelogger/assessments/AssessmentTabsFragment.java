/*
 * Shows a client's assessment tables as tabs, each tab running an AssessmentsTable activity.
 * onCreateView copies the launching intent's extras into fields and into static fields of
 * AssessmentTabs, sets up the TabHost with a LocalActivityManager, then calls getRiskDataItems.
 * That method queues web service calls on an HttpThread, and the results come back through
 * handler. On success the handler adds one tab per returned row plus a Comments tab, each given
 * the same client extras. On failure it shows an alert whose Retry button runs the same request
 * again.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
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
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.UserDataArray;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class AssessmentTabsFragment extends Fragment {

	/**
	 * Sent to each tab twice, under both "nID" and "clientId", and used as "nID" in the web
	 * service parameters.
	 */
	private int clientId;//客户ID
	private String clientUser;
	View dataView=null;
	public  String title;
	
	AssessmentTabs mParent;
	private ProgressDialog progressDialog = null;
	
	private boolean bOnLine=false;//是否联机
	private boolean isRisk=true; 
	private boolean isDCM=false;
	/**
	 * Static, so it is shared with other classes and with any other instance of this fragment.
	 */
	public static TabHost tabHost = null; 
	public static int nCurrentTab = 0; 
	/**
	 * Filled from the AndroidRAAssessments response, which getRiskDataItems requests only when
	 * isRisk is true.
	 */
	private String[][] szRA;      										// RA records
	private String[][] szRALabels;              // labels									
	/**
	 * The default of 2 is always replaced in onCreateView by the "bRA" extra.
	 */
	int bRA = 2;

	private SharedPreferencesHelper sph;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be an AssessmentTabs, or this cast throws ClassCastException.
		mParent=(AssessmentTabs)super.getActivity();
		dataView = inflater.inflate(R.layout.assessmenttabs, container, false);
		sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		Bundle bundle=mParent.getIntent().getExtras();
		bOnLine=bundle.getBoolean("bOnLine");
		isRisk=bundle.getBoolean("isRisk");
		isDCM=bundle.getBoolean("isDCM");
		clientUser=(String)bundle.get("clientUser");
		clientId=bundle.getInt("clientId");
		// The "nEvalID" extra must be a numeric string, or Integer.valueOf throws
		// NumberFormatException; it is kept statically so the request parameters and the
		// preference keys use the same ID.
		AssessmentTabs.nEvalID=Integer.valueOf((String)bundle.get("nEvalID"));
		AssessmentTabs.szProblem = bundle.getString("szProblem");
		szRALabels=((UserData)bundle.get("szRALabels")).getData();
		bRA=bundle.getInt("bRA");

		// For problem "Falls" and user "Client1" the title becomes "Falls(Client1)"; each tab
		// change appends the tab id to it.
		title = AssessmentTabs.szProblem;
		title+="("+clientUser+")";
		mParent.setTitle(title); 
		
		tabHost = (TabHost)dataView.findViewById(android.R.id.tabhost);// The activity TabHost
		// Tab contents are Intents that start activities, so TabHost.setup needs this manager
		// before any addTab, and dispatchCreate moves the manager into its created state.
		LocalActivityManager activityManager=new LocalActivityManager(mParent,false);  
		tabHost.setup(activityManager);
		activityManager.dispatchCreate(savedInstanceState);
		if(bOnLine)
			dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightPinkBackground);
		else
			dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightBlueBackground);
		// Cleared before each load so entries from a previous client or evaluation do not carry
		// over.
		AssessmentTabs.saveAssessmentObjectMap.clear();//清除数据
		getRiskDataItems();//Risk Assessments Tables:
		return dataView;
	}
	
	/**
	 * Returns a "No Data" placeholder view and appends the tag to the current activity title.
	 */
	public View createTabContent(String tag) {  
        TextView tv = new TextView(mParent);  
        tv.setText("No Data");
		mParent.setTitle(mParent.getTitle() + tag);
        return tv;  
    }  

	/**
	 * Message codes: 1 carries the response strings, 2 carries an error, and any other code only
	 * dismisses the progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();

				String androidRAItems = msg.getData().getString("AndroidRAItems");//Risk Assessments
				Log.i("jdoe", "androidRAItems: " + androidRAItems);
				if(androidRAItems!=null){
					// Each returned row becomes one tab, and the row's first column is used as the
					// tab tag and label.
					final String[][] szRiskItems = StringUtil.getReturnedRows(androidRAItems);	
					// The listener is set before any tab is added because the first addTab selects
					// tab 0, which already fires onTabChanged.
					tabHost.setOnTabChangedListener(new OnTabChangeListener() {  
						@Override
						public void onTabChanged(String tabId) {

							// Paints the selected tab black with white text and every other tab
							// light grey with black text.
							int tab = tabHost.getCurrentTab();
							for (int i = 0; i < tabHost.getTabWidget()
									.getChildCount(); i++) {
								if (i == tab) {
									tabHost.getTabWidget().getChildAt(i)
											.setBackgroundColor(Color.BLACK);
									// tabs setting
									View tabv = tabHost.getTabWidget()
											.getChildTabViewAt(i);
									TextView tv = (TextView) tabv
											.findViewById(android.R.id.title);
									tv.setTextColor(Color.WHITE);
								} else {
									tabHost.getTabWidget().getChildAt(i)
											.setBackgroundColor(Color.LTGRAY);

									View tabv = tabHost.getTabWidget()
											.getChildTabViewAt(i);
									TextView t = (TextView) tabv
											.findViewById(android.R.id.title);
									t.setTextColor(Color.BLACK);
								}
							}
																
							mParent.setTitle(title + tabId);
							mParent.setTimeOut();
							if (isRisk == true) {
								// The index is stored only while the tab count equals the number
								// of returned rows; once the Comments tab is added the count is
								// one higher.
								if (tabHost.getTabWidget().getChildCount() == szRiskItems.length) {
								sph.putInt(SharedPreferencesHelper.RISK_ASSESSMENTS_TABS_INDEX
										+ AssessmentTabs.nEvalID,
										tabHost.getCurrentTab());
								}
							}
							else
							{
								if (tabHost.getTabWidget().getChildCount() == szRiskItems.length) {
								sph.putInt(SharedPreferencesHelper.HEALTH_ASSESSMENTS_TABS_INDEX
										+ AssessmentTabs.nEvalID,
										tabHost.getCurrentTab());
								}
							}
							Log.d("tabHost.getCurrentTab()",tabHost.getCurrentTabTag()+"");
							sph.commit();
						}
					});
					
					// If there is no risk, display empty tab
					if (szRiskItems.length == 0) {
						// setContent(mParent) makes the activity the TabContentFactory, and the
						// return skips the client items and the assessments carried in this same
						// message.
						TabHost.TabSpec current = tabHost.newTabSpec("Empty");
						current.setIndicator("Empty");
						current.setContent(mParent);
						tabHost.addTab(current);
						return;
					}
					
					// Add risk criteria title to tab spec and tabHost
					for (int itemIndex = 0; itemIndex < szRiskItems.length; itemIndex++) {
						Intent intent = new Intent(AssessmentTabsFragment.this.mParent,
								AssessmentsTable.class);
						// Each tab activity receives only its own row, wrapped so it fits in the
						// Intent.
						intent.putExtra("AndroidRAItems",new UserDataArray(szRiskItems[itemIndex]));
						intent.putExtra("bOnLine",bOnLine);
						intent.putExtra("isRisk",isRisk);
						intent.putExtra("nID",clientId);
						intent.putExtra("clientId",clientId);
						intent.putExtra("clientUser",clientUser);
						intent.putExtra("title",szRiskItems[itemIndex][0]);
						intent.putExtra("szRA",new UserData(szRA));
						intent.putExtra("szRALabels",new UserData(szRALabels));
						intent.putExtra("bRA",bRA);
						tabHost.addTab(tabHost.newTabSpec(szRiskItems[itemIndex][0]).setIndicator(szRiskItems[itemIndex][0]).setContent(intent));
					}
					// Add comments tab
					Intent intent = new Intent(AssessmentTabsFragment.this.mParent,
							AssessmentsTable.class);
					// The Comments tab receives no rows, only the shared client data.
					intent.putExtra("AndroidRAItems",new UserDataArray(null));
					intent.putExtra("bOnLine",bOnLine);
					intent.putExtra("isRisk",isRisk);
					intent.putExtra("nID",clientId);
					intent.putExtra("clientId",clientId);
					intent.putExtra("clientUser",clientUser);
					intent.putExtra("title","Comments");
					intent.putExtra("szRA",new UserData(szRA));
					intent.putExtra("szRALabels",new UserData(szRALabels));
					intent.putExtra("bRA",bRA);
					tabHost.addTab(tabHost.newTabSpec("Comments").setIndicator("Comments").setContent(intent));
					
			        // After a load the first tab is always selected.
			        nCurrentTab = 0;   
			        tabHost.setCurrentTab(nCurrentTab); 
					
					TabWidget tabWidget = tabHost.getTabWidget();
			        for (int tabIndex = 0; tabIndex < tabWidget.getChildCount(); tabIndex++) {
				        // The tab height is one fifteenth of the shorter screen side, with a floor
				        // of 50 px. For example, 720x1280 gives 48, which is raised to 50, and
				        // 1080x1920 gives 72.
				        int scrWidth = mParent.getWindowManager().getDefaultDisplay().getWidth();
				        int scrHeight = mParent.getWindowManager().getDefaultDisplay().getHeight();
			        	int nHeight = scrHeight/15;
				        if(scrWidth < scrHeight)
				        	nHeight = scrWidth/15;
				        if(nHeight < 50)
				        	nHeight = 50;
						tabWidget.getChildAt(tabIndex).getLayoutParams().height = nHeight;
						TextView t = (TextView) tabWidget.getChildAt(tabIndex).findViewById(android.R.id.title);
						// Two lines for every title keep the tab heights uniform when long titles
						// wrap.
						t.setLines(2);
						t.setMinLines(2);
					}
				}
								
				String androidRAClientItems = msg.getData().getString("AndroidRAClientItems");						
				Log.i("jdoe", "androidRAClientItems:" + androidRAClientItems);
				if(androidRAClientItems!=null){
					// Stored statically on AssessmentTabs so the tab activities can read the
					// client's own items.
					AssessmentTabs.szRiskItemsClient = StringUtil.getReturnedRows(androidRAClientItems);
				}
				
				String androidRAAssessments = msg.getData().getString("AndroidRAAssessments");				
				if(androidRAAssessments!=null){
					szRA = StringUtil.getReturnedRows(androidRAAssessments);	
				}
				tabHost.setEnabled(false); 
				tabHost.getTabWidget().setEnabled(false); 
				break;
			case 2:
				progressDialog.dismiss();
				// The error text is only logged; the user sees the generic loading message
				// instead.
				String error = msg.getData().getString("error");
				Log.d("AssessmentTabs",error);
				new AlertDialog.Builder(mParent)
				        .setTitle(getResources().getText(R.string.Error))
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setMessage(getResources().getText(R.string.loadingErrorMessage))
               .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dlg, int which) {
      					// Retry builds a new dialog and a new HttpThread, so the responses again
      					// arrive at this handler.
      					getRiskDataItems();
	    				mParent.setTimeOut();
                  }
               })
               .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dlg, int which) {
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
	
	/**
	 * The service method names match the keys the handler reads from the message data. The
	 * item-list request is created first but added to the list last, after the client items and,
	 * for risk assessments, the assessments request.
	 */
	private void getRiskDataItems(){
		initProgressDialog(false);
		HttpThread thread=new HttpThread(handler,mParent,bOnLine);
		
		// LinkedHashMap keeps the parameters in insertion order.
		Map<String, Object> parametersItem = new LinkedHashMap<String, Object>();
		parametersItem.put("nEvalID", AssessmentTabs.nEvalID);
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
				"AndroidRAItems", getResources().getText(R.string.NAME_SPACE).toString(),parametersItem);//服务器获得Risk Assessments Table列表
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("nID", clientId);
		parameters.put("nEvalID", AssessmentTabs.nEvalID);
		webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
				"AndroidRAClientItems", getResources().getText(R.string.NAME_SPACE).toString(),parameters));//服务器获得个人Risk Assessments项目
		
		if (isRisk == true) {
			Map<String, Object> parametersCarePlans = new LinkedHashMap<String, Object>();
			parametersCarePlans.put("nID", clientId);
			parametersCarePlans.put("szProblem", AssessmentTabs.szProblem);
			webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
					"AndroidRAAssessments", getResources().getText(R.string.NAME_SPACE).toString(),parametersCarePlans));//根据nIDclient和szProblem获得CarePlan
		}
		webServiceObjects.add(userWebServiceObject);
		thread.doStart(webServiceObjects);
	}
	
	/**
	 * The saveData flag only picks the dialog title; this class always passes false.
	 */
	private void initProgressDialog(boolean saveData){
		progressDialog = new ProgressDialog(mParent);
		if(saveData){
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		}
		else{
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		}
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only delegates, with no change to the tabs.
		super.onConfigurationChanged(newConfig);
	}
}
