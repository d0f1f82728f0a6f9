/*
 * Hosts a two-page pager holding the medication view and a help page, with tab titles taken from
 * fragmentTitle. The inner adapter builds a fresh MedicationFragment at position 0 and records it
 * in the public mf field. At position 1 it builds a help fragment for a web page.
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

public class Medication extends LockingActivity {
	HelpPageAdapter adapter;
	ViewPager mViewPager;
	public MedicationFragment mf;
 	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		
		fragments.add(MedicationFragment.class.getName());
		fragments.add(HelpFragment.class.getName());

		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);
	}
	
	// change the html file for each instance
	public static final HelpFragment newInstance(String szPath)
	{
	    // Arguments set here survive the FragmentManager recreating the fragment, which fields set
	    // after construction would not.
	    HelpFragment f = new HelpFragment();
	    Bundle bdl = new Bundle(1);
	    bdl.putString("HelpPath", szPath);
	    f.setArguments(bdl);
	    return f;
	}
	
	public class HelpPageAdapter extends FragmentPagerAdapter {
		public List<String> fragmentsA;
		Medication mParent;
		public HelpPageAdapter(FragmentManager fm, Medication parent) {
			super(fm);
			// fragmentsA refers to the same list object as fragmentTitle, not a copy, so later
			// additions show up in both.
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position)
			{
			case 0:
				fragment = new MedicationFragment();
				mParent.mf = (MedicationFragment)fragment;
				break;
			case 1:
				fragment = Medication.newInstance("http://www.helpsite.example/nfccarelogger/nfccl_medications.html");
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the lookup inside the list; with two titles, position 3 maps to
			// index 1 and is shown as HELP.
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount() {
			return mParent.fragmentTitle.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as removed when notifyDataSetChanged
			// is called, so it rebuilds the fragments.
			return POSITION_NONE;
		}
	}
}
