/*
 * Shows a two-page ViewPager: page 0 is an AssessmentsListFragment and page 1 is a HelpFragment
 * opened on a help page address. onCreate fills the title list before creating the adapter, and
 * the adapter takes the page count and page titles from that list.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.HelpFragment;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class AssessmentsList extends LockingActivity{
	public AssessmentsListFragment mf;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.fragment);
      
		// These lists must be filled before setAdapter, because getCount reads the fragmentTitle
		// size.
		fragments.add(AssessmentsListFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
	    mViewPager = (ViewPager)findViewById(R.id.pager);    
	    adapter  = new HelpPageAdapter(getSupportFragmentManager(),this);
	    mViewPager.setAdapter(adapter);
   }
		
	ViewPager mViewPager; 
	static HelpPageAdapter adapter;
	public List<String> fragments = new Vector<String>();  
	public List<String> fragmentTitle = new ArrayList<String>();  

	/**
	 * The path is passed as the fragment argument under the key "HelpPath".
	 */
	public static final HelpFragment newInstance(String szPath)  
	{  
		HelpFragment fragment = new HelpFragment ();  
		Bundle bdl = new Bundle(1);  
		bdl.putString("HelpPath", szPath);
		fragment.setArguments(bdl);  
		return fragment;  
	} 

	public class HelpPageAdapter extends FragmentPagerAdapter {   
		public List<String> fragmentsA;    
		AssessmentsList mParent;
		public HelpPageAdapter(FragmentManager fm,AssessmentsList parent) {   
			super(fm);  
			fragmentsA = parent.fragmentTitle;  
			mParent = parent;
		} 
		@Override   
		public int getItemPosition(Object object) {   
			// POSITION_NONE makes the pager drop and rebuild its pages on every
			// notifyDataSetChanged.
			return POSITION_NONE;  
		}  
		@Override   
		public Fragment getItem(int position) { 
			Fragment fragment = null;
			if(position == 0)
			{
				fragment = new AssessmentsListFragment();
				// Keeps a reference to the list fragment so the activity can reach it through mf.
				mParent.mf = (AssessmentsListFragment)fragment;
			}
			else if(position == 1)
		    {
		    	fragment = newInstance("http://www.carehelp.example/nfccarelogger/nfccl_riskassessments.html");
		    }
			
			// Returns null for any position other than 0 or 1.
			return fragment;   
		}
		@Override 
		public CharSequence getPageTitle(int position) {   
			// The modulo keeps the index within the list, and "Main" is shown as "MAIN".
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();   
		}
		@Override  
		public int getCount() {   
			return mParent.fragmentTitle.size();  
		}  
	} 
}
