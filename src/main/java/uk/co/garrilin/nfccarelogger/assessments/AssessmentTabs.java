/*
 * Hosts the risk assessment data screen as a two-page pager, with a main fragment at position 0
 * and a help fragment at position 1, set up the same way as the assessments menu host. It also
 * holds static state: an evaluation id, problem text, client risk items and a map of assessment
 * objects keyed by string. That state outlives any one instance and is shared by every instance in
 * the process. As a tab content factory, it yields a plain placeholder text view.
 */
package uk.co.garrilin.nfccarelogger.assessments;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.HelpFragment;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.AssessmentObject;

public class AssessmentTabs extends LockingActivity implements TabHost.TabContentFactory {
	public AssessmentTabsFragment mf;
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
    ViewPager mViewPager;
	/**
	 * Static, so the adapter from the most recently created instance replaces any earlier one.
	 */
	static HelpPageAdapter adapter;
	public static Integer nEvalID = 0;
	public static String szProblem = "";
	public static String[][] szRiskItemsClient;
	/**
	 * Static and created once, so entries stay across activity instances until they are removed.
	 */
	public static Map<String, AssessmentObject> saveAssessmentObjectMap = new HashMap<String, AssessmentObject>();
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.fragment);
	        
			this.fragments.add(AssessmentTabsFragment.class.getName()); 
			fragments.add(HelpFragment.class.getName()); 
			fragmentTitle.add("Main");
			fragmentTitle.add("Help");
		
				
		    mViewPager = (ViewPager) findViewById(R.id.pager);
		    adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		  
		  
		    // Set the adapter that will create the individual fragments on demand
		    mViewPager.setAdapter(adapter);
	 }
	 
	 @Override
		public View createTabContent(String tag) {
	    	TextView tv = new TextView(this);
	    	tv.setText("No Data");
	    	// Appends the tag to the current title on each call; a title of Data with tag A gives
	    	// DataA, and a second call gives DataAA.
	    	setTitle(getTitle() + tag);
	    	return tv;
	    }
	 
	 public static final HelpFragment newInstance(String szPath) {
	        HelpFragment fragment = new HelpFragment();
	        Bundle bdl = new Bundle(1);
	        bdl.putString("HelpPath", szPath);
	        fragment.setArguments(bdl);
	        
	        return fragment;
	    }
	 public class HelpPageAdapter extends FragmentPagerAdapter {
			  public List<String> fragmentsA;  
			  AssessmentTabs mParent;
			  public HelpPageAdapter(FragmentManager fm, AssessmentTabs parent) {
			    super(fm);
			    this.fragmentsA = parent.fragmentTitle;
			    this.mParent = parent;

			  }
			  @Override
			  public Fragment getItem(int i) {
				Fragment fragment = null;
				switch(i) {
		    		case 0:
					    fragment = new AssessmentTabsFragment();
					    // Set only when position 0 is built, giving the activity a handle to the
					    // main page the pager created.
					    mParent.mf = (AssessmentTabsFragment) fragment;
						break;
		    		case 1:
		    			fragment = AssessmentTabs.newInstance("http://www.vendor.example/nfccarelogger/nfccl_riskassessmentsdata.html");
						break;
			    }
				return fragment;
					    
			  }

			  @Override
			  public CharSequence getPageTitle(int position) {
			    return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
			  }
			  
			  @Override
			  public int getCount() {
			    // onCreate adds two titles, so the pager asks getItem only for positions 0 and 1.
			    return mParent.fragmentTitle.size();
			  }
			  @Override
			  public int getItemPosition(Object object){
				  // Always recreate pages when the data set changes
				  return PagerAdapter.POSITION_NONE;
				  
			  }
			}
}
