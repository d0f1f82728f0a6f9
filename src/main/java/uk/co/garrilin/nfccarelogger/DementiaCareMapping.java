/*
 * Hosts a two-page ViewPager: page 0 is a DementiaCareMappingFragment and page 1 is a HelpFragment
 * given a help page address. The page count and titles come from fragmentTitle, which the adapter
 * reads from this activity. For that reason onCreate fills the lists before it sets the adapter.
 * getItem also stores the main fragment in mf so the activity can reach it.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class DementiaCareMapping extends LockingActivity {
	
	ViewPager                           mViewPager;
    HelpPageAdapter                     adapter;
	/**
	 * Fragment class names in page order, filled in onCreate alongside the titles.
	 */
	public List<String>                 fragments;
	public List<String>                 fragmentTitle;	

    public DementiaCareMappingFragment mf;	
	
    public DementiaCareMapping() {
        fragments      =  new Vector<String>();
		fragmentTitle  =  new ArrayList<String>();
		
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);
        
    	fragments.add(DementiaCareMappingFragment.class.getName());
    	fragments.add(HelpFragment.class.getName());
    	fragmentTitle.add("Main");
    	fragmentTitle.add("Help");
		mViewPager  =  (ViewPager) findViewById(R.id.pager);	

	    adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
	    mViewPager.setAdapter(adapter);
    }

    /**
     * Wraps the path in a one-entry Bundle under "HelpPath" as the new HelpFragment's arguments.
     */
    public static final HelpFragment newInstance(String szPath) {
    	HelpFragment    frag    =  new HelpFragment();
    	Bundle          bdl     =  new Bundle(1);
    	bdl.putString("HelpPath", szPath);
    	frag.setArguments(bdl);
    	return frag;
    }
    
    public class HelpPageAdapter extends FragmentPagerAdapter {
		public List<String>  fragmentsA;
		DementiaCareMapping  mParent = null;

	    public HelpPageAdapter(FragmentManager fm, DementiaCareMapping parent) {
	        super(fm);
	        fragmentsA  =  parent.fragmentTitle;
	        mParent     =  parent;
	    }
  
	    @Override
	    public Fragment getItem(int position) {
	    	Fragment    frag    =  null;
	        
	        switch(position) {
	        case 0:
	        	frag  =  new DementiaCareMappingFragment();
	        	// mf is set only when the pager creates page 0, so it stays null until then.
	        	mParent.mf           =  (DementiaCareMappingFragment) frag;
	        	
	    	    break;
	    	    
	        case 1:
	        	// Any position other than 0 or 1 leaves frag null.
	        	frag  =  newInstance("http://www.helppages.example/nfccarelogger/nfccl_dementiacaremapping.html");
	    	    break;
	       }
	    	return frag;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        // The modulo keeps the index in range, e.g. position 3 with two titles gives index 1,
	        // "HELP".
	        int idx = position % mParent.fragmentTitle.size();
	        
    		return mParent.fragmentTitle.get(idx).toUpperCase();

	    }

	    @Override
	    public int getCount() {
	        return mParent.fragmentTitle.size();
	    }
	    
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells ViewPager to treat every page as gone when notifyDataSetChanged
			// is called, so each page is removed and added again.
			int    iRC  =  POSITION_NONE;
			
			return iRC;
		}
	    
}



	
}
