/*
 * Runs the login screen: the user picks a name from a spinner filled from HomeFragment.szUserRows
 * and types a password. The password is then checked in one of two ways: remotely, through an
 * "ADValidate" web service call whose reply reaches handler, or locally against the selected
 * user's stored password. A successful check ends in InitData, which copies the user's fields and
 * permission flags into HomeFragment statics. InitData also filters the client and staff rows by
 * the user's areas, then starts Main and finishes the login activity. Most state lives in
 * HomeFragment statics (userIndex, userName, UserXRef, UserRows and the row arrays), which this
 * class both reads and overwrites.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.DES;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class LoginFragment extends Fragment{
	/**
	 * Host activity, cast to Login in onCreateView; it is the context for dialogs and toasts and
	 * the activity that starts Main and is finished after login.
	 */
	Login mParent;
	
	private Button btnlogin;
	private Button btnexit;
	private Spinner spinnerUser;
	
	private CheckBox cbPre;
	
	private EditText editTextPassword;
	private String passWord=""; 
	private ProgressDialog progressDialog = null;
	
	/**
	 * Kept by responseOnClickLogin so that launchADCheck can resend the same credentials when
	 * Retry is pressed after a network error.
	 */
	private String user;
	private String pass;
	/**
	 * Receives the HttpThread result started by launchADCheck: what 1 carries the "ADValidate"
	 * reply, what 2 an error, and 3 or any other value only closes the progress dialog.
	 */
	private final Handler handler = new Handler(){
		
		public void handleMessage(Message m) {
			switch (m.what) {
			// Error path: closes the progress dialog, logs the error and lets the user open Wi-Fi
			// settings, retry the remote check with the stored user and pass, or dismiss.
			case 2: {
				progressDialog.dismiss();

				                String error = m.getData().getString("error");
				                Log.d("Home", error);
				                
								new AlertDialog.Builder(mParent)
		        			    .setTitle(getResources().getText(R.string.Error))
		        			    .setIcon(android.R.drawable.ic_dialog_alert)
		        			    .setMessage(getResources().getText(R.string.loadingErrorMessage))
			        				.setPositiveButton(getResources().getText(R.string.SetWifi), 
			        					new DialogInterface.OnClickListener(){
	
											@Override
											public void onClick(
													DialogInterface dlg,
													int which) {
												Intent in = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
												mParent.startActivity(in);
	
											}
			        					
			        				})
			        				.setNeutralButton(getResources().getText(R.string.Retry), 
			        					new DialogInterface.OnClickListener(){
	
											@Override
											public void onClick(
													DialogInterface dlg,
													int which) {
													launchADCheck();
											}
			        					})
			        				.setNegativeButton(getResources().getText(R.string.No), 
				        				new DialogInterface.OnClickListener() {
			        				public void	onClick(DialogInterface dlg, int which) {
			        				}
			           				}).show();
				break;
			}
			case 1: {
				String validate = null;
				validate = m.getData().getString("ADValidate");
				boolean val = false;
				// Only the exact reply "OK" counts as valid; a missing or different value shows
				// the incorrect-password dialog.
				if ((validate != null) && validate.equals("OK"))
					val = true;
        			LoginAfterValidation(val);
				break;
			}
			case 3: {
				progressDialog.dismiss();
				break;
			}
			default:
				progressDialog.dismiss();
			}
		}
	};
	
	/**
	 * Handles a data download reply: message 1 parses the client and staff strings into
	 * HomeFragment row arrays and runs InitData, and Retry on error goes straight to InitData
	 * through LoginAfterValidation(true).
	 */
	private final Handler handlerData = new Handler(){
		
		public void handleMessage(Message m) {
			switch (m.what) {
			case 2: {
				progressDialog.dismiss();

				                String error = m.getData().getString("error");
				                Log.d("Home", error);
				                
								new AlertDialog.Builder(mParent)
		        			    .setTitle(getResources().getText(R.string.Error))
		        			    .setIcon(android.R.drawable.ic_dialog_alert)
		        			    .setMessage(getResources().getText(R.string.loadingErrorMessage))
			        				.setPositiveButton(getResources().getText(R.string.SetWifi), 
			        					new DialogInterface.OnClickListener(){
	
											@Override
											public void onClick(
													DialogInterface dlg,
													int which) {
												Intent in = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
												mParent.startActivity(in);
	
											}
			        					
			        				})
			        				.setNeutralButton(getResources().getText(R.string.Retry), 
			        					new DialogInterface.OnClickListener(){
	
											@Override
											public void onClick(
													DialogInterface dlg,
													int which) {
												LoginAfterValidation(true);
											}
			        					})
			        				.setNegativeButton(getResources().getText(R.string.No), 
				        				new DialogInterface.OnClickListener() {
			        				public void	onClick(DialogInterface dlg, int which) {
			        				}
			           				}).show();
				break;
			}
			case 1: {
				String windowsCEData = m.getData().getString("AndroidDataInArea");
				String windowsCEStaffData = m.getData().getString("AndroidStaffDataInArea");
				
				// Each array is replaced only when its key is present, and InitData does nothing
				// while either array is still null.
				if (windowsCEData != null)
					HomeFragment.szClientRows = StringUtil.getReturnedRows(windowsCEData);
				if (windowsCEStaffData != null)
					HomeFragment.szStaffRows = StringUtil.getReturnedRows(windowsCEStaffData);
				
				InitData();
				
				break;
			}
			case 3: {
				progressDialog.dismiss();
				break;
			}
			default:
				progressDialog.dismiss();
			}
		}
	};


	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = (Login)super.getActivity();
		
		View dataView = inflater
		.inflate(R.layout.login,container, false);
		
		View rootView = (View) dataView.findViewById(R.id.login);
		// The background colour shows the online state read from HomeFragment.bOnLine.
		if (HomeFragment.bOnLine)
				rootView.setBackgroundResource(R.drawable.holdinghandpink);
			else
				rootView.setBackgroundResource(R.drawable.holdinghandblue);
		
		// restore the saved user index on first load
		if (HomeFragment.userIndex == -1)
			HomeFragment.userIndex = HomeFragment.sph.getInt(SharedPreferencesHelper.USER_ID);
		
		btnlogin = (Button) dataView.findViewById(R.id.BtnLogin);
		btnexit = (Button) dataView.findViewById(R.id.BtnExit);
		spinnerUser = (Spinner) dataView.findViewById(R.id.SpinnerUser);
		
		cbPre = (CheckBox) dataView.findViewById(R.id.cbPre);
		// Restores the checkbox from the "preenable" preference, which InitData writes back on
		// each successful login.
		cbPre.setChecked(HomeFragment.sph.getBoolean("preenable"));
		
		editTextPassword = (EditText) dataView.findViewById(R.id.EditTextPassWord);
		
		
		
		initSpinnerUser();

		
		btnexit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mParent.finish();
			}
		});
		
		
		btnlogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				boolean validate = true;
				// This flag is computed before userName is overwritten with the spinner text. It
				// stays true only when a name was already set before the click, and in the local
				// path a true value skips the password check.
				if (HomeFragment.userName.equals("") || HomeFragment.userName.equals("") || HomeFragment.userName == null)
					validate = false;
				
				if (spinnerUser.getSelectedItem() != null)
					HomeFragment.userName = spinnerUser.getSelectedItem().toString ();
				else
					HomeFragment.userName = "";
				passWord = editTextPassword.getText().toString();
				
				responseOnClickLogin(HomeFragment.userName, passWord, validate);
			}
		});
		
		return dataView;
	}
	/**
	 * Returns early while a dialog is already showing so that repeated calls don't stack dialogs;
	 * load=true gives the authentication title and false the download title.
	 */
	private void initProgressDialog(boolean load) {

		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		progressDialog = new android.app.ProgressDialog(mParent);
		if (load)
		progressDialog.setTitle("Authenticating");
		else
		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitleDownload));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);

		progressDialog.show();

	}
	
    /**
     * Builds a single WebServiceObject for "ADValidate" with encrypted user and pass and runs it
     * on an HttpThread that reports back to handler. The LinkedHashMap keeps user before pass in
     * insertion order.
     */
    private void launchADCheck(){
    	String nameSpace = getResources().getText(R.string.NAME_SPACE).toString();

		initProgressDialog(true);
		HttpThread thread = new HttpThread(handler, mParent, true);
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();


		try {
			parameters.put("user", ASE.encrypt(user));
			parameters.put("pass", ASE.encrypt(pass));

		} catch (Exception e) {
			e.printStackTrace();
		}
		WebServiceObject userWebServiceObject = null;

		userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "ADValidate",
						nameSpace, parameters);

		webServiceObjects.add(userWebServiceObject);
		thread.doStart(webServiceObjects);
    }
	
	/**
	 * Returns silently when there are no user rows or UserXRef is empty. Otherwise it clamps
	 * userIndex into range before it is used: with three entries, -1 becomes 0 and 5 becomes 2.
	 */
	private void responseOnClickLogin(String username, String password, boolean validate) {
		if (HomeFragment.szUserRows == null)
			return;
		
		if (HomeFragment.szUserRows.size() == 0)
			return;
		
		closeKeyBoard();
		if(HomeFragment.UserXRef.length==0)
			return;
		if(HomeFragment.userIndex<0)
			HomeFragment.userIndex = 0;
		if(HomeFragment.userIndex>=HomeFragment.UserXRef.length)
			HomeFragment.userIndex = HomeFragment.UserXRef.length - 1;
		user = username;
		pass = password;
		SharedPreferencesHelper sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		// When the AD_PERMISSIONS preference is set, the remote check is used. Otherwise the typed
		// password is compared with UserRows[UserXRef[userIndex]].Password, unless validate is
		// already true.
		boolean ad = sph.getBoolean(SharedPreferencesHelper.AD_PERMISSIONS);
		if (ad)
			launchADCheck();
		else
			LoginAfterValidation(validate?validate:
			checkPassword(password,HomeFragment.UserRows[HomeFragment.UserXRef[HomeFragment.userIndex]].Password));
	}
	
	/**
	 * True only when the first client row has more than 10 columns, so that the column at index 10
	 * read by DataPreCheck exists.
	 */
	private boolean cbPreEnable()
	{
		boolean ret = false;
		if (HomeFragment.szClientRows != null && HomeFragment.szClientRows.length > 0 && HomeFragment.szClientRows[0].length > 10)
			ret = true;
		return ret;
	}
	
	/**
	 * Rejects a client row only when column 10 exists, equals "2" and the checkbox is unchecked;
	 * rows with 10 or fewer columns always pass.
	 */
	private boolean DataPreCheck(int nRef)
	{
		boolean ret = true;
		if (HomeFragment.szClientRows[nRef].length > 10)
			if ((HomeFragment.szClientRows[nRef][10].equals("2")))
				if (!cbPre.isChecked())
					ret = false;
		return ret;
	}
	
	/**
	 * Needs both client and staff rows. It saves the checkbox state, copies the selected user's
	 * fields, fills szFilteredClientRows and szFilteredStaffRows, starts Main and finishes the
	 * login activity.
	 */
	void InitData()
	{
		if (HomeFragment.szClientRows == null)
			return;
		if (HomeFragment.szStaffRows == null)
			return;
		
		cbPre.setEnabled(cbPreEnable());
		HomeFragment.sph.putBoolean("preenable", cbPre.isChecked());
		HomeFragment.sph.commit();
		// say ok and launch
			Toast.makeText(mParent, getResources().getText(R.string.LoginSuccess), Toast.LENGTH_SHORT).show();
			Intent in = new Intent(mParent, Main.class);
			// UserXRef maps the spinner position to an index into UserRows.
			User usr = HomeFragment.UserRows[HomeFragment.UserXRef[HomeFragment.userIndex]];
			HomeFragment.userName = usr.Name;
			HomeFragment.EmployeeID = Integer.toString(usr.DID);
			HomeFragment.ID = Integer.toString(usr.ID);
			HomeFragment.bEV = usr.Evaluations;
			HomeFragment.bCP = usr.CarePlans;
			HomeFragment.bRA = usr.RiskAssessments;
			HomeFragment.bHA = usr.HealthAssessments;
			HomeFragment.bBM = usr.BodyMap;
			HomeFragment.bSC = usr.SocialCare;
			HomeFragment.bRD = usr.Readings;
			HomeFragment.bSD = usr.StaffDetails;
			HomeFragment.bDC = usr.DCM;
			HomeFragment.bRT = usr.Rota;
			HomeFragment.bMG = usr.Messages;
			
			if (HomeFragment.areas != null)
				HomeFragment.szArea = HomeFragment.areas.replace(":::", "','");
			
			
			if (HomeFragment.szArea.length() > 4)
			{
				// Drops two characters from each end. Afterwards a row matches when its area
				// appears quoted: a remaining text of 'N','S' matches rows whose column 9 is N or
				// S.
				HomeFragment.szArea = HomeFragment.szArea.substring(2, HomeFragment.szArea.length() - 2);
				// Two passes over the rows: the first counts the matches so the array can be sized
				// exactly, the second copies them. The result stays null when nothing matches.
				int nCount = 0;
				for (int i = 0; i < HomeFragment.szClientRows.length; i++)
				{
					if((HomeFragment.szArea.indexOf("'" + HomeFragment.szClientRows[i][9] + "'") != -1) && (!HomeFragment.szClientRows[i][9].equals("")) && DataPreCheck(i))
							nCount ++;
				}
				if (nCount == 0)
					HomeFragment.szFilteredClientRows = null;
				else
					HomeFragment.szFilteredClientRows = new String[nCount][];

				nCount = 0;
				for (int i = 0; i < HomeFragment.szClientRows.length; i++)
				{
					if((HomeFragment.szArea.indexOf("'" + HomeFragment.szClientRows[i][9] + "'") != -1) && (!HomeFragment.szClientRows[i][9].equals(""))  && DataPreCheck(i))
					{
						// Each kept row is copied into a new array, so later changes to the
						// filtered rows do not touch szClientRows.
						HomeFragment.szFilteredClientRows[nCount] = new String[HomeFragment.szClientRows[i].length];
						for (int j = 0; j < HomeFragment.szClientRows[i].length; j++)
							HomeFragment.szFilteredClientRows[nCount][j] = HomeFragment.szClientRows[i][j];
						nCount++;
					}
				}

				//staff
				nCount = 0;
				for (int i = 0; i < HomeFragment.szStaffRows.length; i++)
				{
					// Column 13 lists the staff member's areas separated by "@@@". A staff row is
					// kept when any non-empty part appears quoted in szArea; for example, "N@@@S"
					// is kept if N or S matches.
					String stringArray[] = HomeFragment.szStaffRows[i][13].split("@@@");
					boolean bFound = false;
					for (int k = 0; k < stringArray.length; k++)
						if((HomeFragment.szArea.indexOf("'" + stringArray[k] + "'") != -1) && (!stringArray[k].equals("")))
							bFound = true;
					if (bFound)
							nCount ++;
				}
				if (nCount == 0)
					HomeFragment.szFilteredStaffRows = null;
				else
					HomeFragment.szFilteredStaffRows = new String[nCount][];

				nCount = 0;
				for (int i = 0; i < HomeFragment.szStaffRows.length; i++)
				{
					String stringArray[] = HomeFragment.szStaffRows[i][13].split("@@@");
					boolean bFound = false;
					for (int k = 0; k < stringArray.length; k++)
						if((HomeFragment.szArea.indexOf("'" + stringArray[k] + "'") != -1) && (!stringArray[k].equals("")))
							bFound = true;
					if (bFound)
					{
						HomeFragment.szFilteredStaffRows[nCount] = new String[HomeFragment.szStaffRows[i].length];
						for (int j = 0; j < HomeFragment.szStaffRows[i].length; j++)
							HomeFragment.szFilteredStaffRows[nCount][j] = HomeFragment.szStaffRows[i][j];
						nCount++;
					}
				}
			}
			else if (HomeFragment.szAreaRows.size() == 0)
			{
				//clients
				int nCount = 0;
				// With no usable area string and no area rows, every client passing DataPreCheck
				// is kept and every staff row is copied. If area rows exist, both filtered arrays
				// become null.
				for (int i = 0; i < HomeFragment.szClientRows.length; i++)
				{
					if (DataPreCheck(i))
							nCount ++;
				}
				if (nCount == 0)
					HomeFragment.szFilteredClientRows = null;
				else
					HomeFragment.szFilteredClientRows = new String[nCount][];

				nCount = 0;
				for (int i = 0; i < HomeFragment.szClientRows.length; i++)
				{
					if (DataPreCheck(i))
					{
						HomeFragment.szFilteredClientRows[nCount] = new String[HomeFragment.szClientRows[i].length];
						for (int j = 0; j < HomeFragment.szClientRows[i].length; j++)
							HomeFragment.szFilteredClientRows[nCount][j] = HomeFragment.szClientRows[i][j];
						nCount++;
					}
				}
				//staff
				HomeFragment.szFilteredStaffRows = new String[HomeFragment.szStaffRows.length][];
				for (int i = 0; i < HomeFragment.szStaffRows.length; i++)
				{
					HomeFragment.szFilteredStaffRows[i] = new String[HomeFragment.szStaffRows[i].length];
					for (int j = 0; j < HomeFragment.szStaffRows[i].length; j++)
						HomeFragment.szFilteredStaffRows[i][j] = HomeFragment.szStaffRows[i][j];
				}
			}
			else
				HomeFragment.szFilteredClientRows = HomeFragment.szFilteredStaffRows = null;

			// Main starts even when the filters produced null arrays; finishing afterwards removes
			// the login screen from the back stack.
			mParent.startActivity(in);
			editTextPassword.setText("");
			mParent.finish();
	}
	
	/**
	 * On failure it clears userName, so the next click computes validate as false, and shows the
	 * incorrect-password dialog.
	 */
	private void LoginAfterValidation (boolean validate)
	{
		if (validate)
			InitData();	
		else
		{
			HomeFragment.userName = "";
			
			new AlertDialog.Builder(mParent)
			.setTitle(getResources().getText(R.string.Error))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(getResources().getText(R.string.IncorrectPassword))
			.setNeutralButton(getResources().getText(R.string.OK), 
				new DialogInterface.OnClickListener(){
	
					@Override
					public void onClick(
							DialogInterface dlg,
							int which) {
					}
				}).show();
			
		}
	}
	
	/**
	 * Trims the input and sums each character code times its 1-based position. For "ab" that is
	 * 1*97 + 2*98 = 293, so a stored "293" matches. Otherwise it falls back to the DES comparison
	 * on the trimmed text.
	 */
	private boolean checkPassword(String txtPassword, String dbPassword){
		
		String s = txtPassword.trim();
		int sum=0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			sum += (i + 1)*c;
		}
		if (String.valueOf(sum).equals(dbPassword))
			return true;
		if (checkStrongPassword(s, dbPassword))
			return true;
		
		
		return false;
	}
	/**
	 * Writes each byte as two uppercase hex digits, zero-padded; {0x0A, 0xFF} gives "0AFF".
	 */
	private static String byte2hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = java.lang.Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				sb.append("0" + stmp);
			} else {
				sb.append(stmp);
			}

		}
		return sb.toString().toUpperCase();
		

	}


	/*
	 * Check the strong password
	 */
	private boolean checkStrongPassword(String txtPassword, String dbPassword) {
		// DES-encrypts the typed text with a fixed key, Base64-encodes it without line breaks and
		// compares the result with the stored value.
		String str = new String();
		
		   
		try {
			str = Base64.encodeToString(DES.desEncrypt(txtPassword,
			"KEY_HERE"), Base64.NO_WRAP);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if (str.equals(dbPassword))
			return true;
		return false;
		
	}
	
	private void closeKeyBoard(){
		InputMethodManager imm = (InputMethodManager)mParent.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			if(imm != null){
				// Uses the password field's window token to hide the soft keyboard.
				imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
		}
	}
	/**
	 * Fills the spinner from szUserRows and preselects userIndex when it is a valid position,
	 * otherwise position 0. With 4 users, a userIndex of 6 selects position 0.
	 */
	private void initSpinnerUser(){
		spinnerUser.setPrompt(getResources().getText(R.string.spinnerUserTitle));
		if (HomeFragment.szUserRows != null){
			String[] users = new String[HomeFragment.szUserRows.size()];
			int nSel = 0;
			for (int i = 0; i < HomeFragment.szUserRows.size(); i++)
			{
				users[i] = HomeFragment.szUserRows.get(i);
				if (HomeFragment.userIndex == i)
					nSel = i;
			}
			// A name that is already set locks the spinner and password field, which makes the
			// login button's validate flag true.
			if (!HomeFragment.userName.equals(""))
			{
				spinnerUser.setEnabled(false);
				editTextPassword.setEnabled(false);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mParent, android.R.layout.simple_spinner_item, users);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerUser.setAdapter(adapter);
			spinnerUser.setSelection(nSel, true);
			
			spinnerUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	                @Override
	                public void onItemSelected(AdapterView<?> parent,
	                        View view, int position, long id) {
	                	parent.setVisibility(View.VISIBLE);
	                	
	                	// Saves the new position to preferences, clears userName and the password
	                	// field, and sets userIndex to the selected position, so a new selection
	                	// needs a fresh password.
	                	HomeFragment.sph.putInt(SharedPreferencesHelper.USER_ID, spinnerUser.getSelectedItemPosition());
	                	HomeFragment.userIndex = spinnerUser.getSelectedItemPosition();
					    HomeFragment.sph.commit();
					    HomeFragment.userName = "";
	                	HomeFragment.userIndex = position;
	                	editTextPassword.setText("");
	                }

	                @Override
	                public void onNothingSelected(AdapterView<?> parent) {
	                }
	            });
	
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	 // Only passes the change to the base class.
	 super.onConfigurationChanged(newConfig);
	}

}
