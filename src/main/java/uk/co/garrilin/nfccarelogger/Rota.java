/*
 * Hosts a two-page ViewPager: page 0 is a RotaFragment, and page 1 is a HelpFragment given a help
 * page address. fragmentTitle sets both the page count and the tab labels.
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

public class Rota extends LockingActivity
{
	HelpPageAdapter adapter;
	ViewPager mViewPager;
	public RotaFragment mf;
	
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment);
		
		this.fragments.add(RotaFragment.class.getName());
		this.fragments.add(HelpFragment.class.getName());
		
		this.fragmentTitle.add("Main");
		this.fragmentTitle.add("Help");
		
		this.mViewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new HelpPageAdapter(getSupportFragmentManager(), this);
        this.mViewPager.setAdapter(adapter);	
	}
	
	public class HelpPageAdapter extends FragmentPagerAdapter
	{
		public List<String> fragmentsA;
		Rota mParent;
		
		public HelpPageAdapter(FragmentManager fm, Rota mP)
		{
			super(fm);
			// fragmentsA refers to the same list as fragmentTitle, not to a copy of it.
			this.fragmentsA = mP.fragmentTitle;
			mParent = mP;
		}

		@Override
		public Fragment getItem(int position) 
		{
			 Fragment fragment = null;
		     switch(position) 
		     {
		     case 0:
		         fragment = new RotaFragment();
		         // The instance is published to the activity through mf; FragmentPagerAdapter
		         // calls getItem only when it has no fragment stored for that position.
		         mParent.mf = (RotaFragment) fragment;
		         
		         break;
		     case 1:
		    	 fragment = Rota.newInstance("http://www.vendor.example/nfccarelogger/nfccl_rota.html");
		         break;
		     }
		     
		     return fragment;
		}
	
		@Override
		public CharSequence getPageTitle(int position) 
		{
			// The modulo keeps any position inside the title list, so 0 gives "MAIN" and 1 gives
			// "HELP".
			return mParent.fragmentTitle.get(position % mParent.fragmentTitle.size()).toUpperCase();
		}
		
		@Override
		public int getCount() 
		{
			return mParent.fragmentTitle.size();
		}
		
		@Override
	    public int getItemPosition(Object object) 
		{
	        // POSITION_NONE makes the pager treat every current item's position as unknown
	        // whenever notifyDataSetChanged is called.
	        return POSITION_NONE;
	    }
	}
	
	/**
	 * The path travels in the fragment's arguments under "HelpPath", so it is still there when the
	 * system recreates the fragment.
	 */
	public final static HelpFragment newInstance(String szPath)
	{
		 HelpFragment fragment = new HelpFragment();
		 Bundle bundle = new Bundle(1);
		 bundle.putString("HelpPath", szPath);
		 fragment.setArguments(bundle);
		 return fragment;
	}
}
