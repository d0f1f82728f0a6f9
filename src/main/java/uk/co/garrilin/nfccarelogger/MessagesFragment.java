/*
 * Shows the user's messages as a scrollable table and lets them mark each one read or cleared,
 * reply to it, or add a new one. onCreateView reads the user, online flag and staff list from the
 * host activity's intent extras, wires the Back and Add buttons, then calls getMessageData, which
 * sends a WindowsCEMessages request on an HttpThread. The reply reaches handler, which rebuilds
 * the table from the returned rows. The Action and Clear buttons call ActionSave, whose
 * WindowsCEMessageCheck reply goes to handlerSave and, on success, runs getMessageData again. Both
 * requests share the progressDialog field: each start replaces it and the handlers dismiss it.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class MessagesFragment extends Fragment
{
	/**
	 * Host activity, set in onCreateView; every dialog, view and intent here uses it as the
	 * Context.
	 */
	Messages mParent;
	private SharedPreferencesHelper	sph;
	/**
	 * Staff rows from the extras: column 1 is matched against a message's sender ID, and column 0
	 * is the text shown in the From column.
	 */
	private String[][] szStaffRows;
	private String userName;
	private String EmployeeID;
	private TableLayout tableLayout;
	private TextView generalTextView;
	private ProgressDialog				progressDialog		= null;	
    	/**
    	 * Online flag from the extras; it picks the background and is passed to each HttpThread
    	 * and to AddMessage.
    	 */
    	private boolean bOnLine = false;
    	/**
    	 * Replaced by the value in the extras, then only forwarded to AddMessage.
    	 */
    	int bMG = 2;
    	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The cast throws ClassCastException if this fragment is hosted by any activity other than
		// Messages.
		mParent = (Messages) super.getActivity();
		final View dataView = inflater.inflate(R.layout.messages, container, false);
		sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		// The launching intent must carry extras; if getExtras returns null, the getBoolean call
		// on the next line throws NullPointerException.
		Bundle bundle = mParent.getIntent().getExtras();
		bOnLine = bundle.getBoolean("bOnLine");
		userName = (String) bundle.get("user");
		bMG = bundle.getInt("bMG");
		EmployeeID = (String) bundle.get("EmployeeID");
		szStaffRows = ((UserData) bundle.get("WindowsCEStaffData")).getData();
		mParent.setTitle("Messages - logged in as " + userName);
		View rootView = (View)dataView.findViewById(R.id.messages);
		if (bOnLine){
			rootView.setBackgroundResource(R.drawable.notepadpink);
		}else{
			rootView.setBackgroundResource(R.drawable.notepadblue);
		}
		tableLayout = (TableLayout) dataView.findViewById(R.id.TableLayoutMessages);
	
		Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				mParent.setTimeOut();
				mParent.finish();
			}
		});
		
		Button btnAddMessage = (Button) dataView.findViewById(R.id.BtnAdd);
		btnAddMessage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				mParent.setTimeOut();
				Intent in = new Intent(mParent, AddMessage.class);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("user", userName);
				in.putExtra("bMG", bMG);
				in.putExtra("message",(String[])null);
				mParent.startActivity(in);
			}
		});
		// The request starts last, so tableLayout is already assigned by the time handler fills
		// it.
		getMessageData();
		return dataView;
	}

	
	/**
	 * Loading dialog for fetching messages; the empty cancel listener means cancelling only closes
	 * the dialog and does nothing to the running request.
	 */
	private void initProgressDialog()
	{

		progressDialog = new ProgressDialog(mParent);
		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			public void onCancel(DialogInterface dialog)
			{
			}
		});
		progressDialog.show();

	}
	
	private void getMessageData()
	{

		initProgressDialog();
		HttpThread thread = new HttpThread(handler, this.mParent, bOnLine);
		final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		 List <WebServiceObject> webServiceObjects=new ArrayList<WebServiceObject>();
		Integer nEmployeeID;
		// parseInt throws NumberFormatException for a null or non-numeric EmployeeID, so the extra
		// must hold digits.
		nEmployeeID = Integer.parseInt(EmployeeID);
		if (nEmployeeID == null){
			nEmployeeID = 0;
		}
		parameters.put("nID", nEmployeeID);
		// Names the WindowsCEMessages operation; handler reads the reply from the message data
		// under the same key.
		WebServiceObject userWebServiceObject =new WebServiceObject(StringUtil.getUrl(this.mParent
				.getApplicationContext()),"WindowsCEMessages",getResources().getText(R.string.NAME_SPACE).toString(),parameters);
		webServiceObjects.add(userWebServiceObject);
		thread.doStart(webServiceObjects);
	}


	/**
	 * Receives the HttpThread result for the message list: what 1 carries the data, 2 carries an
	 * "error" string, and 3 or any other value only closes the progress dialog.
	 */
	Handler	handler	= new Handler()	{
			public void handleMessage(Message msg)
			{
				// After Back the reply can arrive when the fragment is detached, and
				// getResources would then throw.
				if (!isAdded())
					return;
				switch (msg.what)
				{
					case 1:
						// Cleared first, so an empty or blank reply leaves an empty table instead
						// of the previous one.
						tableLayout.removeAllViews();
						final String WindowsCEMessages = msg.getData().getString("WindowsCEMessages");
							
						if (WindowsCEMessages != null && !WindowsCEMessages.trim().equals(""))
						{
							// Each parsed row is read as: 0 date, 1 sender ID, 2 description, 3
							// type, 4 notes, 5 cleared flag, 6 message ID. The loop reads indices
							// 5 and 6, so every row needs at least seven fields.
							final String[][] szInfoRows = StringUtil.getReturnedRows(WindowsCEMessages);
							
							// Set the borders around the table content to a set width for all cells in the column
							if (szInfoRows.length > 0){
								
						
								// The views nest as horizontal scroll > vertical LinearLayout >
								// (header table, then vertical scroll > data table). The headings
								// stay fixed while the data scrolls vertically, and both scroll
								// sideways together.
								final HorizontalScrollView hsvMainContent = new HorizontalScrollView(mParent);
								hsvMainContent.setHorizontalFadingEdgeEnabled(false);
								hsvMainContent.setVerticalFadingEdgeEnabled(false);
								hsvMainContent.setHorizontalScrollBarEnabled(false);
								
								final LinearLayout llMainContent = new LinearLayout(mParent);
								llMainContent.setOrientation(LinearLayout.VERTICAL);
							
								final LinkedScrollView lsvMainVertical = new LinkedScrollView(mParent);
								lsvMainVertical.setHorizontalFadingEdgeEnabled(false);
								lsvMainVertical.setVerticalFadingEdgeEnabled(false);
								lsvMainVertical.setVerticalScrollBarEnabled(false);
								
								
								final TableLayout tlMainContent = new TableLayout(mParent);
								// three extra columns for the buttons.
								final int[] nWidths = new int[szInfoRows[0].length + 3];
                                                                // Estimated pixels per character: a cell width is
                                                                // its character count times 10, with a floor of 15
                                                                // characters, i.e. 150.
                                                                int avechar = 10;
								for (int row = 0; row < szInfoRows.length; row++)
								{
								
									TableRow tableRow = new TableRow(mParent);
                                                                        // grey out the text if the message has been cleared.
									int clrblk = Color.argb(255, 0, 0, 0);
									// A cleared flag of "1" draws the whole row in grey instead of
									// black.
									if (szInfoRows[row][5].equals("1")){
										clrblk = Color.argb(255, 150, 150, 150);
									}
							 		 	
                                                                        // Main Display table
									for (int col = 0; col < szInfoRows[row].length; col++)
									{ 
                                                                                // From - find the ID
										if (col == 1){
                                                                                    // The scan has no break, so if several staff rows
                                                                                    // share the ID the last one wins. With no match, or
                                                                                    // no staff data, the From cell is empty.
                                                                                    String szFrom = "";
                                                                                    if (szStaffRows != null){
										for (int i = 0; i < szStaffRows.length; i++){
											if (szInfoRows[row][col].equals(szStaffRows[i][1])){
												szFrom = szStaffRows[i][0];
											}
										}
                                                                                    }
											final TextView tv = new TextView(mParent);
											int clr = Color.argb(255, 255, 255, 255);
											tv.setBackgroundColor(clr);
											tv.setPadding(10, 0, 10, 0);
											tv.setTextColor(clrblk);
											tv.setText(szFrom);
											tv.setEllipsize(TextUtils.TruncateAt.END);
											tv.setTextSize(10);
											// Example: a 9-character name is raised to 15, giving
											// 150; a 22-character one gives 220. nWidths keeps the
											// widest value across rows so the separate header
											// table can line up with it.
											int nLen = szFrom.length();
											if (nLen < 15){
												nLen = 15;
											}
											tv.setWidth(nLen * avechar);
											if (nWidths[col] < nLen * avechar){
												nWidths[col] = nLen * avechar;
											}
										
											tableRow.addView(tv);
										}else if (col == 5){ // Do not want to show this
                                                                                // colour info, so width of 0.
											nWidths[col] = 0;
										
										}else if (col == 6){ // Do not want to show the ID, so width of 0.
											// Columns 5 and 6 get no view and a width of 0, and
											// the heading loop skips zero widths, so the headings
											// stay aligned with the five visible columns.
											nWidths[col] = 0;
										}else{
                                                                                    // Display the details
											final TextView tv = new TextView(mParent);
											int clr = Color.argb(255, 255, 255, 255);
											tv.setBackgroundColor(clr);
											tv.setPadding(10, 0, 10, 0);
											tv.setTextColor(clrblk);
											tv.setText(szInfoRows[row][col]);
											tv.setEllipsize(TextUtils.TruncateAt.END);
											tv.setTextSize(10);
											int nLen = szInfoRows[row][col].length();
											if (nLen < 15){
												nLen = 15;
											}
											tv.setWidth(nLen * avechar);
											if (nWidths[col] < nLen * avechar){
												nWidths[col] = nLen * avechar;
											}
											
											
											tableRow.addView(tv);
										}
									}
									// deal with first button
									Button actionButton = new Button(mParent);
									actionButton.setText(R.string.ActionButtonText);
									actionButton.setTextSize(10);
									actionButton.setWidth(150);
									actionButton.setMaxHeight(20);
									actionButton.setHeight(20);
									// The three button columns sit after the data columns at
									// indices length, length+1 and length+2, each fixed at 150.
									nWidths[szInfoRows[0].length] = 150;
									// The tag holds the whole row, so the listener reads the
									// message ID from index 6 of the clicked view instead of
									// capturing the loop variable.
									actionButton.setTag(szInfoRows[row]);
									actionButton.setOnClickListener(new View.OnClickListener() {
								            private String newEmployeeID;
                                                                            public void onClick(View v) {
                                                                                  	mParent.setTimeOut();
                                                                                  	// set the message as read.
	                                                                                ActionSave(1,0,((String[]) v.getTag())[6]);
	                                                                            }
	                                                                });	
									tableRow.addView(actionButton);
									// deal with second button
									Button clearButton = new Button(mParent);
									clearButton.setText(R.string.ClearButtonText);
									clearButton.setTextSize(10);
									clearButton.setWidth(150);
									clearButton.setMaxHeight(20);
									clearButton.setHeight(20);
									nWidths[szInfoRows[0].length + 1] = 150;
									// Clear also sends bCheck 1, so clearing a message marks it
									// read as well.
									clearButton.setTag(szInfoRows[row]);
									clearButton.setOnClickListener(new View.OnClickListener() {
								            private String newEmployeeID;
                                                                            public void onClick(View v) {
                                                                                  	mParent.setTimeOut();
                                                                                  	// set the message as cleared.
	                                                                                ActionSave(1,1,((String[]) v.getTag())[6]);
	                                                                            }
	                                                                });	
									tableRow.addView(clearButton);
									// deal with third button
									Button replyButton = new Button(mParent);
									replyButton.setText(R.string.ReplyButtonText);
									replyButton.setTextSize(10);
									replyButton.setWidth(150);
									replyButton.setMaxHeight(20);
									replyButton.setHeight(20);
									nWidths[szInfoRows[0].length + 2] = 150;
									replyButton.setTag(szInfoRows[row]);
									replyButton.setOnClickListener(new View.OnClickListener() {
								            private String newEmployeeID;
                                                                            public void onClick(View v) {
									            mParent.setTimeOut();
									            // reply to the message, so open the reply screen
									    	    Intent in = new Intent(mParent, AddMessage.class);	
								    		    in.putExtra("bOnLine", bOnLine);
								    		    in.putExtra("user", userName);
								    		    in.putExtra("bMG", bMG);
								    		    // Reply passes the whole row array as "message",
								    		    // whereas the Add button passes null.
								    		    in.putExtra("message",(String[]) v.getTag());
								    		    mParent.startActivity(in);
	                                                                            }
	                                                                });	
									tableRow.addView(replyButton);

									// A rule line goes above the first row only; every row adds
									// its own rule below, so each row ends up framed by lines.
									if (row==0){ // for the first record, put in the header line duplicating
                                                            // the below line
										final View view = new View(mParent);
									    view.setMinimumHeight(1);
										view.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));
										tlMainContent.addView(view, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));										
									}
                                                                        // Put in the row
									tlMainContent.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
									final View view1 = new View(mParent);
								    view1.setMinimumHeight(1);
									view1.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));
									tlMainContent.addView(view1, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
								}
                                                                // Finished the table, so do the header label.
								final TableLayout tlColHeadings = new TableLayout(mParent);
								final TableRow trHeading = new TableRow(mParent);
								// The headings are built after the rows because the column widths
								// are only known once every row has been measured; as a separate
								// table, the heading row needs those explicit widths.
								for (int i = 0; i < szInfoRows[0].length + 3; i++)
								{
									
									// Zero widths (columns 5 and 6) are skipped; the three button
									// columns reach the default case and get blank headings.
									if (nWidths[i] != 0){
										final TextView tv = new TextView(mParent);
										int clr = Color.argb(255, 150, 150, 150);
										tv.setBackgroundColor(clr);
										tv.setTextColor(getResources().getColor(R.color.Black));
										// Three lines gives every heading cell the same fixed
										// height.
										tv.setLines(3);
										tv.setTextSize(10);
										tv.setPadding(10, 0, 10, 0);
										tv.setWidth(nWidths[i]);
										switch(i){ // Write the headers for the columns
										    case 0: 
										    	tv.setText("Date");
										    	break;
										    case 1: 
										    	tv.setText("From");
										    	break;
										    case 2: 
										    	tv.setText("Description");
										    	break;
										    case 3: 
										    	tv.setText("Type");
										    	break;
										    case 4: 
										    	tv.setText("Notes");
										    	break;
										    default:
										    	tv.setText("");
										}
										trHeading.addView(tv);
										
									}
								}
								tlColHeadings.addView(trHeading);
								llMainContent.addView(tlColHeadings);
								lsvMainVertical.addView(tlMainContent);
								llMainContent.addView(lsvMainVertical);
								hsvMainContent.addView(llMainContent);
								// put the table on the screen.
								tableLayout.addView(hsvMainContent);
							}
						}

						
						break;
					// Load failure: the error is logged and the user can retry or give up.
					case 2:
						// Retry calls getMessageData again, which opens a fresh progress dialog.
						progressDialog.dismiss();
						Log.d("Home", msg.getData().getString("error"));
	
						// Retry calls getMessageData again; No only calls setTimeOut and leaves
						// the table as it was.
						new AlertDialog.Builder(mParent).setTitle(getResources().getText(R.string.Error)).setIcon(
								android.R.drawable.ic_dialog_alert).setMessage(getResources().getText(R.string.loadingErrorMessage))
								.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener()
								{

									public void onClick(DialogInterface dlg, int sumthin)
									{
										// retry loading the messages
										getMessageData();
										mParent.setTimeOut();
									}
									
								}).setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener()
								{

									public void onClick(DialogInterface dlg, int sumthin)
									{
										mParent.setTimeOut();
									}
								}).show();
						break;
					case 3:
						progressDialog.dismiss();
					break;
					default:
						// dismiss the progress dialog
						progressDialog.dismiss();
						break;
	
				}
				
			}

			
		};
                
        
		/**
		 * A ScrollView that copies its scroll offset to every view in others. While it moves a
		 * target, it turns that target's cascadeScroll off, so the target's own onScrollChanged
		 * does not echo back and start an endless loop between linked views.
		 */
		private class LinkedScrollView extends ScrollView {
			 
			public LinkedScrollView(Context context) {
				super(context);
			}
			
			public boolean cascadeScroll = true;
			public ArrayList<LinkedScrollView> others = new ArrayList<LinkedScrollView>();
		
			protected void onScrollChanged(int l, int t, int oldl, int oldt){
				super.onScrollChanged(l, t, oldl, oldt);
				if(cascadeScroll){ 
					for (int i = 0; i < others.size(); i++){
					others.get(i).cascadeScroll = false;
					others.get(i).scrollTo(l, t);
					others.get(i).cascadeScroll = true;} 
				} 
				}
			}
		
		 /**
		  * Joins column 0 of each row with "<br />" and shows it as HTML, using "-" for blank
		  * entries. Rows "A", " ", "B" give "A<br />-<br />B".
		  */
		 private void setTextView(String[][] szInfoRows, TextView tv)
		 {
			 StringBuffer sb = new StringBuffer();
		 
			 for (int i = 0; i < szInfoRows.length; i++){

				 if ( szInfoRows[i][0].trim().equals("")){
					 sb.append("-");
				 }else{
					 sb.append(szInfoRows[i][0]);
				 }
				// check for last element in the array.
				 if (i != szInfoRows.length-1){
					// exclude the last <br /> tag
					sb.append("<br />");
                } 
			 }
			
			tv.setText(Html.fromHtml(sb.toString()));
				


			}
		 
			/**
			 * Overload used by saving: it takes the save title when saveData is true and sets no
			 * cancel listener.
			 */
			private void initProgressDialog(boolean saveData)
			{
		
				progressDialog = new ProgressDialog(mParent);
				if (saveData) {
					progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
				} else {
					progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
				}
				progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
				progressDialog.setIndeterminate(true);
				progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		
				progressDialog.show();
	
			}

			/**
			 * Failure dialog with a single OK button; the table is left unchanged.
			 */
			private void showErrorDialog()
			{
				new AlertDialog.Builder(this.mParent).setTitle(getResources().getText(R.string.Error)).setIcon(
						android.R.drawable.ic_dialog_alert).setMessage(getResources().getText(R.string.loadingErrorMessage))
						.setNegativeButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dlg, int sumthin)
							{
								mParent.setTimeOut();
							}
						}).show();
						
			}


			/** Save the read or cleared state of a message
			 * 
			 * @param bCheck marks the message as read
			 * @param bClear marks the message as cleared
			 * @param szID the ID of the message
			 */
			private void ActionSave(int bCheck, int bClear, String szID)
			{	
				// Shows the save dialog, then sends WindowsCEMessageCheck with the message ID and
				// both flags. The outcome arrives in handlerSave.
				mParent.setTimeOut();
				initProgressDialog(true);
	
				final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
				// Replies go to handlerSave rather than handler, so a save reply does not rebuild
				// the table directly.
				HttpThread thread = new HttpThread(handlerSave, this.mParent, bOnLine, true);

				
				
				final List <WebServiceObject> webServiceObjects=new ArrayList<WebServiceObject>();	
				mParent.setTimeOut();
				
				// A non-numeric ID throws NumberFormatException here, after the progress dialog is
				// already showing and before anything is sent.
				int nID = Integer.parseInt(szID);
				
				// LinkedHashMap keeps the parameters in the order they are put: nID, bCheck,
				// bClear.
				parameters.put("nID", nID);
				parameters.put("bCheck", bCheck);
				parameters.put("bClear", bClear);
				
				
				WebServiceObject cMFullDataWebServiceObject =new WebServiceObject(StringUtil.getUrl(this.mParent
						.getApplicationContext()),"WindowsCEMessageCheck",getResources().getText(R.string.NAME_SPACE).toString(),parameters);
				webServiceObjects.add(cMFullDataWebServiceObject);
				thread.doStart(webServiceObjects);	
				
							
			}

			
			/**
			 * Handles the save result: what 1 carries the WindowsCEMessageCheck string, 2 carries
			 * an "error" string.
			 */
			Handler	handlerSave	= new Handler()	{

				@Override
				public void handleMessage(Message msg)
				{
					// As in handler: nothing to show once the fragment is detached.
					if (!isAdded())
						return;

					// Dismissed before the switch, so the dialog closes for every kind of message.
					progressDialog.dismiss();

					// check message type
					switch (msg.what)
					{
					   case 1:
						   final String WindowsCEMessageCheck = msg.getData().getString("WindowsCEMessageCheck");
						   if (WindowsCEMessageCheck != null){
							   // An empty string means success: a toast is shown and the list
							   // reloads so the new read or cleared state appears. Null or any
							   // other string besides "Error" only closes the dialog.
							   if (WindowsCEMessageCheck.equals("")){
								   Toast.makeText(mParent, "Information Saved", Toast.LENGTH_SHORT).show();
								   getMessageData();
								   mParent.setTimeOut();
							   }else if (WindowsCEMessageCheck.equals("Error")){
								 showErrorDialog();
							   }
						   }
						   break;
					   // Request failure: the error is logged and the OK-only error dialog is
					   // shown.
					   case 2:
					     // Log the error and show the error dialog
					     Log.d("Checks", msg.getData().getString("error"));
					     showErrorDialog();
					}
				}
			};
	
	

}
