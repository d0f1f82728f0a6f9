/*
 * Hosts a two-page ViewPager: an EvaluationsFragment as the main page and a HelpFragment as the
 * help page. The fragmentTitle list sets both the page count and the tab titles. The adapter
 * records the main page in mf, both when it creates that page and when it hands one out again.
 * onKeyDown relies on mf to pass the first Back press to that page instead of closing the
 * activity.
 */
package uk.co.garrilin.nfccarelogger;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class Evaluations extends LockingActivity {

	ViewPager mViewPager;
	HelpPageAdapter adapter;
	public EvaluationsFragment mf;
	public List<String> fragments = new Vector<String>();
	/**
	 * The adapter reads page count and titles from this list, so its order must match the cases in
	 * getItem.
	 */
	public List<String> fragmentTitle = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		
		//set viewPager's fragments
		fragments.add(EvaluationsFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
		mViewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);
	}
	
	/**
	 * Puts the path under "HelpPath" in the fragment arguments, which Android keeps when the
	 * fragment is recreated.
	 */
	public final static HelpFragment newInstance(String szPath)
    {
		
		HelpFragment f = new HelpFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString("HelpPath", szPath);
        f.setArguments(bdl);
        return f;
    }
	
	public class HelpPageAdapter extends FragmentPagerAdapter {
		
		public List<String> fragmentsA;
		Evaluations mParent;

		public HelpPageAdapter(FragmentManager fm,Evaluations parent) {
			super(fm);
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment = null;

			// Position 0 is the main evaluations page and position 1 is the help page; any other
			// position returns null.
			switch (pos) {
			case 0:
				fragment = new EvaluationsFragment();
				// mf is set when the pager creates page 0 (and in instantiateItem), and onKeyDown
				// depends on it.
				mParent.mf = (EvaluationsFragment) fragment;
				break;
			case 1:
				fragment = Evaluations.newInstance("http://www.help.example/help/nfccl_evaluations.html");	
				break;
			default:
				break;
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			Object fragment = super.instantiateItem(container, pos);
			// A page restored after the activity is recreated is handed out here without getItem.
			if (pos == 0)
				mParent.mf = (EvaluationsFragment) fragment;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the list; titles are shown in upper case, for
			// example "MAIN".
			return mParent.fragmentTitle.get(position
					% mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page whenever the adapter is
			// notified of a change.
			return POSITION_NONE;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	   
	}   
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press goes to the main page's checkChanged(true) and is consumed, so the
		// activity does not close here. Repeats from a held key fall through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			mf.checkChanged(true);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
