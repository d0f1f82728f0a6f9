/*
 * Hosts AlarmsFragment in a ViewPager whose page count and titles come from fragmentTitle; with
 * only "Main" added, the pager has one page.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class Alarms extends LockingActivity {
	ViewPager mViewPager;
	/**
	 * Static, so it is replaced each time an Alarms activity is created.
	 */
	static HelpPageAdapter adapter;
	public AlarmsFragment mf;
	
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
	    setContentView(R.layout.fragment);
	    
	    fragments.add(AlarmsFragment.class.getName());
        fragmentTitle.add("Main");
 
        mViewPager = (ViewPager)findViewById(R.id.pager);
        adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(adapter);
        
    }
    
    public class HelpPageAdapter extends FragmentPagerAdapter {
    	public List<String> fragmentsA;
    	Alarms mParent;
    	
		public HelpPageAdapter(FragmentManager fm, Alarms parent) {
			super(fm);
			
			// Shares the activity's title list rather than copying it, so the two stay in step.
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}
 
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
	    	
	    	switch (position) {
	    	case 0:
	    		fragment = new AlarmsFragment();
	    		// Keeps a reference to the created page so the activity can reach it through mf.
	    		mParent.mf = (AlarmsFragment)fragment;
	    		break;
	    	case 1:
	    		// Reached only if a second title is added to fragmentTitle.
	    		fragment = newInstance("http://help.example/nfccarelogger/nfccl_alarms.html");
	    		break;
	    	};
	    	
	    	return fragment;
	    }
		
		@Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position within the title list.
            return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
        }
		
		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();

		}
		 
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild its pages whenever the adapter reports a
			// change.
			return POSITION_NONE;
		}
    	
    }
    
    /**
     * Passes the help page location to HelpFragment under the "HelpPath" argument.
     */
    public static final HelpFragment newInstance(String szPath)
	{
		HelpFragment fragment = new HelpFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString("HelpPath", szPath);
		fragment.setArguments(bdl);
		return(fragment);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  { 
        // Back calls setTimeOut() and closes the activity, returning true so the default back
        // handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {        
            setTimeOut();
            finish();
            return true; 
        }    
        return super.onKeyDown(keyCode, event); 
    }
    
   
}
