/*
 * A two-page ViewPager for the alarms screen: page 0 is an AlarmsTabsFragment holding the alarm
 * tabs, and page 1 is a HelpFragment built by newInstance with the alarms help address. The
 * adapter reads fragmentTitle for both the page count and the page titles. It stores each page-0
 * fragment it creates in mf, so the activity can reach the current main page.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

/**
 * Pages the alarm tabs and their help page.
 * 
 */
public class AlarmsTabs extends LockingActivity implements TabHost.TabContentFactory {
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	/**
	 * Static, so it is shared across instances and replaced by each onCreate.
	 */
	static HelpPageAdapter adapter;
	    
	/**
	 * Set by the adapter whenever it creates page 0.
	 */
	public AlarmsTabsFragment mf;
	    
	ViewPager mViewPager;
	    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		    
		fragments.add(AlarmsTabsFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
		    
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
		    
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// fragmentTitle must be filled before this line, because getCount reads it as soon as the
		// adapter is set.
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);    	
	}
	    
	public class HelpPageAdapter extends FragmentPagerAdapter {
		public List<String> fragmentsA;
		AlarmsTabs mParent;
			
		public HelpPageAdapter(FragmentManager fm, AlarmsTabs parent) {
		    super(fm);
		        
		    // Keeps a reference to the parent's title list itself, so later changes to that list
		    // show here.
		    this.fragmentsA = parent.fragmentTitle;
		    mParent = parent;
		}
			
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			    
			switch(i) 
			{
			    case 0:
			    {
			        fragment = new AlarmsTabsFragment();
			            
			        // Replaced each time the framework asks for page 0 again.
			        mParent.mf = (AlarmsTabsFragment) fragment;
			        break;
			    }
			    case 1:
			    {
			        fragment = newInstance("http://www.helpsite.example/nfccarelogger/nfccl_alarms.html");
			        break;
			    }
			        
			    // Positions beyond 1 return null; getCount is 2, so only 0 and 1 are requested.
			    default:
			    break;
			}
			    
			return fragment;
		}
			
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo wraps the position into the list, and titles show in upper case, e.g.
			// "MAIN" and "HELP".
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}
			
		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}
			
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds all
			// pages.
			return PagerAdapter.POSITION_NONE;
		}
	}
	    
	@Override
	public View createTabContent(String tag) {
		TextView tv = new TextView(this);
		    
		tv.setText("No Data");    	  
		setTitle(getTitle() + tag);
		    
		return tv;
	}
	    
	/**
	 * Puts the address under the "HelpPath" key, the argument HelpFragment reads.
	 */
	public static final HelpFragment newInstance(String szPath) {
		HelpFragment fragment = new HelpFragment();
		Bundle bdl = new Bundle(1);
		    
		bdl.putString("HelpPath", szPath);
		fragment.setArguments(bdl);
		    
		return fragment;
	}
}
