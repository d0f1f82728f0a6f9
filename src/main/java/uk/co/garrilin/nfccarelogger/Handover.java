/*
 * Hosts the handover screen in a ViewPager. onCreate registers one fragment class name and one
 * title, then attaches a HelpPageAdapter whose page count is the size of the title list. The pager
 * therefore asks only for position 0, which builds a HandoverFragment and stores it in mf.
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

public class Handover extends LockingActivity
{
	ViewPager mViewPager;
	/**
	 * Static, so it holds the adapter of the last Handover created.
	 */
	static HelpPageAdapter adapter;
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();

	public HandoverFragment mf;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		fragments.add(HandoverFragment.class.getName());

		fragmentTitle.add("Main");
		mViewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(adapter);
	}

	public class HelpPageAdapter extends FragmentPagerAdapter
	{
		public List<String> fragmentsA = null;
		Handover mParent;

		public HelpPageAdapter(FragmentManager fm, Handover parent)
		{
			super(fm);
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			switch (position)
			{
				case 1:
					fragment = Handover.newInstance("http://help.vendor.example/handover.html");
					break;
				case 0:
					fragment = new HandoverFragment();
					mParent.mf = (HandoverFragment) fragment;
					break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// The modulo keeps any position inside the title list, and titles are shown
			// upper-cased.
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount()
		{
			return mParent.fragmentTitle.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Reporting POSITION_NONE makes the pager treat every page as changed when
			// notifyDataSetChanged is called, so pages are rebuilt.
			return FragmentPagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Builds a HelpFragment that receives the given path in its arguments under the key HelpPath.
	 */
	public static final HelpFragment newInstance(String szPath)
	{
		HelpFragment fragment = new HelpFragment();
		Bundle bdl = new Bundle(1);

		bdl.putString("HelpPath", szPath);
		fragment.setArguments(bdl);
		return fragment;
	}
}
