/*
 * Shows the employees screen as a swipeable pager of two pages, "Main" (EmployeesFragment) and
 * "Help" (HelpFragment loaded from a help page address). HelpPageAdapter builds the pages by
 * position, and the fragmentTitle list decides both the page count and the titles. The adapter
 * also stores the created main fragment in mf so the activity can reach it.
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

public class Employees extends LockingActivity {

	ViewPager mViewPager;
	public List<String> fragments = new Vector<String>();
	/**
	 * The page count and titles come from this list, so its order must match the cases in getItem.
	 */
	public List<String> fragmentTitle = new ArrayList<String>();
	public EmployeesFragment mf;
	HelpPageAdapter adapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	       setContentView(R.layout.fragment);  
	       
	       fragments.add(EmployeesFragment.class.getName());
	       fragments.add(HelpFragment.class.getName());
	       
	       fragmentTitle.add("Main");
	       fragmentTitle.add("Help");
	       
	       mViewPager = (ViewPager) findViewById(R.id.pager);	 
	       adapter = new HelpPageAdapter(getSupportFragmentManager(),this);

	       mViewPager.setAdapter(adapter);
    } 

	/**
	 * Wraps the help page address in a one-entry Bundle under "HelpPath" as the new fragment's
	 * arguments.
	 */
	public static final HelpFragment newInstance(String szPath)
	{
		HelpFragment f = new HelpFragment();

		Bundle bdl = new Bundle(1);
		bdl.putString("HelpPath", szPath);
		f.setArguments(bdl);

		return f;
	}
	
	public class HelpPageAdapter extends FragmentPagerAdapter {
		
		public List<String> fragmentsA;
		Employees mParent;
		
		public HelpPageAdapter(FragmentManager fm,Employees parent) {
			super(fm);
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) 
			{
				case 0:
					fragment = new EmployeesFragment();
					// mf stays null until the pager first creates page 0, and is replaced each
					// time that page is rebuilt.
					mParent.mf = (EmployeesFragment) fragment;
					break;
				case 1:
					// Positions other than 0 and 1 get null.
					fragment = newInstance("http://www.vendor.example/help/employees.html");
					break;
			}
			return fragment;
		}
		
		@Override
	    public CharSequence getPageTitle(int position) {
	        // The modulo keeps the index within the title list; titles are shown upper-cased.
	        return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
	    }
		
		@Override
	    public int getCount() {
	        return mParent.fragmentTitle.size();
	    }		
	
		@Override
	    public int getItemPosition(Object object) {
        
	        // POSITION_NONE marks every page as changed, so a notifyDataSetChanged call drops and
	        // re-adds the pages instead of keeping their positions.
	        return POSITION_NONE;
	    }
}	
}
