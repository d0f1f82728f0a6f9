/*
 * Runs the clients screen as a two-page ViewPager, with a ClientsFragment main page and a
 * HelpFragment page that opens a fixed help page. fragmentTitle drives the page count and the tab
 * titles. HelpPageAdapter creates the pages by position and stores the main page in mf so the
 * activity can reach it.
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

public class Clients extends LockingActivity
{
	ViewPager mViewPager;

	public ClientsFragment mf;
	HelpPageAdapter adapter;

	   public List<String> fragments = new Vector<String>();
	   public List<String> fragmentTitle = new ArrayList<String>();

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
        setContentView(R.layout.fragment);

        fragments.add( ClientsFragment.class.getName() );
        fragments.add( HelpFragment.class.getName() );

        // Titles are matched to getItem by position, 0 Main and 1 Help, so each title added here
        // needs its own case there.
        fragmentTitle.add( "Main" );
        fragmentTitle.add( "Help" );

        mViewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new HelpPageAdapter(this.getSupportFragmentManager(), this);

        mViewPager.setAdapter(adapter);
	}

    /**
     * Passes the help path to the fragment through its arguments under the key "HelpPath".
     */
    public static final HelpFragment newInstance(String szPath)
    {
        HelpFragment f = new HelpFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString("HelpPath", szPath);
        f.setArguments(bdl);
        return f;
    }

    /**
     * Page adapter for the main and help pages.
     */
    public class HelpPageAdapter extends FragmentPagerAdapter
    {
    	Clients mParent;
    	public List<String> fragmentsA;

        public HelpPageAdapter(FragmentManager fm, Clients mParent1)
        {
            super(fm);
            fragmentsA = mParent1.fragmentTitle;
            mParent = mParent1;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

    		switch ( position )
    		{
    		case 0:
    			fragment = new ClientsFragment();
    			// mf is replaced each time the adapter creates page 0.
    			mParent.mf = (ClientsFragment)fragment;
    			break;
    		case 1:
    			fragment = newInstance("http://www.help.example/nfccl/clients.html");
    			break;
    		default:
    			break;
    		}

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The modulo keeps the index within the list, and the title is upper-cased, so "Main"
            // shows as "MAIN".
            return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size() ).toUpperCase();
        }

        @Override
        public int getCount()
        {
            return mParent.fragmentTitle.size();
        }

        @Override
        public int getItemPosition (Object object)
        {
    		// Reports every page as no longer present whenever the pager re-checks positions after
    		// notifyDataSetChanged.
    		return POSITION_NONE;
        }
   }// end page adapter
}
