/*
 * Hosts a two-page ViewPager. Page 0 is a new RelativeNotesFragment, whose instance is kept in mf,
 * and page 1 is a HelpFragment for this screen's help page. The page titles and the page count
 * both come from fragmentTitle, so that list is filled before the adapter is set.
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

/**
 * Pager holding the relative's notes page and its help page.
 */

public class RelativeNotes extends LockingActivity {

	ViewPager mViewPager;

	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();

	static HelpPageAdapter adapter;

	public RelativeNotesFragment mf;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment);

		fragments.add(RelativeNotesFragment.class.getName());
		fragments.add(HelpFragment.class.getName());

		fragmentTitle.add("Main");
		fragmentTitle.add("Help");

		mViewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);

		// Resets the shared Locate.TagData text each time this screen is created.
		Locate.TagData = "No tag remembered";
	}

	/**
	 * Builds a HelpFragment whose arguments carry the page path under "HelpPath".
	 */
	public static final HelpFragment newInstance(String szPath) {
		HelpFragment f = new HelpFragment();
		/* Pass the help page path into an argument. */
		Bundle bdl = new Bundle(1);
		bdl.putString("HelpPath", szPath);
		f.setArguments(bdl);

		return f;
	}

	public class HelpPageAdapter extends FragmentPagerAdapter {
		public List<String> fragmentsA;

		RelativeNotes mParent;

		public HelpPageAdapter(FragmentManager fm, RelativeNotes parent) {
			super(fm);
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;
			switch (position) {
			case 0: // main home
				fragment = new RelativeNotesFragment();
				// Keeps a handle to the main page so the activity can reach it.
				mParent.mf = (RelativeNotesFragment) fragment;
				break;
			case 1: // help
				fragment = RelativeNotes
						.newInstance("http://www.help.example/app/nfccl_relativeloginout.html");
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside fragmentTitle; with two titles, position 3 maps to
			// index 1 and gives "HELP".
			return mParent.fragmentTitle.get(position
					% mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed and rebuild it whenever
			// the adapter reports a data change.
			return POSITION_NONE;
		}
	}
}
