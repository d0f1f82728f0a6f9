/*
 * Builds a TabHost of two or three tabs, each hosting a Handover activity through a
 * LocalActivityManager. onCreateView reads the client rows, online flag, user and bMG from the
 * host activity's intent and tints the background by the online flag. It then calls
 * getHandoverItems, which adds the tabs, sizes them, visits each and restores the last saved tab.
 * A tab change listener colours the tabs, puts the tab id in the title and resets the parent's
 * timeout. Once all tabs exist, it also saves the current index to shared preferences. The hosted
 * activities are destroyed with the view.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

public class HandoverTabsFragment extends Fragment 
{
	View dataView = null;
	TabHost tabHost = null;
	LocalActivityManager mlam = null;
	private String userName;
	private String[][] szClientRows;
	private ProgressDialog progressDialog = null;
	private boolean bOnLine = false;
	HandoverTabs mParent;
	private SharedPreferencesHelper sph;
	/**
	 * Defaults to 2 but onCreateView overwrites it; a missing bMG extra reads as 0, which drops
	 * the Call Log tab.
	 */
	int bMG = 2;
	
	private String title = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mParent = (HandoverTabs) super.getActivity();
		dataView = inflater.inflate(R.layout.assessmenttabs, container, false);
		sph = new SharedPreferencesHelper(mParent.getApplicationContext());
        
		// The host intent must carry these extras: the bundle and the WindowsCEData entry are used
		// without a null check.
		Bundle bundle = mParent.getIntent().getExtras();
		szClientRows = ((UserData)bundle.get("WindowsCEData")).getData();
        bOnLine = bundle.getBoolean("bOnLine");
        this.userName = (String) bundle.get("user");
        bMG = bundle.getInt("bMG");
        
		mParent.setTitle(title);
        tabHost = (TabHost) dataView.findViewById(android.R.id.tabhost);
        
        // TabHost needs a LocalActivityManager before tabs whose content is an Intent can be
        // added; dispatchCreate passes any saved state to the activities it will host.
        mlam = new LocalActivityManager(mParent, false);
        tabHost.setup(mlam);
        mlam.dispatchCreate(savedInstanceState);

        if (bOnLine)
        	dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightPinkBackground);
        else
        	dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightBlueBackground);

		getHandoverItems();

	    return dataView;
	}
	
    public View createTabContent(String tag)
    {
		final TextView tv = new TextView(mParent);
		tv.setText("No Data");
		mParent.setTitle(mParent.getTitle() + tag);
		return tv;
	}

	private void getHandoverItems()
	{
		String[] szTabItems = new String[]{"  Evaluations  ", "  Falls  ", "  Call Log  "};

		if (bMG == 0)
			szTabItems = new String[]{"  Evaluations  ", "  Falls  "};
		
		// The listener is set before the tabs are added, so the first addTab, which selects tab 0,
		// already fires it while fewer than nLen tabs exist; the count check below keeps that
		// index from being saved.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
            	int tab = tabHost.getCurrentTab(); 
            	// Must equal the szTabItems length chosen for the same bMG. Otherwise the index
            	// below is never saved.
            	int nLen = 3;
				if (bMG == 0)
					nLen = 2;
				
            	for (int i=0; i < tabHost.getTabWidget().getChildCount(); i++)
            	{
            		if (i == tab)
            		{
            			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK);
            			View tabv = tabHost.getTabWidget().getChildTabViewAt(i);
            			TextView t = (TextView) tabv.findViewById(android.R.id.title);
            			t.setTextColor(Color.WHITE);
            		}
            		else
            		{
            			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.LTGRAY);
            			View tabv = tabHost.getTabWidget().getChildTabViewAt(i);
            			TextView t = (TextView) tabv.findViewById(android.R.id.title);
            	    	t.setTextColor(Color.BLACK);
            		}
            	}
            	
    			mParent.setTitle(title + tabId);

	    		// Reset timeout
	    		mParent.setTimeOut();
	    		if (tabHost.getTabWidget().getChildCount() == nLen)
				{
					// Remember the selected tab once all tabs are added
					sph.putInt(SharedPreferencesHelper.HANDOVER_TABS_INDEX, tabHost.getCurrentTab());
				}

				Log.d("tabHost.getCurrentTab()", "" + tabHost.getCurrentTabTag());
	    		
	    		sph.commit();
            }
        });
        
        // Each tab runs a Handover activity told its index through nTab; the rows, online flag and
        // user come from HomeFragment's static fields, not from the extras read in onCreateView.
        for (int i = 0; i < szTabItems.length; i++)
        {
            Intent intent = new Intent(mParent, Handover.class);
			intent.putExtra("WindowsCEData", new UserData(HomeFragment.szFilteredClientRows));
			intent.putExtra("bOnLine", HomeFragment.bOnLine);
			intent.putExtra("user", HomeFragment.userName);
        	intent.putExtra("nTab", i);
        	
        	tabHost.addTab(tabHost.newTabSpec(szTabItems[i])
                    .setIndicator(szTabItems[i])
                    .setContent(intent));
        }

        TabWidget tabWidget = tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++)
        {
		    // Tab height is the smaller screen side divided by 15, at least 50: a 720 by 1280
		    // screen gives 48, raised to 50, and 1080 by 1920 gives 72.
		    int scrWidth = mParent.getWindowManager().getDefaultDisplay().getWidth();
			int scrHeight = mParent.getWindowManager().getDefaultDisplay().getHeight();
			int nHeight = scrHeight / 15; 
			if (scrWidth < scrHeight)
				nHeight = scrWidth / 15; 
			if (nHeight < 50)
				nHeight = 50;
        	
			tabWidget.getChildAt(i).getLayoutParams().height = nHeight;
			
			TextView tv = (TextView)tabWidget.getChildAt(i).findViewById(android.R.id.title);
			tv.setLines(2);
			tv.setMinLines(2);
        }
        
		// Read before the loop below, because each setCurrentTab there fires the listener, which
		// stores that index and ends by storing 0.
		int saveIndex = sph.getInt(SharedPreferencesHelper.HANDOVER_TABS_INDEX);
		// Selecting every tab from last to first makes each tab start its activity, ending on tab
		// 0.
		for (int i= szTabItems.length-1; i >=0; i--)
			this.tabHost.setCurrentTab(i);

		// A stored index out of range, such as 2 after bMG turns 0, leaves tab 0 selected.
		if (saveIndex >= 0 && saveIndex < tabWidget.getChildCount())
			tabHost.setCurrentTab(saveIndex);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The tab activities go with the view whose tabs they fill.
		mlam.dispatchDestroy(mParent.isFinishing());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
}
