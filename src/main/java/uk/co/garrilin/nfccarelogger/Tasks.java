/*
 * Hosts a two-page swipe view for the task list: page 0 is TasksFragment and page 1 is a
 * HelpFragment built with a fixed help page path. fragmentTitle, filled in onCreate, is the only
 * source the adapter uses for the page count and the uppercase tab labels. Its two entries must
 * therefore exist before the adapter is attached. Creating page 0 also records that fragment in
 * mf.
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

public class Tasks extends LockingActivity {
	/**
	 * Static: each onCreate replaces it, so it refers to the adapter of the newest Tasks instance.
	 */
	static HelpPageAdapter adapter;
	ViewPager mViewPager; 
	public List<String> fragments ;
	public List<String> fragmentTitle;
	public TasksFragment mf;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	fragments = new Vector<String>();
	fragmentTitle = new ArrayList<String>();
    setContentView(R.layout.fragment);
	fragments.add(TasksFragment.class.getName());
	fragments.add(HelpFragment.class.getName());

	fragmentTitle.add("Main");
	fragmentTitle.add("Help");

    mViewPager = (ViewPager) findViewById(R.id.pager);
    adapter = new HelpPageAdapter(
            getSupportFragmentManager(),this);
    mViewPager.setAdapter(adapter);

  }
  
  public class HelpPageAdapter extends FragmentPagerAdapter {
	    public List<String> fragmentsA;
	    Tasks mParent;
	    public HelpPageAdapter(FragmentManager fm,Tasks parent) {
	        super(fm);
	        fragmentsA = parent.fragmentTitle;
	        mParent = parent;
	    }
	 
	    @Override
		public Fragment getItem(int position) {
	    	Fragment fragment = null;
	        switch (position) {
	        case 0:
	        	fragment = new TasksFragment();
	        	// mf is only set when the pager creates page 0, so it stays null until then.
	        	mParent.mf = (TasksFragment)fragment;
	        	break;
	        case 1:
	        	// Any position other than 0 or 1 would return null, but getCount limits positions
	        	// to the two titles.
	        	fragment = Tasks.newInstance("http://www.vendor.example/nfccarelogger/nfccl_tasks.html");
	        	break;
	        }
	 
	        return fragment;
	    }
	 
	    @Override
		public CharSequence getPageTitle(int position) {
	        // With two titles, position 0 yields "MAIN" and position 1 yields "HELP".
	        return mParent.fragmentTitle.get(position %  mParent.fragmentTitle.size()).toUpperCase();
	    }
	 
	    @Override
		public int getCount() {
	        return  mParent.fragmentTitle.size();
	    }
	    
	    @Override
		public int getItemPosition(Object object) {
	        // Every page is reported as gone on a data change, so the pager recreates pages
	        // instead of reusing them.
	        return FragmentPagerAdapter.POSITION_NONE;
	    }
	}
  /**
   * Puts the path under "HelpPath" in the arguments of a new HelpFragment.
   */
  public static final HelpFragment newInstance(String szPath)
  {
	  HelpFragment f = new HelpFragment();
      Bundle bdl = new Bundle(1);
      bdl.putString("HelpPath", szPath);
      f.setArguments(bdl);
      return f;
  }
}
