/*
 * Shows two swipeable pages, an AddMessageFragment at position 0 and a HelpFragment at position 1,
 * in a ViewPager. fragmentTitle sets both the page count and the tab titles, and the adapter
 * stores the AddMessageFragment it creates in mf so the activity can reach it.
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

public class AddMessage extends LockingActivity {

	HelpPageAdapter adapter;
	ViewPager mViewPager;
    public List<String> fragments = new Vector<String>();
    public List<String> fragmentTitle = new ArrayList<String>();
    /**
     * Stays null until the pager first creates page 0.
     */
    public AddMessageFragment mf;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
								
// Initialise the fragment for paging and make sure it's a string
			
		fragments.add(AddMessageFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
			
		mViewPager = (ViewPager)findViewById(R.id.pager);
		
		/*

		 * The {@link FragmentPagerAdapter} is a {@link PagerAdapter} implementation

		 * that keeps every loaded fragment in memory. If this becomes too memory

		 * intensive, it may be best to switch to a

		 * {@link android.support.v13.app.FragmentStatePagerAdapter}.

		 */		
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
		
		mViewPager.setAdapter(adapter);
	}
		
	/**
	 * Builds a HelpFragment whose one-entry argument bundle holds the page address under
	 * "HelpPath".
	 */
	public static final HelpFragment newInstance(String szPath) {
	HelpFragment fragment = new HelpFragment();
	Bundle bdl = new Bundle(1);
	bdl.putString("HelpPath", szPath);
	fragment.setArguments(bdl);
		
	return fragment;
	}
			
	public class HelpPageAdapter extends FragmentPagerAdapter {

		AddMessage mParent;
		
		public List<String> fragmentsA;

		public HelpPageAdapter(FragmentManager fm, AddMessage parent) {

			super(fm);

			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}
		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 return null; getCount keeps positions within the two
			// titles.
			Fragment fragment = null;
			switch(position) {
				case 0:
					fragment = new AddMessageFragment(); 
					mParent.mf = (AddMessageFragment)fragment;
					break;
				case 1:
					fragment = AddMessage.newInstance("http://help.example/nfccarelogger/nfccl_createmessage.html");
					break;
			}
			
			return fragment;
		}

		 @Override

	     public CharSequence getPageTitle(int position) {

	         // The modulo keeps the index inside the title list, and titles are shown upper case,
	         // e.g. "MAIN".
	         return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();

	     }
		
		@Override
		public int getCount() {

			return mParent.fragmentTitle.size();
		}
			
		@Override

        public int getItemPosition(Object object)

        {

            // Reports every page as no longer present, so after notifyDataSetChanged the pager
            // removes its pages and adds them again.
            return POSITION_NONE;

        }

	}
}
