/*
 * Shows the evaluation menu for one client and opens the notes, period report, latest report or
 * fluids screen. The client list, the selected index and the online flag come from the launching
 * intent; they set the background colour and which buttons are visible. Each of the four menu
 * buttons starts its target activity with the same set of extras. Those extras are rebuilt from
 * HomeFragment's static fields at the moment of the click. Every button calls setTimeOut from
 * LockingActivity.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

public class EvalMain extends LockingActivity {

	private static final String TAG = "HomeCareLogger";
	private Button backButton;
	private Button notesButton;
	private Button reportPeriodButton;
	private Button reportFluidsButton;
	private Button reportLatestButton;
	
	private SharedPreferencesHelper sph;
	
	private ProgressDialog progressDialog = null;
	
	private String[][] szClientRows;
	private int clientIndex = 0;
	/**
	 * Read from the launching intent. It picks the background colour, pink when online and blue
	 * when offline, and when false hides the two report buttons at the end of onCreate.
	 */
	private boolean bOnLine = false; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.evalmain);
        
        sph = new SharedPreferencesHelper(this);
        
        Bundle bundle = getIntent().getExtras();
        // The intent must carry "WindowsCEData", "clientIndex" and "bOnLine". If "clientIndex" is
        // absent, the cast yields null and unboxing it into the int field throws.
        UserData userData = (UserData) bundle.get("WindowsCEData");
        szClientRows = userData.getData();
        clientIndex = (Integer) bundle.get("clientIndex");
        bOnLine = bundle.getBoolean("bOnLine");
        View rootView = findViewById(R.id.evalmain);
		if (bOnLine) {
			rootView.setBackgroundResource(R.color.LightPinkBackground);
		} else {
			rootView.setBackgroundResource(R.color.LightBlueBackground);
		}       
        
        backButton = (Button)findViewById(R.id.BtnBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            // Closes this screen and then calls setTimeOut, as the other buttons also do.
            public void onClick(final View v) {
            	finish();
            	setTimeOut();
            }
        });     
        
        notesButton = (Button)findViewById(R.id.BtnNotes);
        notesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTimeOut();
				Intent in = new Intent(EvalMain.this, Evaluations.class);
				// Column 1 of the filtered client row is parsed as the numeric client id. When
				// clientIndex is past the end of the list, 0 is sent instead; with 3 filtered rows
				// and clientIndex 3, clientId is 0.
				if (HomeFragment.szFilteredClientRows.length > clientIndex)
				{
					in.putExtra("clientId", Integer.parseInt(HomeFragment.szFilteredClientRows[clientIndex][1]));
				}
				else
				{
					in.putExtra("clientId", 0);
				}
				// These values come from HomeFragment's static fields, not from this activity's
				// intent, so the target sees HomeFragment's state as it is at click time.
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("clientIndex", clientIndex);
				in.putExtra("WindowsCEData", new UserData(HomeFragment.szFilteredClientRows));
				in.putExtra("bEV", HomeFragment.bEV);
				in.putExtra("bCP", HomeFragment.bCP);
				EvalMain.this.startActivity(in);				
			}
		});
        
        reportPeriodButton = (Button)findViewById(R.id.BtnReportsPeriod);
        // Sends the same extras as the notes button; only the target activity differs.
        reportPeriodButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTimeOut();
				Intent in = new Intent(EvalMain.this, EvalPeriodReport.class);
				if (HomeFragment.szFilteredClientRows.length > clientIndex)
				{
					in.putExtra("clientId", Integer.parseInt(HomeFragment.szFilteredClientRows[clientIndex][1]));
				}
				else
				{
					in.putExtra("clientId", 0);
				}
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("clientIndex", clientIndex);
				in.putExtra("WindowsCEData", new UserData(HomeFragment.szFilteredClientRows));
				in.putExtra("bEV", HomeFragment.bEV);
				in.putExtra("bCP", HomeFragment.bCP);
				EvalMain.this.startActivity(in);	
			}
		});
        
        reportLatestButton = (Button)findViewById(R.id.BtnReportsLatest);
        // Sends the same extras as the notes button; only the target is the latest report.
        reportLatestButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTimeOut();
				Intent in = new Intent(EvalMain.this, EvalLatestReport.class);
				if (HomeFragment.szFilteredClientRows.length > clientIndex)
				{
					in.putExtra("clientId", Integer.parseInt(HomeFragment.szFilteredClientRows[clientIndex][1]));
				}
				else
				{
					in.putExtra("clientId", 0);
				}
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("clientIndex", clientIndex);
				in.putExtra("WindowsCEData", new UserData(HomeFragment.szFilteredClientRows));
				in.putExtra("bEV", HomeFragment.bEV);
				in.putExtra("bCP", HomeFragment.bCP);
				EvalMain.this.startActivity(in);	
			}
		});
        
        reportFluidsButton = (Button)findViewById(R.id.BtnFluids);
        // Sends the same extras as the notes button; only the target is the fluids screen.
        reportFluidsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTimeOut();
				Intent in = new Intent(EvalMain.this, Fluids.class);
				if (HomeFragment.szFilteredClientRows.length > clientIndex)
				{
					in.putExtra("clientId", Integer.parseInt(HomeFragment.szFilteredClientRows[clientIndex][1]));
				}
				else
				{
					in.putExtra("clientId", 0);
				}
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("clientIndex", clientIndex);
				in.putExtra("WindowsCEData", new UserData(HomeFragment.szFilteredClientRows));
				in.putExtra("bEV", HomeFragment.bEV);
				in.putExtra("bCP", HomeFragment.bCP);
				EvalMain.this.startActivity(in);	
			}
		});
        
        // Offline, the period and latest report buttons are hidden with INVISIBLE rather than
        // GONE, so they still take up their place in the layout.
        if (!bOnLine) {
			reportLatestButton.setVisibility(View.INVISIBLE);
			reportPeriodButton.setVisibility(View.INVISIBLE);
		}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	   
	}   	

}
