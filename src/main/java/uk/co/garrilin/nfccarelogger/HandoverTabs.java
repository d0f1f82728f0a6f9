/*
 * Hosts a two-page swipe pager: page 0 is a HandoverTabsFragment and page 1 a HelpFragment that
 * loads a fixed help page. onCreate fills fragmentTitle first, then attaches HelpPageAdapter. The
 * adapter reads that list for the page count and labels, and stores the page 0 fragment it builds
 * in mf.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class HandoverTabs extends LockingActivity implements TabHost.TabContentFactory 
{
	ViewPager mViewPager;
	/**
	 * Set by the adapter when it builds page 0; null until the pager asks for that page.
	 */
	public HandoverTabsFragment mf;
	
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	HelpPageAdapter adapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);
 
        this.fragments.add(HandoverTabsFragment.class.getName());
        this.fragments.add(HelpFragment.class.getName());
        // These titles must be in place before setAdapter below, since getCount and getPageTitle
        // read this list.
        this.fragmentTitle.add("Main");
        this.fragmentTitle.add("Help");
        
        this.mViewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
        this.mViewPager.setAdapter(adapter);
    }

    /**
     * Returns a placeholder view and appends the tag to the window title on every call, so a title
     * of Handover and a tag of Falls gives HandoverFalls.
     */
    @Override
    public View createTabContent(String tag) 
    {
		final TextView tv = new TextView(this);
		tv.setText("No Data");
		setTitle(getTitle() + tag);
		return tv;
	}
    
    /**
     * Stores the path under HelpPath, the key HelpFragment reads in onCreateView.
     */
    public static final HelpFragment newInstance(String szPath)
    {
    	HelpFragment fragment = new HelpFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString("HelpPath", szPath);
        fragment.setArguments(bdl);
        return fragment;
    }
        
    public class HelpPageAdapter extends FragmentPagerAdapter 
    {
        public List<String> fragmentsA;
        HandoverTabs mParent;
 
        public HelpPageAdapter(FragmentManager fm, HandoverTabs parent) 
        {
            super(fm);
            fragmentsA = parent.fragmentTitle;
            mParent = parent; 
        }

        @Override
        public Fragment getItem(int position) 
        {
            Fragment fragment = null;
            // Only positions 0 and 1 build a page; any other position returns null, which a
            // getCount of 2 keeps from being asked for.
            switch (position) 
            {
                case 0:
                	fragment = new HandoverTabsFragment();
                	mParent.mf = (HandoverTabsFragment) fragment;
                    break;
                case 1:
                	fragment = HandoverTabs.newInstance("http://www.helpsite.example/nfccarelogger/nfccl_handover.html");
                    break;
            }
            return fragment;
        }
 
		@Override
		public CharSequence getPageTitle(int position)
		{
			// The modulo keeps the index in range: position 3 with two titles reads index 1,
			// giving HELP.
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount()
		{
			return mParent.fragmentTitle.size();
		}
 
		@Override
		public int getItemPosition(Object object) 
		{
			// POSITION_NONE makes the pager drop and rebuild every page when the adapter reports a
			// data change.
			return POSITION_NONE;
		}
    }
}
