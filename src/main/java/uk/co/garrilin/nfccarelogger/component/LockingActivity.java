/*
 * Base screen that sends the user back to Home after a period with no input. One static timer is
 * shared by every locking screen; each touch or key release cancels it and schedules a new one,
 * while the Home screen only cancels it. When it fires it finishes every registered screen but
 * Home, clears the remembered tag and user name, and starts Home. Screens join the shared list on
 * create and leave it on destroy.
 */
package uk.co.garrilin.nfccarelogger.component;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

public class LockingActivity extends FragmentActivity {
	/**
	 * Shared with LockingTabsActivity, so a restart from either kind of screen replaces the same
	 * countdown.
	 */
	public static Timer longTimer;
	/**
	 * Delay in milliseconds, 30000 until a stored setting replaces it; static, so the last value
	 * loaded applies everywhere.
	 */
	public static long defaultTimeOut = 30000;
	public static List<Activity> activityList = new ArrayList<Activity>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
		Long time = new SharedPreferencesHelper(this.getApplicationContext()).getLong("timeOut");
		// The setting is in seconds, and values under 20 are ignored: 45 gives 45000 ms, 10 keeps
		// the current delay.
		if (time != null && time >= 20) {
			defaultTimeOut = time * 1000;
		}
    	
        this.setupLongTimeout(defaultTimeOut);
        LockingActivity.activityList.add(this);
    }

    @Override
    protected void onDestroy() {
        LockingActivity.activityList.remove(this);
        super.onDestroy();
    }
    
    public synchronized void setupLongTimeout(long timeout)
    {
    	// Compared by exact class name; on Home any running countdown is stopped and none is
    	// scheduled.
    	if(this.getClass().getName().equals(Home.class.getName())){
    		if(longTimer !=null)
    		{
    			longTimer.cancel();
    			longTimer=null;
    		}
    		return;
    	}
    	
    	// Cancelling before scheduling makes each input restart the full delay instead of stacking
    	// timers.
    	if(longTimer !=null)
    	{
    		longTimer.cancel();
    		longTimer=null;
    	}
    	
    	if(longTimer==null)
    	{
    		final Timer timer = new Timer();
    		longTimer = timer;
    		// The delay used is defaultTimeOut as it stands at this call.
    		longTimer.schedule(new TimerTask() {
				@Override
				public void run() 
				{
					
                    // A copy, as screens leave the list when they are destroyed.
                    List<Activity> activities = new ArrayList<Activity>(activityList);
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
    				if (longTimer == timer)
    					longTimer = null;
    				
					// finish all current activities and return to Homepage
					Locate.TagData = "No tag remembered";
					HomeFragment.userName = "";
    				Intent in = new Intent(LockingActivity.this, Home.class);
    				in.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    				startActivity(in);
				}
    		}, defaultTimeOut);
    	}
    }
    
    public void setTimeOut() {
		setupLongTimeout(defaultTimeOut);
	}
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) 
    {
       // Touches not consumed by a child view reach here and count as activity.
       setupLongTimeout(defaultTimeOut);
       return super.onTouchEvent(event);         
    }
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent ke) 
    {
       setupLongTimeout(defaultTimeOut);
       return super.onKeyUp(keyCode, ke);
    }
    
    /**
     * Fills the header from the activity title and makes the right header button act as the back
     * key; the layout must hold left_text and right_button.
     */
    public void setTitle(){
    	TextView title=(TextView)findViewById(R.id.left_text);
        title.setText(this.getTitle());

        // Set back pressed action
        Button backButton = (Button)findViewById(R.id.right_button);
        backButton.setOnClickListener(new View.OnClickListener() {
     
     @Override
     public void onClick(View arg0) {
      // A down and an up event are both sent, so the back press arrives as a complete key stroke.
      LockingActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      LockingActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      
     }
    });
    }
}
