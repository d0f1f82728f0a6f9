/*
 * A two-page ViewPager for area selection: page 0 is an AreaFragment and page 1 a HelpFragment
 * pointed at the login help page. It works like the alarms pager, with the page count and
 * upper-case titles taken from fragmentTitle. The latest page-0 fragment is kept in mf.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Pages the area selection and its help page.
 * 
 */
public class Area extends FragmentActivity {
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	/**
	 * Static, so every instance shares one adapter field, and each onCreate replaces it.
	 */
	static HelpPageAdapter adapter;
    
	/**
	 * Assigned by the adapter whenever it builds page 0.
	 */
	public AreaFragment mf;
    
	ViewPager mViewPager;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
	    
		fragments.add(AreaFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
	    
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
	    
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Created after fragmentTitle is filled, because getCount reads that list as soon as the
		// adapter is set.
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);    	
	}
    
	/**
	 * Inner Class
	 */
	public class HelpPageAdapter extends FragmentPagerAdapter {
		public List<String> fragmentsA;
		Area mParent;
		
		public HelpPageAdapter(FragmentManager fm, Area parent) {
		    super(fm);
		        
		    // Holds the same list object as the parent's fragmentTitle, not a copy.
		    this.fragmentsA = parent.fragmentTitle;
		    mParent = parent;
		}
		
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
		    
			switch(i) 
			{
			    case 0:
			    {
			        fragment = new AreaFragment();
			            
			        // Replaced each time the framework asks for page 0 again.
			        mParent.mf = (AreaFragment) fragment;
			        break;
			    }
			    case 1:
			    {
			        fragment = newInstance("http://www.helpsite.example/nfccarelogger/nfccl_Login_help.html");
			        break;
			    }
			        
			    // Only positions 0 and 1 are requested while getCount is 2; any other position
			    // would yield null.
			    default:
			    break;
			}
		    
			return fragment;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the two titles; the title is shown upper-cased.
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}
		
		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page.
			return PagerAdapter.POSITION_NONE;
		}
	}
    
	/**
	 * Stores the address under "HelpPath", the key HelpFragment reads its page from.
	 */
	public static final HelpFragment newInstance(String szPath) {
		HelpFragment fragment = new HelpFragment();
		Bundle bdl = new Bundle(1);
	    
		bdl.putString("HelpPath", szPath);
		fragment.setArguments(bdl);
	    
		return fragment;
	}
}
