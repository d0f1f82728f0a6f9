/*
 * Shows a spinner of relatives taken from the rows in the launching intent and checks the typed
 * password against the chosen row. On success it opens the on-site screen (login) or the notes
 * screen (logout). The spinner's listener keeps relativeIndex in step with the selection, and both
 * button handlers read the current name and password and pass them to a response method. That
 * method validates against szRelativeRows[relativeIndex][4] and forwards the rows, index, name and
 * online flag to the activity it starts.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.util.DES;

/**
 * Lets a relative pick their name and enter a password to sign in or out.
 */

public class RelativeLoginFragment extends Fragment {

	private Spinner spinnerUser;

	private Button btnlogin, btnlogout, btnexit;

	RelativeLogin mParent;

	private String userName = "";

	private EditText editTextPassword;

	private String passWord = "";

	/**
	 * Rows from the intent's UserData; column 2 fills the spinner and column 4 holds the stored
	 * value that checkPassword compares against.
	 */
	private String szRelativeRows[][];

	/**
	 * Index of the selected row, kept equal to the spinner position by the listener set in
	 * initSpinnerUser; it starts at 0 to match the first entry.
	 */
	private int relativeIndex = 0;

	/**
	 * Online flag from the intent; it picks the background and is forwarded to the next activity.
	 */
	private boolean bOnLine = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The host must be a RelativeLogin, otherwise this cast throws ClassCastException.
		mParent = (RelativeLogin) super.getActivity();

		View dataView = inflater.inflate(R.layout.relativelogin, container,
				false);

		// intent
		Intent intent = mParent.getIntent();
		Bundle bundle = intent.getExtras();
		// The intent must carry extras with a UserData under this key; without extras, bundle is
		// null and this line throws NullPointerException.
		UserData userData = (UserData) bundle.get("AndroidRelativeLogin");
		szRelativeRows = userData.getData();
		bOnLine = bundle.getBoolean("bOnLine");

		// background picture
		View rootView = dataView.findViewById(R.id.login);
		// Pink background when online and blue when offline, the same choice the notes screen
		// makes.
		if (bOnLine)
			rootView.setBackgroundResource(R.drawable.holdinghandpink);
		else
			rootView.setBackgroundResource(R.drawable.holdinghandblue);
		// buttons
		btnlogin = (Button) dataView.findViewById(R.id.BtnLogin);
		btnlogout = (Button) dataView.findViewById(R.id.BtnLogout);
		btnexit = (Button) dataView.findViewById(R.id.BtnExit);

		// select relative
		spinnerUser = (Spinner) dataView.findViewById(R.id.SpinnerUser);
		initSpinnerUser();

		// Password
		editTextPassword = (EditText) dataView
				.findViewById(R.id.EditTextPassWord);

		// close the login screen
		btnexit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mParent.finish();
			}
		});

		// login
		btnlogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The selection is null when the spinner has no rows, and the name then falls back
				// to empty.
				if (spinnerUser.getSelectedItem() != null)
					userName = spinnerUser.getSelectedItem().toString();
				else
					userName = "";
				passWord = editTextPassword.getText().toString();

				// Validation uses relativeIndex rather than this name, so the spinner listener
				// must keep the two aligned.
				responseOnClickLogin(userName, passWord);
			}
		});

		// logout
		btnlogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (spinnerUser.getSelectedItem() != null)
					userName = spinnerUser.getSelectedItem().toString();
				else
					userName = "";
				passWord = editTextPassword.getText().toString();

				responseOnClickLogout(userName, passWord);
			}
		});

		return dataView;
	}

	// go on the on site activity
	private void responseOnClickLogin(String username, String password) {

		// With no rows there is nothing to check, so the click is ignored without feedback and the
		// keyboard stays open.
		if (szRelativeRows == null || szRelativeRows.length == 0)
			return;

		closeKeyBoard();

		// relativeIndex stays in range because it only takes spinner positions, and the spinner
		// holds one entry per row.
		boolean validate = checkPassword(password, szRelativeRows[relativeIndex][4]);

		if (validate) { // Login
			Toast.makeText(mParent,
					getResources().getText(R.string.LoginSuccess),
					Toast.LENGTH_SHORT).show();
			// Login leads to the on-site pager; the whole row table is rewrapped so the next
			// screen can index it with relativeIndex.
			Intent in = new Intent(mParent, RelativeOnSite.class);
			in.putExtra("AndroidRelativeLogin", new UserData(szRelativeRows));
			in.putExtra("bOnLine", bOnLine);
			in.putExtra("user", userName);
			in.putExtra("relativeIndex", relativeIndex);
			mParent.startActivity(in);

			// Cleared after the next screen starts so the password is no longer filled in when the
			// user comes back.
			editTextPassword.setText("");

		} else {
			new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							getResources().getText(R.string.IncorrectPassword))
					.setNeutralButton(getResources().getText(R.string.OK),
							new DialogInterface.OnClickListener() {
								// Empty handler: the button only dismisses the dialog and leaves
								// the typed password for correction.
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	// go on the notes activity
	private void responseOnClickLogout(String username, String password) {

		if (szRelativeRows == null || szRelativeRows.length == 0)
			return;

		closeKeyBoard();

		boolean validate = checkPassword(password, szRelativeRows[relativeIndex][4]);

		if (validate) { // logout
			Toast.makeText(mParent,
					getResources().getText(R.string.LoginSuccess),
					Toast.LENGTH_SHORT).show();
			// Logout leads to the notes pager, which uses relativeIndex to pick the row it reports
			// on.
			Intent in = new Intent(mParent, RelativeNotes.class);
			in.putExtra("AndroidRelativeLogin", new UserData(szRelativeRows));
			in.putExtra("bOnLine", bOnLine);
			in.putExtra("user", userName);
			in.putExtra("relativeIndex", relativeIndex);
			mParent.startActivity(in);

			editTextPassword.setText("");
		} else {
			new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
							getResources().getText(R.string.IncorrectPassword))
					.setNeutralButton(getResources().getText(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	/**
	 * Trims the typed text, encrypts it with DES, drops the last character of a non-empty result
	 * and compares exactly with the stored value; for example, a result of "ABCDE" is compared as
	 * "ABCD". An empty result is compared unchanged.
	 */
	private boolean checkPassword(String txtPassword, String dbPassword) {

		boolean result = false;

		String htext = DES.encrypt(txtPassword.trim());
		if (htext.length() > 0)
			htext = htext.substring(0, htext.length() - 1);

		if (htext.equals(dbPassword))
			result = true;

		return result;
	}

	private void closeKeyBoard() {
		InputMethodManager imm = (InputMethodManager) mParent
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != imm) {
			// Uses the password field's window token, so it hides the keyboard opened for that
			// field.
			imm.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);
		}
	}

	private void initSpinnerUser() {

		// The prompt is set before the null check, so the title shows even when there are no rows.
		spinnerUser.setPrompt(getResources()
				.getText(R.string.spinnerUserTitle));

		if (szRelativeRows == null)
			return;

		final String[] users = new String[szRelativeRows.length];
		for (int i = 0; i < szRelativeRows.length; i++) {
			// Position i in the spinner matches row i, which lets the listener use the position
			// directly as relativeIndex.
			users[i] = szRelativeRows[i][2];
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mParent,
				android.R.layout.simple_spinner_item, users);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUser.setAdapter(adapter);

		spinnerUser.setSelection(0, true);

		spinnerUser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				adapterView.setVisibility(View.VISIBLE);
				userName = users[position];
				relativeIndex = position;
				// Clearing the password on every selection stops a password typed for one relative
				// from being submitted for another.
				editTextPassword.setText("");
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
