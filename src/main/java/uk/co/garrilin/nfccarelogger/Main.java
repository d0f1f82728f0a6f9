/*
 * Hosts the screen shown after login: a ViewPager with a main page and a help page. The
 * fragmentTitle list drives both the page count and the upper-cased tab titles. HelpPageAdapter
 * creates MainFragment at position 0 and keeps a reference in mf, and at position 1 it creates a
 * HelpFragment through newInstance with its help address. The back key calls setTimeOut and then
 * finishes the activity.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class Main extends LockingActivity {
    ViewPager  mViewPager;  
    static HelpPageAdapter adapter;
    /**
     * Fragment class names in page order.
     */
    public List<String> fragments = new Vector<String>();
    public List<String> fragmentTitle = new ArrayList<String>();
    public MainFragment mf;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);
        
        fragments.add(MainFragment.class.getName());
        fragments.add(HelpFragment.class.getName());
        fragmentTitle.add("Main");
        fragmentTitle.add("Help");
 
        
        this.mViewPager = (ViewPager) findViewById(R.id.pager); 
        adapter = new HelpPageAdapter(getSupportFragmentManager(), this);

        mViewPager.setAdapter(adapter);
        // Resets the remembered tag text each time the activity is created.
        Locate.TagData = "No tag remembered";
    }
    
    
  public class HelpPageAdapter extends FragmentPagerAdapter {
      public List<String> fragmentsA;
      Main mParent;
    	
        public HelpPageAdapter(FragmentManager fm, Main parent) {
            super(fm);
            fragmentsA = parent.fragmentTitle;
            mParent = parent;
        }
 
        @Override
        public Fragment getItem(int position) {
 
        	Fragment fragment = null;
        	
            // Positions other than 0 and 1 return null; getCount keeps requests within those two
            // positions.
            switch (position) {
            case 0:
                fragment = new MainFragment();
                mParent.mf = (MainFragment) fragment;
                break;
            case 1:
                fragment = Main.newInstance("http://help.example/nfccarelogger/nfccl_main_help.html");
                break;
            }
 
            return fragment;
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the list: position 3 with two titles gives "HELP".
            return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size())
                    .toUpperCase();
        }
 
 
        @Override
		public int getItemPosition(Object object) {
			// Reports every item as changed, so notifyDataSetChanged rebuilds the pages instead of
			// keeping the current ones.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
        public int getCount() {
            return mParent.fragmentTitle.size();
        }
    }


	/**
	 * Passes the help address to the fragment as the "HelpPath" argument.
	 */
	public static final HelpFragment newInstance(String szPath)
	{
		HelpFragment f = new HelpFragment();

		Bundle bdl = new Bundle(1);

		bdl.putString("HelpPath", szPath);
		
		f.setArguments(bdl);

		return f;
	}


	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls setTimeOut and then finishes, and returns true so the base class does not
		// handle the key again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setTimeOut();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
