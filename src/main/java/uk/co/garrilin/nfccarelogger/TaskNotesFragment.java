/*
 * Lets a user review one task passed in through the launching intent: the "szNotes" array fills
 * the description, task notes and existing review note. The user picks actioned or outstanding, a
 * delay of 1 to 14, and edits the note. Save shows a progress dialog and hands HttpThread one
 * "AndroidTaskReview" call, with the status, note and user values encrypted by ASE. handlerSave
 * then dismisses the dialog and either closes the activity on an "OK" reply or shows an error
 * dialog. The szChecks indices used are 0 description, 1 save flag, 2 task notes, 3 task id, 4
 * review id, 5 review note and 7 alarm id.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class TaskNotesFragment extends Fragment 
{
	TaskNotes mParent;
	View dataView = null;
	private String  clientUser = "", user = "";
	private boolean bOnLine = false;
	private ProgressDialog                progressDialog = null;
	/**
	 * Filled from TasksFragment.getTodaysNotes, so index k here is column k+1 of the chosen task
	 * row.
	 */
	private String szChecks[] = null;

	/**
	 * Receives the result of the HttpThread started in save: what 1 carries the reply under the
	 * "AndroidTaskReview" key, and what 2 carries failure text under "error". progressDialog is
	 * only created in save, so messages are expected only after a save has started.
	 */
	Handler handlerSave = new Handler() {

	    @Override
	    public void handleMessage(Message m) 
	    {
			// Every message kind closes the dialog first, whatever the outcome.
			progressDialog.dismiss();
			switch(m.what)
			{
				case 1 :
			    	String r = m.getData().getString("AndroidTaskReview");
					if (r != null)
					{
						if (r.equals("OK"))
						{
							Toast.makeText(mParent, "Task Notes Saved", Toast.LENGTH_SHORT).show();
							// Finishing returns to the Tasks screen, whose onResume reloads the
							// task lists.
							mParent.finish();
						}
						else if (r.equals("Error"))
						{
							showErrorDialog();
						}
					}
		    	break;
				case 2 :
					Log.d("Checks",m.getData().getString("error"));
					showErrorDialog();
				break;
			}
	    }
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) 
	{
		// The cast requires this fragment to be hosted by TaskNotes.
		mParent = (TaskNotes) super.getActivity();
		
		dataView = inflater.inflate(R.layout.tasknotes, container, false);
		
		Intent intent = mParent.getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry these extras; TasksFragment.FillLists supplies all four
		// keys.
		user = (String) bundle.get("user");
		clientUser = (String) bundle.get("clientUser");
		szChecks = (String[]) bundle.get("szNotes");
		bOnLine = bundle.getBoolean("bOnLine");
		
		View rootView = dataView.findViewById(R.id.tasknotes);
		// The clipboard colour marks online mode (pink) or offline mode (blue).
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
		
		EditText edt1 = (EditText)dataView.findViewById(R.id.CareTaskDesc);
		
		edt1.setText(szChecks[0]);

		Spinner spn = (Spinner) dataView.findViewById(R.id.spinnerPost);

		// Entries are "1" to "14"; save sends the selected position plus one, so the number shown
		// is the number sent.
		String[] Nums = new String[14];
		for(int i=0;i<14;i++) {
			Nums[i] = new Integer(i+1).toString();
		}
		
		// Application of the Array to the Spinner
		ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(mParent, 
		android.R.layout.simple_spinner_item, Nums);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		
		RadioGroup radioGroup = (RadioGroup) dataView.findViewById(R.id.radioGroup);
		// Choosing actioned (radioButton1) locks the delay spinner and choosing outstanding
		// (radioButton2) unlocks it; each change also resets the lock timeout.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				mParent.setTimeOut();
				Spinner spn = (Spinner) dataView.findViewById(R.id.spinnerPost);
				if(checkedId==R.id.radioButton1)
				{ 
					spn.setEnabled(false); 
				}
				else if(checkedId==R.id.radioButton2)
				{ 
					spn.setEnabled(true); 
				} 
			}
		} ); 
		
		RadioButton rb1 = (RadioButton)dataView.findViewById(R.id.radioButton1);
		RadioButton rb2 = (RadioButton)dataView.findViewById(R.id.radioButton2);
		// The screen starts in the actioned state with the spinner disabled, matching what the
		// listener sets for radioButton1.
		rb1.setChecked(true);
		rb2.setChecked(false);
		spn.setEnabled(false);
		
		EditText edt3 = (EditText)dataView.findViewById(R.id.CareTaskNotesDesc);
		
		edt3.setText(szChecks[2]);

		EditText edt4 = (EditText)dataView.findViewById(R.id.ReviewNotesDesc);
		
		edt4.setText(szChecks[5]);
		
		Button btnBack = (Button)dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				mParent.finish();
				mParent.setTimeOut();
			}
			
		});
		
		Button btnSave = (Button)dataView.findViewById(R.id.BtnSave);
		// Saving is allowed only when szChecks[1] is exactly "1"; any other value leaves the
		// button disabled for this screen.
		if (!szChecks[1].equals("1"))
		{
			btnSave.setEnabled(false);
		}
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				mParent.setTimeOut();
				EditText edt4 = (EditText)dataView.findViewById(R.id.ReviewNotesDesc);
				save(edt4.getText().toString());
			}
			
		});
		
		return dataView;
	}

    private void save(String Notes)
    {
		mParent.setTimeOut();
		// The dialog must exist before the thread starts, because handlerSave dismisses it without
		// a null check.
		initProgressDialog(true);
		
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

       	HttpThread thread = new HttpThread(handlerSave,mParent, bOnLine, true);
       	
    	// Ids come straight from the row: index 3 is the care task and index 4 the review.
    	parameters.put("careTaskId", szChecks[3]);
    	parameters.put("reviewId", szChecks[4]);
		Spinner spn = (Spinner) dataView.findViewById(R.id.spinnerPost);
		// For example, the third entry (position 2) sends delay "3"; a delay is sent even when
		// actioned is selected.
		Integer nPos = spn.getSelectedItemPosition() + 1;

		try
		{
			parameters.put("delay", nPos.toString());
		}
		catch(Exception ex)
		{
			parameters.put("delay", "1");
			Log.d("encrypt",ex.getMessage());
		}

		RadioButton rb2 = (RadioButton)dataView.findViewById(R.id.radioButton2);
		// Actioned is the default status; outstanding is sent only when radioButton2 is checked.
		String szStatus = "actioned";
		if (rb2.isChecked())
		{
			szStatus = "outstanding";
		}
		// Each encrypted field falls back to an empty string if ASE.encrypt throws, so the request
		// is still sent with that field blank.
		try
		{
			parameters.put("status", ASE.encrypt(szStatus));
		}
		catch(Exception ex)
		{
			parameters.put("status", "");
			Log.d("encrypt",ex.getMessage());
		}
		EditText edt4 = (EditText)dataView.findViewById(R.id.ReviewNotesDesc);
		try
		{
			parameters.put("note", ASE.encrypt(edt4.getText().toString()));
		}
		catch(Exception ex)
		{
			parameters.put("note", "");
			Log.d("encrypt",ex.getMessage());
		}
		try
		{
			parameters.put("user", ASE.encrypt(user));
		}
		catch(Exception ex)
		{
			parameters.put("user", "");
			Log.d("encrypt",ex.getMessage());
		}
		long dtMili = System.currentTimeMillis();
		Date d = new Date(dtMili);
		// Device-local time in 24-hour year-month-day hours:minutes:seconds form.
		String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		
		parameters.put("dt", currentDateTimeString);
		parameters.put("alarmId", szChecks[7]);
       	
       	List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
       	
		// The operation name here must match the reply key that handlerSave reads.
		WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
		  		"AndroidTaskReview", this.getResources().getText(R.string.NAME_SPACE).toString(), parameters); 
		webServiceObjects.add(cMFullDataWebServiceObject);
        thread.doStart(webServiceObjects);
    	
    }
    
	/**
	 * Closing the error only resets the timeout; the screen stays open, so the user can press Save
	 * again.
	 */
	private void showErrorDialog()
	{
	    new AlertDialog.Builder(mParent)
	    .setTitle(this.getResources().getText(R.string.Error))
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setMessage(this.getResources().getText(R.string.loadingErrorMessage))
		.setNegativeButton(this.getResources().getText(R.string.OK),new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dlg, int sumthin)
	    	{
	    		mParent.setTimeOut();
	    	}
	    })
	    .show();	
	}
	
	/**
	 * saveData picks the save title over the loading title; no cancel listener is set here.
	 */
	private void initProgressDialog(boolean saveData)
	{
		progressDialog =  new ProgressDialog(mParent);
		if (saveData)
		{
				progressDialog.setTitle(this.getResources().getText(R.string.progressSaveDialogTitle));
		}else
		{
	        progressDialog.setTitle(this.getResources().getText(R.string.progressDialogTitle));
		}
        progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        progressDialog.show();
	}
	
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
