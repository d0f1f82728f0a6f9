/*
 * An activity that shows two swipeable pages, a main details page and a help page, through a
 * ViewPager. onCreate fills the title list first and only then builds the adapter, because the
 * adapter reads that list for its page count and tab labels. When the pager asks for page 0, the
 * adapter creates a DCMAssessmenDetailsFragment and stores it in mf on the activity. Page 1 is a
 * HelpFragment built by newInstance with a help URL.
 */
package uk.co.garrilin.nfccarelogger.dcm;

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

public class DCMAssessmenDetails extends LockingActivity 
{
	
	ViewPager mViewPager;

	/**
	 * Static, so the field holds the adapter of whichever instance of this activity ran onCreate
	 * last.
	 */
	static HelpPageAdapter adapter;
	
	public List<String> fragments = new Vector<String>(); // hold fragment class names
	public List<String> fragmentTitle = new ArrayList<String>(); // hold page titles (displayed in tabs)
	
	/**
	 * Null until the pager first asks the adapter for page 0, which sets it.
	 */
	public DCMAssessmenDetailsFragment mf = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		
		fragments.add(DCMAssessmenDetailsFragment.class.getName());
		fragments.add(HelpFragment.class.getName());

		
		// The order of the titles must match the positions handled in getItem: 0 is the main page
		// and 1 is help.
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");

		mViewPager = (ViewPager)findViewById(R.id.pager);
		
		// The adapter keeps a reference to this activity, so later changes to fragmentTitle change
		// its page count and labels.
		adapter = new HelpPageAdapter(getSupportFragmentManager(),this);
	
		mViewPager.setAdapter(adapter);	
	}

	
	
	
	/**
	 * Factory method for a help fragment showing the given page.
	 * 
	 * @param szPath
	 */
	public static final HelpFragment newInstance(String szPath)
	{
		HelpFragment f = new HelpFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString("HelpPath", szPath);
		f.setArguments(bdl);
		return f;
	}
	
	
	//get instance of Fragments base on pager position 
	public class HelpPageAdapter extends FragmentPagerAdapter 
	{
		public List<String> fragmentsA; // hold page titles passed in from outer class
		DCMAssessmenDetails mParent; // instance of DCMAssessmenDetails
		
		public HelpPageAdapter(FragmentManager fm,DCMAssessmenDetails parent) 
		{
			super(fm);
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}

		@Override
		public Fragment getItem(int position) 
		{
			Fragment fragment = null;
			// Positions other than 0 and 1 give null. With two titles, getCount keeps the pager
			// within 0 and 1.
			switch(position)
			{
			case 0:
				fragment = new DCMAssessmenDetailsFragment();
				mParent.mf = (DCMAssessmenDetailsFragment)fragment;
				break;
			case 1:
				fragment = newInstance("http://www.vendor.example/nfccarelogger/nfccl_dementiacaremappingdata.html");
				break;
			}		
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the list. For example, position 2 with two titles
			// reads index 0 and gives "MAIN".
			return mParent.fragmentTitle.get(position %  mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}
		
		  /**
		   * Returning POSITION_NONE makes the pager treat every current page as moved when
		   * notifyDataSetChanged is called.
		   */
		  public int getItemPosition(Object object) { 
		      return POSITION_NONE; 
		  }
	}
}
