/*
 * Shows one client's evaluations inside the Evaluations activity. A spinner picks the evaluation,
 * a multi-choice list shows its items with their options, and the answers go back encrypted
 * through AndroidSaveEvalCommentDate. Each server call is an HttpThread whose replies reach a
 * dedicated Handler. In those handlers, what 1 carries named result strings, what 2 carries an
 * error text and opens a Retry dialog, and what 3 (in the loading handlers) dismisses the progress
 * dialog and starts the next step. The first load runs getEvaluationsData2, handlerBlock,
 * getEvaluationsItemOptData, handlerItemOpt and then setEvaluationsItemsObject; a spinner change
 * runs refreshEvalations, getPlansData, handlerPlan, getEvaluationItemsData, handlerItem and then
 * the option load. All handlers share the row arrays, index, and the bEdited and bCompleted flags,
 * while the selected index is also persisted under EVALUATION_INDEX.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.component.GarriLinListAdapter;
import uk.co.garrilin.nfccarelogger.model.ItemOptsObject;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.DateUtil;
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Expects its host activity to be Evaluations, with intent extras WindowsCEData, clientIndex,
 * bOnLine, user, bEV and bCP, all read once in onCreateView.
 */
public class EvaluationsFragment extends Fragment {
	Evaluations mParent;
	private SharedPreferencesHelper sph;
	private ListView listView;
	private TextView textView;
	private Button saveButton, carePlanButton,saveCommentsButton;
	private Spinner  spinnerEvaluations;
    protected Calendar calendarStart;
	private EditText editTextdate;
	/**
	 * One list reused across loads: setEvaluationsItemsObject clears and refills it, then wraps it
	 * in a fresh adapter.
	 */
	private List<ItemOptsObject> evaluationsItems = new ArrayList<ItemOptsObject>();
	/**
	 * Option rows per evaluation item, keyed by the item's nOptID (column 1 of szItems). Within
	 * each option row, column 0 is the option text and column 2 the extra value that
	 * setEvaluationsItemsObject passes to each ItemOptsObject.
	 */
	private Map<String,String[][]> szEvaluationsOptRowsMap = new HashMap<String, String[][]>();
    /**
     * Becomes true once the spinner has an adapter and listener, so later block or plan replies do
     * not rebuild it.
     */
    private boolean spinnerInit = false;
    private ProgressDialog progressDialog = null;
	/**
	 * Row arrays as parsed by StringUtil.getReturnedRows. In szInfoRows1, row 0 is a header (date,
	 * user) and each later row holds one item's answer in column 1, in the same order as szItems.
	 */
	private String[][] szClientRows,szEvals,szInfoRows1,szItems,szPlans,szCarePlanLabels;
	/**
	 * bEdited becomes true when any list item has a selected option; bCompleted becomes true on
	 * any tap on the list. Both are cleared only by an "OK" save reply.
	 */
	private boolean bOnLine = false,bEdited = false,bCompleted=false,bResidentAccess=false;
	private String user;
    /**
     * index is the position of the chosen evaluation in szEvals. clientIndex is the row of
     * szClientRows whose column 0 is the shown name and column 1 the id sent as nID.
     */
    private int index,clientIndex;
    /**
     * The adapter currently on the list. It is replaced on every reload and stays null until the
     * first list is built.
     */
    private GarriLinListAdapter ella = null;
    /**
     * isSave blocks repeated unsaved-changes prompts from the spinner until refreshEvalations
     * resets it. bGoToCare tells handlerPlan to open the care plan screen when plans arrive.
     */
    private boolean isSave = false,bGoToCare=false;
    private DatePickerDialog datePickerDialogDate;
    private SimpleDateFormat formate;
    /**
     * Comment typed in CommentsDialog. While it is empty, commentMustBeWritten blocks saving.
     */
    String m_szComments="";
	/**
	 * actualDate is sent as phonetime and can be changed through the comments dialog date picker;
	 * currentDate is sent as actualtime and stamps the local header. The Save button and every
	 * comments-save reply reset both to now.
	 */
	Date actualDate=new Date();
    Date currentDate=new Date();
    /**
     * Access levels from the intent. A bEV below 2 hides both save buttons and makes the four rule
     * checks return false; a bCP of 0 hides the care plan button.
     */
    int bEV = 2,bCP = 2;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The cast requires the host activity to be Evaluations; any other host throws
		// ClassCastException here.
		mParent = (Evaluations)super.getActivity();
        View dataView = inflater.inflate(R.layout.evaluations, container, false);
        sph = new SharedPreferencesHelper(mParent.getApplicationContext());

        Bundle bundle = mParent.getIntent().getExtras();
        szClientRows = ((UserData)(bundle.get("WindowsCEData"))).getData();
        // An out-of-range client index falls back to the first row; for example, 7 with three
        // client rows becomes 0.
        clientIndex = (Integer)bundle.get("clientIndex");
        if(clientIndex < 0 || clientIndex >= szClientRows.length)
        	clientIndex = 0;
        bOnLine = bundle.getBoolean("bOnLine");
        user = (String)bundle.get("user");
        mParent.setTitle("Evaluations" + " (" + szClientRows[clientIndex][0] + ")" + " - logged in as " + user);
        bEV = bundle.getInt("bEV");
        bCP = bundle.getInt("bCP");
        szClientRows[clientIndex][1].equals("0");
    	// The clipboard background tells online mode (pink) from offline mode (blue).
    	View v = dataView.findViewById(R.id.evaluations);
    	if(bOnLine)
    		v.setBackgroundResource(R.drawable.clipboardpink);
    	else
    		v.setBackgroundResource(R.drawable.clipboardblue);        

		spinnerEvaluations = (Spinner)dataView.findViewById(R.id.SpinnerEvaluations);
		index = 0;
		
        // Back goes through checkChanged(true), which may ask about unsaved answers before
        // finishing the activity.
        Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
				checkChanged(true);
            	mParent.setTimeOut();
            }
        });
        saveButton = (Button) dataView.findViewById(R.id.BtnSave); 
        if (bEV < 2)
        	saveButton.setVisibility(View.INVISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
				// Both dates are stamped with the same instant, so a plain save sends equal
				// phonetime and actualtime values.
				long dtMili = System.currentTimeMillis();
				actualDate = new Date(dtMili);
		        currentDate = new Date(dtMili);
            	saveEvaluationsData(false);
            	mParent.setTimeOut();
            }
        });
        
        saveCommentsButton = (Button) dataView.findViewById(R.id.BtnSaveComments); 
        if (bEV < 2)
        	saveCommentsButton.setVisibility(View.INVISIBLE);
        saveCommentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	saveEvaluationsCommentsData();
            	mParent.setTimeOut();
            }
        });

        // The care plan button starts disabled and darkened. It is enabled and tinted green only
        // when a reply brings at least one plan row.
        carePlanButton = (Button) dataView.findViewById(R.id.BtnCarePlan);
        if (bCP == 0)
        	carePlanButton.setVisibility(View.INVISIBLE);
        carePlanButton.setEnabled(false);
        carePlanButton.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);;
        carePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	checkChanged(false);
            	mParent.setTimeOut();
            }
        });
    	textView = (TextView)dataView.findViewById(R.id.TextViewEval);
        listView = (ListView) dataView.findViewById(R.id.ListViewEval);
        // Each tap toggles the row and sets bCompleted, which makes checkChanged and the spinner
        // ask "save edited record?" instead of the unsaved-changes question.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setBackgroundColor(Color.GRAY);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				GarriLinListAdapter ella = (GarriLinListAdapter)listView.getAdapter();
				ella.toggle(position);
				bCompleted = true;
				mParent.setTimeOut();
			}
        });

        // Starts the first load chain; the list, spinner and header are filled in by the handlers
        // as replies arrive.
        getEvaluationsData2();
		return dataView;    
	}
	
	/**
	 * Decides how to leave this screen: back true finishes the activity, and back false loads
	 * plans with bGoToCare set so handlerPlan opens CarePlan. Before that it scans the adapter and
	 * may prompt, and the prompts apply only when isSaveAllowed is true.
	 */
	public void checkChanged(boolean back){
        GarriLinListAdapter ella = null;
		ella = this.ella;
		if(ella != null){
			List<ItemOptsObject> itemOpts = ella.getInspectionsItems();
	    	// Any item with a selected option marks the record as edited. This method never clears
	    	// the flag; only an "OK" save reply does.
	    	for(int i=0;i<itemOpts.size();i++){
	    		ItemOptsObject itemOpt = itemOpts.get(i);
	    		if(itemOpt.getSelectedOpt() != null){
	    			bEdited = true;
	    		}
	    	}
	    }
		// Answers are picked but the list was never tapped. Yes only keeps the user on the screen;
		// No abandons the answers and continues the requested exit.
		if(bEdited && !bCompleted && !bResidentAccess && isSaveAllowed()){
			new AlertDialog.Builder(mParent)
			.setTitle(getResources().getText(R.string.Warning))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage("You have made changes that have not been saved. Do you want to complete changes first?")
			.setNeutralButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dlg, int sumthin) {
		    		mParent.setTimeOut();
			  }
			})
			.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
		    		mParent.setTimeOut();
					if(back)
						mParent.finish();
					else{
						bGoToCare = true;
						getPlansData();
					}
				 }
		    }).show();
		}
		else if(bCompleted && !bResidentAccess && isSaveAllowed()){
			new AlertDialog.Builder(mParent)
			.setTitle(getResources().getText(R.string.Warning))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage("Do you want to save edited record?")
			.setPositiveButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dlg, int sumthin) {
		    		mParent.setTimeOut();
		    		// Leaving by Back, the screen closes once the save is answered OK.
		    		saveEvaluationsData(false);
					// For the care plan path, the plan request starts right after the save request
					// is sent and does not wait for its reply.
					if(!back){
						bGoToCare = true;
						getPlansData();
					}
				 }
		    })
			.setNeutralButton(getResources().getText(R.string.Cancel), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dlg, int sumthin) {
			    	mParent.setTimeOut();
			  }
			})
			.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dlg, int sumthin) {
					mParent.setTimeOut();
					if(back)
						mParent.finish();
					else{
						bGoToCare = true;
						getPlansData();
					}
				 }
		    }).show();
		}
		else if(back)
			mParent.finish();
		else{
			bGoToCare = true;
			getPlansData();
		}
	}

	/**
	 * Opens CarePlan with the labels, plans, evaluation name and client name. It is reached from
	 * handlerPlan only after a non-empty plan set has arrived, so szPlans is filled.
	 */
	private void goToCarePlan() {
		Intent in = new Intent(mParent,CarePlan.class);
		in.putExtra("WindowsCECarePlanLabels", new UserData(szCarePlanLabels));
		in.putExtra("WindowsCECarePlans", new UserData(szPlans));
		in.putExtra("bOnLine",bOnLine);
		in.putExtra("evalName", szEvals[index][0]);
		in.putExtra("clientUser", szClientRows[clientIndex][0]);
		in.putExtra("user", user);
		in.putExtra("bCP", bCP);
		mParent.startActivity(in);
	}
	
	/**
	 * Column 2 of the current evaluation row set to "1" blocks saving; a row with only two columns
	 * allows it. For example, row {"Falls","12","0"} with bEV 2 gives true, and the same row with
	 * column 2 "1" gives false.
	 */
	private boolean isSaveAllowed(){
		boolean ret=false;
		
		if(bEV < 2)
			ret = false;
		else if(szEvals[index].length > 2)
			if(szEvals[index][2].equals("1"))
				ret = false;
			else
				ret = true;
		else
			ret = true;
		
		return ret;
	}

	/**
	 * Column 3 equal to "1" unlocks the date field in CommentsDialog; a missing or null column
	 * keeps it locked. For example, {"Falls","12","0","1"} gives true.
	 */
	private boolean isDateChangeAllowed(){
		boolean ret=false;
		
		if(bEV < 2)
			ret = false;
		else if(szEvals[index].length > 3)
			if(szEvals[index][3] != null && szEvals[index][3].equals("1"))
				ret = true;
			else
				ret = false;
		else
			ret = false;
		
		return ret;
	}

	/**
	 * Column 4 equal to "1" makes saveEvaluationsData refuse a save while any answer is blank.
	 * Rows with five or fewer columns... rows shorter than five columns give false.
	 */
	private boolean allItemsMustBeAnswered(){
		boolean ret=false;
		
		if(bEV < 2)
			ret = false;
		else if(szEvals[index].length > 4)
			if(szEvals[index][4] != null && szEvals[index][4].equals("1"))
				ret = true;
			else
				ret = false;
		else
			ret = false;
		
		return ret;
	}
	
	/**
	 * Column 5 equal to "1" means a comment is required; initSpinnerEvaluations and
	 * refreshEvalations then hide the plain Save button, so only the comments dialog can save.
	 */
	private boolean commentMustBeWritten(){
		boolean ret=false;
		
		if(bEV < 2)
			ret = false;
		else if(szEvals[index].length > 5)
			if(szEvals[index][5] != null && szEvals[index][5].equals("1"))
				ret = true;
			else
				ret = false;
		else
			ret = false;
		
		return ret;
	}
	/**
	 * Fills the spinner from column 0 of each evaluation row and restores the saved selection. It
	 * then applies the Save button visibility rule and attaches the change listener. Nothing
	 * happens until szEvals has been parsed.
	 */
	private void initSpinnerEvaluations(){
		if(szEvals == null)
			return;
		spinnerInit = true;
        String[] users = new String[szEvals.length];
        for(int i=0;i<szEvals.length;i++){
        	users[i] = szEvals[i][0];
        }
		ArrayAdapter<String> adapter =
	            new ArrayAdapter<String>(mParent, android.R.layout.simple_spinner_item, users);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerEvaluations.setAdapter(adapter);
	    
        // A stored position is used only when it fits the list; for example, a saved 4 with three
        // evaluations falls back to 0.
        int saveIndex = sph.getInt(SharedPreferencesHelper.EVALUATION_INDEX);
        index = 0;
        if(saveIndex >= 0 && saveIndex < users.length){
        	index = saveIndex;
        	spinnerEvaluations.setSelection(index, true);
        }
        else{
			spinnerEvaluations.setSelection(0, true);
        	index = 0;
        }
        // Save is hidden for bEV below 2, when a comment is required, or when column 2 is "1". For
        // example, {"Falls","12","0"} with bEV 2 shows it. refreshEvalations repeats the same
        // rule.
        if (bEV < 2)
    		saveButton.setVisibility(View.INVISIBLE);
        else if(commentMustBeWritten())
    		saveButton.setVisibility(View.INVISIBLE);
        else if(szEvals[index].length > 2)
        	if(szEvals[index][2].equals("1") )
        		saveButton.setVisibility(View.INVISIBLE);
        	else
        		saveButton.setVisibility(View.VISIBLE);
        else
    		saveButton.setVisibility(View.VISIBLE);
        // On every selection change, the listener rescans the current adapter for picked answers
        // before it switches evaluation, because switching rebuilds the list and drops them.
        spinnerEvaluations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedView, final int position, long id) {
		    	mParent.setTimeOut();
		        GarriLinListAdapter ella = null;
				ella = EvaluationsFragment.this.ella;
                if(ella != null){
            		List<ItemOptsObject> itemOpts = ella.getInspectionsItems();
                	for(int i=0;i<itemOpts.size();i++){
                		ItemOptsObject itemOpt = itemOpts.get(i);
                		if(itemOpt.getSelectedOpt() != null){
                			bEdited = true;
                		}
                	}
    	        }
				// isSave is set before the dialog opens, so further selection events do not stack
				// another prompt; refreshEvalations resets it after a switch.
				if(bEdited && !bCompleted && !bResidentAccess && !isSave  && isSaveAllowed()){
					isSave = true;
					new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Warning))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("You have made changes that have not been saved. Do you want to save the changed data?")
						.setNeutralButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dlg, int sumthin) {
							// index still holds the old position here, so the spinner is put back
							// on the evaluation whose answers are about to be saved.
							spinnerEvaluations.setSelection(index);
							saveEvaluationsData(false);
						  }
						})
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dlg, int sumthin) {
							  // Declining the save switches to the new position and reloads its
							  // plans, items and options.
							  parentView.setVisibility(View.VISIBLE);
							  index = position;
							  refreshEvalations();
						  }
						})
					   .show();
				}
				else if(bCompleted && !bResidentAccess && isSaveAllowed()){
					new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Warning))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("Do you want to save edited record?")
					.setPositiveButton(getResources().getText(R.string.Yes), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dlg, int sumthin) {
				    		spinnerEvaluations.setSelection(index);
				    		saveEvaluationsData(false);
				    		mParent.setTimeOut();
						 }
				    })
					.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
							  parentView.setVisibility(View.VISIBLE);
							  index = position;
							  refreshEvalations();
						 }
				    }).show();
				}
				else{
				  parentView.setVisibility(View.VISIBLE);
				  index = position;
				  refreshEvalations();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
		    	mParent.setTimeOut();
			}
        });
	}
	
	/**
	 * Clears the list and header and persists the new index, then restarts the load through
	 * getPlansData.
	 */
	private void refreshEvalations(){
	    ella = new GarriLinListAdapter(mParent,new ArrayList<ItemOptsObject>());
	    listView.setAdapter(ella);
	    textView.setText(Html.fromHtml(""));
	    // The index must be stored before getPlansData runs, because getPlansData reads the
	    // position back from preferences rather than from the field.
	    sph.putInt(SharedPreferencesHelper.EVALUATION_INDEX, index);
		sph.commit();
		isSave = false;
		
		if (bEV < 2)
    		saveButton.setVisibility(View.INVISIBLE);
        else if(commentMustBeWritten())
    		saveButton.setVisibility(View.INVISIBLE);
        else if(szEvals[index].length > 2)
        	if(szEvals[index][2].equals("1"))
        		saveButton.setVisibility(View.INVISIBLE);
        	else
        		saveButton.setVisibility(View.VISIBLE);
        else
    		saveButton.setVisibility(View.VISIBLE);
		
		getPlansData();
	}
	
	/**
	 * Shows the header row as "date-user", taken from row 0 of szInfoRows1; for example, {"A","B"}
	 * shows "A-B".
	 */
	private void setEvalItemsTextView(){
		// Without the answers block there is no header row to show.
		if(szInfoRows1 == null || szInfoRows1.length == 0)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append(szInfoRows1[0][0]).append("-").append(szInfoRows1[0][1]);
		textView.setText(Html.fromHtml(sb.toString()));		
	}
	
	/**
	 * Requests the evaluation list and care plan labels for the client; its replies go to handler,
	 * whose Retry calls this method again.
	 */
	private void getEvaluationsData(){
        initProgressDialog(false);
        HttpThread thread = new HttpThread(handler, mParent,bOnLine);
        Map<String, Object> parameters = new LinkedHashMap<String, Object> ();
        parameters.put("nID", szClientRows[clientIndex][1]);
		List<WebServiceObject> webServiceObjects = new ArrayList <WebServiceObject>();
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidEvaluations", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		webServiceObjects.add(userWebServiceObject);
        
        parameters.clear();
        parameters.put("nID", szClientRows[clientIndex][1]);
        webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "WindowsCECarePlanLabels", getResources().getText(R.string.NAME_SPACE).toString(), parameters));

		thread.doStart(webServiceObjects);
	}
	
	/**
	 * Requests the combined evaluation block for the client and the saved evaluation position,
	 * together with the care plan labels.
	 */
	private void getEvaluationsData2(){
        initProgressDialog(false);
        HttpThread thread = new HttpThread(handlerBlock, mParent,bOnLine);

        Map<String, Object> parametersB = new LinkedHashMap<String, Object> ();
        parametersB.put("nID", szClientRows[clientIndex][1]);
        // szEvals may not be loaded yet, so only a negative stored value is rejected here, and it
        // sends 0; getEvalBlockData later clamps against the real count.
        int saveIndex = sph.getInt(SharedPreferencesHelper.EVALUATION_INDEX);
        index = 0;
        if(saveIndex >= 0)
        	index = saveIndex;
        parametersB.put("nIndex", index);
        
		List<WebServiceObject> webServiceObjects = new ArrayList <WebServiceObject>();
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidEvaluationsBlock", getResources().getText(R.string.NAME_SPACE).toString(), parametersB);
		webServiceObjects.add(userWebServiceObject);
        
        Map<String, Object> parameters = new LinkedHashMap<String, Object> ();
        parameters.put("nID", szClientRows[clientIndex][1]);
        webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "WindowsCECarePlanLabels", getResources().getText(R.string.NAME_SPACE).toString(), parameters));

		thread.doStart(webServiceObjects);
	}
	
	/**
	 * Handles replies to getEvaluationsData. what 1 parses evaluations and labels, and what 3 goes
	 * on to load plans when any evaluation exists.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 2:
				progressDialog.dismiss();
				
				Log.d("Evaluations", m.getData().getString("error"));
				
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dlg, int sumthin) {
					  getEvaluationsData();
					  mParent.setTimeOut();
				  }})
				  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
					 }
				  }).show();
				break;
			case 1:
				String windowsCEEvaluations = m.getData().getString("AndroidEvaluations");
				if(windowsCEEvaluations != null)
					szEvals = StringUtil.getReturnedRows(windowsCEEvaluations);
				
				String windowsCECarePlanLabels = m.getData().getString("WindowsCECarePlanLabels");
				if(windowsCECarePlanLabels != null)
					szCarePlanLabels = StringUtil.getReturnedRows(windowsCECarePlanLabels);
				break;
			case 3:
				progressDialog.dismiss();
				
				if(szEvals.length > 0)
					getPlansData();
				break;
			default:
				progressDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Handles replies to getEvaluationsData2 and drives the first build of the screen.
	 */
	Handler handlerBlock = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 2:
				progressDialog.dismiss();
				
				Log.d("Evaluations", m.getData().getString("error"));
				
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dlg, int sumthin) {
					  getEvaluationsData2();
					  mParent.setTimeOut();
				  }})
				  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
					 }
				  }).show();
				break;
			case 1:
				String windowsCEEvaluations = m.getData().getString("AndroidEvaluationsBlock");
				if(windowsCEEvaluations != null){
					// Blocks are positional: 0 holds evaluations, 1 items, 2 plans and 3 the
					// client's answer rows. Any further blocks are ignored.
					String[] szBlocks = StringUtil.getReturnedBlocks(windowsCEEvaluations);
					for(int i=0;i<szBlocks.length;i++){
						if(i == 0)
							szEvals = StringUtil.getReturnedRows(szBlocks[i]);
						else if(i == 1)
							szItems = StringUtil.getReturnedRows(szBlocks[i]);
						else if(i == 2){
							szPlans = StringUtil.getReturnedRows(szBlocks[i]);
							// Plans arriving with the block enable the care plan button directly,
							// without the separate plan request.
							if(szPlans != null && szPlans.length > 0){
								carePlanButton.setEnabled(true);
								carePlanButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);;
							}
						}
						else if(i == 3)
							szInfoRows1 = StringUtil.getReturnedRows(szBlocks[i]);
					}
				}
				String windowsCECarePlanLabels = m.getData().getString("WindowsCECarePlanLabels");
				if(windowsCECarePlanLabels != null)
					szCarePlanLabels = StringUtil.getReturnedRows(windowsCECarePlanLabels);
				break;
			case 3:
				progressDialog.dismiss();
				
				if(szEvals != null){
					// Re-clamps index against the real evaluation count, for example a saved 5
					// with three evaluations becomes 0, before the spinner and the option requests
					// use it.
					if(szEvals.length > 0)
						getEvalBlockData();

					if(!spinnerInit)
						initSpinnerEvaluations();
					
					// With no items the list is cleared; otherwise options are fetched per item
					// and the list is built once handlerItemOpt reaches what 3.
					if(szItems == null || szItems.length == 0){
				    	ella = new GarriLinListAdapter(mParent, new ArrayList<ItemOptsObject>());
				    	listView.setAdapter(ella);
					}
					else
						getEvaluationsItemOptData();
					// When both items and answer rows are absent, the list is set empty again.
					if(szItems == null && szInfoRows1 == null){
				    	ella = new GarriLinListAdapter(mParent, new ArrayList<ItemOptsObject>());
				    	listView.setAdapter(ella);
					}
				}
				break;
			default:
				progressDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Handles replies to getEvaluationItemsData, storing item definitions in szItems and the
	 * client's answer rows in szInfoRows1.
	 */
	Handler handlerItem = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 2:
				progressDialog.dismiss();
				
				Log.d("Evaluations", m.getData().getString("error"));
				
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dlg, int sumthin) {
					  getEvaluationItemsData();
					  mParent.setTimeOut();
				  }})
				  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
					 }
				  }).show();
				break;
			case 1:
				String windowsCEEvalItems = m.getData().getString("WindowsCEEvalItems");
				if(windowsCEEvalItems != null)
					szItems = StringUtil.getReturnedRows(windowsCEEvalItems);
				
				String windowsCEEvalClientItems = m.getData().getString("AndroidEvalClientItems");
				if(windowsCEEvalClientItems != null)
					szInfoRows1 = StringUtil.getReturnedRows(windowsCEEvalClientItems);
				break;
			case 3:
				progressDialog.dismiss();
				
				// Same branching as the block handler: empty items give an empty list, and
				// otherwise the option requests follow.
				if(szItems == null || szItems.length == 0){
			    	ella = new GarriLinListAdapter(mParent, new ArrayList<ItemOptsObject>());
			    	listView.setAdapter(ella);
				}
				else
					getEvaluationsItemOptData();			
				if(szItems == null && szInfoRows1 == null){
			    	ella = new GarriLinListAdapter(mParent, new ArrayList<ItemOptsObject>());
			    	listView.setAdapter(ella);
				}
				break;
			default:
				progressDialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Handles plan replies and, when bGoToCare is set, opens the care plan screen. Every branch
	 * clears bGoToCare, so a later plain reload never opens CarePlan by surprise.
	 */
	Handler handlerPlan = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 2:
				// A failed plan load cancels a pending jump to the care plan.
				bGoToCare = false;
				progressDialog.dismiss();
				
				Log.d("Evaluations", m.getData().getString("error"));
				
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dlg, int sumthin) {
					  getPlansData();
					  mParent.setTimeOut();
				  }})
				  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
					 }
				  }).show();
				break;
			case 1:
				String szCarePlans = m.getData().getString("AndroidCarePlans");
				if(szCarePlans != null){
					szPlans = StringUtil.getReturnedRows(szCarePlans);
					// Only a non-empty plan set enables the button and honours a pending jump; an
					// empty set leaves the button as getPlansData darkened it.
					if(szPlans != null && szPlans.length > 0){
						carePlanButton.setEnabled(true);
						carePlanButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);;
						if(bGoToCare){
							bGoToCare = false;
							goToCarePlan();
						}
					}
				}
				bGoToCare = false;
				break;
			case 3:
				bGoToCare = false;
				progressDialog.dismiss();

				if(!spinnerInit)
					initSpinnerEvaluations();
				
				// After plans, the chain continues with the items and answers for the current
				// index.
				if(szEvals.length > 0)
					getEvaluationItemsData();
				break;
			default:
				bGoToCare = false;
				progressDialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Handles the per-item option requests. Each reply's rows are stored under its nOptID, and
	 * what 3 builds the list from what has been stored.
	 */
	Handler handlerItemOpt = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 2:
				progressDialog.dismiss();
				
				Log.d("Evaluations", m.getData().getString("error"));
				
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dlg, int sumthin) {
					  getEvaluationsItemOptData();
					  mParent.setTimeOut();
				  }})
				  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
					 }
				  }).show();
				break;
			case 1:
				String windowsCEEvalClientItemsOpt = m.getData().getString("AndroidEvalItemsOpts");
				String nOptID = m.getData().getString("nOptID");
				if(windowsCEEvalClientItemsOpt != null){
					String[][] szInspectionClientOptRows = StringUtil.getReturnedRows(windowsCEEvalClientItemsOpt);
					// The rows are stored in a map reached through the parent activity, and only
					// when every link in that chain is non-null.
					if(mParent != null && mParent.mf != null && mParent.mf.szEvaluationsOptRowsMap != null)
						mParent.mf.szEvaluationsOptRowsMap.put(nOptID,szInspectionClientOptRows);
				}
				else{
			    	// A reply without option rows clears the list shown so far.
			    	ella = new GarriLinListAdapter(mParent, new ArrayList<ItemOptsObject>());
			    	listView.setAdapter(ella);
				}
				break;
			case 3:
				progressDialog.dismiss();
				
				setEvaluationsItemsObject();
				break;
			default:
				progressDialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * Handles replies for the AndroidSaveEval result; its Retry re-sends
	 * saveEvaluationsData(false).
	 */
	Handler handlerSave = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 2:
				Log.d("Home", m.getData().getString("error"));
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dlg, int sumthin) {
					  saveEvaluationsData(false);
					  mParent.setTimeOut();
				  }})
				  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
					 }
				  }).show();
				break;
			case 1:
				String cMInspections = m.getData().getString("AndroidSaveEval");
				if(cMInspections != null){
					if(cMInspections.equals("OK")){
						// The edit flags are cleared only when the server answers "OK". So are
						// the selections, and the activity is finished, provided the list
						// adapter exists. Any other reply keeps the answers on screen.
						bEdited = false;
						bCompleted = false;
					}
					if(ella != null && cMInspections.equals("OK")){
						// clear the selections that have just been saved
						List<ItemOptsObject> itemOpts = ella.getInspectionsItems();
						for(int i=0;i<itemOpts.size();i++){
							ItemOptsObject itemOpt = itemOpts.get(i);
							if(itemOpt.getSelectedOpt() != null)
								itemOpt.setSelectedOpt(null);
						}
						ella.notifyDataSetChanged();
						Toast.makeText(mParent, "Evaluation Saved", Toast.LENGTH_SHORT).show();
						mParent.finish();
					}
					// The header row is redrawn for any non-null reply, so an online save shows
					// the reformatted date stamped in saveEvaluationsData.
					setEvalItemsTextView();
				}
				break;
			default:
				break;
			}
			// The progress dialog is dismissed for every message, including errors and unknown
			// codes.
			progressDialog.dismiss();
		}
	};

	/**
	 * Handles replies to both save paths of saveEvaluationsData, which always post to this
	 * handler.
	 */
	Handler handlerSaveComments = new Handler() {
		@Override
		public void handleMessage(Message m) {
	      	// Both dates are restamped to now on every reply, so a retry or a later save does not
	      	// reuse a date picked in the comments dialog.
	      	long dtMili = System.currentTimeMillis();
	  		actualDate = new Date(dtMili);
	        currentDate = new Date(dtMili);
	  		
			switch (m.what) {
			case 2:
				Log.d("Home", m.getData().getString("error"));
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dlg, int sumthin) {
					  // Retry re-sends with comments, reusing the text already held in
					  // m_szComments.
					  saveEvaluationsData(true);
					  mParent.setTimeOut();
				  }})
				  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
					 }
				  }).show();
				break;
			case 1:
				String cMInspections = m.getData().getString("AndroidSaveEvalCommentDate");
				if(cMInspections != null){
					// Only the exact reply "OK" clears the edit flags and selections and finishes
					// the activity; any other text leaves everything in place.
					if(cMInspections.equals("OK")){
						bEdited = false;
						bCompleted = false;
					}
					if(ella != null && cMInspections.equals("OK")){
						// clear the selections that have just been saved
						List<ItemOptsObject> itemOpts = ella.getInspectionsItems();
						for(int i=0;i<itemOpts.size();i++){
							ItemOptsObject itemOpt = itemOpts.get(i);
							if(itemOpt.getSelectedOpt() != null)
								itemOpt.setSelectedOpt(null);
						}
						ella.notifyDataSetChanged();
						Toast.makeText(mParent, "Evaluation Saved", Toast.LENGTH_SHORT).show();
						mParent.finish();
					}
					setEvalItemsTextView();
				}
				break;
			default:
				break;
			}
			progressDialog.dismiss();
		}
	};
	
	/**
	 * Dialog for entering a comment and, when the evaluation allows it, choosing the date sent as
	 * phonetime. Saving from it calls saveEvaluationsData(true).
	 */
	private class CommentsDialog extends Dialog {
		/**
		 * A no-op listener that updateDisplay swaps in while it moves the picker itself, so that
		 * change does not call updateDisplay again.
		 */
		private TimePicker.OnTimeChangedListener mNullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
	        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	        }
	    };
	    private String szText;
		public CommentsDialog(Context context,String szText) {
			super(context);
			this.szText = szText;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.commentsdialog);
			// These are fragment fields, so editTextdate and formate are set only once this dialog
			// has been created.
			editTextdate = (EditText) findViewById(R.id.EditTextDate);
		    formate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			setTitle("Comments");
			final EditText editText = (EditText)findViewById(R.id.EditTextInputValue);
			
		    Calendar calendar = Calendar.getInstance();
		    int year = calendar.get(Calendar.YEAR);
		    int month = calendar.get(Calendar.MONTH);
		    int day = calendar.get(Calendar.DAY_OF_MONTH);
            // The date field starts at the current time in dd/MM/yyyy HH:mm format.
            Date startDate = new Date(calendar.getTimeInMillis());
            String dmcStartTime = formate.format(startDate);
        	editTextdate.setText(dmcStartTime);
        	
        	// A disabled field receives no touches, so the date picker below can only open when
        	// isDateChangeAllowed is true.
        	if(!isDateChangeAllowed())
        		editTextdate.setEnabled(false);
        	
	        editTextdate.setOnTouchListener(new View.OnTouchListener(){
				private TimePicker.OnTimeChangedListener mStartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
			        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			            updateDisplay(view,hourOfDay, minute,calendarStart,mStartTimeChangedListener);
			        }
			    };

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only touch-down opens the picker, and returning true consumes every touch on
					// the field.
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						final Dialog dialog = new Dialog(mParent);
						dialog.setContentView(R.layout.datetime);
						dialog.setCancelable(true);
						  dialog.setTitle("DateTime");
						  dialog.show();
						  Date dateStart;
						  try {
							// The picker starts from the field's text, parsed with the same
							// pattern that wrote it, so repeated edits build on the last chosen
							// value.
							dateStart = formate.parse(editTextdate.getText().toString());
							  calendarStart = Calendar.getInstance();
						        calendarStart.setTime(dateStart);
						        
								final TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
						        time_picker.setIs24HourView(true);
						        time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
						        time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));
						        time_picker.setOnTimeChangedListener(mStartTimeChangedListener);

						        final DatePicker date_picker = (DatePicker)dialog.findViewById(R.id.datePicker1); 
						        date_picker.init( calendarStart.get(Calendar.YEAR),calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), 
						        		new DatePicker.OnDateChangedListener(){
											@Override
											public void onDateChanged(DatePicker view,int year, int monthOfYear, int dayOfMonth) {
										        // A date change sets only year, month and day; the
										        // time part stays as the time picker left it.
										        calendarStart.set(year, monthOfYear, dayOfMonth);
											}
								       });
						        
						        Button btnOK = (Button)dialog.findViewById(R.id.buttondatetimeOK);
						        btnOK.setOnClickListener(new View.OnClickListener() {
						            public void onClick(View arg0) {
										// OK updates actualDate and the field text only;
										// currentDate, sent as actualtime, stays unchanged.
										actualDate = new Date(calendarStart.getTimeInMillis());
							            String dmcStartTime = formate.format(actualDate);
							            editTextdate.setText(dmcStartTime);
							            dialog.cancel();
						            }});

						        Button btnCancel = (Button)dialog.findViewById(R.id.buttondatetimeCancel);
						        btnCancel.setOnClickListener(new View.OnClickListener() {
						            public void onClick(View arg0) {
						            	dialog.cancel();
						            }});
						  } catch (ParseException e) {
							e.printStackTrace();
						  }
					}
					
					return true;
				}});
	        
	        
	        editText.setText(szText);
            Button buttonYes = (Button) findViewById(R.id.button_save);
            buttonYes.setHeight(5);
			buttonYes.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// The comment is trimmed, so text made only of spaces counts as empty for
			    	// commentMustBeWritten.
			    	m_szComments = editText.getText().toString().trim();
			    	dismiss();
			    	// The save runs after the dialog is dismissed, so a refusal alert or the
			    	// progress dialog appears over the evaluation screen.
			    	mParent.mf.saveEvaluationsData(true);
			      }
			    });
			Button buttonNo = (Button) findViewById(R.id.button_cancel);
            buttonNo.setSingleLine(true);
			buttonNo.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	dismiss();
			    }
			  });
		}

		/**
		 * Moves the stored minute one step toward the picker value, whatever the jump. For
		 * example, stored 10 with picker 14 gives 11, and the picker is then forced back to 11.
		 * The pair stored 0 and picker 59 sets the minute to -1, which a lenient Calendar carries
		 * back as minute 59 of the previous hour; after that, the hour is taken from the picker.
		 */
		private void updateDisplay(TimePicker view,int hourOfDay, int minute,Calendar calendarStart2,TimePicker.OnTimeChangedListener listener) {
			if(minute > calendarStart2.get(Calendar.MINUTE)){
				if(minute == 59 && calendarStart2.get(Calendar.MINUTE)==0)
					calendarStart2.set(Calendar.MINUTE, calendarStart2.get(Calendar.MINUTE)-1);
				else
					calendarStart2.set(Calendar.MINUTE, calendarStart2.get(Calendar.MINUTE)+1);
			}
			else if(minute < calendarStart2.get(Calendar.MINUTE)){
				if(minute == 0 && calendarStart2.get(Calendar.MINUTE)==59)
					calendarStart2.set(Calendar.MINUTE, calendarStart2.get(Calendar.MINUTE)+1);
				else
					calendarStart2.set(Calendar.MINUTE, calendarStart2.get(Calendar.MINUTE)-1);
			}
			// The no-op listener is swapped in so setCurrentMinute does not trigger this method
			// again, and the real listener is restored straight after.
			view.setOnTimeChangedListener(mNullTimeChangedListener);
			view.setCurrentMinute(calendarStart2.get(Calendar.MINUTE));
			view.setOnTimeChangedListener(listener);
			calendarStart2.set(Calendar.HOUR_OF_DAY,hourOfDay);
		}
		
		@Override
		protected void onStop() {
			Log.d("TAG", "+++++++++++++++++++++++++++");
		}
	}

	/**
	 * Loads the care plans for the current evaluation, darkening the button until a reply brings
	 * plans. index is reread from preferences and clamped, so refreshEvalations must have stored
	 * it first.
	 */
	private void getPlansData(){
        initProgressDialog(false);
        
        carePlanButton.setEnabled(false);
        carePlanButton.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        
        int saveIndex = sph.getInt(SharedPreferencesHelper.EVALUATION_INDEX);
        index = 0;
        if(saveIndex >= 0 && saveIndex < szEvals.length)
        	index = saveIndex;
        
		List<WebServiceObject> webServiceObjects = new ArrayList <WebServiceObject>();
		HttpThread thread = new HttpThread(handlerPlan, mParent,bOnLine);
		String url = StringUtil.getUrl(mParent.getApplicationContext());
	
		//replace character "/" with "_"
		String szProblem = "";
		// Each '/' in the evaluation name becomes '_' before it is sent as szProblem; for example,
		// "Skin/Wound" becomes "Skin_Wound".
		for(int i=0;i<szEvals[index][0].length();i++){
			if(szEvals[index][0].charAt(i) == '/')
				szProblem += "_";
			else
				szProblem += szEvals[index][0].charAt(i);
		}
		
        Map<String, Object> parametersCarePlans = new LinkedHashMap<String, Object> ();
        parametersCarePlans.put("nID", szClientRows[clientIndex][1]);
        parametersCarePlans.put("szProblem", szProblem);
        webServiceObjects.add(new WebServiceObject(url, "AndroidCarePlans", getResources().getText(R.string.NAME_SPACE).toString(), parametersCarePlans));

		thread.doStart(webServiceObjects);
	}
	
	/**
	 * Sends two requests. The item definitions go with nID 0 and the client's answers with the
	 * client id; both use the evaluation id from column 1 of the current row.
	 */
	private void getEvaluationItemsData(){
        initProgressDialog(false);
        HttpThread thread = new HttpThread(handlerItem, mParent,bOnLine);
		List<WebServiceObject> webServiceObjects = new ArrayList <WebServiceObject>();
        Map<String, Object> parametersEvalItems = new LinkedHashMap<String, Object> ();
        parametersEvalItems.put("nID", 0);
        parametersEvalItems.put("nEvalID", szEvals[index][1]);
        
        String url = StringUtil.getUrl(mParent.getApplicationContext());
        webServiceObjects.add(new WebServiceObject(url, "WindowsCEEvalItems", getResources().getText(R.string.NAME_SPACE).toString(), parametersEvalItems));
        
        Map<String, Object> parametersEvalClientItems = new LinkedHashMap<String, Object> ();
        parametersEvalClientItems.put("nID", szClientRows[clientIndex][1]);
        parametersEvalClientItems.put("nEvalID", szEvals[index][1]);
        
        // only the first plan is considered
        String nPlanID = "0";
        // The plan id comes from the first plan row only: column 3 is used unless column 4 is "0",
        // which sends "0". For example, {..,..,..,"57","2"} sends "57". saveEvaluationsData and
        // saveDataToFile use the same rule, and szPlans must be non-null here.
        if(szPlans.length > 0 && !szPlans[0][4].equals("0"))
        	nPlanID = szPlans[0][3];
        parametersEvalClientItems.put("nPlanID", nPlanID);

        webServiceObjects.add(new WebServiceObject(url, "AndroidEvalClientItems", getResources().getText(R.string.NAME_SPACE).toString(), parametersEvalClientItems));
        
		thread.doStart(webServiceObjects);
	}

	/**
	 * Builds a new dialog on each call and replaces the field, so later dismiss calls reach only
	 * the most recent one.
	 */
	private void initProgressDialog(boolean saveData) {
		progressDialog = new ProgressDialog(mParent);
		if(saveData)
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		else
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		
		// testing if this activity is top
        ActivityManager am = (ActivityManager) mParent.getSystemService(Context.ACTIVITY_SERVICE);
        // The dialog is shown only when this activity is at the top of the running task; otherwise
        // it is built but stays hidden.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        if (!cn.equals(mParent.getComponentName()))
        {
            // no its not, exit
            return;
        }		
        
	    progressDialog.show();
	}	

	/**
	 * Queues one AndroidEvalItemsOpts request per item, each tagged with that item's nOptID so
	 * handlerItemOpt can file the reply. Nothing is sent when index is past the end of szEvals.
	 */
	private void getEvaluationsItemOptData() {
		initProgressDialog(false);
		if( szEvals.length > index){
			HttpThread thread = new HttpThread(handlerItemOpt, mParent,bOnLine);
			List<WebServiceObject> webServiceObjects = new ArrayList <WebServiceObject>();
			for(int i=0;i<szItems.length;i++){
				Map<String, Object> parameters = new LinkedHashMap<String, Object> ();
				parameters.put("nID", "0");
				parameters.put("nEvalID", szEvals[index][1]);
				parameters.put("nOptID", szItems[i][1]);
				WebServiceObject windowsCEEvalItemsOpt = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidEvalItemsOpts", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
				webServiceObjects.add(windowsCEEvalItemsOpt);
			}
			
			thread.doStart(webServiceObjects);
		}
	}
	
	/**
	 * Rereads the saved evaluation position and clamps it to the loaded list, falling back to 0.
	 */
	private void getEvalBlockData() {
        int saveIndex = sph.getInt(SharedPreferencesHelper.EVALUATION_INDEX);
        index = 0;
        if(saveIndex >= 0 && saveIndex < szEvals.length)
        	index = saveIndex;

	}
	
	/**
	 * Rebuilds the list: one ItemOptsObject per item, with a label, option texts, extras and the
	 * current answer. It reads szItems, szInfoRows1 and the option map, and runs only after the
	 * option replies have been stored.
	 */
	private void setEvaluationsItemsObject(){
		setEvalItemsTextView();
		evaluationsItems.clear();
		for(int i=0;i<szItems.length;i++){
			StringBuffer sb = new StringBuffer();
			String optString = "";
			// Answers are read only when szInfoRows1 has a header row plus at least one row per
			// item. For example, three items and four rows give item 1 the answer in
			// szInfoRows1[2][1].
			if(szInfoRows1 != null && szInfoRows1.length > szItems.length){
				optString = szInfoRows1[i+1][1];
			}
			// A blank item name shows just "-"; otherwise the label is name, dash and current
			// answer, for example "Mobility-Good".
			if(szItems[i][0].trim().equals(""))
				sb.append("-");
			else{
				sb.append(szItems[i][0] + "-");
				if(optString != null)
					sb.append(optString);
			}
			String itemName = sb.toString();
			// Items whose options never arrived keep null option and extra arrays and an index of
			// -1.
			String[][] szInspectionItemsOpts = szEvaluationsOptRowsMap.get(szItems[i][1]);
			String[] opts = null;
			String[] extra = null;
			int optIndex = -1;
			if(szInspectionItemsOpts != null){
				opts = new String[szInspectionItemsOpts.length];
				extra = new String[szInspectionItemsOpts.length];
				for(int j=0;j<szInspectionItemsOpts.length;j++){
					opts[j] = szInspectionItemsOpts[j][0];
					extra[j] = szInspectionItemsOpts[j][2];
				}
				if(opts.length>0){
					for(int j=0;j<opts.length;j++){
						// optIndex is the first option whose text equals the stored answer; with
						// no match it stays -1.
						if(opts[j] != null && opts[j].equals(optString)){
							optIndex = j;
							break;
						}
					}
				}
			}
			// Column 2 equal to "1" builds the item from an option index; any other value builds
			// it from the answer text.
			if(szItems[i][2].equals("1"))
				evaluationsItems.add(new ItemOptsObject(itemName, opts, false,optIndex,extra));
			else
				evaluationsItems.add(new ItemOptsObject(itemName, opts, false,optString));
		}
    	ella = new GarriLinListAdapter(mParent, evaluationsItems);
    	listView.setAdapter(ella);
	}
	
	/**
	 * Saving with comments always goes through the dialog, which starts with an empty comment.
	 */
	private void saveEvaluationsCommentsData(){
		CommentsDialog epcd = new CommentsDialog(mParent,"");
		epcd.show();
	}
	
	/**
	 * Builds the encrypted answer payload, checks the evaluation's completeness rules, then sends
	 * AndroidSaveEvalCommentDate with replies going to handlerSaveComments. bComments decides
	 * whether m_szComments is sent. If the answer rows were never loaded, nothing happens.
	 */
	private void saveEvaluationsData(boolean bComments){
        if(szInfoRows1 == null)        	
        	return;
    	initProgressDialog(true);
		// Shown without the top-activity check, so a save always displays progress.
		progressDialog.show();
        StringBuffer szEval = new StringBuffer();
        boolean bContinue = true;
        GarriLinListAdapter ella = null;
		ella = this.ella;
        if(ella != null){
    		List<ItemOptsObject> itemOpts = ella.getInspectionsItems();
        	for(int k=0;k<itemOpts.size();k++){
        		ItemOptsObject itemOpt = itemOpts.get(k);
        		// Picked options overwrite column 1 of the matching answer row (list item k maps
        		// to row k+1), so unpicked items keep their earlier answer.
        		if(itemOpt.getSelectedOpt() != null){
        			if(szInfoRows1.length > k+1)
        				szInfoRows1[k+1][1] = itemOpt.getSelectedOpt();
        		}
        	}
    		// Row 0 is the header and is skipped. Each later row becomes four encrypted fields
    		// joined by ":::" and ended by ";;;", with empty fields replaced by a single space
    		// before encryption.
    		for(int j=1;j<szInfoRows1.length;j++){
    			String szFirst = " ";
            	String szSecond = " ";
            	String szThird = " ";
            	if(szInfoRows1[j][0].length()>0)
            		szFirst = szInfoRows1[j][0];
            	if(szInfoRows1[j][1].length()>0)
            		szSecond = szInfoRows1[j][1];
            	if(szInfoRows1[j].length > 2 && szInfoRows1[j][2].length()>0)
            		szThird = szInfoRows1[j][2];
            	// Assumes one list item per answer row, in the same order, because row j reads
            	// list item j-1.
            	String szFourth = itemOpts.get(j-1).getSelectedExtra();
            	// A blank answer, already turned into " " above, marks the record incomplete; that
            	// only blocks the save when allItemsMustBeAnswered is true.
            	if(szSecond == null || szSecond.equals("") || szSecond.equals(" "))
            		bContinue = false;
	            try {
					// A row whose encryption throws is left out of the payload entirely, and only
					// the log records it.
					szEval.append(ASE.encrypt(szFirst)).append(":::").append(ASE.encrypt(szSecond)).append(":::").append(ASE.encrypt(szThird)).append(":::").append(ASE.encrypt(szFourth)).append(";;;");
				} catch (Exception e) {
					Log.d("encrypt", e.getMessage());
				}
        	}
        }
        if(bContinue || !allItemsMustBeAnswered()){
        	// The comment check passes on any non-empty comment, so the plain Save button succeeds
        	// only for evaluations that do not require one.
        	if(m_szComments.length() > 0 || !commentMustBeWritten()){
				Map<String, Object> parameters = new LinkedHashMap<String, Object> ();
				// Both dates are sent in yyyy-MM-dd HH:mm:ss format; actualtime uses currentDate
				// and phonetime uses actualDate.
				String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);
		    	String actualDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(actualDate);
				parameters.put("phonetime", actualDateTimeString);
				parameters.put("nNameID", szClientRows[clientIndex][1]);
				try {
					parameters.put("name", ASE.encrypt(user));
				} catch (Exception e) {
					parameters.put("name", "");
					Log.d("encrypt", e.getMessage());
				}
				parameters.put("nEvalID", szEvals[index][1]);
				try {
					parameters.put("eval", ASE.encrypt(szEvals[index][0]));
				} catch (Exception e) {
					parameters.put("eval", "");
					Log.d("encrypt", e.getMessage());
				}
				parameters.put("nOptID", 0);
				parameters.put("EvalItems", szEval.toString());
		        String nPlanID = "0";
		        if(szPlans.length > 0 && !szPlans[0][4].equals("0"))
		        	nPlanID = szPlans[0][3];
				parameters.put("nPlanID", nPlanID);
				List<WebServiceObject> webServiceObjects = new ArrayList <WebServiceObject>();
				// The two branches differ only in szComment: the encrypted comment here, and an
				// empty string in the other branch.
				if(bComments){
					try {
						parameters.put("szComment", ASE.encrypt(m_szComments));
					} catch (Exception e) {
						parameters.put("szComment", "");
						Log.d("szComment", e.getMessage());
					}
					parameters.put("actualtime", currentDateTimeString);
					
					HttpThread thread = new HttpThread(handlerSaveComments, mParent,bOnLine,true);
					WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidSaveEvalCommentDate", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
					webServiceObjects.add(cMFullDataWebServiceObject);
					isSave = true;
					thread.doStart(webServiceObjects);
					// Offline, the answers are also written to a local file; online, only the
					// header date is rewritten in display format for setEvalItemsTextView.
					if(!bOnLine)
						saveDataToFile(currentDateTimeString);
					else
						szInfoRows1[0][0] = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(DateUtil.parser(currentDateTimeString));
				}
				else{
					parameters.put("szComment", "");
					parameters.put("actualtime", currentDateTimeString);
					HttpThread thread = new HttpThread(handlerSaveComments, mParent,bOnLine,true);
					WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidSaveEvalCommentDate", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
					webServiceObjects.add(cMFullDataWebServiceObject);
					isSave = true;
					thread.doStart(webServiceObjects);
					if(!bOnLine)
						saveDataToFile(currentDateTimeString);
					else
						szInfoRows1[0][0] = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(DateUtil.parser(currentDateTimeString));
				}
        	}else{
    			// The refusal dismisses the progress dialog at once; the Close button dismisses it
    			// again.
    			new AlertDialog.Builder(mParent)
    					.setTitle("Incomplete")
    					.setIcon(android.R.drawable.ic_dialog_alert)
    					.setMessage("A comment must be made before this evaluation can be saved")
    					.setNeutralButton(getResources().getText(R.string.Close), new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dlg, int sumthin) {
    							mParent.setTimeOut();
    							progressDialog.dismiss();
    						}
    					}).show();
    			progressDialog.dismiss();
        	}
        }
        else{
			new AlertDialog.Builder(mParent)
					.setTitle("Incomplete")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("All items must be completed before this evaluation can be saved")
					.setNeutralButton(getResources().getText(R.string.Close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							mParent.setTimeOut();
							progressDialog.dismiss();
						}
					}).show();
			progressDialog.dismiss();
        }
	}
	
	/**
	 * Writes the answer rows, header included, as plain text to a file named after an
	 * AndroidEvalClientItems request for this client, evaluation and plan. The header is first set
	 * to the save time and user, then the time is reformatted for display.
	 */
	private void saveDataToFile(String time) {
		szInfoRows1[0][0] = time;
		szInfoRows1[0][1] = user;
		
	    Map<String, Object> parametersTemp = new LinkedHashMap<String, Object> ();
	    parametersTemp.put("nID", szClientRows[clientIndex][1]);
	    parametersTemp.put("nEvalID", szEvals[index][1]);
	    String nPlanID = "0";
        if(szPlans.length > 0 && !szPlans[0][4].equals("0"))
        	nPlanID = szPlans[0][3];
	    parametersTemp.put("nPlanID", nPlanID);

		WebServiceObject wso = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidEvalClientItems", getResources().getText(R.string.NAME_SPACE).toString(), parametersTemp);
		StringBuffer sb = new StringBuffer();
		// Unlike the upload, row 0 is included and nothing is encrypted; rows use three fields
		// joined by ":::" and ended by ";;;".
		for(int j=0;j<szInfoRows1.length;j++){
			String szFirst = " ";
	    	String szSecond = " ";
	    	String szThird = " ";
	    	if(szInfoRows1[j][0].length()>0)
	    		szFirst = szInfoRows1[j][0];
	    	if(szInfoRows1[j][1].length()>0)
	    		szSecond = szInfoRows1[j][1];
	    	if(szInfoRows1[j].length > 2 && szInfoRows1[j][2].length()>0)
	    		szThird = szInfoRows1[j][2];
    		
    		sb.append(szFirst).append(":::").append(szSecond).append(":::").append(szThird).append(";;;");
		}

		try {
			// A write failure is only logged; the header is still reformatted below.
			FileUtil.writeToFile(mParent, wso.getFileName() + ".txt", sb.toString());
		} catch (Exception e) {
			Log.d("save data", e.getMessage());
		}
		
		// The stored time goes from yyyy-MM-dd HH:mm:ss to dd/MM/yyyy HH:mm, the form the header
		// shows online too.
		szInfoRows1[0][0] = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(DateUtil.parser(time));
	}

}
