/*
 * These tests run Home's Refresh against canned service replies, then build Login directly, pick a
 * user, type a password and follow the started Intents into Main and the screens Main opens.
 * openLogin prepares the users, permission sets, clients and staff, and login, press and rows turn
 * a click into the started Intent and its UserData rows. Static fields such as
 * HomeFragment.userName, Locate.TagData and LockingActivity.defaultTimeOut carry state between
 * activities and between tests, so resetTimeOut puts the time-out back after each test.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.component.LockingTabsActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.util.DES;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

/** Login (password and AD), the main menu and the time-out, after Home's Refresh has loaded the users. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

	/**
	 * Builds one USER element whose Online attribute is "T" followed by the id, so id 2 gives
	 * Online="T2".
	 */
	static String user(String name, String password, int id, int did, String set) {
		return "<USER NAME=\"" + name + "\" PASSWORD=\"" + password + "\" ID=\"" + id + "\" SETID=\"" + set
				+ "\" DID=\"" + did + "\" Online=\"T" + id + "\"/>";
	}

	/**
	 * pda is read as name/value pairs and must hold an even number of entries; set("2",
	 * "Readings", "1") yields a single PERMISSION inside PDA.
	 */
	static String set(String id, String... pda) {
		StringBuilder sb = new StringBuilder("<SET ID=\"" + id + "\"><PDA>");
		for (int i = 0; i < pda.length; i += 2)
			sb.append("<PERMISSION NAME=\"" + pda[i] + "\" VALUE=\"" + pda[i + 1] + "\"/>");
		return sb.append("</PDA></SET>").toString();
	}

	/** A client row: [9] area, [10] status ("2" is pre-admission). */
	static String[] client(String name, String id, String area, String status) {
		// Eleven entries, so index 9 holds the area and index 10 the status, with the other
		// columns left blank.
		return new String[] { name, id, "", "", "", "", "", "", "", area, status };
	}

	/** A staff row: [13] areas joined with "@@@". */
	static String[] staff(String name, String id, String areas) {
		// Fourteen entries, so the "@@@"-joined areas land at index 13.
		return new String[] { name, id, "", "", "", "", "", "", "", "", "", "", "", areas };
	}

	/**
	 * Home's Refresh, area Rose Wing, loads Ann (DES password "s3cret"; messages, DCM, staff details, rota)
	 * and Bob ("1234" as a digit sum; readings), four clients (Eve pre-admission, Finn in Rose, not Rose Wing)
	 * and three staff (Cook in Rose); then
	 * Login is started directly (the licence stays refused).
	 */
	Login openLogin() throws Exception {
		// The first user's stored password is DES-encrypted and Base64-encoded without line wraps,
		// so typing "s3cret" only matches if Login decrypts the stored value.
		String des = Base64.encodeToString(DES.desEncrypt("s3cret", "KEY_HERE"), Base64.NO_WRAP);
		// Bob is listed before Ann in the reply, yet login() picks Ann at spinner index 0 and Bob
		// at 1.
		reply("W8NFCUsersByArea", "<USERS>" + user("Bob", "510", 2, 8, "2") + user("Ann", des, 1, 7, "1")
				+ set("1", "Messages", "1", "DCM", "2", "Staff Details", "1", "Rota", "1") + set("2", "Readings", "1")
				+ "</USERS>");
		// Only Cara and Eve carry exactly "Rose Wing": Dan is in Oak Wing, and Finn's "Rose" does
		// not count as a match, as the two-client assertion below shows.
		reply("AndroidDataInArea", rows(client("Cara", "11", "Rose Wing", "1"), client("Dan", "12", "Oak Wing", "1"),
				client("Eve", "13", "Rose Wing", "2"), client("Finn", "14", "Rose", "1")));
		reply("AndroidStaffDataInArea", rows(staff("Nurse", "21", "Oak Wing@@@Rose Wing"), staff("Porter", "22", "Oak Wing"),
				staff("Cook", "23", "Rose")));
		reply("GetCustomer", "Care Home");
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		// Areas are wrapped in ":::" separators, and this is the area list the loaded rows are
		// filtered against.
		sph.putValue("userareas", ":::Rose Wing:::");
		sph.commit();
		// Cleared so that no user is logged in before Home starts.
		HomeFragment.userName = "";
		Home home = HomeTest.launch(context());
		home.findViewById(R.id.BtnRefresh).performClick();
		TextView message = (TextView) home.findViewById(R.id.LableLoadingMessage);
		// Refresh finishes asynchronously, so the test waits for both the loading message and the
		// customer name before Login reads the loaded data.
		waitFor(() -> message.getText().length() > 0 && "Care Home".equals(HomeFragment.customer));
		return Robolectric.buildActivity(Login.class, new Intent(home, Login.class)).setup().get();
	}

	/** Picks the user (sorted: 0 Ann, 1 Bob), types the password, presses Login; gives the started Intent. */
	static Intent login(Login login, int user, String password) {
		((Spinner) login.findViewById(R.id.SpinnerUser)).setSelection(user);
		// Idling the main looper runs the spinner's selection callback before the password is
		// typed, so Login knows which user was picked.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.EditTextPassWord)).setText(password);
		login.findViewById(R.id.BtnLogin).performClick();
		// Returns null when Login refuses the password and starts nothing.
		return shadowOf(login).getNextStartedActivity();
	}

	static Intent press(Main main, int button, Class<?> screen) {
		main.findViewById(button).performClick();
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), in.getComponent().getClassName());
		return in;
	}

	static String[][] rows(Intent in, String key) {
		// Each list travels as a serialized UserData under key, and getData gives its rows with
		// the name in column 0.
		return ((UserData) in.getSerializableExtra(key)).getData();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@After
	public void resetTimeOut() {
		// defaultTimeOut is static and outlives each test; the time-out test changes it, so it is
		// restored to 30000 here.
		LockingActivity.defaultTimeOut = 30000;
	}

	@Test
	public void passwordLoginCarriesUserIntoMain() throws Exception {
		Login login = openLogin();
		((CheckBox) login.findViewById(R.id.cbPre)).setChecked(true);
		Intent in = login(login, 0, "s3cret");
		assertEquals(Main.class.getName(), in.getComponent().getClassName());
		assertTrue(login.isFinishing());
		Main main = Robolectric.buildActivity(Main.class, in).setup().get();
		assertEquals("Main - logged in as Ann", main.getTitle().toString());
		String[][] clients = rows(press(main, R.id.BtnHandover, HandoverTabs.class), "WindowsCEData");
		assertEquals(2, clients.length);
		assertEquals("Cara", clients[0][0]);
		assertEquals("Eve", clients[1][0]);
		// Only Nurse lists Rose Wing among her "@@@" areas; Porter and Cook are dropped.
		String[][] staff = rows(press(main, R.id.BtnEmployees, Employees.class), "WindowsCEStaffData");
		assertEquals(1, staff.length);
		assertEquals("Nurse", staff[0][0]);
	}

	@Test
	public void wrongPasswordIsRefusedDigitSumLetsInWithoutPreAdmissions() throws Exception {
		Login login = openLogin();
		// Index 1 is Bob, and a wrong password starts nothing and leaves userName empty.
		assertNull(login(login, 1, "4321"));
		assertEquals("Incorrect password", dialogMessage());
		assertEquals("", HomeFragment.userName);
		Main main = Robolectric.buildActivity(Main.class, login(login, 1, "1234")).setup().get();
		assertEquals("Main - logged in as Bob", main.getTitle().toString());
		// Bob's set 2 grants only Readings, so the Messages and DCM buttons stay hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.BtnMessages).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.BtnDCM).getVisibility());
		String[][] clients = rows(press(main, R.id.BtnHandover, HandoverTabs.class), "WindowsCEData");
		// Without cbPre, Eve (status "2") is left out, leaving only Cara.
		assertEquals(1, clients.length);
		assertEquals("Cara", clients[0][0]);
	}

	@Test
	public void adValidationLetsInOnlyOnOK() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		// With AD_PERMISSIONS on, Login checks the password through the ADValidate call instead of
		// comparing it locally.
		sph.putBoolean(SharedPreferencesHelper.AD_PERMISSIONS, true);
		sph.commit();
		// Only the call with the password "wrong" gets the "Denied" reply.
		reply("ADValidate_user_Ann_pass_wrong", "Denied");
		Login login = openLogin();
		login(login, 0, "wrong");
		// Validation runs asynchronously, so the test waits for the refusal dialog rather than
		// reading it at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Incorrect password".equals(dialogMessage()));
		login(login, 0, "right");
		waitFor(() -> login.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(calls().contains("ADValidate user=Ann pass=wrong nProject=1"));
		assertTrue(calls().contains("ADValidate user=Ann pass=right nProject=1"));
	}

	@Test
	public void mainMenuOpensEachScreenAndLogsOut() throws Exception {
		Main main = Robolectric.buildActivity(Main.class, login(openLogin(), 0, "s3cret")).setup().get();
		Intent in = press(main, R.id.BtnEmployees, Employees.class);
		assertEquals(1, rows(in, "WindowsCEStaffData").length);
		assertTrue(in.getBooleanExtra("bOnLine", false));
		assertEquals("Ann", in.getStringExtra("user"));
		// bSD and bRT carry Ann's set 1 values (Staff Details 1, Rota 1); further down, bMG comes
		// from Messages 1 and bDC from DCM 2.
		assertEquals(1, in.getIntExtra("bSD", 0));
		assertEquals(1, in.getIntExtra("bRT", 0));
		assertNull(press(main, R.id.BtnClients, Clients.class).getExtras());
		assertTrue(press(main, R.id.BtnAlarms, AlarmsTabs.class).getBooleanExtra("bOnLine", false));
		in = press(main, R.id.BtnHandover, HandoverTabs.class);
		assertEquals("Cara", rows(in, "WindowsCEData")[0][0]);
		assertEquals("Ann", in.getStringExtra("user"));
		assertEquals(1, in.getIntExtra("bMG", 0));
		in = press(main, R.id.BtnMessages, Messages.class);
		assertEquals("Nurse", rows(in, "WindowsCEStaffData")[0][0]);
		assertEquals(1, in.getIntExtra("bMG", 0));
		// EmployeeID is Ann's DID 7, not her ID 1.
		assertEquals("7", in.getStringExtra("EmployeeID"));
		in = press(main, R.id.BtnDCM, DementiaCareMapping.class);
		assertEquals("Cara", rows(in, "WindowsCEData")[0][0]);
		assertEquals(2, in.getIntExtra("bDC", 0));
		main.findViewById(R.id.BtnLogout).performClick();
		assertTrue(main.isFinishing());
		assertEquals("", HomeFragment.userName);
	}

	@Test
	public void timeOutClosesScreensAndBringsHomeBack() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		// The time-out is stored in seconds, and the assertion below shows it arriving as 20 ×
		// 1000 = 20000 ms in defaultTimeOut.
		sph.putLong("timeOut", 20);
		sph.commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, login(openLogin(), 0, "s3cret")).setup();
		Main main = controller.get();
		assertEquals(20000, LockingActivity.defaultTimeOut);
		// The code's own static, shortened by the test; a touch restarts the countdown with it.
		LockingActivity.defaultTimeOut = 300;
		// The touch restarts the countdown, which now uses the 300 ms just set.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(main.isFinishing());
		assertEquals(Home.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", HomeFragment.userName);
		// The time-out clears the logged-in user and resets the remembered tag as well as
		// returning to Home.
		assertEquals("No tag remembered", Locate.TagData);
		controller.destroy();
		// Destroying the screen removes it from the static activityList.
		assertFalse(LockingActivity.activityList.contains(main));

		// a tab screen's time-out forgets the user and the tag as well
		HomeFragment.userName = "Ann";
		// Both values are set again so the test can show the tab screen's own time-out clearing
		// them.
		Locate.TagData = "ST001";
		LockingTabsActivity tabs = Robolectric.buildActivity(LockingTabsActivity.class).setup().get();
		tabs.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
		assertEquals("", HomeFragment.userName);
		assertEquals("No tag remembered", Locate.TagData);
	}
}
