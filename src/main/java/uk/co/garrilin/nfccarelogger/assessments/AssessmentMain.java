/*
 * Hosts a two-page swipe view for the assessments menu: page 0 is the main menu fragment and page
 * 1 a help fragment built with a fixed help path. onCreate fills the title list first and then
 * attaches the inner adapter to the pager. The adapter reads that list for the page count and
 * titles, and stores the main fragment in mf when it creates it.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.HelpFragment;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class AssessmentMain extends LockingActivity {
	public AssessmentMainFragment mf;
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	public static String userName;
    ViewPager mViewPager;
	HelpPageAdapter adapter;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.fragment);
	        
			this.fragments.add(AssessmentMainFragment.class.getName()); 
			fragments.add(HelpFragment.class.getName()); 
			// Titles must be added in the same order that getItem builds pages, since getCount and
			// getPageTitle both index this list.
			fragmentTitle.add("Main");
			fragmentTitle.add("Help");
		
				
		    mViewPager = (ViewPager) findViewById(R.id.pager);
		    adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		  
		  
		    // Set the adapter that will create the individual fragments on demand
		    mViewPager.setAdapter(adapter);
	 }
	 
	 /**
	  * Wraps the help path in a one-entry argument bundle under the key HelpPath, which the help
	  * fragment receives as its arguments.
	  */
	 public static final HelpFragment newInstance(String szPath) {
	        HelpFragment fragment = new HelpFragment();
	        Bundle bdl = new Bundle(1);
	        bdl.putString("HelpPath", szPath);
	        fragment.setArguments(bdl);
	        
	        return fragment;
	    }
	 public class HelpPageAdapter extends FragmentPagerAdapter {
			  public List<String> fragmentsA;  
			  AssessmentMain mParent;
			  public HelpPageAdapter(FragmentManager fm, AssessmentMain parent) {
			    super(fm);
			    this.fragmentsA = parent.fragmentTitle;
			    this.mParent = parent;

			  }
			  @Override
			  public Fragment getItem(int i) {
				Fragment fragment = null;
				switch(i) {
		    		case 0:
					    fragment = new AssessmentMainFragment();
					    // Set only when position 0 is built, so the activity keeps a handle to the
					    // main page the pager created.
					    mParent.mf = (AssessmentMainFragment) fragment;
						break;
		    		case 1:
		    			fragment = AssessmentMain.newInstance("http://www.vendor.example/nfccarelogger/nfccl_assessments.html");
						break;
			    }
				return fragment;
					    
			  }

			  @Override
			  public CharSequence getPageTitle(int position) {
			    // The modulo keeps the index inside the list; for example, position 1 with two
			    // titles gives index 1, shown as HELP.
			    return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
			  }
			  
			  @Override
			  public int getCount() {
			    return mParent.fragmentTitle.size();
			  }
			  @Override
			  public int getItemPosition(Object object){
				  // Always recreate pages when the data set changes
				  return PagerAdapter.POSITION_NONE;
			   
			  }
			}
	 

}
