/*
 * Shows the body map as a two-page swipe view. onCreate fills the title list and then attaches the
 * inner adapter. The adapter builds the map fragment for page 0 and a help fragment for page 1,
 * and takes its page count and titles from the activity's title list. It also stores the map
 * fragment it creates in mf so the activity can reach it.
 */
package uk.co.garrilin.nfccarelogger.bodymap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.HelpFragment;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class BodyMap extends LockingActivity {
    public BodyMapFragment mf;
    public List<String> fragments = new Vector<String>();    
    public List<String> fragmentTitle = new ArrayList<String>();
    ViewPager mViewPager;
    static HelpPageAdapter adapter;
    static List<DotView> dotViews = new ArrayList<DotView>();
    static boolean bOnLine=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.fragment);

        // Create fragment array
        fragments.add(BodyMapFragment.class.getName());
        fragments.add(HelpFragment.class.getName());
        fragmentTitle.add("Main");
        fragmentTitle.add("Help");
    
      // find view pager in layout
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The titles are added first because the pager calls getCount, which reads fragmentTitle's
        // size, as soon as the adapter is set.
        adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
        // attach adapter to view pager
        mViewPager.setAdapter(adapter);
    }

    /**
     * Builds a help fragment whose arguments hold the given path under the key HelpPath, in a
     * bundle sized for that single entry.
     */
    public static final HelpFragment newInstance(String szPath) {
         HelpFragment fragment = new HelpFragment();
         Bundle bdl = new Bundle(1);
         bdl.putString("HelpPath", szPath);
         fragment.setArguments(bdl);
         return fragment;
    }  // end of newInstance

   // Supplies the main and help fragments to the pager
   public class HelpPageAdapter extends FragmentPagerAdapter {
      public List<String> fragmentsA;
      BodyMap mParent;
      
      // constructor 
      public HelpPageAdapter(FragmentManager fm, BodyMap parent) {
         super(fm);
         fragmentsA = parent.fragmentTitle;
         mParent = parent;
      } 

      @Override
      public Fragment getItem(int position) {
    	  Fragment fragment = null;
          switch (position)
          {
          case 0:
              fragment = new BodyMapFragment();
              // This is set only when the pager asks for a new page 0, not when the fragment
              // manager hands back one it already holds.
              mParent.mf = (BodyMapFragment) fragment;
              break;
          case 1:           
        	  fragment = BodyMap.newInstance("http://www.vendor.example/nfccarelogger/nfccl_bodymap.html");
              break;
          }
          return fragment;
      }
      
  	@Override
  	public CharSequence getPageTitle(int position) {
  		// The modulo keeps the index inside the list, so position 1 gives Help, shown as HELP.
  		return  mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
  	}
  	      
      @Override
      public int getCount() {
         return mParent.fragmentTitle.size();   
      }
      
      @Override
      public int getItemPosition(Object object) {
          // Reporting every page as no longer present makes the pager drop and re-request its
          // pages after a data-set change.
          return POSITION_NONE;
      }

   } // end of HelpPageAdapter
}
