/*
 * Hosts AssessmentsTableFragment inside a ViewPager that has one page titled "Main". onCreate
 * registers that title before creating HelpPageAdapter, because the adapter's page count is the
 * size of fragmentTitle. When the pager builds page 0, the adapter stores it in mf. The back key
 * calls setTimeOut and then finishes the activity.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.HelpFragment;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class AssessmentsTable extends LockingActivity {
   public List<String> fragments = new Vector<String>();
   public List<String> fragmentTitle = new ArrayList<String>();
   
   ViewPager mViewPager;
   HelpPageAdapter adapter;
	
	/**
	 * Set by the adapter whenever it creates page 0, and null until then.
	 */
	public AssessmentsTableFragment mf;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment);
		
		fragments.add(AssessmentsTableFragment.class.getName());
		fragmentTitle.add("Main");
		mViewPager = (ViewPager) findViewById(R.id.pager);
	    adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
	    mViewPager.setAdapter(adapter);
	}
	
	public class HelpPageAdapter extends FragmentPagerAdapter {
		
		   public List<String> fragmentsA;
		   AssessmentsTable mParent;
		   public HelpPageAdapter(FragmentManager fm, AssessmentsTable parent) {
		      super(fm);
		      // fragmentsA refers to the same list as fragmentTitle, so titles added to the
		      // activity later also show up here.
		      fragmentsA = parent.fragmentTitle;
		      mParent = parent;
		   }
		   
		   @Override
		   public Fragment getItem(int position) {
		     Fragment fragment = null;
		      switch (position) {
		      case 0:
		    	  fragment = new AssessmentsTableFragment();
		    	  // getItem runs again whenever the fragment manager needs a new page 0 instance,
		    	  // and mf then points at the newest one.
		    	  mParent.mf = (AssessmentsTableFragment)fragment;
		    	  break;
		      // The help page can only be reached if a second title is added, because getCount
		      // follows the size of fragmentTitle.
		      case 1:
		    	  fragment = AssessmentsTable.newInstance("http://www.help.example/nfccarelogger/nfccl_riskassessmentsdata.html");
		    	  break;
		      }
		      return fragment;
		   }

		   @Override
		   public int getCount() {
		      return mParent.fragmentTitle.size();
		   }
		   
		   @Override
		   public int getItemPosition(Object object) {
		       // POSITION_NONE makes the pager treat every page as changed whenever
		       // notifyDataSetChanged is called.
		       return POSITION_NONE;
		   }
		   
		   @Override
		   public CharSequence getPageTitle(int position) {
		          // With the single title, position 0 gives "MAIN".
		          return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		   }
		}
	
    /**
     * Builds a HelpFragment whose only argument is the help page path, stored under "HelpPath".
     */
    public static final HelpFragment newInstance(String szPath){
    	HelpFragment fragment = new HelpFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString("HelpPath", szPath);
        fragment.setArguments(bdl);
        return fragment;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back press is consumed here, so the default back handling never runs for it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setTimeOut();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
