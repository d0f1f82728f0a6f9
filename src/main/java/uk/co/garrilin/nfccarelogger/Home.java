/*
 * Main screen activity with a two-page pager: page 0 a HomeFragment, page 1 a help page, both
 * built by HelpPageAdapter, which stores them in mf and hf. The options menu runs Refresh through
 * mf or opens Setting. The back key clears the remembered tag and static user name and sends the
 * user to the home screen without finishing this activity. exit() asks for confirmation, then
 * finishes every tracked LockingActivity and ends the process.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;

public class Home extends FragmentActivity
{
	/**
	 * Menu item ids, used both when adding the items and in onOptionsItemSelected.
	 */
	private static final int REFRESH = 0;
	private static final int SERVER_IP = 1;

	ViewPager mViewPager;
	public HomeFragment mf; // Main
	public HelpFragment hf; // Help
	
	public List<String> fragments = new Vector<String>();
	public List<String> fragmentTitle = new ArrayList<String>();
	HelpPageAdapter adapter;
	/**
	 * Set to the activity by the adapter constructor.
	 */
	public Home m_hm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		
        this.fragments.add(HomeFragment.class.getName());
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

    /**
     * Page 0 fragment; unlike the help page, it takes no arguments.
     */
    public static final HomeFragment newInstance()
    {
    	HomeFragment fragment = new HomeFragment();
    	return fragment;
    }

	void exit()
	{
		// Choosing No only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(this.getResources().getText(R.string.Warning))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(this.getResources().getText(R.string.ExitConfirm))
				.setNegativeButton(this.getResources().getText(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which)
							{}
						})
				.setPositiveButton(this.getResources().getText(R.string.Yes),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) 
						{
							// Each non-null activity in the shared list is finished before the
							// package restart and System.exit end the process.
							for(int i = 0; i < LockingActivity.activityList.size(); i++)
								if (LockingActivity.activityList.get(i) != null)
									LockingActivity.activityList.get(i).finish();
							ActivityManager actManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							actManager.restartPackage(getPackageName());
							
							System.exit(0);
						}
				})
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{
			case REFRESH:
				// mf is set when page 0's view is made (HomeFragment.onCreateView), also when the
				// pager restores that page after recreation. Before that it is null.
				mf.initHomeData();
				break;
				
			case SERVER_IP:
				Intent in = new Intent(this, Setting.class);
				startActivity(in);
				break;
		}
		// The super result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);	     
	    // Items are added after the super call, ordered Refresh then Setting.
	    menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.ic_refresh);
	    menu.add(0, SERVER_IP, 1, "Setting").setIcon(android.R.drawable.ic_menu_preferences);
	    
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Clearing Locate.TagData and HomeFragment.userName drops the remembered tag and user;
		// returning true consumes the key so this activity is not finished.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Locate.TagData = "No tag remembered";
			HomeFragment.userName = "";

			// Go to the home screen instead of closing
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class HelpPageAdapter extends FragmentPagerAdapter
	{
		public List<String> fragmentsA;
		Home mParent;

		public HelpPageAdapter(FragmentManager fm, Home parent)
		{
			super(fm);
			this.fragmentsA = parent.fragmentTitle;
			mParent = parent;
			// m_hm refers to the Home that built this adapter.
			m_hm = parent;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			switch (position)
			{
				case 0:
					fragment = Home.newInstance();
					// Kept in mf so the Refresh menu item can reach page 0.
					mParent.mf = (HomeFragment) fragment;
					break;
				case 1:
					fragment = Home.newInstance("http://www.helpsite.example/nfccarelogger/nfccl_home.html");
					mParent.hf = (HelpFragment) fragment;
					break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) 
		{
			// The modulo keeps the index in range for any position; position 2 with two titles
			// gives MAIN.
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
			// Makes the pager rebuild every page on a data change.
			return POSITION_NONE;
		}
	}
}
