/*
 * Pages a SocialCareTableFragment inside a ViewPager, using the same adapter pattern as the list
 * and tabs screens. Only "Main" is added to fragmentTitle, so getCount is 1 and the pager shows a
 * single page created by getItem(0). The Back key is intercepted so that the inherited setTimeOut
 * runs before the activity finishes.
 */
package uk.co.garrilin.nfccarelogger.socialcare;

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

/**
 * This Activity is used to handle the paging of the table
 */
public class SocialCareTable extends LockingActivity{
	
        public List<String> fragments = new Vector<String>();
        /**
         * The pager's page count and titles come from this list; with one entry, only position 0
         * is ever requested.
         */
        public List<String> fragmentTitle = new ArrayList<String>();
        ViewPager  mViewPager;
        HelpPageAdapter adapter;
        /**
         * Set when the adapter creates page 0; it stays null until the pager requests it.
         */
        public SocialCareTableFragment mf;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView( R.layout.fragment );
                // add Fragments
                fragments.add(SocialCareTableFragment.class.getName());
                // Titles of Pages
                fragmentTitle.add("Main");
                // Create Viewpager
                mViewPager = (ViewPager) findViewById(R.id.pager);
                // The titles are added before this point because setAdapter makes the pager read
                // getCount.
                adapter = new HelpPageAdapter( getSupportFragmentManager(), this );
                mViewPager.setAdapter( adapter );
        }

        /**
         * Passes the help path through fragment arguments under "HelpPath", which the framework
         * keeps when the fragment is recreated.
         */
        public static final HelpFragment newInstance(String szPath) {
                HelpFragment fragment = new HelpFragment();
                Bundle bdl = new Bundle(1);
                bdl.putString("HelpPath", szPath);
            fragment.setArguments(bdl);
            return fragment;
        }
	    
	    /**
	     * Back is consumed here: setTimeOut is called, then the activity finishes, and returning
	     * true stops the default handling. Other keys go to the superclass.
	     */
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:	
			        setTimeOut();
	            finish();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }        
        public class HelpPageAdapter extends FragmentPagerAdapter {
                public List<String> fragmentsA;
                SocialCareTable mParent;

                public HelpPageAdapter(FragmentManager fm, SocialCareTable parent) {
                        super(fm);
                        fragmentsA = parent.fragmentTitle;
                        mParent = parent;
                }

                @Override
                public Fragment getItem(int position) {
                        Fragment f = null;
                        switch(position) {
                        case 0:
                                f = new SocialCareTableFragment();
                                // Stored only when getItem builds the fragment; a fragment
                                // restored by the FragmentManager is not assigned here.
                                mParent.mf = (SocialCareTableFragment) f;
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
                        // The index is taken modulo the title count, so with one title every
                        // position maps to "MAIN".
                        return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
                }
               
                @Override
                public int getCount() {
                        return mParent.fragmentTitle.size();
                }
               
                @Override
                public int getItemPosition(Object object) {
                        // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page.
                        return POSITION_NONE;
                }
        }
}
