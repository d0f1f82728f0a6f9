/*
 * Builds a tabbed screen of care sections for one client. onCreateView reads the client and item
 * from the hosting activity's intent extras, prepares a TabHost backed by a LocalActivityManager,
 * clears the shared answer map and starts a background web service request. The handler receives
 * the result on the main thread. It adds one SocialCareTable tab per returned row plus a final
 * photo tab, sizes the labels and recolours the tabs on each selection change. The fields filled
 * in onCreateView feed both the request and every tab's intent, and a failed load offers a retry
 * dialog.
 */
package uk.co.garrilin.nfccarelogger.socialcare;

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
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.UserDataArray;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class SocialCareTabsFragment extends Fragment {
	
	/**
	 * Parsed response rows. Element 0 of each row is the section title, used as tab id and label,
	 * and element 1 is the section id handed to that tab.
	 */
	private String[][] szSocialCareSections;
	SocialCareTabs mParent;
	View dataView = null;
	TabHost tabHost = null;
	private String title;
	private ProgressDialog progressDialog = null;
	private boolean bOnLine = false;
	private String clientUser;
	private int clientId, nItemID; 
	/**
	 * The default of 2 only lasts until onCreateView, where getInt replaces it, with 0 if the
	 * extra is absent.
	 */
	int bSC = 2;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// Throws ClassCastException if this fragment is attached to any activity other than
    	// SocialCareTabs.
    	mParent = (SocialCareTabs)super.getActivity();
    	dataView = inflater.inflate(R.layout.assessmenttabs, container, false);
    	
        Bundle bundle = mParent.getIntent().getExtras();
    	tabHost = (TabHost) dataView.findViewById(android.R.id.tabhost);
		// Tabs whose content is an Intent run as embedded activities, so the TabHost needs this
		// manager. setup(mlam) must come before any addTab, and dispatchCreate hands it the saved
		// state.
		LocalActivityManager mlam = new LocalActivityManager(mParent, false);
		tabHost.setup(mlam);
    	mlam.dispatchCreate(savedInstanceState);
    	
		bOnLine = bundle.getBoolean("bOnLine");
		clientUser = (String)bundle.get("clientUser");
		clientId = bundle.getInt("clientId");
		// Going through toString lets the extra be stored as either a String or an Integer. It
		// throws NullPointerException if the extra is missing and NumberFormatException if it is
		// not numeric.
		nItemID = Integer.valueOf(bundle.get("nItemID").toString());
		bSC = bundle.getInt("bSC");
    	
    	title = getResources().getText(R.string.SocialCare_title).toString();
    	// Gives "<SocialCare_title>(<clientUser>)"; the tab listener later appends the selected
    	// tab id to this same string.
    	title+="("+clientUser+")";
        mParent.setTitle(title);
        
        if (bOnLine)
        	dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightPinkBackground);
        else
        	dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightBlueBackground);
        // idAnswerMap is static on SocialCareTabs, so answers left from an earlier screen are
        // dropped before new tabs load.
        SocialCareTabs.idAnswerMap.clear();
        getSocialCareSections();
        return dataView;
    }
	
	private void getSocialCareSections()
    {
    	initProgressDialog(false);
        // The thread posts back to handler: what 1 per response, 2 when the calls fail, and 3 when
        // it finishes.
        HttpThread thread = new HttpThread(handler, mParent, bOnLine);
        Map<String, Object> parameters  = new LinkedHashMap<String, Object>();
        parameters.put("nItemID", nItemID);
        List<WebServiceObject> webServiceObjects  = new ArrayList<WebServiceObject>();
        WebServiceObject userWebServiceObject = new WebServiceObject(
        		StringUtil.getUrl(mParent.getApplicationContext()), 
        		"AndroidSocialCareSections", 
        		getResources().getText(R.string.NAME_SPACE).toString(), 
        		parameters);
        webServiceObjects.add(userWebServiceObject);
        thread.doStart(webServiceObjects);
        
    }
	
	/**
	 * Each call creates a fresh dialog and replaces the reference the handler later dismisses;
	 * saveData only picks the title.
	 */
	private void  initProgressDialog(boolean saveData)
	{
		progressDialog = new ProgressDialog(mParent);
        if (saveData)
        	progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));        
		else
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Built on the thread that creates the fragment, so handleMessage runs there and may touch the
	 * views.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message m)
		{
			switch (m.what)
			{
			case 1:
				String androidSocialCareSections = m.getData().getString("AndroidSocialCareSections");
				if(androidSocialCareSections != null)
		    	{
				szSocialCareSections = StringUtil.getReturnedRows(androidSocialCareSections);
		    		if(szSocialCareSections.length >0)
		    		{
		    			// The listener is registered before tabs are added, so the setCurrentTab
		    			// calls below already colour the tabs and set the title.
		    			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		    			{
		    				public void onTabChanged(String tabId)
		    				{
		    					// The selected tab gets a black background with white text, every
		    					// other tab light grey with black text.
		    					int tab = tabHost.getCurrentTab();
		        				for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) 
		        				{
		        					if (i == tab)
		        					{	        						
		        						 tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK);
		        						 View tabv = tabHost.getTabWidget().getChildTabViewAt(i);
		    				             ((TextView) tabv.findViewById(android.R.id.title)).setTextColor(Color.WHITE);
		        					}
		        					else
		        					{	        						
		        						 tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.LTGRAY);
		        						 View tabv = tabHost.getTabWidget().getChildTabViewAt(i);
		    				             TextView t = ((TextView) tabv.findViewById(android.R.id.title));
		    				             t.setTextColor(Color.BLACK);
		        					}
		        				}
		    					
		    					mParent.setTitle(title+tabId);
								mParent.setTimeOut();
		    				}
		    			});
		    			if (szSocialCareSections.length==0)
		    			{
		    				tabHost.addTab(tabHost.newTabSpec("Empty").setIndicator("Empty").setContent(mParent));
		    			}
		    			else
			    			for(int i = 0; i<szSocialCareSections.length ; i++){		
			    				// Each section tab receives its whole row, wrapped in
			    				// UserDataArray, plus the client context it needs to load and save
			    				// answers.
			    				Intent intent = new Intent(mParent, SocialCareTable.class);
			    				intent.putExtra("AndroidRAItems", new UserDataArray(szSocialCareSections[i]));
			    				intent.putExtra("bOnLine", bOnLine);	  
			    				intent.putExtra("clientId", clientId);	  
			    				intent.putExtra("clientUser", clientUser);
			    				intent.putExtra("nItemID", nItemID);
			    				intent.putExtra("nSectionID", szSocialCareSections[i][1]);
			    				intent.putExtra("title", szSocialCareSections[i][0]);
			    				intent.putExtra("bSC",bSC);	    				
			    				tabHost.addTab(tabHost.newTabSpec(szSocialCareSections[i][0]).setIndicator(szSocialCareSections[i][0]).setContent(intent));					
			    				tabHost.setCurrentTab(i);
			    			}
		    			// The photo tab is always appended after the sections, with section id -1
		    			// in place of a real one.
		    			Intent intent = new Intent(mParent, SocialCareTable.class);
	    				intent.putExtra("bOnLine", bOnLine);
	    				intent.putExtra("clientId", clientId);	  
	    				intent.putExtra("clientUser", clientUser);
	    				intent.putExtra("nItemID", nItemID);
						intent.putExtra("nSectionID", -1);
			    		intent.putExtra("title", "Photo Memories");
						intent.putExtra("bSC",bSC);	    				
			    		tabHost.addTab(tabHost.newTabSpec("Photo Memories").setIndicator("Photo Memories").setContent(intent));
			    		tabHost.setCurrentTab(szSocialCareSections.length);
		    			
		    			if(szSocialCareSections.length>0){
		    				// Because this block runs only when rows exist, the screen always
		    				// opens on the first section rather than on the photo tab.
		    				tabHost.setCurrentTab(0);
		    			}
		    			
		    			// Give every tab label the same height and two lines of text
		                TabWidget tabWidget = tabHost.getTabWidget(); 
		                for (int i=0; i < tabWidget.getChildCount(); i++) 
		                { 
		        			// The height is one fifteenth of the shorter screen side, but at least
		        			// 50 pixels. For example, 720x1280 gives 48, raised to 50, and
		        			// 1080x1920 gives 72.
		        			int scrWidth = mParent.getWindowManager().getDefaultDisplay().getWidth();
		        			int scrHeight = mParent.getWindowManager().getDefaultDisplay().getHeight();       		 
		        			int nHeight = scrHeight / 15; 
		        			if(scrWidth<scrHeight)
		        			{
		        				nHeight = scrWidth / 15;
		        			}		        			 
		        			if(nHeight < 50)
		        			{		        				
		        				nHeight = 50;		        				
		        			}
		                   	tabWidget.getChildAt(i).getLayoutParams().height = nHeight;                    	                    	
		                   	TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
		                   	tv.setLines(2);
		            		tv.setMinLines(2);                  	
		                } 
		    		}
		    		else
		    		{
		    			// A response that parses to no rows leaves the tab host empty.
		    			Toast.makeText(mParent, "No data for this client", Toast.LENGTH_SHORT).show();
		    			progressDialog.dismiss();	
		    		}
		    	}
		    	break;
		    	// Sent after all requests end, whether they succeeded or not.
		    	case 3:
		    		progressDialog.dismiss();
		    		break;
		    	// Failure after the thread's retries are used up; the bundle carries the exception
		    	// message under "error".
		    	case 2:
		    		progressDialog.dismiss();		    		
		    		Log.d("SocialCareTabs", m.getData().getString("error"));
		        	new AlertDialog.Builder(mParent)
		    	    .setTitle(getResources().getText(R.string.Error))
		    	    .setIcon(android.R.drawable.ic_dialog_alert)
		    	    .setMessage(getResources().getText(R.string.loadingErrorMessage))
		    	    .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {						
						public void onClick(DialogInterface dlg, int sumthin) {
							// Retry builds a new HttpThread through getSocialCareSections, since a
							// Thread cannot be started twice.
							getSocialCareSections();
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
		    	default:
		    		progressDialog.dismiss();
			}
			
		}
	};
	
}
