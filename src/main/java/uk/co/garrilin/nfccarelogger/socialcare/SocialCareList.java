/*
 * Runs a two-page swipeable screen: page 0 is the social care list fragment and page 1 is a help
 * page built from a help path. onCreate fills fragmentTitle first, and the adapter then reads it
 * for both the page count and the page titles. When the adapter creates page 0, it stores that
 * fragment in mf, which gives the activity a handle on the list.
 */
package uk.co.garrilin.nfccarelogger.socialcare;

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

/**
 * This Activity is used to handle the paging of the list and the help page
 */
public class SocialCareList extends LockingActivity{
  
        public List<String> fragments = new Vector<String>();
        /**
         * Drives the pager: its size is the page count and its entries, in order, are the page
         * titles, so entries must match the positions handled in getItem.
         */
        public List<String> fragmentTitle = new ArrayList<String>();
        ViewPager  mViewPager;
        HelpPageAdapter adapter;
        /**
         * Only assigned when the adapter's getItem creates page 0; it stays null until the pager
         * first asks for that page.
         */
        public SocialCareListFragment mf;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView( R.layout.fragment );
                // add Fragments
                fragments.add(SocialCareListFragment.class.getName());
                fragments.add(HelpFragment.class.getName());
                // Titles of Pages
                fragmentTitle.add("Main");
                fragmentTitle.add("Help");                
                // Create Viewpager
                mViewPager = (ViewPager) findViewById(R.id.pager);
                // The titles are added before this point because setAdapter makes the pager call
                // getCount, which reads fragmentTitle.size().
                adapter = new HelpPageAdapter( getSupportFragmentManager(), this );
                mViewPager.setAdapter( adapter );
        }

        /**
         * Puts the path in the fragment's arguments under "HelpPath"; arguments are kept by the
         * framework when the fragment is recreated, unlike constructor parameters.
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
                SocialCareList mParent;

                public HelpPageAdapter(FragmentManager fm, SocialCareList parent) {
                        super(fm);
                        fragmentsA = parent.fragmentTitle;
                        mParent = parent;
                }

                @Override
                public Fragment getItem(int position) {
                        Fragment f = null;
                        // Position 0 builds the list fragment and position 1 builds the help page;
                        // any other position returns null.
                        switch(position) {
                        case 0:
                                f = new SocialCareListFragment();
                                // FragmentPagerAdapter only calls getItem when the FragmentManager
                                // has no fragment for that position, so a fragment the manager
                                // restores does not pass through here and is not stored in mf.
                                mParent.mf = (SocialCareListFragment) f;
                                break;
                        case 1:
                                f = newInstance("http://www.carehelp.example/nfccarelogger/nfccl_lifestory.html");
                                break;
                        default:
                                break;
                        }
                        return f;
                }
               
                @Override
                public CharSequence getPageTitle(int position) {
                        // The modulo keeps the index in range. With two titles, position 1 gives
                        // "HELP" and position 2 would wrap to "MAIN".
                        return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
                }
               
                @Override
                public int getCount() {
                        return mParent.fragmentTitle.size();
                }
               
                @Override
                public int getItemPosition(Object object) {
                        // POSITION_NONE makes the pager treat every page as changed when
                        // notifyDataSetChanged is called, so it rebuilds the pages instead of
                        // keeping them.
                        return POSITION_NONE;
                }
        }
}
