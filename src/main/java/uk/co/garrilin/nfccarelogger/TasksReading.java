/*
 * Hosts a two-page swipe screen: the main page is a TasksReadingFragment and the second is a
 * HelpFragment built from a help path. onCreate fills the parallel name and title lists in page
 * order, then attaches a HelpPageAdapter to the pager. The adapter takes its page count and titles
 * from the activity's fragmentTitle list, so a page added there also needs a matching case in
 * getItem. When the adapter creates the main page it stores it in mf, giving the activity a handle
 * on the live fragment.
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

public class TasksReading extends LockingActivity {
	
	public  TasksReadingFragment mf;

	public List<String> fragments = new Vector<String>();
	
	public List<String> fragmentTitle = new ArrayList<String>();

	static HelpPageAdapter adapter;
	ViewPager mViewPager;
		
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);	    	       
		setContentView(R.layout.fragment);				
		fragments.add(TasksReadingFragment.class.getName());
		fragments.add(HelpFragment.class.getName());
		fragmentTitle.add("Main");
		fragmentTitle.add("Help");
		
	    mViewPager = (ViewPager) findViewById(R.id.pager);	
	    adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
	    mViewPager.setAdapter(adapter);
	}
	
	/**
	 * Passes the path to the fragment in its arguments under the key "HelpPath", so the value is
	 * there when the fragment reads it back.
	 */
	public static final HelpFragment newInstance(String path)
	 {
		 HelpFragment f = new HelpFragment();
		  // Supply the help page path as an argument.
		  Bundle bundle = new Bundle(1);
		  bundle.putString("HelpPath", path);
		  f.setArguments(bundle);
		  return f;
	 }
	
	 
	public class HelpPageAdapter extends FragmentPagerAdapter {

		 TasksReading mParent;
		 public List<String> fragmentsA;

		 public HelpPageAdapter(FragmentManager fm, TasksReading parent) {
		  super(fm);
		  fragmentsA = parent.fragmentTitle;
		  mParent = parent;
		 }

		 /**
		  * Each call builds a new fragment; any position other than 0 or 1 returns null.
		  */
		 @Override public Fragment getItem(int position) {
			 Fragment fragment = null;

			switch(position){
			case 0:
				 fragment = new TasksReadingFragment();
				 // Replaced every time page 0 is rebuilt, so mf always points at the newest main
				 // fragment.
				 mParent.mf = (TasksReadingFragment)fragment;
				 break;

			case 1: 
				fragment = TasksReading.newInstance("http://docs.example/nfccarelogger/nfccl_accidents.html");
				break;
			}
			
			return fragment;   
		 }
	
		 @Override public CharSequence getPageTitle(int position) {
			 	// The modulo keeps the index inside the title list; with two titles, position 3
			 	// maps to index 1, "HELP".
			 	int pos = position % mParent.fragmentTitle.size();
			 	String sz = mParent.fragmentTitle.get(pos).toUpperCase();
			 	return sz;
		 }
	
		 @Override public int getCount() {
		  return mParent.fragmentTitle.size();
		 }
		 
		 @Override
		 public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as removed when the data set changes,
			// so all pages are rebuilt rather than reused.
			return POSITION_NONE;
		 }
		}
    
 
}
