/*
 * Loads the list of staff currently on site from a web service and draws it as a table.
 * onCreateView reads the host activity's intent extras, tints the background by the online flag,
 * wires the back button and calls getOnSiteData. getOnSiteData clears rows drawn earlier, shows a
 * progress dialog and hands one request to HttpThread. The reply comes back through handler: code
 * 1 draws rows, code 2 shows an error dialog whose Retry runs getOnSiteData again, and any other
 * code dismisses the dialog. searchRows records every view handler adds, so clearRotaTable can
 * remove exactly those before a reload.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class OnSiteFragment extends Fragment {
	OnSite mParent;
    String[] users;
    private String userName;
    private SharedPreferencesHelper sph;
    private int index;
    private TableLayout tableLayout;
	private ProgressDialog progressDialog = null;
	/**
	 * Every divider and row that handler adds goes in here, so clearing removes only what this
	 * fragment drew.
	 */
	private final List<View> searchRows = new ArrayList<View>();
	private String[][] szStaffRows;
	private boolean bOnLine = false;
	/**
	 * Starts at 2 but is replaced in onCreateView by the "bRT" extra, which Bundle.getInt turns
	 * into 0 when the key is absent.
	 */
	int bRT = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The cast requires the fragment to be hosted by an OnSite activity, otherwise it throws
		// ClassCastException.
		mParent= (OnSite)super.getActivity();
		View dataView = inflater.inflate(R.layout.onsite, container, false);
		sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		Bundle bundle = mParent.getIntent().getExtras();
    	// The intent must carry extras with a UserData under "WindowsCEStaffData"; null extras
    	// would throw here.
    	szStaffRows = ((UserData)bundle.get("WindowsCEStaffData")).getData();
    	bOnLine = bundle.getBoolean("bOnLine");
    	userName = (String)bundle.get("user");
    	bRT = bundle.getInt("bRT");
	     
	    View rootView = (View)dataView.findViewById(R.id.rota);
        // Online mode gets the pink background, offline the blue one.
        if (bOnLine) {
        	rootView.setBackgroundResource(R.drawable.rotapink);
        }
        else{
        	rootView.setBackgroundResource(R.drawable.rotablue);
        }
		
		Button btnBack = (Button)dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				mParent.setTimeOut();
				mParent.finish();
			}
		});
		tableLayout = (TableLayout)dataView.findViewById(R.id.TableLayoutRota);
		tableLayout.setStretchAllColumns(true);
		
		// A fetch starts each time the view is created, so recreating the view triggers a fresh
		// request.
		getOnSiteData();
	    return dataView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	 
	/**
	 * Starts the asynchronous request; results arrive later through handler, not as a return
	 * value.
	 */
	private void getOnSiteData(){
		if (index == -1) return;
	    clearRotaTable();
	    initProgressDialog();
	 
	    HttpThread thread = new HttpThread(handler, mParent, bOnLine);	     
	    Map<String, Object> parameters = new LinkedHashMap<String, Object>();
	    List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		String szFunction = "AndroidOnSiteStaff";
		// Either test being true picks the area variant, so with szArea "" and two szAreaRows it
		// still sends szAreas as "".
		if (HomeFragment.szArea.length() != 0 || HomeFragment.szAreaRows.size() != 0){
			szFunction = "AndroidOnSiteStaffWithArea";
			parameters.put("szAreas", HomeFragment.szArea);
		}
		
		// The URL comes from StringUtil.getUrl and the namespace from the NAME_SPACE string
		// resource.
		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
					  szFunction, getResources().getText(R.string.NAME_SPACE).toString(), parameters);
	    
	    webServiceObjects.add(userWebServiceObject);
	 
	    thread.doStart(webServiceObjects);
	}
	 
	/**
	 * Creates a new dialog on every call and keeps only the latest in progressDialog, which
	 * handler later dismisses.
	 */
	private void initProgressDialog(){
		progressDialog = new ProgressDialog(mParent);
	 
	    progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
	    progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
	    progressDialog.setIndeterminate(true);
	    progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
	    // The cancel listener is empty, so cancelling only hides the dialog and the request
	    // carries on.
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	    	public void onCancel(DialogInterface dialog){
	    	}
	    });
	    progressDialog.show();
	}
	 
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * handleMessage runs there.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message m){
        	switch(m.what){
        		case 1:
            		// The reply bundle is keyed by function name, so this repeats the same area
            		// test used when the request was sent.
            		String szFunction = "AndroidOnSiteStaff";
            		if (HomeFragment.szArea.length() != 0 || HomeFragment.szAreaRows.size() != 0){
            			szFunction = "AndroidOnSiteStaffWithArea";
            		}
            		String szOnSiteStaff = m.getData().getString(szFunction);
            		// A missing or blank reply leaves the table empty.
            		if (szOnSiteStaff != null){
            			if (!szOnSiteStaff.trim().equals("")){
                			String[][] szInfoRows = StringUtil.getReturnedRows(szOnSiteStaff);
                			// Each inner array becomes one TableRow, and each string in it becomes
                			// one multi-line black TextView cell.
                			for(int row = 0; row < szInfoRows.length; row++){
                	        	TableRow tableRow = new TableRow(mParent);	 
                	        	for(int col = 0; col < szInfoRows[row].length; col++){
                	            	TextView tv = new TextView(mParent);
                					tv.setTextColor(Color.BLACK);
                	            	tv.setText(szInfoRows[row][col]);
                	            	tv.setSingleLine(false);
                	            	tv.setEllipsize(TextUtils.TruncateAt.END);
                	            	tableRow.addView(tv);
                	        	}
                	     
                	        	// Only the first row gets a divider above it, so two rows give
                	        	// divider, row0, divider, row1, divider in the table.
                	        	if(row == 0){
                	            	View view = new View(mParent);
                	            	view.setMinimumHeight(1);
                	            	view.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
                	            	tableLayout.addView(view, new TableLayout.LayoutParams(
                	                    	TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                	            	searchRows.add(view);
                	        	}
                	     
                	        	tableLayout.addView(tableRow, new TableLayout.LayoutParams(
                	            TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                	     
                	        	View view = new View(mParent);
                	        	view.setMinimumHeight(1);
                	        	view.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
                	        	tableLayout.addView(view,
                	                new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                	                		TableLayout.LayoutParams.WRAP_CONTENT));
                	        	searchRows.add(view);
                	        	// The trailing divider and its row are both recorded, so a later
                	        	// clearRotaTable removes them too.
                	        	searchRows.add(tableRow);
                			}
            			}
            		}
            		break;
        		case 2:
            		// On failure the progress dialog is closed and the "error" string is logged
            		// before the user is offered Retry or No.
            		progressDialog.dismiss();
            		Log.d("Home", m.getData().getString("error"));
     		        new AlertDialog.Builder(mParent)
					.setTitle( getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getText(R.string.loadingErrorMessage))
					.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
				      	public void onClick(DialogInterface dlg, int sumthin) {
				       		// Retry clears the table and opens a new progress dialog through
				       		// getOnSiteData.
				       		getOnSiteData();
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
            		progressDialog.dismiss();
            		break;
        	}
        }
    };
	 
    /**
     * Removes each recorded view from tableLayout and then empties the list, so repeated reloads
     * don't stack rows.
     */
    private void clearRotaTable(){
    	if (!searchRows.isEmpty()){
    		for(int i = 0; i < searchRows.size(); i++){
    			tableLayout.removeView(searchRows.get(i));
    		}
    		searchRows.clear();
    	}
    }

}
