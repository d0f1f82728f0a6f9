/*
 * Shows a single risk assessment as four label and content pairs. onCreate unpacks the szRA and
 * szRALabels arrays from UserData extras, along with the title and the online flag. It fills the
 * text views from the first column of each array's rows. In landscape, setViewsWidth fixes the
 * column widths both at creation and after a configuration change.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;

public class RiskAssessmentIntroduce extends LockingActivity {

	private String szRA[][], szRALabels[][];
	private boolean bOnLine = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.risk_assessment_introduce);
        
        Bundle bundle = this.getIntent().getExtras();
        UserData data = (UserData)bundle.get("szRA");
        szRA = data.getData();
        data = (UserData)bundle.get("szRALabels");    
        szRALabels = data.getData();
        bOnLine = bundle.getBoolean("bOnLine");
        setTitle(bundle.get("title").toString());
        final View rootView = findViewById(R.id.risk_assessment_introduce);
        if (bOnLine) {
        	rootView.setBackgroundResource(R.drawable.graphpink);
        } else {
        	rootView.setBackgroundResource(R.drawable.graphblue);
        }

        TextView TextTextFirst = (TextView)findViewById(R.id.TextTextFirst);	
        TextView TextViewFirstContent = (TextView)findViewById(R.id.TextViewFirstContent);
        TextView TextTextProblem = (TextView)findViewById(R.id.TextTextProblem);	
    	TextView TextViewProblemContent = (TextView)findViewById(R.id.TextViewProblemContent);
    	TextView TextTextAim = (TextView)findViewById(R.id.TextTextAim);	
    	TextView TextViewAimContent = (TextView)findViewById(R.id.TextViewAimContent);        
    	TextView TextTextAction = (TextView)findViewById(R.id.TextTextAction);
    	TextView TextViewActionContent = (TextView)findViewById(R.id.TextViewActionContent);
    	// The text is filled only when both arrays are present and szRA has exactly four rows;
    	// otherwise the views keep their layout text.
    	if (szRA != null && szRALabels != null && szRA.length == 4) {
			// Label rows 0 to 3 map to the first, problem, aim and action headings, and the break
			// at 3 skips any extra rows; with fewer than four rows, the remaining headings stay
			// unchanged.
			for (int i = 0; i < szRALabels.length; i++) {
				if (i == 0) TextTextFirst.setText(szRALabels[i][0]);
				if (i == 1) TextTextProblem.setText(szRALabels[i][0]);	
				if (i == 2) TextTextAim.setText(szRALabels[i][0]);  						
				if (i == 3) {
					TextTextAction.setText(szRALabels[i][0]);
					break;
				}
			}	
			// Because szRA has exactly four rows here, all four content views get set.
			for (int i = 0; i < szRA.length; i++) {
				if (i == 0) TextViewFirstContent.setText(szRA[i][0]);
				if (i == 1) TextViewProblemContent.setText(szRA[i][0]);	
				if (i == 2) TextViewAimContent.setText(szRA[i][0]);  						
				if (i == 3) {
					TextViewActionContent.setText(szRA[i][0]);
					break;
				}
			}
    		
    	}
		Button btnBack = (Button)findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// The activity finishes before setTimeOut is called, so the timeout is set while
            	// it is already closing.
            	finish();
            	setTimeOut();
            }
        });
		// Widths are only fixed in landscape; portrait keeps the widths from the layout.
		if (getResources().getConfiguration().orientation
			      == Configuration.ORIENTATION_LANDSCAPE) {
			setViewsWidth();
		}
    }
    void setViewsWidth() {
    	TextView TextViewProblemContent = (TextView)findViewById(R.id.TextViewProblemContent);	
    	TextView TextViewAimContent = (TextView)findViewById(R.id.TextViewAimContent);   
    	TextView TextViewActionContent = (TextView)findViewById(R.id.TextViewActionContent);
    	TextView TextViewFirstContent = (TextView)findViewById(R.id.TextViewFirstContent);
    	TextView TextTextFirst = (TextView)findViewById(R.id.TextTextFirst);
    	DisplayMetrics dm = getResources().getDisplayMetrics();
		// Sets a quarter of the screen width less 48 pixels per column; for example, 1920 pixels
		// wide gives 480 - 48 = 432.
		int width = (dm.widthPixels /4)-48;
		// Giving each view the same minimum and maximum pins its width; only the first heading
		// gets this among the headings, and the other headings are left alone.
		TextViewProblemContent.setMinimumWidth(width);
		TextViewProblemContent.setMaxWidth(width);
		TextViewAimContent.setMinimumWidth(width);
		TextViewAimContent.setMaxWidth(width);
		TextViewActionContent.setMinimumWidth(width);
		TextViewActionContent.setMaxWidth(width);
		TextViewFirstContent.setMinimumWidth(width);
		TextViewFirstContent.setMaxWidth(width);
		TextTextFirst.setMinimumWidth(width);
		TextTextFirst.setMaxWidth(width);
		
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       // Landscape reapplies the widths for the new screen size, while a change back to portrait
       // leaves the fixed widths in place.
       if (getResources().getConfiguration().orientation
	      == Configuration.ORIENTATION_LANDSCAPE) {
    	   setViewsWidth();
       } 
    }
}
