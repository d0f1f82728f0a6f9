/*
 * Activity showing a two-page pager, a LocateFragment and a help page, built the same way as the
 * other screens. Its static fields are shared across the app: TagData and RelTagData start as No
 * tag remembered, and Home's back key resets TagData to that text.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Locate extends FragmentActivity
{
	static public String TagData = "No tag remembered";
	static public String RelTagData = "No tag remembered";
	public static Home m_hm = null;
	static int nMode = 0;
	static int nRelativeDirection = 0;
	ViewPager mViewPager;
	public LocateFragment mf;
	
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	/**
	 * Static, so it is shared by all Locate instances; each onCreate replaces it with its own
	 * adapter.
	 */
	static HelpPageAdapter adapter;
   
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);
 
        // Titles must be added before setAdapter, which reads their count.
        fragments.add(LocateFragment.class.getName());
        fragments.add(HelpFragment.class.getName());
        fragmentTitle.add("Main");
        fragmentTitle.add("Help");
        
        mViewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(adapter);
    }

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
        Locate mParent;
 
        public HelpPageAdapter(FragmentManager fm, Locate parent) 
        {
            super(fm);
        	fragmentsA = parent.fragmentTitle;
            mParent = parent; 
        }

        @Override
        public Fragment getItem(int position) 
        {
            Fragment fragment = null;
            switch (position) 
            {
            case 0:
            	fragment = new LocateFragment();
            	// mf points at the page 0 fragment from here on; it is null before.
            	mParent.mf = (LocateFragment) fragment;
                break;
            case 1:
            	// Position 1 gets a HelpFragment carrying the help address; other positions get
            	// null.
            	fragment = Locate.newInstance("http://www.helpsite.example/nfccarelogger/nfccl_clockin.html");
                break;
            }
            return fragment;
        }
 
		@Override
		public CharSequence getPageTitle(int position) 
		{
			// Position 2 with two titles wraps to index 0, giving MAIN.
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
			// POSITION_NONE makes the pager rebuild its pages on every data change.
			return POSITION_NONE;
		}
    }
}
