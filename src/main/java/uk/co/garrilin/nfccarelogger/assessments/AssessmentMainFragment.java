/*
 * Builds the assessments menu for one client. It reads the client table, online flag, client
 * index, user name and four section flags from the host activity's intent, titles the window with
 * the client and user, and wires five buttons. Each of the four section buttons opens another
 * activity, passing the online flag, the client's name, its numeric id and its own flag, while the
 * back button closes the host. The host must be an AssessmentMain, since it is cast to one and its
 * static userName is written here.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.bodymap.BodyMap;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.socialcare.SocialCareList;

public class AssessmentMainFragment extends Fragment {
	AssessmentMain mParent;
	/**
	 * Client table: column 0 holds the client name and column 1 its numeric id as text.
	 */
	private String[][] szClientRows;
	private boolean bOnLine = false;
	private int clientIndex = 0;
	private String clientUser = "";
	private int clientId = 0;
	/**
	 * Section flags read from the intent: 0 hides the matching button, and any other value leaves
	 * it shown and is forwarded to the screen it opens.
	 */
	int bRA = 2;
	int bHA = 2;
	int bBM = 2;
	int bSC = 2;
	
	
	public AssessmentMainFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		mParent = (AssessmentMain) super.getActivity();
		View dataView = inflater.inflate(R.layout.assessments, container, false);
		
		Bundle bundle = mParent.getIntent().getExtras();
		UserData userData = (UserData)bundle.get("WindowsCEData");
		szClientRows = userData.getData();
		bOnLine = bundle.getBoolean("bOnLine");
		clientIndex = (Integer) bundle.get("clientIndex");
		// An out-of-range index falls back to the first row; for example, index 5 with three rows
		// becomes 0.
		if (clientIndex < 0 || clientIndex >= szClientRows.length) {
			clientIndex = 0;
		}
		AssessmentMain.userName = (String) bundle.get("user");
		// Bundle.getInt returns 0 for a missing key, so an absent flag hides its button.
		bRA = bundle.getInt("bRA");
		bHA = bundle.getInt("bHA");
		bBM = bundle.getInt("bBM");
		bSC = bundle.getInt("bSC");
		
		View rootView = (View) dataView.findViewById(R.id.assessments);
		if(bOnLine)
			rootView.setBackgroundResource((R.drawable.graphpink));
		else
			rootView.setBackgroundResource(R.drawable.graphblue);
		
		String title = getResources().getText(R.string.Assessments_title).toString();
		clientUser = szClientRows[clientIndex][0];
		// parseInt throws NumberFormatException if column 1 is not a whole number.
		clientId = Integer.parseInt(szClientRows[clientIndex][1]);
		title = title + "(" + clientUser + ") - logged in as " + AssessmentMain.userName;
		mParent.setTitle(title);
		
		Button btnBack = (Button)dataView.findViewById(R.id.BtnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){ 
        	@Override
			public void onClick(View view) {
        		mParent.finish();
				mParent.setTimeOut();
			} }      		
        );
        
        Button riskAssessmentsButton = (Button)dataView.findViewById(R.id.BtnRiskAssessments);
        // INVISIBLE keeps the button's space in the layout, so the other buttons do not shift.
        if(bRA == 0)
        	riskAssessmentsButton.setVisibility(View.INVISIBLE);
        riskAssessmentsButton.setOnClickListener(new View.OnClickListener(){ 
        	@Override
			public void onClick(View view) {
				Intent in = new Intent(mParent, AssessmentsList.class);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("clientUser", clientUser);
				in.putExtra("clientId", clientId);
				// The risk and health buttons open the same list screen. isRisk picks the kind,
				// and each button sends its own flag under the shared key bRA.
				in.putExtra("isRisk", true);
				in.putExtra("bRA", bRA);
				mParent.startActivity(in);
				mParent.setTimeOut();
				
				
			} }      		
        );
        
        Button healthAssessmentsButton = (Button)dataView.findViewById(R.id.BtnHealthAssessments);
        if(bHA == 0)
        	healthAssessmentsButton.setVisibility(View.INVISIBLE);
        healthAssessmentsButton.setOnClickListener(new View.OnClickListener(){ 
        	@Override
			public void onClick(View view) {
				Intent in = new Intent(mParent, AssessmentsList.class);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("clientUser", clientUser);
				in.putExtra("clientId", clientId);
				in.putExtra("isRisk", false);
				in.putExtra("bRA", bHA);
				mParent.startActivity(in);
				mParent.setTimeOut();
				
				
			} }      		
        );
        
        Button bodyMapButton = (Button)dataView.findViewById(R.id.BtnBodyMap);
        if(bBM == 0)
        	bodyMapButton.setVisibility(View.INVISIBLE);
        bodyMapButton.setOnClickListener(new View.OnClickListener(){ 
        	@Override
			public void onClick(View view) {
        		// Unlike the risk and health buttons, this one calls setTimeOut before building
        		// and starting the intent rather than after.
        		mParent.setTimeOut();
				Intent in = new Intent(mParent, BodyMap.class);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("clientUser", clientUser);
				in.putExtra("clientId", clientId);
				in.putExtra("bBM", bBM);
				mParent.startActivity(in);
			} }      		
        );
        
        Button socialCareButton = (Button)dataView.findViewById(R.id.BtnSocialCare);
        if(bSC == 0)
        	socialCareButton.setVisibility(View.INVISIBLE);
        socialCareButton.setOnClickListener(new View.OnClickListener(){ 
        	@Override
			public void onClick(View view) {
        		mParent.setTimeOut();
				Intent in = new Intent(mParent, SocialCareList.class);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("clientUser", clientUser);
				in.putExtra("clientId", clientId);
				in.putExtra("isRisk", true);
				in.putExtra("bSC", bSC);
				mParent.startActivity(in);
				mParent.setTimeOut();
				
			}
		} );
		
        return dataView;
			      
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
	

}
