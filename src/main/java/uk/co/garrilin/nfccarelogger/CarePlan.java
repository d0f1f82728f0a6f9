/*
 * Hosts a two-page swipeable screen: a care plan page and a help page that loads a fixed help
 * address. onCreate fills the class-name and title lists, then gives the ViewPager a
 * HelpPageAdapter. The adapter takes its page count and titles from fragmentTitle, creates each
 * page on demand, and records the care plan page in mf so the activity can reach it.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class CarePlan extends LockingActivity {

	ViewPager mViewPager;
	HelpPageAdapter adapter;
	public CarePlanFragment mf;

	/**
	 * Class names of the pages in page order; the adapter does not read this list.
	 */
	public List<String> fragments = new Vector<String>();

	public List<String> fragmentTitle = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);

		// Both lists must be filled before setAdapter, because the adapter's page count is
		// fragmentTitle.size().
		fragments.add(CarePlanFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");

		// Get ViewPager from layout
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Set Adapter PagerAdapter and glue it together
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);

	}

	/**
	 * Creates a help fragment that shows the given page.
	 * 
	 */
	public static final HelpFragment newInstance(String szPath) {
		HelpFragment fragment = new HelpFragment();

		Bundle bdl = new Bundle(1);

		// The help address is stored under the key "HelpPath".
		bdl.putString("HelpPath", szPath);

		fragment.setArguments(bdl);

		return fragment;
	}

	public class HelpPageAdapter extends FragmentPagerAdapter {
		CarePlan mParent;
		public List<String> fragmentsA;

		public HelpPageAdapter(FragmentManager fm, CarePlan parent) {
			super(fm);
			// Holds the same list object as parent.fragmentTitle, so later changes to it show
			// through.
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Positions other than 0 and 1 return null; getCount limits the pager to the two
			// titles.
			switch (position) {

			case 0:
				fragment = new CarePlanFragment();
				// mf is set only when the pager asks for page 0, so it stays null until then and
				// points to the newest instance if the page is created again.
				mParent.mf = (CarePlanFragment) fragment;
				break;
			case 1:
				fragment = CarePlan
						.newInstance("http://www.help-pages.example/nfccarelogger/nfccl_careplans.html");
				break;

			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the list, e.g. position 3 with 2 titles gives
			// index 1, "HELP".
			return mParent.fragmentTitle.get(position
					% mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}

		/**
		 * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged and
		 * recreate it.
		 */
		@Override
		public int getItemPosition(Object object) {
			// refresh all fragments when data set changed
			return PagerAdapter.POSITION_NONE;
		}
	}

}
