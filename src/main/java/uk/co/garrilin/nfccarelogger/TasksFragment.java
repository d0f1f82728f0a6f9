/*
 * Lists one client's tasks due today and tomorrow. Each onResume calls getClientsData, which opens
 * a progress dialog and asks HttpThread for an "AndroidChecks" call with the client's nID. The
 * handler parses the reply into szChecks rows with StringUtil.getReturnedRows, and FillLists
 * builds both lists from them. getTodays records which rows it kept in nPoss, so a tap on today's
 * list maps back to the source row and passes columns 1 to 8 to TaskNotes. Entries in tomorrow's
 * list have no click action.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.DateUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class TasksFragment extends Fragment {
	Tasks mParent;
	View dataView = null;
	private String  clientUser = "";
	/**
	 * Rows from the "AndroidChecks" reply: column 0 is the display text, holding a dd/MM/yyyy
	 * HH:mm due time after "---", and columns 1 to 8 are the values passed to TaskNotes.
	 */
	private String[][]  szChecks;
	private String[] szNotes;
	private boolean           bOnLine = false;
	private ListView listViewToday;
	private ListView listViewTomorrow;
	private String  user = "";
	private ProgressDialog                progressDialog = null;
	/**
	 * Client id, read from a string extra and sent back as an Integer in getClientsData.
	 */
	private int                           nID = 0;
	/**
	 * nPoss[k] is the szChecks row shown at position k of today's list; it is sized to all rows,
	 * but only the first entries, one per today's task, are filled.
	 */
	private int nPoss[] = null;
	
	/**
	 * what 1 carries the reply under "AndroidChecks" and does not close the progress dialog; what
	 * 2 reports an error, and what 3 or any other code only closes the dialog.
	 */
	Handler handler = new Handler() {

	    @Override
	    public void handleMessage(Message m) {
	    	switch(m.what)
	    	{
	    		case 1 :
	    			String r = m.getData().getString("AndroidChecks");
					// A null reply, or "Error" in any letter case, leaves the lists as they were.
					if ((r != null) && (!r.equalsIgnoreCase("Error")))
					{
						szChecks = StringUtil.getReturnedRows(r);
						FillLists();
					}
	    		break;
	    		case 3:
	    		{
	    			progressDialog.dismiss();
					break;
	    		}
				case 2 : 
				{
					progressDialog.dismiss();
			    	Log.d("Home",m.getData().getString("error"));
					new AlertDialog.Builder(mParent)
				    .setTitle(TasksFragment.this.getResources().getText(R.string.Error))
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setMessage(TasksFragment.this.getResources().getText(R.string.loadingErrorMessage))
					.setNeutralButton(TasksFragment.this.getResources().getText(R.string.Retry),new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dlg, int sumthin)
				    	{
				    		// Retry reruns the whole load, opening a fresh progress dialog.
				    		getClientsData();
				    		mParent.setTimeOut();
				    	}
				    })
				    .setNegativeButton(TasksFragment.this.getResources().getText(R.string.No),new DialogInterface.OnClickListener(){
				    	public void onClick(DialogInterface dlg, int sumthin)
				    	{
				    		mParent.setTimeOut();
				    	}
				    })
				    .show();
				break;
				}
	    		default :
	    		{
		        	progressDialog.dismiss();
	    		break;
	    		}
	    	}
	    }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) 
	{
		mParent = (Tasks) super.getActivity();

		dataView = inflater.inflate(R.layout.tasks, container, false);
		
		Intent intent = mParent.getIntent();
		Bundle bundle = intent.getExtras();
		
		clientUser = (String) bundle.get("clientUser");
		user = (String) bundle.get("user");
		// nID arrives as a string extra; parseInt throws if it is missing or not numeric.
		nID = Integer.parseInt(bundle.getString("nID"));
		bOnLine = bundle.getBoolean("bOnLine");
		
		View rootView = dataView.findViewById(R.id.tasks);
		if (bOnLine)
		{
			rootView.setBackgroundResource(R.drawable.clipboardpink);
		}
		else
		{
			rootView.setBackgroundResource(R.drawable.clipboardblue);
		}
		String szTit = this.getResources().getText(R.string.Tasks_title).toString();
		szTit = szTit + "(" + clientUser + ")" + " - logged in as " + user;
		mParent.setTitle(szTit);
		
		Button btnBack = (Button)dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				mParent.finish();
				mParent.setTimeOut();
			}
			
		});
		
		return dataView;
	}

	/**
	 * Called on each successful reply, so both lists are rebuilt from the latest rows. getTodays
	 * runs here before any click, which fills the nPoss table that the click handler relies on.
	 */
	public void FillLists()
	{
		listViewToday = (ListView) dataView.findViewById(R.id.ListViewToday);
		listViewToday.setAdapter(new ArrayAdapter(mParent, 
				android.R.layout.simple_list_item_1, getTodays()));
		listViewToday.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mParent.setTimeOut();
	    		// Open the notes of the selected task
	    		Intent in = new Intent(mParent, TaskNotes.class);
	    		
	    		in.putExtra("bOnLine", bOnLine);
	    		in.putExtra("clientUser", clientUser);
	    		in.putExtra("user", user);
	    		// The tapped position indexes today's list, not szChecks; getTodaysNotes converts
	    		// it through nPoss.
	    		szNotes = getTodaysNotes(position);
	    		in.putExtra("szNotes", szNotes);
	    		mParent.startActivity(in);
			}
		});
		
		listViewTomorrow = (ListView) dataView.findViewById(R.id.ListViewTomorrow);
		listViewTomorrow.setAdapter(new ArrayAdapter(mParent, 
				android.R.layout.simple_list_item_1, getTomorrows()));
	}
	
    /**
     * Keeps rows whose due time is today and records their row indexes in order. For example, if
     * only rows 0 and 2 are due today, nPoss starts {0, 2}, and list position 1 maps to row 2.
     */
    private String[] getTodays() {
        List<String> tasks = new ArrayList<String>();
        SimpleDateFormat sdf =  new SimpleDateFormat("dd/MM/yyyy HH:mm");
        int nPos = 0;
        nPoss = new int[szChecks.length];
        for (int i = 0; i < szChecks.length; i++) 
        {
        	String task = szChecks[i][0];
        	try{
	        	// The due time is the text after the first "---". A row without "---" throws an
	        	// index error and an unparsable date throws ParseException; both are logged and
	        	// the row is skipped.
	        	if(DateUtil.isToday(sdf.parse(task.split("---")[1]))){
	        		tasks.add(task);
	        		nPoss[nPos] = i;
	        		nPos++;
	        	}
        	}catch(Exception ex)
        	{
        		Log.e("parse date", ex.getMessage());
        	}
        }
        return  tasks.toArray(new String[tasks.size()]);
    }

    /**
     * Returns columns 1 to 8 of the mapped row in order, so TaskNotesFragment index k is column
     * k+1.
     */
    private String[] getTodaysNotes(int nPos) {
        List<String> tasks = new ArrayList<String>();
        SimpleDateFormat sdf =  new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // The guard compares against the total row count, not today's entry count; a position
        // outside it yields an empty array.
        if (nPos < szChecks.length)
        {
        	tasks.add(szChecks[nPoss[nPos]][1]);
        	tasks.add(szChecks[nPoss[nPos]][2]);
        	tasks.add(szChecks[nPoss[nPos]][3]);
        	tasks.add(szChecks[nPoss[nPos]][4]);
        	tasks.add(szChecks[nPoss[nPos]][5]);
        	tasks.add(szChecks[nPoss[nPos]][6]);
        	tasks.add(szChecks[nPoss[nPos]][7]);
        	tasks.add(szChecks[nPoss[nPos]][8]);
        }
        return  tasks.toArray(new String[tasks.size()]);
    }

    /**
     * Same due-time parsing as getTodays, but with no position table, because tomorrow's entries
     * are not clickable.
     */
    private String[] getTomorrows() {
        List<String> tasks = new ArrayList<String>();
        SimpleDateFormat sdf =  new SimpleDateFormat("dd/MM/yyyy HH:mm");
        for (int i = 0; i < szChecks.length; i++) 
        {
        	String task = szChecks[i][0];
        	try{
	        	if(DateUtil.isTomorrow(sdf.parse(task.split("---")[1])))
	        	{
	        		tasks.add(task);
	        	}
        	}catch(Exception ex)
        	{
        		Log.e("parse date", ex.getMessage());
        	}
        }
        return  tasks.toArray(new String[tasks.size()]);
    }
    

    /**
     * Each call creates a new progress dialog and thread; the handler receives the outcome.
     */
    private void getClientsData()
    {
        initProgressDialog();
		HttpThread thread = new HttpThread(handler,mParent, bOnLine);
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		String url = StringUtil.getUrl(mParent.getApplicationContext());
		String nameSpace = this.getResources().getText(R.string.NAME_SPACE).toString();
		parameters.put("nID", nID); 
		WebServiceObject windowsCEChecks = new WebServiceObject(url,
				"AndroidChecks", nameSpace, parameters); 
		webServiceObjects.add(windowsCEChecks);
        thread.doStart(webServiceObjects);    	
    }

	/**
	 * Builds and shows the loading dialog that handler dismisses. Cancelling it does nothing
	 * further.
	 */
	private void initProgressDialog()
	{
        progressDialog =  new ProgressDialog(mParent);
        progressDialog.setTitle(this.getResources().getText(R.string.progressDialogTitle));
        progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
			}
        });
        progressDialog.show();
	}
    
    /**
     * Runs on first display and on every return, for example after TaskNotes saves and finishes,
     * so the lists reflect the saved review.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	getClientsData();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
