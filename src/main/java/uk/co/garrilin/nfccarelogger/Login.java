/*
 * Login screen activity with a two-page pager: a LoginFragment and a HelpFragment for the login
 * help page. onCreate fills fragmentTitle before attaching the adapter, whose page count and
 * labels come from that list. The adapter records the page 0 fragment in mf.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Login extends FragmentActivity
{
	ViewPager mViewPager;
	public LoginFragment mf;

	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	/**
	 * Static and shared by all Login instances; each onCreate replaces it.
	 */
	static HelpPageAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
        
        this.fragments.add(LoginFragment.class.getName());
        this.fragments.add(HelpFragment.class.getName());
        this.fragmentTitle.add("Main");
        this.fragmentTitle.add("Help");
 
        this.mViewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
        this.mViewPager.setAdapter(adapter);
	}

    public static final HelpFragment newInstance(String szPath)
    {
    	HelpFragment fragment = new HelpFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString("HelpPath", szPath);
        fragment.setArguments(bdl);
        return fragment;
    }
        
    public class HelpPageAdapter extends FragmentPagerAdapter 
    {
        public List<String> fragmentsA;
        Login mParent;
 
        public HelpPageAdapter(FragmentManager fm, Login parent) 
        {
            super(fm);
            fragmentsA = parent.fragmentTitle;
            mParent = parent; 
        }

        @Override
        public Fragment getItem(int position) 
        {
            Fragment fragment = null;
            switch (position) 
            {
                case 0:
                	fragment = new LoginFragment();
                	// Null until the pager asks for page 0.
                	mParent.mf = (LoginFragment) fragment;
                    break;
                case 1:
                	// newInstance puts the address under HelpPath for HelpFragment to load.
                	fragment = Login.newInstance("http://www.helpsite.example/nfccarelogger/nfccl_login_help.html");
                    break;
            }
            return fragment;
        }
 
		@Override
		public CharSequence getPageTitle(int position) 
		{
			// The title is uppercased, and the modulo wraps any position into the list.
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}

		@Override
		public int getCount() 
		{
			// Two, as set by onCreate; positions past 1 would make getItem return null.
			return mParent.fragmentTitle.size();
		}
 
		@Override
		public int getItemPosition(Object object) 
		{
			// Every page counts as changed, so the pager rebuilds them on notifyDataSetChanged.
			return POSITION_NONE;
		}
    }
}
