/*
 * Exercises the staff screens reached from Main: employee details, rota search, the rota-dates
 * window and spreadsheet, reassigning or deleting a call, adding an unallocated call, and the
 * on-site list. employees() writes HomeFragment's static fields as an online session signed in as
 * "nurse", then opens Main and presses its Staff button. From there next() turns each started
 * Intent into a built activity, so every test walks from screen to screen. Canned replies are
 * registered with reply() before the step that fetches them. called() searches all recorded calls
 * for a prefix, so a test can assert that a request was or was not sent.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class StaffTest extends AppTestSupport {

	/**
	 * Builds a 14-field staff row with every field blank except the name at 0, the ID at 1, the
	 * login at 8 and the area at 13.
	 */
	static String[] staff(String name, String id, String login) {
		String[] row = new String[14];
		Arrays.fill(row, "");
		row[0] = name;
		row[1] = id;
		row[8] = login;
		row[13] = "Rose Wing";
		return row;
	}

	/** Logged in online as "nurse" (the second of two staff); Main's Staff button opens Employees. */
	Employees employees() {
		// These static fields hold the session that Main and the screens after it read, so they
		// must be set before Main is built.
		HomeFragment.bOnLine = true;
		HomeFragment.userName = "nurse";
		HomeFragment.bSD = 2;
		HomeFragment.bRT = 2;
		HomeFragment.bMG = 0;
		HomeFragment.bDC = 0;
		HomeFragment.customer = "";
		HomeFragment.szArea = "";
		HomeFragment.szAreaRows = new ArrayList<String>();
		HomeFragment.szClientRows = new String[][] { { "Mary Smith", "101" } };
		// With the user name "nurse", the calls below carry StaffID 2, the ID of the row whose
		// login is "nurse"; the employee spinner holds these two rows.
		HomeFragment.szFilteredStaffRows = new String[][] { staff("Carer", "1", "carer"), staff("Nurse Jones", "2", "nurse") };
		Main main = Robolectric.buildActivity(Main.class, new Intent(context(), Main.class)).setup().get();
		main.findViewById(R.id.BtnEmployees).performClick();
		return next(main, Employees.class);
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Fails the test if the last click started a different screen; if nothing was started, the
		// null Intent throws instead.
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(cls, in).setup().get();
	}

	/** The non-blank texts under a view, space-separated. */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().trim();
		StringBuilder sb = new StringBuilder();
		// The instanceof test in the loop condition ends it at once for a view that is neither a
		// TextView nor a group, so such a view gives "".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (t.length() > 0)
				sb.append(sb.length() > 0 ? " " : "").append(t);
		}
		return sb.toString();
	}

	/**
	 * True if any call recorded so far starts with the prefix; order and repeats are not checked.
	 */
	boolean called(String start) throws Exception {
		for (String call : calls())
			if (call.startsWith(start))
				return true;
		return false;
	}

	/**
	 * Presses the positive button of the latest AlertDialog and throws if none has been shown.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Turns 01/03/2026 into 2026-03-01, the date form used in call parameters and reply keys.
	 */
	static String dbDay(String ddMMyyyy) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd/MM/yyyy").parse(ddMMyyyy));
	}

	@Test
	public void staffDetailsShowTheChosenEmployeeAndRememberTheChoice() throws Exception {
		// The blank second field of employee 1 is expected to show as "-" in the details.
		reply("WindowsCEGeneralStaff_nID_1", rows(new String[] { "Carer" }, new String[] { " " }));
		reply("WindowsCEGeneralStaff_nID_2", rows(new String[] { "Nurse Jones" }, new String[] { "Nurse" }));
		Employees employees = employees();
		final TextView details = (TextView) employees.findViewById(R.id.TextViewEmployees);
		waitFor(() -> details.getText().toString().equals("Carer\n-"));
		((Spinner) employees.findViewById(R.id.SpinnerEmployees)).setSelection(1);
		waitFor(() -> details.getText().toString().equals("Nurse Jones\nNurse"));

		// A fresh Employees built from the same Intent opens on the second employee, so the choice
		// outlives the activity.
		Employees again = Robolectric.buildActivity(Employees.class, employees.getIntent()).setup().get();
		final TextView shown = (TextView) again.findViewById(R.id.TextViewEmployees);
		waitFor(() -> shown.getText().toString().equals("Nurse Jones\nNurse"));
		assertEquals(1, ((Spinner) again.findViewById(R.id.SpinnerEmployees)).getSelectedItemPosition());
	}

	/**
	 * Saves the rota window both as dd/MM/yyyy for display and as yyyy-MM-dd for the calls; Rota
	 * reads these when it is built, so this must run first.
	 */
	void rotaDates(String from, String to) {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		sph.putValue(SharedPreferencesHelper.FROM_DATE_VIEW, from);
		sph.putValue(SharedPreferencesHelper.TO_DATE_VIEW, to);
		try {
			sph.putValue(SharedPreferencesHelper.FROM_DATE_DB, dbDay(from));
			sph.putValue(SharedPreferencesHelper.TO_DATE_DB, dbDay(to));
		} catch (Exception e) {
			// The method declares no checked exceptions, so a parse failure becomes a test failure
			// here.
			throw new AssertionError(e);
		}
		sph.commit();
	}

	@Test
	public void rotaListsAnEmployeesRotaBetweenTwoDatesAndMyRotaSearchesAtOnce() throws Exception {
		rotaDates("01/03/2026", "01/04/2026");
		// The key holds nID 2, the employee at spinner index 1, and the saved DB-form dates.
		reply("WindowsCERotaFromTo_nID_2_from_2026-03-01_to_2026-04-01",
				rows(new String[] { "Day", "Date", "Start" }, new String[] { "Mon", "02/03/2026", "09:00" }));
		Employees employees = employees();
		employees.findViewById(R.id.BtnRota).performClick();
		Rota rota = next(employees, Rota.class);
		((Spinner) rota.findViewById(R.id.SpinnerEmployees)).setSelection(1);
		// Lets the selection reach Rota before Search reads it.
		shadowOf(Looper.getMainLooper()).idle();
		rota.findViewById(R.id.BtnSearchRota).performClick();
		final View table = rota.findViewById(R.id.TableLayoutRota);
		// The header row and the single data row flatten into one line of text.
		waitFor(() -> text(table).equals("Day Date Start Mon 02/03/2026 09:00"));

		// My Rota: LocateFragment opens Rota with the scanned employee's row only; it searches this
		// week at once, though the employee index Rota remembered (1) lies outside that list.
		Intent myRota = new Intent(context(), Rota.class)
				.putExtra("WindowsCEStaffData", new UserData(new String[][] { staff("Carer", "1", "carer") }))
				.putExtra("bOnLine", true).putExtra("user", "Carer").putExtra("bRT", 2).putExtra("bMyRota", true);
		Robolectric.buildActivity(Rota.class, myRota).setup();
		// The expected window is today through seven days later, in DB form.
		Calendar week = Calendar.getInstance();
		String from = new SimpleDateFormat("yyyy-MM-dd").format(week.getTime());
		week.add(Calendar.DAY_OF_MONTH, 7);
		String to = new SimpleDateFormat("yyyy-MM-dd").format(week.getTime());
		// Only a prefix is matched, so parameters after to= may follow.
		waitFor(() -> called("WindowsCERotaFromTo nID=1 from=" + from + " to=" + to));
	}

	@Test
	public void rotaRefusesAReversedOrLongerThan31DayRange() throws Exception {
		Employees employees = employees();
		employees.findViewById(R.id.BtnRota).performClick();
		// One Intent is reused, so the only difference between the two Rota screens is the saved
		// dates.
		Intent in = shadowOf(employees).getNextStartedActivity();
		// The first range ends a day before it starts; the second runs from 1 March to 2 April, 32
		// days, one more than 31.
		String[][] ranges = { { "10/03/2026", "09/03/2026" }, { "01/03/2026", "02/04/2026" } };
		int[] refusals = { R.string.rotaFromDateLessThanToDate, R.string.rotaDateRestriction };
		for (int i = 0; i < ranges.length; i++) {
			rotaDates(ranges[i][0], ranges[i][1]);
			Rota rota = Robolectric.buildActivity(Rota.class, in).setup().get();
			rota.findViewById(R.id.BtnSearchRota).performClick();
			assertEquals(rota.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
		}
		// Idling lets any queued request run before checking that none was sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(called("WindowsCERotaFromTo"));
	}

	@Test
	public void rotaDatesTimePickerKeepsTheDayWhenTheMinuteWraps() throws Exception {
		Employees employees = employees();
		employees.findViewById(R.id.BtnRotaDates).performClick();
		RotaDates dates = next(employees, RotaDates.class);
		TextView from = (TextView) dates.findViewById(R.id.EditTextDate);
		// The start is set to midnight so that one step down on the minute wheel wraps to 59.
		from.setText("15/01/2030,00:00");
		long now = SystemClock.uptimeMillis();
		from.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Dialog time = ShadowDialog.getLatestDialog();
		// a step down from 00:00: the picker wraps to 59
		((TimePicker) time.findViewById(R.id.timePicker1)).setMinute(59);
		time.findViewById(R.id.buttondatetimeOK).performClick();
		// From is expected to become 00:45 on the same day, not a time on the day before, and To
		// is expected to be set two hours after From.
		assertEquals("15/01/2030,00:45 15/01/2030,02:45",
				from.getText() + " " + ((TextView) dates.findViewById(R.id.EditTextToDate)).getText());
	}

	/** Employees' Rota Dates, then Search on its default window, opens the rota spreadsheet. */
	RotaSpreadsheet spreadsheet(String[] window) throws Exception {
		Employees employees = employees();
		employees.findViewById(R.id.BtnRotaDates).performClick();
		RotaDates dates = next(employees, RotaDates.class);
		// The default window is read from RotaDates, so the test follows whatever dates it
		// proposes.
		window[0] = ((TextView) dates.findViewById(R.id.EditTextDate)).getText().toString();
		window[1] = ((TextView) dates.findViewById(R.id.EditTextToDate)).getText().toString();
		String day = window[0].substring(0, 10);
		// Call 7001 is dated on the window's first day; 7002, dated 2020, is outside the window
		// and is expected not to show.
		reply("AndroidRotaFromToClient", rows(new String[] { "7001", day, "09:00", "09:30", "2", "Mary Smith" },
				new String[] { "7002", "01/01/2020", "10:00", "10:30", "1", "Mary Smith" }));
		dates.findViewById(R.id.BtnSearchRota).performClick();
		RotaSpreadsheet sheet = next(dates, RotaSpreadsheet.class);
		final View table = sheet.findViewById(R.id.TableLayoutRota);
		// Waits until the reply has produced at least one row.
		waitFor(() -> ((ViewGroup) table).getChildCount() > 0);
		return sheet;
	}

	static View reassign(RotaSpreadsheet sheet) {
		TableRow row = (TableRow) ((TableLayout) sheet.findViewById(R.id.TableLayoutRota)).getChildAt(0);
		// Row 0 holds call 7001 with no header before it, and its last cell is the Reassign
		// button.
		return row.getChildAt(row.getChildCount() - 1);
	}

	@Test
	public void rotaDatesSearchListsTheWindowsCallsAndHandsThemOn() throws Exception {
		String[] window = new String[2];
		RotaSpreadsheet sheet = spreadsheet(window);
		String day = window[0].substring(0, 10);
		assertEquals("7001 " + day + " 09:00 09:30 2 Mary Smith Reassign", text(sheet.findViewById(R.id.TableLayoutRota)));
		// The search sends nClientID and nID as -1 together with both window dates in DB form.
		assertTrue(called("AndroidRotaFromToClient nClientID=-1 nID=-1 from=" + dbDay(day) + " to="
				+ dbDay(window[1].substring(0, 10))));

		reassign(sheet).performClick();
		Bundle call = shadowOf(sheet).getNextStartedActivity().getExtras();
		// Reassign passes on call 7001's ID, staff field 2, start and end as date,time, and the
		// session with both staff rows.
		assertEquals("7001 2 " + day + ",09:00 " + day + ",09:30 true nurse 2",
				call.getString("RotaID") + " " + call.getString("StaffID") + " " + call.getString("displayDate") + " "
						+ call.getString("displayToDate") + " " + call.getBoolean("bOnLine") + " " + call.getString("userName")
						+ " " + ((UserData) call.get("WindowsCEStaffData")).getData().length);

		sheet.findViewById(R.id.BtnAdd).performClick();
		Bundle add = shadowOf(sheet).getNextStartedActivity().getExtras();
		// Add passes on the whole window rather than the times of one call.
		assertEquals(window[0] + " " + window[1] + " 2 true nurse 2",
				add.getString("displayDate") + " " + add.getString("displayToDate") + " " + add.getString("StaffID") + " "
						+ add.getBoolean("bOnLine") + " " + add.getString("userName") + " "
						+ ((UserData) add.get("WindowsCEStaffData")).getData().length);
	}

	@Test
	public void rearrangeCallMovesACallToAnotherEmployeeAndTimeOrDeletesIt() throws Exception {
		String[] window = new String[2];
		RotaSpreadsheet sheet = spreadsheet(window);
		String day = dbDay(window[0].substring(0, 10));
		reassign(sheet).performClick();
		RearrangeCall call = next(sheet, RearrangeCall.class);
		((Spinner) call.findViewById(R.id.SpinnerEmployees)).setSelection(0);
		long now = SystemClock.uptimeMillis();
		call.findViewById(R.id.EditTextDate).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Dialog time = ShadowDialog.getLatestDialog();
		((TimePicker) time.findViewById(R.id.timePicker1)).setHour(11);
		time.findViewById(R.id.buttondatetimeOK).performClick();
		call.findViewById(R.id.BtnRearrange).performClick();
		// Nothing is sent until the confirmation dialog is accepted.
		confirm();
		waitFor(() -> call.isFinishing());
		assertTrue(called("AndroidReallocateRota szRotaID=7001 szNewEmployee=1 szDateFrom=" + day + " 11:00:00 szDateTo=" + day
				+ " 11:15:00"));
		assertEquals("Record reassigned", ShadowToast.getTextOfLatestToast());

		reassign(sheet).performClick();
		RearrangeCall again = next(sheet, RearrangeCall.class);
		again.findViewById(R.id.BtnDelete).performClick();
		confirm();
		waitFor(() -> again.isFinishing());
		// Delete sends TID=2007 with the call's ID as DID.
		assertTrue(called("DeleteSQLData TID=2007 DID=7001"));
		assertEquals("Record deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addContractListsTheWindowsUnallocatedCallsAndAddsOne() throws Exception {
		String[] window = new String[2];
		RotaSpreadsheet sheet = spreadsheet(window);
		// Set after employees(), which resets szArea to "", so the exceptions search uses this
		// area.
		HomeFragment.szArea = "Rose Wing";
		sheet.findViewById(R.id.BtnAdd).performClick();
		AddContract add = next(sheet, AddContract.class);
		// Registered after AddContract is built, since the list is fetched only when Exceptions is
		// pressed.
		reply("AndroidExceptionsListSQL", rows(new String[] { "09:00", "Mary Smith", "Personal care", "30", "No Allocation", "55", "09:00" }));
		add.findViewById(R.id.BtnExceptions).performClick();
		final View table = add.findViewById(R.id.TableLayoutCallLog);
		waitFor(() -> text(table).equals("09:00 Mary Smith Personal care 30 No Allocation Add Call"));
		SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
		SimpleDateFormat sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String from = sent.format(shown.parse(window[0]));
		// szDateTo is the window's end less 15 minutes; an end of 10:00 would send 09:45:00.
		String to = sent.format(shown.parse(window[1]).getTime() - 15 * 60 * 1000);
		assertTrue(called("AndroidExceptionsListSQL szArea=Rose Wing szDateFrom=" + from + " szDateTo=" + to));

		// Row 0 is the header, so row 1 is the only call, and its last cell is Add Call.
		TableRow row = (TableRow) ((ViewGroup) table).getChildAt(1);
		row.getChildAt(row.getChildCount() - 1).performClick();
		confirm();
		waitFor(() -> "Record inserted".equals(ShadowToast.getTextOfLatestToast()));
		// The tag joins the row's sixth and seventh fields, 55 and 09:00, and the employee is the
		// signed-in StaffID 2.
		assertTrue(called("AndroidInsertCall szDateFrom=" + from + " szTag=55,09:00 szEmployeeID=2"));
	}

	@Test
	public void onSiteShowsWhoIsOnSiteNowOrInTheAreas() throws Exception {
		reply("AndroidOnSiteStaff", rows(new String[] { "Carer", "08:00" }));
		// With an area set, the screen is expected to query AndroidOnSiteStaffWithArea with
		// szAreas; with no area it queries AndroidOnSiteStaff.
		reply("AndroidOnSiteStaffWithArea_szAreas_Rose Wing", rows(new String[] { "Nurse Jones", "07:30" }));
		Employees employees = employees();
		employees.findViewById(R.id.BtnOnSite).performClick();
		Intent in = shadowOf(employees).getNextStartedActivity();
		OnSite onSite = Robolectric.buildActivity(OnSite.class, in).setup().get();
		final View table = onSite.findViewById(R.id.TableLayoutRota);
		waitFor(() -> text(table).equals("Carer 08:00"));

		// The static is changed after the first screen is built, and the same Intent builds a
		// second screen that reads the new area.
		HomeFragment.szArea = "Rose Wing";
		OnSite inArea = Robolectric.buildActivity(OnSite.class, in).setup().get();
		final View areaTable = inArea.findViewById(R.id.TableLayoutRota);
		waitFor(() -> text(areaTable).equals("Nurse Jones 07:30"));
	}
}
