/*
 * Shows the tabs for one social care item: page 0 is a SocialCareTabsFragment and page 1 is a help
 * page, both paged by a ViewPager. onCreate fills fragmentTitle before the adapter is set, because
 * the adapter reads that list for the page count and titles. The activity also serves as a TabHost
 * content factory, returning a placeholder text view for a tab and appending the tab tag to the
 * window title. A static map, idAnswerMap, is shared across all instances of the class.
 */
package uk.co.garrilin.nfccarelogger.socialcare;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.HelpFragment;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;

/**
 * This Activity is used to handle the paging of the tabs and the help page
 */
public class SocialCareTabs extends LockingActivity implements TabHost.TabContentFactory{
  
        public List<String> fragments = new Vector<String>();
        /**
         * Its size is the page count and its entries are the page titles; position 0 is "Main" and
         * position 1 is "Help".
         */
        public List<String> fragmentTitle = new ArrayList<String>();
        ViewPager  mViewPager;
        HelpPageAdapter adapter;
        /**
         * Assigned when the adapter creates page 0, which gives the activity access to the tabs
         * fragment.
         */
        public SocialCareTabsFragment mf;
        
      /**
       * Because it is static, a single map is shared by every SocialCareTabs instance and lasts as
       * long as the process, not the activity.
       */
      static public Map<String, String> idAnswerMap = new HashMap<String, String>();	

        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView( R.layout.fragment );
                // add Fragments
                fragments.add(SocialCareTabsFragment.class.getName());
                fragments.add(HelpFragment.class.getName());
                // Titles of Pages
                fragmentTitle.add("Main");
                fragmentTitle.add("Help");                
                // Create Viewpager
                mViewPager = (ViewPager) findViewById(R.id.pager);
                // setAdapter makes the pager call getCount straight away, so the titles must
                // already be in place.
                adapter = new HelpPageAdapter( getSupportFragmentManager(), this );
                mViewPager.setAdapter( adapter );
        }
		//
		// Callback from host tabHost - return a Text view in this case
		//
		@Override
		public View createTabContent(String tag) 
		{
 			TextView tv = new TextView(this);
 			tv.setText("No Data");
 			// Each call appends the tag to the current title, so a title "Care" and tags "A" then
 			// "B" give "CareAB".
 			this.setTitle(this.getTitle() + tag);	
 			return tv;
		}
		
        /**
         * Passes the path under "HelpPath" in the arguments, which survive fragment recreation.
         */
        public static final HelpFragment newInstance(String szPath) {
                HelpFragment fragment = new HelpFragment();
                Bundle bdl = new Bundle(1);
                bdl.putString("HelpPath", szPath);
            fragment.setArguments(bdl);
            return fragment;
        }        
        
        public class HelpPageAdapter extends FragmentPagerAdapter {
                public List<String> fragmentsA;
                SocialCareTabs mParent;

                public HelpPageAdapter(FragmentManager fm, SocialCareTabs parent) {
                        super(fm);
                        fragmentsA = parent.fragmentTitle;
                        mParent = parent;
                }

                @Override
                public Fragment getItem(int position) {
                        Fragment f = null;
                        // Position 0 creates the tabs fragment and records it in mf, position 1
                        // creates the help page, and other positions return null.
                        switch(position) {
                        case 0:
                                f = new SocialCareTabsFragment();
                                // FragmentPagerAdapter only calls getItem for positions it has no
                                // fragment for, so a restored fragment is not recorded here.
                                mParent.mf = (SocialCareTabsFragment) f;
                                break;
                        case 1:
                                f = newInstance("http://www.carehelp.example/nfccarelogger/nfccl_lifestorydata.html");
                                break;
                        default:
                                break;
                        }
                        return f;
                }
               
                @Override
                public CharSequence getPageTitle(int position) {
                        // Taking the position modulo the title count keeps the index in range; for
                        // example, position 3 with two titles gives "HELP".
                        return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
                }
               
                @Override
                public int getCount() {
                        return mParent.fragmentTitle.size();
                }
               
                @Override
                public int getItemPosition(Object object) {
                        // POSITION_NONE makes every page count as changed when
                        // notifyDataSetChanged is called, so the pages are rebuilt.
                        return POSITION_NONE;
                }
        }
}
