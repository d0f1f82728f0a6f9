/*
 * Hosts a two-page swipe pager: page 0 is the relative login form and page 1 a help page loaded
 * from a fixed path. onCreate fills the title list before creating HelpPageAdapter, which takes
 * its page count and titles from that list, so that order matters.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RelativeLogin extends FragmentActivity {
	ViewPager mViewPager;
	static HelpPageAdapter adapter;
	public List<String> fragments = new Vector<String>();     
	public List<String> fragmentTitle = new ArrayList<String>();
	public RelativeLoginFragment mf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fragment);
	    
	    fragments.add(RelativeLoginFragment.class.getName());
	    fragments.add(HelpFragment.class.getName());

	    fragmentTitle.add("Main");
	    fragmentTitle.add("Help");

	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
	    mViewPager.setAdapter(adapter);
	}

	/**
	 * Packs the help path into the fragment's arguments under "HelpPath", which survive fragment
	 * re-creation.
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
		RelativeLogin mParent;

		public HelpPageAdapter(FragmentManager fm, RelativeLogin parent) {
	    	super(fm);
	    	fragmentsA = parent.fragmentTitle;
	    	mParent = parent;
	    }
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new RelativeLoginFragment();
				// Keeps a reference so the activity can reach the login page directly.
				mParent.mf = (RelativeLoginFragment) fragment;
				break;

			case 1:
				fragment = newInstance("http://www.vendor.example/nfccarelogger/nfccl_relativelogin.html");
				break;

			default:
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Generate title based on item position
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}
		
		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}
		
		/**
		 * Returning POSITION_NONE reports every page as moved when notifyDataSetChanged is called.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
