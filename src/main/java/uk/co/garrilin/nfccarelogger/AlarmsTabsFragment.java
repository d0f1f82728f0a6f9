/*
 * Builds a TabHost with two tabs, "Alarms" and "Care Tasks". Each tab runs an Alarms activity
 * through a LocalActivityManager, launched with bOnLine and nTab 0 or 1. The tabs are styled and
 * sized from the screen, and the last chosen tab is restored from shared preferences. The
 * tab-change listener recolours the tabs, updates the title and timeout, and saves the current
 * index. onDestroyView destroys the embedded activities when the view goes.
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

import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

/**
 * Shows the alarm and care task lists as tabs.
 * 
 */
public class AlarmsTabsFragment extends Fragment {
	AlarmsTabs mParent;

	View dataView = null;
	TabHost tabHost = null;
	/**
	 * A new manager is made with each view; setup must receive it before any tab with intent
	 * content is added.
	 */
	LocalActivityManager mlam = null;

	private ProgressDialog progressDialog = null;
	private boolean bOnLine = false;

	/**
	 * Empty, so the window title ends up as the tab id alone.
	 */
	private String title = "";

	private SharedPreferencesHelper sph;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = (AlarmsTabs)super.getActivity();

		dataView = inflater.inflate(R.layout.assessmenttabs, container, false);

		sph = new SharedPreferencesHelper(mParent.getApplicationContext());

		Bundle bundle = mParent.getIntent().getExtras();
		bOnLine = bundle.getBoolean("bOnLine");

		mParent.setTitle(title);

		tabHost = (TabHost) dataView.findViewById(android.R.id.tabhost);
		mlam = new LocalActivityManager(mParent, false);
		tabHost.setup(mlam);

		 // Dispatching create before tabs are added lets the embedded Alarms activities be started
		 // by the manager.
		 mlam.dispatchCreate(savedInstanceState);

		 if(bOnLine) { 
			 dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightPinkBackground);
		 }
		 else {
			 dataView.findViewById(android.R.id.tabhost).setBackgroundResource(R.color.LightBlueBackground);
		 }

		getAlarmItems();

		return dataView;
	}

	public View createTabContent(String tag) {
		TextView tv = new TextView(mParent);

		tv.setText("No Data");    	  
		mParent.setTitle(mParent.getTitle() + tag);

		return tv;
	}

	private void getAlarmItems() {
		// These strings serve as both tab tags and indicator text, so onTabChanged's tabId is one
		// of them.
		final String [] szTabItems = new String [2];

		szTabItems[0] = "Alarms";
		szTabItems[1] = "Care Tasks";

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				// The current tab is black with white text; every other tab is light grey with
				// black text.
				int tab = tabHost.getCurrentTab();

				for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
					if(i == tab) {
						tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK);
						View tabv = tabHost.getTabWidget().getChildTabViewAt(i);
						TextView tv = (TextView)tabv.findViewById(android.R.id.title);
						tv.setTextColor(Color.WHITE);
					}
					else {
						tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.LTGRAY);
						View tabv = tabHost.getTabWidget().getChildTabViewAt(i);
						TextView t = (TextView)tabv.findViewById(android.R.id.title);
						t.setTextColor(Color.BLACK);
					}
				}

				mParent.setTitle(title + tabId);
				mParent.setTimeOut();

				// The listener already fires while tabs are added, since the first addTab selects
				// tab 0; saving waits until both tabs exist.
				if (tabHost.getTabWidget().getChildCount() == szTabItems.length)
					sph.putInt(SharedPreferencesHelper.ALARMS_TABS_INDEX, tabHost.getCurrentTab());

				Log.d("tabHost.getCurrentTab()", tabHost.getCurrentTabTag() + "");

				sph.commit();			
			}
		});

		for (int i = 0; i < szTabItems.length; i++) {
			// nTab tells each Alarms activity which list to load: 0 care alarms, 1 care tasks.
			Intent intent = new Intent(mParent, Alarms.class);
			intent.putExtra("bOnLine", bOnLine);
			
			intent.putExtra("nTab", i); //0 -- Alarms
			
			tabHost.addTab(tabHost.newTabSpec(szTabItems[i]).setIndicator(szTabItems[i]).setContent(intent));
		}

		TabWidget tabWidget = tabHost.getTabWidget();

		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			// The tab height is the shorter screen side divided by 15, at least 50. On a 480×800
			// screen 480/15 = 32, raised to 50; on 1080×1920 it is 72.
			int scrWidth = mParent.getWindowManager().getDefaultDisplay().getWidth();
			int scrHeight = mParent.getWindowManager().getDefaultDisplay().getHeight();

			int nHeight = scrHeight / 15; 

			if (scrWidth < scrHeight)
				nHeight = scrWidth / 15;

			if (nHeight < 50)
				nHeight = 50;

			tabWidget.getChildAt(i).getLayoutParams().height = nHeight;

			TextView tv = (TextView)tabWidget.getChildAt(i).findViewById(android.R.id.title);
			// Two lines are reserved so every tab label keeps the same height.
			tv.setLines(2);
			tv.setMinLines(2);
		}

		// The saved index must be read here, because the loop below selects tabs and the listener
		// overwrites the stored value.
		int saveIndex = sph.getInt(SharedPreferencesHelper.ALARMS_TABS_INDEX); 

		// Selecting each tab from last to first starts every tab's activity and applies the
		// colours. It ends on tab 0 and saves 1 and then 0 along the way.
		for (int i = szTabItems.length - 1; i >= 0; i--) { 
			tabHost.setCurrentTab(i);
		}

		// An out-of-range stored value leaves tab 0 selected.
		if (saveIndex >= 0 && saveIndex < tabWidget.getChildCount()) {
			tabHost.setCurrentTab(saveIndex);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The tab activities go with the view whose tabs they fill.
		mlam.dispatchDestroy(mParent.isFinishing());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
