/*
 * A list activity with two pager pages: the main DCMAssessmenListFragment and a help page.
 * onCreate adds the tab titles before it attaches the adapter, because the adapter takes its page
 * count and labels from those titles. The adapter records the main fragment it creates in mf, and
 * it builds the help page through newInstance with a fixed URL.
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

public class DCMAssessmenList extends LockingActivity 
{
	
	ViewPager mViewPager;
	HelpPageAdapter adapter;
	
	public List<String> fragments = new Vector<String>(); // hold fragment class names
	public List<String> fragmentTitle = new ArrayList<String>(); // hold page titles (displayed in tabs)
	
	/**
	 * Set by the adapter only when page 0 is created, so it is null before the pager has asked for
	 * that page.
	 */
	public DCMAssessmenListFragment mf = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		
		fragments.add(DCMAssessmenListFragment.class.getName());
		fragments.add(HelpFragment.class.getName());

		
		// The index of each title is the pager position that getItem maps to a fragment.
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");

		mViewPager = (ViewPager)findViewById(R.id.pager);		
		// Unlike the details activity, this adapter is an instance field, so each activity keeps
		// its own.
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
		// The Bundle has room for one entry, the path stored under the key "HelpPath".
		Bundle bdl = new Bundle(1);
		bdl.putString("HelpPath", szPath);
		f.setArguments(bdl);
		return f;
	}
	
	
	//get instance of Fragments base on pager position 
	public class HelpPageAdapter extends FragmentPagerAdapter 
	{
		public List<String> fragmentsA; // hold page titles passed in from outer class
		DCMAssessmenList mParent; // instance of DCMAssessmenList
		
		public HelpPageAdapter(FragmentManager fm,DCMAssessmenList parent) 
		{
			super(fm);
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}

		@Override
		public Fragment getItem(int position) 
		{
			Fragment fragment = null;
			// Any position other than 0 or 1 returns null. getCount, taken from the two titles,
			// keeps the pager from asking for one.
			switch(position)
			{
			case 0:
				fragment = new DCMAssessmenListFragment();
				mParent.mf = (DCMAssessmenListFragment)fragment;
				break;
			case 1:
				fragment = newInstance("http://www.vendor.example/nfccarelogger/nfccl_dementiacaremappingview.html");
				break;
			}		
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The position wraps by the list size and is upper-cased. For example, 1 gives "HELP".
			return mParent.fragmentTitle.get(position %  mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}
		
		  /**
		   * POSITION_NONE marks every page as no longer at its position, so notifyDataSetChanged
		   * removes it and sets it up again.
		   */
		  public int getItemPosition(Object object) { 
		      return POSITION_NONE; 
		  }
	}
}
