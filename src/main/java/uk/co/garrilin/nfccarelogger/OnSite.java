/*
 * Hosts a two-page ViewPager: page 0 is a new OnSiteFragment and page 1 is a HelpFragment given a
 * help page path. The page titles list drives both the page count and the uppercased tab titles.
 * When the adapter creates the main page, it stores that fragment in mf so the activity can reach
 * it.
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

public class OnSite extends LockingActivity{
	
		ViewPager mViewPager;
		public OnSiteFragment mf;
		public List <String> fragments = new Vector<String>();
		public List <String> fragmentTitle = new ArrayList<String>();
		/**
		 * Static, so it holds the adapter from the most recent onCreate.
		 */
		static HelpPageAdapter adapter;
		
		@Override
		public void onCreate(Bundle savedInstanceState)	{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.fragment);
			

			fragments.add(OnSiteFragment.class.getName());
			fragments.add(HelpFragment.class.getName());
			fragmentTitle.add("Main");
			fragmentTitle.add("Help");

			mViewPager = (ViewPager) findViewById(R.id.pager);
			adapter = new HelpPageAdapter(this.getSupportFragmentManager(),this);
		    mViewPager.setAdapter(adapter);
		}
		
		
		/**
		 * Builds a HelpFragment whose arguments Bundle holds only the "HelpPath" string.
		 */
		public static final HelpFragment newInstance(String szPath)	{
			
			final HelpFragment fragment = new HelpFragment();
			  final Bundle bdl = new Bundle(1);
			  bdl.putString("HelpPath", szPath);
			  fragment.setArguments(bdl);
			  return fragment;
		}

		
		public class HelpPageAdapter extends FragmentPagerAdapter	{
			public List <String> fragmentsA;
			OnSite mParent;
			public HelpPageAdapter(FragmentManager fm, OnSite parent){
				super(fm);
				fragmentsA = parent.fragmentTitle;
				mParent = parent;
			}
			@Override
			public Fragment getItem (int position){
				Fragment fragment = null;
				switch(position){
					case 0: 
						fragment = new OnSiteFragment();
						// Records the main page so code holding the activity can call into it
						// through mf.
						mParent.mf = (OnSiteFragment)fragment;
						break;
					case 1:
						fragment = newInstance("http://www.helppages.example/nfccarelogger/nfccl_onsite.html");
						break;
				}
				return fragment;
			}
			@Override
			public CharSequence getPageTitle(int position) {
				// The modulo keeps any position within the title list; with two titles, position 3
				// gives "HELP".
				return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();	
			}
			@Override
			public int getCount() {
				return mParent.fragmentTitle.size();
			}
			@Override
			public int getItemPosition(Object object)
			{
			   // Returning POSITION_NONE makes the ViewPager treat every page as changed whenever
			   // notifyDataSetChanged is called.
			   return POSITION_NONE;
			}
		}
		
}
