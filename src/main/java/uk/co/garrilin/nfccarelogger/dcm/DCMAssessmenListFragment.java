/*
 * Shows a grid of clients against 72 five-minute slots, tells the server when mapping starts and
 * ends for each client, and loads each client's logged items into the grid. Control runs from
 * onCreateView to getRiskData, whose reply in handlerDCM picks the card id and starts
 * GetRecordTask; that task calls getDataItems on a worker thread, then fillLayout builds the grid
 * on the UI thread. Each fill posts UPDATE_TIME to handlerRemove, which starts an UpdateTask that
 * waits until the highlighted slot ends and then fills again, repeating until onStop. Fields such
 * as records, times, redColumn, calendarRed and cardref are written by earlier steps and read by
 * later ones, so that order matters. The abort button sends the end calls, and handlerDCMEnd
 * closes the screen once the server accepts them.
 */
package uk.co.garrilin.nfccarelogger.dcm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.GarriLinException;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Must be hosted by DCMAssessmenList: onCreateView casts the activity to it and reads its intent
 * extras, so any other host fails there.
 */
public class DCMAssessmenListFragment extends Fragment {

	private static final String TAG = "Dementia Care Logger";
	private boolean bOnLine;
	/**
	 * Parallel to clientsID: clients[i] is the name on grid row i and clientsID[i] is the id sent
	 * as nID for that row.
	 */
	private ArrayList<String> clients = new ArrayList<String>();
	private ArrayList<String> clientsID = new ArrayList<String>();
	DCMAssessmenList mParent;
	private String userName;
	private LinearLayout layout;
	private Calendar calendarStart;
	private Calendar calendarDisplay;
	private Calendar calendarCurrent;
	/**
	 * Column index of the five-minute slot holding the current time; fillLayout assigns it only
	 * when a slot matches, so it starts at -1.
	 */
	private int redColumn = -1;
	/**
	 * End of the highlighted slot, which is the start time of the next column; UpdateTask waits
	 * until the clock passes it.
	 */
	private Calendar calendarRed;
	/**
	 * The 72 header labels as H:MM; they are used both to match record times and to pass the
	 * chosen slot to the details screen.
	 */
	private String[] times;
	/**
	 * Parsed item rows; each map has an "index" naming the client row, a "time" as H:MM, and
	 * optionally "behaviour", "score" and "me".
	 */
	private ArrayList<HashMap<String,String>> records;
	protected AlertDialog dialog;
	private String message;
	protected ProgressDialog progressDialog;
	private SimpleDateFormat formate;
	private SimpleDateFormat formateParam;
	private Date dateStart;
	private Date dateEnd;
	private String startTime;
	private String endTime;
	private String startTimeParam;
	private String endTimeParam;
	/**
	 * Rows of the assessment list reply; once non-null it also marks that the first load has
	 * started, which onStart checks.
	 */
	private String[][] szRisk;
	/**
	 * Evaluation id sent as nEvalID and passed to the details screen; it comes from the intent and
	 * is replaced by the lookup reply when a match exists.
	 */
	private int cardref=-1;
	
	 private Handler mHandler = new Handler();
	 private UpdateTask updateTask;
	 /**
	  * Cells in the highlighted column open the details screen only when this equals 2.
	  */
	 int bDC=2;
	 
	 /**
	  * Takes the assessment list reply: what 1 carries the reply text under the method name, and
	  * what 2 carries an error text.
	  */
	 Handler handlerDCM = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 1: // call succeeded
						Bundle bundle = msg.getData();
						String szReturn = bundle.getString("AndroidHealthAssessments");
						
						if( szReturn!=null ) {
							szRisk = StringUtil.getReturnedRows(szReturn);
							
							// Keeps the second column of the last row whose first column is
							// "Dementia Care Mapping"; with no such row cardref keeps its intent
							// value, and a non-numeric column makes parseInt throw.
							for(int i=0; i<szRisk.length; i++)
								if(szRisk[i][0].equals("Dementia Care Mapping")){
									cardref=Integer.parseInt(szRisk[i][1]);
								}
							// The first records load waits for this reply, so it asks for the card
							// found here.
							new GetRecordTask().execute();
						}
						break;
						
					case 2: // call failed
						if (progressDialog != null)
							progressDialog.dismiss();
						
						Bundle bundleError = msg.getData();
						String  error = bundleError.getString("error");
						Log.d("RiskAssessmentsList", error);
						// Retry repeats the lookup, whose reply again starts a load; either button
						// calls setTimeOut on the parent.
						new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								getRiskData();
								mParent.setTimeOut();
							}
						})
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mParent.setTimeOut();
							 }
						})
						.show();
						break;
					default:
						break;
				}
			}
		};
		
	 /**
	  * A success reply is read but not acted on; only a failure reaches the user, with a retry
	  * that resends the start call for every client.
	  */
	 Handler  handlerDCMStart = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
	   			case 1: // call succeeded
					Bundle bundle = msg.getData();
					String szReturn = bundle.getString("AndroidStartDCM");
					
					break;
					
				case 2: // call failed
					if (progressDialog != null)
						progressDialog.dismiss();
					
					new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getText(R.string.loadingErrorMessage))
					.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SetDCMStart();
							mParent.setTimeOut();
						}
					})
					.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mParent.setTimeOut();
						 }
					})
					.show();
	        		break;
	        	default:
	        		break;
	        }
		}
	};
	
	
	/**
	 * Takes the reply to the end calls sent by the abort button.
	 */
	Handler  handlerDCMEnd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1: // call succeeded
					Bundle bundle = msg.getData();
					String szReturn = bundle.getString("AndroidEndDCM");
					
					// Close the screen only after the server acknowledges the end call. A refused
					// end ("Error") leaves it open; a failure shows the retry dialog instead.
					if( szReturn!=null && !szReturn.equals("Error") ) {
						mParent.finish();
					}
					
					break;
				case 2: // call failed
					if (progressDialog != null)
						progressDialog.dismiss();
					
					new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getText(R.string.loadingErrorMessage))
					.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Retry resends the end call for every client, not only for one that
							// failed.
							SetDCMEnd();
							mParent.setTimeOut();
						}
					})
					.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mParent.setTimeOut();
						 }
					})
					.show();
	        		break;
	        	default:
	        		break;
	        }
		}
	};
	
	/**
	 * Handler given to the HttpThread that getDataItems uses; success dismisses the shared
	 * progressDialog and logs the reply, and the failure retry reruns the whole records load.
	 */
	Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
			 switch(msg.what) {
				 case 1: // call succeeded
					 if (progressDialog != null)
						 progressDialog.dismiss();
					 Bundle bundle = msg.getData();
					 String szReturn = bundle.getString("AndroidRAClientItemsAll");
					 Log.i(TAG, "AndroidRAClientItemsAll: " + szReturn);
					break;
				 case 2: // call failed
					 if (progressDialog != null)
						 progressDialog.dismiss();
						
						Bundle bundleError = msg.getData();
						String  error = bundleError.getString("error");
						Log.d("Home", error);
						new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						    	new GetRecordTask().execute();
						    	mParent.setTimeOut();
						    }
						})
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						    	mParent.setTimeOut();
						     }
						})
						.show();
					 break;
				 default:
					 // Any other message still dismisses progressDialog, so no reply leaves it
					 // showing.
					 if (progressDialog != null)
						 progressDialog.dismiss();
					 break;
			 }
		 }
	 };
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		mParent = (DCMAssessmenList) super.getActivity();
		View dataView = inflater.inflate(R.layout.spreadsheet, container, false);
		
		Bundle bundle = mParent.getIntent().getExtras();
		// bOnLine is passed to every HttpThread and chooses the background image.
		bOnLine = bundle.getBoolean("bOnLine");
		userName = bundle.getString("userName");
		clients = bundle.getStringArrayList("clients");
		clientsID = bundle.getStringArrayList("clientsID");
		startTime = bundle.getString("start");
		endTime = bundle.getString("end");
		// Bundle.getInt gives 0 when the extra is missing; the lookup reply may replace this
		// later.
		cardref=bundle.getInt("cardref");
		// Intent times arrive as dd/MM/yyyy,HH:mm and are re-encoded as yyyy-MM-dd HH:mm:ss for
		// the web service, so 10:07 is sent as 10:07:00.
		formate = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
		formateParam = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.bDC=bundle.getInt("bDC"); 
		// The risk lookup runs asynchronously; its reply starts the first records load.
		getRiskData();
		try {
			// Preset to now, so if the start fails to parse, the grid starts at the current time;
			// the rest of the block is skipped, and the parameter strings stay null.
			dateStart = new Date();
			dateStart = formate.parse(startTime);
			dateEnd = new Date();
			dateEnd = formate.parse(endTime);
			
			startTimeParam = formateParam.format(dateStart);
			endTimeParam = formateParam.format(dateEnd);
			Log.i(TAG, "startTimeParam:" + startTimeParam);
			Log.i(TAG, "endTimeParam:" + endTimeParam);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		calendarStart = Calendar.getInstance();
		calendarDisplay = Calendar.getInstance();
		calendarStart.setTime(dateStart);
		calendarDisplay = (Calendar)calendarStart.clone();
		calendarCurrent = Calendar.getInstance();
		calendarRed = Calendar.getInstance();
		
		RelativeLayout rootView = (RelativeLayout)dataView.findViewById(R.id.rootView);
		
		layout = (LinearLayout)dataView.findViewById(R.id.layout_spreadsheet);
		
		if(bOnLine) {
			rootView.setBackgroundResource(R.drawable.clipboardpink);
		}
		else {
			rootView.setBackgroundResource(R.drawable.clipboardblue);
		}
		
		Button back = (Button) dataView.findViewById(R.id.btnAbort);
		back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {		
            	// The abort button closes the screen only after the server acknowledges the end
            	// calls.
            	SetDCMEnd();
            }
        });
		// Tells the server that mapping has started for every client before the grid is loaded.
		SetDCMStart();
		return dataView;
	}
	
	 @Override
	 public void onResume() {
	    super.onResume();
	 }
	 @Override
	 public void onStart() {
		 super.onStart();
		 // Runs on every later onStart, so returning to this screen reloads the records and rebuilds
		 // the grid. The first load is started by the card lookup's reply (handlerDCM).
		 if (szRisk != null)
			 new GetRecordTask().execute();
	 }
	 @Override
	 public void onStop() {
		 super.onStop();
		 // The refresh cycle stops while the screen is away; onStart's reload starts it again.
		 handlerRemove.removeMessages(UPDATE_TIME);
		 if (updateTask != null)
			 updateTask.cancel(true);
	 }
	 private class GetRecordTask extends AsyncTask<String, String, String> {

	    	/**
	    	 * Created along with the task, so each run owns its own dialog, separate from the
	    	 * progressDialog field.
	    	 */
	    	private final ProgressDialog loadingDialog =
	        		new ProgressDialog(mParent);

	        @Override
	        protected void onPreExecute() {
	        	
	        	loadingDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
	            loadingDialog.setMessage(
		                    getResources().getText(R.string.progressDialogMessage));
	            
	            loadingDialog.show();
	        }

			@Override
			protected String doInBackground(String... args) {
				
				// Blocks this worker thread for one synchronous call per client.
				getDataItems();
				
				return "";
			}   
			
			@Override
			protected void onPostExecute(final String msg) {
			
				loadingDialog.dismiss();
				// fillLayout needs records, which doInBackground has just set; onPostExecute runs
				// on the UI thread.
				fillLayout();
				Message message = new Message();
				message.what = UPDATE_TIME;
				// Removing the queued message first keeps a single refresh cycle pending.
				handlerRemove.removeMessages(UPDATE_TIME);
				handlerRemove.sendMessage(message);
			}
	 }
	
	 /**
	  * Builds one AndroidStartDCM request per client, each with the same encrypted timestamp, and
	  * sends them all in a single doStart whose result reaches handlerDCMStart.
	  */
	 private void SetDCMStart() {
			
			
        	HttpThread callThreadDCMStart = new HttpThread(handlerDCMStart, mParent, bOnLine);
            
            List<WebServiceObject> webServiceObjects =  new ArrayList<WebServiceObject>();
        
            long dtMili = System.currentTimeMillis();
            Date dt = new Date(dtMili);
            DateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dtString = df.format(dt);
           
           
        
            Map<String, Object> parameters = null;
            WebServiceObject userWebServiceObject = null;
           
            for(int i=0; i<clientsID.size(); i++){
	            parameters = new LinkedHashMap<String, Object>();
	            try {
					// If encryption throws, dt is sent empty instead of the call being dropped.
					parameters.put("dt", ASE.encrypt(dtString));
				} catch (Exception e) {
					parameters.put("dt", "");
				}
	            // Integer.valueOf throws NumberFormatException for an id that is not numeric.
	            parameters.put("nID", Integer.valueOf(clientsID.get(i)));
            
	            userWebServiceObject = new WebServiceObject(
	            		StringUtil.getUrl(mParent.getApplicationContext()),
	                "AndroidStartDCM",
	                getResources().getText(R.string.NAME_SPACE).toString(),
	                parameters);
            
	            webServiceObjects.add(userWebServiceObject);
            }
      
        callThreadDCMStart.doStart(webServiceObjects);
			
		}
	
	 /**
	  * Same request shape as SetDCMStart, but calls AndroidEndDCM, and the replies go to
	  * handlerDCMEnd.
	  */
	 private void SetDCMEnd() {
			
			
		 HttpThread callThreadDCMEnd = new HttpThread(handlerDCMEnd, mParent, bOnLine);
	            
          List<WebServiceObject> webServiceObjects =  new ArrayList<WebServiceObject>();
        
          long dtMili = System.currentTimeMillis();
          Date dt = new Date(dtMili);
          DateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          String dtString = df.format(dt);
           
           
        
          Map<String, Object> parameters = null;
          WebServiceObject userWebServiceObject = null;
           
          for(int i=0; i<clientsID.size(); i++){
	            parameters = new LinkedHashMap<String, Object>();
	            try {
					parameters.put("dt", ASE.encrypt(dtString));
				} catch (Exception e) {
					parameters.put("dt", "");
				}
	            parameters.put("nID", Integer.valueOf(clientsID.get(i)));
            
	            userWebServiceObject = new WebServiceObject(
	            		StringUtil.getUrl(mParent.getApplicationContext()),
	                "AndroidEndDCM",
	                getResources().getText(R.string.NAME_SPACE).toString(),
	                parameters);
            
	            webServiceObjects.add(userWebServiceObject);
          }
      
          callThreadDCMEnd.doStart(webServiceObjects);
			
		}
	
	 /**
	  * A single request with no parameters; its reply in handlerDCM chooses cardref and starts the
	  * first records load.
	  */
	 private void getRiskData() {
			HttpThread callThread = new HttpThread(handlerDCM, mParent, bOnLine);
			List<WebServiceObject> webServiceObjects =  new ArrayList<WebServiceObject>();
			
			WebServiceObject userWebServiceObject = new WebServiceObject(
					StringUtil.getUrl(mParent.getApplicationContext()),
					"AndroidHealthAssessments",
					getResources().getText(R.string.NAME_SPACE).toString(),
					null);
			
			webServiceObjects.add(userWebServiceObject);
			callThread.doStart(webServiceObjects);
	 }
	 
	private void fillLayout () {

		// The whole grid is rebuilt on each call, so the old views are dropped first.
		layout.removeAllViews();
		this.calendarDisplay = (Calendar)calendarStart.clone();
		// Rounds the start up to the next five-minute mark: 10:07 has remainder 2, so 3 minutes
		// are added, giving 10:10; 10:05 is unchanged.
		if( calendarDisplay.get(Calendar.MINUTE) % 5!=0 )
			calendarDisplay.add(Calendar.MINUTE, 5 - calendarDisplay.get(Calendar.MINUTE) % 5);
		
		// 72 columns of five minutes cover six hours; cols and rows only supply the counts.
		String[] cols = new String[72];
		String[] rows = new String[clients.size()];
		times = new String[72];

		LinkedScrollView lsvLeftCol =  new LinkedScrollView(mParent);
		lsvLeftCol.setVerticalScrollBarEnabled(false);

		lsvLeftCol.setHorizontalFadingEdgeEnabled(false);
		lsvLeftCol.setVerticalFadingEdgeEnabled(false);

		TableLayout tlLeftCol =  new TableLayout(mParent);
		TableLayout.LayoutParams tlLeftColParams = new TableLayout.LayoutParams();
		tlLeftCol.setLayoutParams(tlLeftColParams);

		// Starting at -1 adds an empty top cell, so the names line up under the column header row.
		for (int i = -1; i < rows.length; i++){
			TableRow tr = new TableRow(mParent);
			TextView tv = new TextView(mParent);			
			tv.setBackgroundResource(R.drawable.spreadsheetbg);
			tv.setTextColor(Color.BLACK);

			tv.setGravity(Gravity.CENTER);

			if (i >= 0){
				tv.setText(clients.get(i));
			}

			tr.addView(tv);
			tlLeftCol.addView(tr);
		}

		lsvLeftCol.addView(tlLeftCol);

		HorizontalScrollView hsvMainContent = new HorizontalScrollView(mParent);

		hsvMainContent.setHorizontalFadingEdgeEnabled(false);
		hsvMainContent.setVerticalFadingEdgeEnabled(false);
		hsvMainContent.setHorizontalScrollBarEnabled(false);

		LinearLayout llMainContent = new LinearLayout(mParent);
		llMainContent.setOrientation(LinearLayout.VERTICAL);

		TableLayout tlColHeadings = new TableLayout(mParent);

		TableRow trHeading = new TableRow(mParent);

		for (int i = 0; i < cols.length; i++)
		{
			TextView tv = new TextView(mParent);

			tv.setBackgroundResource(R.drawable.spreadsheetbg);
			tv.setTextColor(Color.BLACK);

			tv.setGravity(Gravity.CENTER);

				// Only minutes are padded, so labels read 9:05 or 10:15; records are matched by
				// number, not by text.
				if(calendarDisplay.get(Calendar.MINUTE)<10)
					tv.setText(calendarDisplay.get(Calendar.HOUR_OF_DAY)+":0" + calendarDisplay.get(Calendar.MINUTE));
				else
					tv.setText(calendarDisplay.get(Calendar.HOUR_OF_DAY)+":" + calendarDisplay.get(Calendar.MINUTE));
				
				times[i] = tv.getText().toString();
				// For a slot at or after now, tests whether now plus five minutes reaches it; with
				// now 10:12, column 1 (10:15) passes, so redColumn becomes 0 (10:10) and
				// calendarRed becomes 10:15, while 10:20 fails.
				if (calendarDisplay.compareTo(calendarCurrent)>=0){
					calendarCurrent.add(Calendar.MINUTE, 5);
					if (calendarCurrent.compareTo(calendarDisplay)>=0){
						redColumn = i-1;
						calendarRed = (Calendar) calendarDisplay.clone();
					}
					// The add above moved calendarCurrent, so it is reset to the clock before the
					// next column is tested.
					calendarCurrent = Calendar.getInstance();
				}
				calendarDisplay.add(Calendar.MINUTE, 5);

			trHeading.addView(tv);			

		}

		tlColHeadings.addView(trHeading);

		llMainContent.addView(tlColHeadings);

		LinkedScrollView lsvMainVertical = new LinkedScrollView(mParent);
		lsvMainVertical.setHorizontalFadingEdgeEnabled(false);
		lsvMainVertical.setVerticalFadingEdgeEnabled(false);
		lsvMainVertical.setVerticalScrollBarEnabled(false);

		TableLayout tlMainContent = new TableLayout(mParent);

		for (int i = 0; i < rows.length; i++)
		{
			TableRow tr = new TableRow(mParent);

			for (int j = 0; j < cols.length; j++)
			{
				TextView tv = new TextView(mParent);

				if (j == redColumn && bDC==2)
				{
					tv.setBackgroundResource(R.drawable.spreadsheetbg_red);
					tv.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							Intent in = new Intent(mParent,DCMAssessmenDetails.class);
							in.putExtra("bOnLine", bOnLine);
							in.putExtra("clients", clients);
							in.putExtra("clientsID", clientsID);
							in.putExtra("userName", userName);
							// times[redColumn] is read when the cell is tapped, so it gives the
							// slot highlighted by the latest fill.
							in.putExtra("currentTime", times[redColumn]);
							in.putExtra("start", startTimeParam);
							in.putExtra("end", endTimeParam);
							
							in.putExtra("cardref", cardref);
							startActivity(in);
						}
					});
				}
					
				else{
					tv.setBackgroundResource(R.drawable.spreadsheetbg);
					
				}
				tv.setTextColor(Color.BLACK);
				String time;
				// Runs from the last record to the first, so when several records fall in one
				// cell, the earliest one in the list writes the text last and is the one shown.
				for (int k = (records.size()-1); k >-1; k--){
					String text="";
					HashMap<String, String> record = records.get(k);
					// The row number is compared as text against the record's index value.
					if (record.get("index").equals(String.valueOf(i))){
						time = record.get("time");
						
						int timeHour = Integer.valueOf(time.split(":")[0]); 
						int timesHour = Integer.valueOf(times[j].split(":")[0]); 
						int timeMin = Integer.valueOf(time.split(":")[1]);
						int timesMin = Integer.valueOf(times[j].split(":")[1]);
						
						// Matches a record in the same hour whose minute falls 0 to 4 after the
						// column's; 10:13 lands in the 10:10 column, while 10:15 goes to the next.
						if (((timeHour==timesHour) && (timeMin==timesMin)) || ((timeHour==timesHour) && (timeMin>timesMin) && (timeMin-timesMin)<5)){
							message = "";
							if (record.containsKey("behaviour")){
								String behaviour = record.get("behaviour");
								// The first letter of the behaviour is shown; an empty behaviour
								// string would make substring throw.
								text = behaviour.substring(0, 1);
								message = behaviour;
							}
							if (record.containsKey("score")){
								String score = record.get("score");
								// Keeps only the text after the last space, so "Level 3" becomes
								// "3".
								int nPos=score.lastIndexOf(" ");
								if(nPos!=-1)
									score=score.substring(nPos+1, score.length());
								String me = record.get("me");
								if (text.length()>0){
									// A one-character score gains a plus sign next to a behaviour,
									// giving "W/+3", while "-2" stays as "W/-2"; a score alone is
									// shown unchanged.
									if (score.length()==1){
										score = "+"+score;
									}
									text+="/"+score;
								}
								else
									text=score;
								// The full text for the long-press dialog is the behaviour, then
								// on a new line the "me" value and the score.
								message+="\n"+me+" "+score;
							}
							tv.setText(text);
							tv.setTag(message);
							tv.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
									builder.setMessage((String)(v.getTag()));
									dialog = builder.create();
									dialog.show();
									Message msg = new Message();
									msg.what = REMOVE_DIALOG;
									handlerRemove.removeMessages(REMOVE_DIALOG);
									// The dialog closes after three seconds; removing any pending
									// close first restarts the timer for the newest dialog.
									handlerRemove.sendMessageDelayed(msg, 3000);
									// Returning false leaves the long press unconsumed, so Android
									// may still deliver a tap to a highlighted cell when the
									// finger lifts.
									return false;
								}
							});
						}
					}
				}
				
				tv.setGravity(Gravity.CENTER);

				tr.addView(tv);
			}

			tlMainContent.addView(tr);

		}

		lsvMainVertical.addView(tlMainContent);

		llMainContent.addView(lsvMainVertical);

		hsvMainContent.addView(llMainContent);

		layout.addView(lsvLeftCol);
		layout.addView(hsvMainContent);

		// Each scroll view syncs the other, so the names column and the grid scroll together
		// vertically.
		lsvMainVertical.others.add(lsvLeftCol);
		lsvLeftCol.others.add(lsvMainVertical);
	}
	/**
	 * Runs on the GetRecordTask worker thread and sets records from every client's response.
	 */
	private void getDataItems() {
    	HttpThread callThread = new HttpThread(handler, mParent, bOnLine);
    	Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		ArrayList<String> responses = new ArrayList<String>();
		for (int i=0;i<clientsID.size();i++){
			// One map is reused and cleared for each client, so no keys carry over from the
			// previous client.
			parameters.clear();
	        parameters.put("nID", Integer.valueOf(clientsID.get(i)));
	        Log.i(TAG, "nID: " + clientsID.get(i));
			// Sends cardref as it stands when this runs; if the lookup found no match, this is the
			// intent value.
			parameters.put("nEvalID", cardref);
			
			try {
				// If encryption throws, start and end are left out of this client's request, but
				// the call is still made.
				parameters.put("start", ASE.encrypt(startTimeParam));
				parameters.put("end", ASE.encrypt(endTimeParam));
				Log.i(TAG, "start: " + ASE.encrypt(startTimeParam));
				Log.i(TAG, "end: " + ASE.encrypt(endTimeParam));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String response;
        	try {
				// A synchronous call that returns the reply text on this thread.
				response = callThread.callWebServiceEx(
				    new WebServiceObject(
				                    StringUtil.getUrl(mParent.getApplicationContext()),
				                    "AndroidRAClientItemsAll",
				                    getResources().getText(R.string.NAME_SPACE).toString(),
				                    parameters)
			    );
        		Log.i(TAG, "response: " + response);
				responses.add(response);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (GarriLinException e) {
				e.printStackTrace();
			}
		}
		// Replaces records only after every client has been asked, so fillLayout never sees a
		// half-built list.
		records = StringUtil.getReturnedRecords(responses);
    }
	
	

	/**
	 * Message codes for handlerRemove: closing the detail dialog, and starting the next refresh
	 * wait.
	 */
	protected static final int REMOVE_DIALOG = 1;
	protected static final int UPDATE_TIME = 2;
	
	public Handler handlerRemove = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REMOVE_DIALOG:
				// Cancels only the most recently shown dialog, because each long press replaces
				// the field.
				dialog.cancel();
				break;
			case UPDATE_TIME:
				// On its own thread: AsyncTasks otherwise run one at a time, and this one waits for
				// the next slot, which would hold back the reload after Details until then. A cycle
				// still waiting is cancelled first, so only one runs.
				if (updateTask != null)
					updateTask.cancel(true);
				updateTask = new UpdateTask();
				updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Each run ends by posting UPDATE_TIME, which makes a new UpdateTask, so the grid refreshes as
	 * each highlighted slot ends.
	 */
	private class UpdateTask extends AsyncTask<Integer, Void, Integer> {

		// waits until the highlighted time slot is reached, then refreshes the grid
		protected Integer doInBackground(Integer... millis) {
			try {
				Calendar now = Calendar.getInstance();
				Calendar next = (Calendar) calendarRed.clone();
				next.add(Calendar.MINUTE, 5);
				Log.i("thread","in the thread");
				// Polls the clock every half second; if calendarRed is already past, the loop
				// exits at once and the grid refreshes straight away.
				while(true){
					now = Calendar.getInstance();
					if (now.getTimeInMillis()<calendarRed.getTimeInMillis()){
						Thread.sleep(500);
					}
					else break;
				}
				
			} catch (InterruptedException e) {
			}
			return 1;
		}

		/**
		 * cancel(true) interrupts the sleep, and a cancelled task gets onCancelled instead of this
		 * method, so onStop ends the cycle without a final refill.
		 */
		protected void onPostExecute(Integer result) {
			fillLayout();
			Message message = new Message();
			message.what = UPDATE_TIME;
			handlerRemove.removeMessages(UPDATE_TIME);
			handlerRemove.sendMessage(message);
		}
	}

	/**
	 * Vertical scroll view that copies its scroll position to the views in others.
	 */
	private class LinkedScrollView extends ScrollView
	{
		public boolean cascadeScroll = true;
		public ArrayList<LinkedScrollView> others = new ArrayList<LinkedScrollView>();
		
		public LinkedScrollView(Context context)
		{
			super(context);
		}
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt)
		{
			super.onScrollChanged(l, t, oldl, oldt);
			
			// The flag is cleared on the target while it scrolls, so it does not echo the scroll
			// back and start an endless back-and-forth.
			if(cascadeScroll)
			{
				for (int i = 0; i < others.size(); i++)
				{	
					others.get(i).cascadeScroll = false;
					others.get(i).scrollTo(l, t);
					others.get(i).cascadeScroll = true;
				}
			}
		}
	}

}
