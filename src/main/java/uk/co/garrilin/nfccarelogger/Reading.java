/*
 * Hosts a two-page ViewPager: a Main page with ReadingFragment and a Help page showing a help
 * document. onCreate fills fragmentTitle before it builds HelpPageAdapter, which reads those
 * titles for its page count and labels. The adapter's getItem builds the pages and stores the
 * ReadingFragment in mf so the activity can reach it.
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

public class Reading extends LockingActivity {
	
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	ViewPager mViewPager;
	HelpPageAdapter adapter;
	public ReadingFragment mf;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		 
		fragments.add(ReadingFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
		mViewPager = (ViewPager)super.findViewById(R.id.pager);
		adapter = new HelpPageAdapter(super.getSupportFragmentManager(), this);	
		mViewPager.setAdapter(adapter);
	}
	
	/**
	 * Puts the path under "HelpPath" in the fragment's arguments, where HelpFragment can read it.
	 */
	public static final HelpFragment newInstance(String szPath){
		HelpFragment f = new HelpFragment();
		Bundle bdl = new Bundle(1);
        bdl.putString("HelpPath", szPath);
        f.setArguments(bdl);    
        return f;
    }
	
	public class HelpPageAdapter extends FragmentPagerAdapter{
		Reading mParent;
	    public List<String> fragmentsA;
		public HelpPageAdapter(FragmentManager fm, Reading parent) {
			super(fm);
			// Keeps a reference to the activity's list, not a copy, so later title changes show up
			// here.
			fragmentsA = parent.fragmentTitle;
			mParent = parent;
		}
	 
	    @Override
	    public Fragment getItem(int position){
	    	Fragment fragment = null;
	    	switch(position){
	    		case 0:
	    			fragment = new ReadingFragment();
	    			// mf is only set when the pager actually builds page 0.
	    			mParent.mf = (ReadingFragment)fragment;
	    			break;
	    		case 1:
	    			fragment = newInstance("http://www.docs.example/help/readings.html");
	    			break;
	    		default:
	    			break;
	    			
	    	}
	        return fragment;
	    }
	    public CharSequence getPageTitle(int position){
	      // The modulo keeps the index in range; with two titles, position 3 maps to 1 and gives
	      // "HELP".
	      return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
	    }
	 
	    public int getCount(){
	      return mParent.fragmentTitle.size();
	    }
	    
	    @Override
	    public int getItemPosition(Object object){
	      // POSITION_NONE makes the pager treat every page as changed whenever
	      // notifyDataSetChanged is called.
	      return POSITION_NONE;
	    }
	}
}
