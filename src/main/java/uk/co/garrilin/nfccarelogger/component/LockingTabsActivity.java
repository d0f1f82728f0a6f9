/*
 * Gives tabbed screens the same inactivity logout as LockingActivity, working directly on its
 * static timer, delay and screen list, so both kinds of screen restart and cancel one shared
 * countdown. Input, pause and resume each reschedule it. When it fires it finishes every
 * registered screen except Home, clears the remembered tag and user name, and opens Home.
 */
package uk.co.garrilin.nfccarelogger.component;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.garrilin.nfccarelogger.Home;
import uk.co.garrilin.nfccarelogger.HomeFragment;
import uk.co.garrilin.nfccarelogger.Locate;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

public class LockingTabsActivity extends TabActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
		Long time = new SharedPreferencesHelper(this.getApplicationContext()).getLong("timeOut");
		if (time != null && time >= 20) {
			// Writes the shared delay, so a value loaded here also applies to LockingActivity
			// screens: a stored 60 gives 60000 ms, while anything under 20 keeps the current
			// delay.
			LockingActivity.defaultTimeOut = time * 1000;
		}
		this.setupLongTimeout(LockingActivity.defaultTimeOut);
        // Registering puts this screen among those the timer finishes when it fires.
        LockingActivity.activityList.add(this);
    }

    @Override
    protected void onDestroy() {
        LockingActivity.activityList.remove(this);
        super.onDestroy();
    }
    
    public synchronized void setupLongTimeout(long timeout)
    {
    	// On Home, matched by exact class name, the countdown is stopped and no new one starts.
    	if(this.getClass().getName().equals(Home.class.getName())){
    		if(LockingActivity.longTimer !=null)
    		{
    			LockingActivity.longTimer.cancel();
    			LockingActivity.longTimer=null;
    		}
    		return;
    	}
    	
    	// Cancel first, so each call replaces the pending expiry instead of adding a second one.
    	if(LockingActivity.longTimer !=null)
    	{
    		LockingActivity.longTimer.cancel();
    		LockingActivity.longTimer=null;
    	}
    	
    	if(LockingActivity.longTimer==null)
    	{
    		// Kept in a local so the task can later tell whether the shared field still holds its
    		// own timer.
    		final Timer timer = new Timer();
    		LockingActivity.longTimer = timer;
    		LockingActivity.longTimer.schedule(new TimerTask() {
				@Override
				public void run() 
				{
					
                    // Finishes every registered screen except Home, including LockingActivity
                    // screens. A copy, as screens leave the list when they are destroyed.
                    List<Activity> activities = new ArrayList<Activity>(LockingActivity.activityList);
                    for(int i=0; i<activities.size(); i++)
                    {
                    	if(activities.get(i)!=null )
                    	{
                    		if(!(activities.get(i) instanceof Home))
                             activities.get(i).finish();
                    	}
                    }
    				
    				ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    				String packageName=getPackageName();
    				actManager.restartPackage(packageName);
    				
    				// Only this task's own timer: a touch meanwhile may have scheduled a new one.
    				timer.cancel();
    				if (LockingActivity.longTimer == timer)
    					LockingActivity.longTimer = null;
    				
					// finish all current activities and return to Homepage
					Locate.TagData = "No tag remembered";
					HomeFragment.userName = "";
    				Intent in = new Intent(LockingTabsActivity.this, Home.class);
    				in.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    				startActivity(in);
				}
    		}, LockingActivity.defaultTimeOut);
    	}
    }
    
    public void setTimeOut() {
		setupLongTimeout(LockingActivity.defaultTimeOut);
	}
    
    @Override 
    protected void onPause() {
    	// Pausing restarts rather than stops the countdown, so leaving for another screen still
    	// ends in the return to Home after the full delay.
    	this.setupLongTimeout(LockingActivity.defaultTimeOut);
    	super.onPause();
    }
    
    @Override 
    protected void onResume() {
		// Resuming gives the full delay again from the moment the screen returns.
		this.setupLongTimeout(LockingActivity.defaultTimeOut);
		super.onResume();
	}
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    {
       // Touches not consumed by a child view arrive here and count as activity.
       setupLongTimeout(LockingActivity.defaultTimeOut);
       return super.onTouchEvent(event);         
    }
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent ke) 
    {
       // Each key release counts as activity too.
       setupLongTimeout(LockingActivity.defaultTimeOut);
       return super.onKeyUp(keyCode, ke);
    }
    
    /**
     * Header setup as in LockingActivity: the title comes from getTitle and the right button sends
     * a back key press; the layout needs left_text and right_button.
     */
    public void setTitle(){
    	TextView title=(TextView)findViewById(R.id.left_text);
        title.setText(this.getTitle());

        // Set back pressed action
        Button backButton = (Button)findViewById(R.id.right_button);
        backButton.setOnClickListener(new View.OnClickListener() {
     
     @Override
     public void onClick(View arg0) {
    	  // Down then up, so the back press is seen as a complete key stroke.
    	  LockingTabsActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    	  LockingTabsActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      
     }
    });
    }
}
