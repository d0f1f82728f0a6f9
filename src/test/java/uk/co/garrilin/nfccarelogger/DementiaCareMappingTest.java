/*
 * Drives dementia care mapping from login to the end of a session under Robolectric. open()
 * registers service replies, refreshes Home and logs in, so that Main's DCM button starts the
 * mapping screen. start() ticks clients, closes the list and presses Start to get the Intent for
 * the grid, and grid() and details() build those screens and wait for their background loads. The
 * row, cell and tableRow helpers find views by child position, so they depend on the exact nesting
 * of the spreadsheet and of the Details table. Every service call is recorded, and called()
 * matches those records against regular expressions.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TimePicker;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.dcm.DCMAssessmenDetails;
import uk.co.garrilin.nfccarelogger.dcm.DCMAssessmenList;
import uk.co.garrilin.nfccarelogger.util.DES;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

/** Dementia care mapping from Main's DCM button: clients and window, the grid, a slot's record, the end. */
@RunWith(RobolectricTestRunner.class)
public class DementiaCareMappingTest extends AppTestSupport {

	/**
	 * Built on the first open() call in a test and kept in the field, so a second call in the same
	 * test skips the refresh and only switches the online mode.
	 */
	Home home;

	/** Home's Refresh loads Ann (DCM 2) and clients Cara 11, Eve 13; Ann logs in and presses Main's DCM. */
	DementiaCareMapping open(boolean online) throws Exception {
		// The replies and the refresh run once per Home, because later screens read what the
		// refresh leaves in HomeFragment's statics.
		if (home == null) {
			// The user reply carries the password DES-encrypted and Base64-encoded; Login later
			// has the same plain password typed, so the two must stay in step.
			String des = Base64.encodeToString(DES.desEncrypt("s3cret", "KEY_HERE"), Base64.NO_WRAP);
			// The user row is followed by a setting row, DCM with value 2, which later reaches the
			// grid's Intent as the bDC extra that the first test checks.
			reply("W8NFCUsersByArea", "<USERS>" + LoginTest.user("Ann", des, 1, 7, "1") + LoginTest.set("1", "DCM", "2")
					+ "</USERS>");
			// Two clients with IDs 11 and 13, both in the area written to userareas below;
			// SpinnerDCM's list shows them in this order, so list index 0 is ID 11 and index 1 is
			// ID 13.
			reply("AndroidDataInArea", rows(LoginTest.client("Cara", "11", "Rose Wing", "1"),
					LoginTest.client("Eve", "13", "Rose Wing", "1")));
			reply("GetCustomer", "Care Home");
			// The mapping card is found in this list by its name, so its ID 42 shows up as
			// nEvalID=42 in later calls; the grid test checks that nEvalID=0 is never sent.
			reply("AndroidHealthAssessments", rows(new String[] { "Falls", "3" }, new String[] { "Dementia Care Mapping", "42" }));
			// Items of card 42: ME with ID 7 and Behaviour with ID 5, each with two choices. For
			// example, Walking plus "Content +3 Green" appears in the grid as "W/+3".
			reply("AndroidRAItems_nEvalID_42", rows(new String[] { "ME", "Mood=Content +3 Green;Sad -1 Red\n", "", "7" },
					new String[] { "Behaviour", "Act=Walking;Eating\n", "", "5" }));
			SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
			sph.putValue("userareas", ":::Rose Wing:::");
			sph.commit();
			// Cleared so that the wait below can only pass once this refresh has set the customer
			// again.
			HomeFragment.userName = "";
			HomeFragment.customer = "";
			home = HomeTest.launch(context());
			home.findViewById(R.id.BtnRefresh).performClick();
			TextView message = (TextView) home.findViewById(R.id.LableLoadingMessage);
			// Waits for both the loading message and the customer name from the GetCustomer reply,
			// so the refresh has finished before Login is built.
			waitFor(() -> message.getText().length() > 0 && "Care Home".equals(HomeFragment.customer));
		}
		// The online button flips the mode, so it is pressed only when the static value differs
		// from the one the caller asked for.
		if (HomeFragment.bOnLine != online)
			home.findViewById(R.id.BtnOnLine).performClick();
		// Login, then Main from the Intent that LoginTest.login gives, then the screen that Main's
		// DCM button starts, each built from the Intent the previous screen sent.
		Login login = Robolectric.buildActivity(Login.class, new Intent(home, Login.class)).setup().get();
		Main main = Robolectric.buildActivity(Main.class, LoginTest.login(login, 0, "s3cret")).setup().get();
		Intent in = LoginTest.press(main, R.id.BtnDCM, DementiaCareMapping.class);
		return Robolectric.buildActivity(DementiaCareMapping.class, in).setup().get();
	}

	/** Ticks the items in SpinnerDCM's list, closes it with OK and presses Start; gives the started Intent. */
	static Intent start(DementiaCareMapping dcm, int... items) {
		// SpinnerDCM opens a multi-choice list dialog; each value in items is a position in that
		// list.
		dcm.findViewById(R.id.SpinnerDCM).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		for (int item : items)
			shadowOf(list.getListView()).performItemClick(item);
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the OK handler store the ticked clients before Start reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		dcm.findViewById(R.id.BtnStartAssessment).performClick();
		// Null when Start opens no screen, for example when no client was ticked.
		return shadowOf(dcm).getNextStartedActivity();
	}

	/** Builds the grid from the Intent and waits until it is drawn. */
	ActivityController<DCMAssessmenList> grid(Intent in) throws Exception {
		ActivityController<DCMAssessmenList> grid = Robolectric.buildActivity(DCMAssessmenList.class, in).setup();
		ViewGroup layout = (ViewGroup) grid.get().findViewById(R.id.layout_spreadsheet);
		// The spreadsheet is filled after a background load, so an empty layout means the grid is
		// not ready yet.
		waitFor(() -> layout.getChildCount() > 0);
		return grid;
	}

	/** Row -1 is the heading of times; rows 0.. are the clients. */
	static TableRow row(DCMAssessmenList grid, int row) {
		ViewGroup layout = (ViewGroup) grid.findViewById(R.id.layout_spreadsheet);
		// Child 0 of the spreadsheet holds the names column and child 1 the scrolling part; within
		// that part, child 0 is the heading table and child 1 wraps the body table.
		ViewGroup content = (ViewGroup) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
		ViewGroup table = row < 0 ? (ViewGroup) content.getChildAt(0)
				: (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
		// For row -1 the heading table is chosen and Math.max turns the index into 0, its only row
		// of times.
		return (TableRow) table.getChildAt(Math.max(row, 0));
	}

	/** The text of a client's cell in the column headed with the given time ("H:mm"). */
	static String cell(DCMAssessmenList grid, int row, String time) {
		// A column is found by matching the heading text exactly, so the time has to be in
		// slot()'s "H:mm" form, and an AssertionError is thrown if no heading matches.
		TableRow heading = row(grid, -1);
		for (int i = 0; i < heading.getChildCount(); i++)
			if (((TextView) heading.getChildAt(i)).getText().toString().equals(time))
				return ((TextView) row(grid, row).getChildAt(i)).getText().toString();
		throw new AssertionError("no column " + time);
	}

	/** Clicks the current slot's (red) cell of the first client; gives the started Intent. */
	static Intent recordSlot(DCMAssessmenList grid) {
		// Every cell in the first client's row that has a click listener is clicked;
		// getNextStartedActivity then takes the first Intent that was started.
		TableRow row = row(grid, 0);
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i).hasOnClickListeners())
				row.getChildAt(i).performClick();
		Intent in = shadowOf(grid).getNextStartedActivity();
		assertEquals(DCMAssessmenDetails.class.getName(), in.getComponent().getClassName());
		return in;
	}

	/** Picks an item of a Behaviour or ME button's list and presses OK. */
	static void choose(View button, int item) {
		button.performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list.getListView()).performItemClick(item);
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens Details from the grid and waits for its table of clients (name, Behaviour, ME, comment). */
	DCMAssessmenDetails details(DCMAssessmenList grid) throws Exception {
		// The Details table is built after a background load, so the method waits for its first
		// row.
		DCMAssessmenDetails details = Robolectric.buildActivity(DCMAssessmenDetails.class, recordSlot(grid)).setup().get();
		ViewGroup table = (ViewGroup) details.findViewById(R.id.TableLayoutDCM);
		waitFor(() -> table.getChildCount() > 0);
		return details;
	}

	/**
	 * Row n of the Details table is the n-th client; its children are name, Behaviour button, ME
	 * button and comment field, in that order.
	 */
	static ViewGroup tableRow(DCMAssessmenDetails details, int row) {
		return (ViewGroup) ((ViewGroup) details.findViewById(R.id.TableLayoutDCM)).getChildAt(row);
	}

	/**
	 * Parses with one pattern and formats with another; for example "dd/MM/yyyy,HH:mm" to
	 * "yyyy-MM-dd HH:mm:ss" adds ":00" seconds to the grid's window times.
	 */
	static String time(String value, String from, String to) throws Exception {
		return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(value));
	}

	/** The stand-in's data name of AndroidRAClientItemsAll for a client of card 42 in the grid's window. */
	static String items(Intent in, String client) throws Exception {
		// The reply name joins client ID, card 42 and the window's start and end in the parameter
		// format the grid sends, so a reply only reaches the call for that client and window.
		String form = "dd/MM/yyyy,HH:mm", param = "yyyy-MM-dd HH:mm:ss";
		return "AndroidRAClientItemsAll_nID_" + client + "_nEvalID_42_start_" + time(in.getStringExtra("start"), form, param)
				+ "_end_" + time(in.getStringExtra("end"), form, param);
	}

	/**
	 * The first fields of an items reply: the entry time as "dd/MM/yyyy HH:mm", then the user and
	 * a further field, each ended by ":::", with ";;;" closing the record; the grid places entries
	 * by that time.
	 */
	static String header(Date at) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(at) + ":::Ann:::**********:::;;;";
	}

	/**
	 * "H:mm" has no leading zero on the hour, which matches the grid's heading text.
	 */
	static String slot(Date at) {
		return new SimpleDateFormat("H:mm").format(at);
	}

	/**
	 * String.matches must match the whole recorded call, so every pattern spells out the call to
	 * its end.
	 */
	boolean called(String regex) throws Exception {
		return calls().stream().anyMatch(c -> c.matches(regex));
	}

	@Test
	public void startNeedsAClientThenOpensTheGridWithTheChosenClients() throws Exception {
		DementiaCareMapping dcm = open(true);
		// With no client ticked, Start opens nothing and shows the "Select clients" message.
		assertNull(start(dcm));
		assertEquals("Select clients", LoginTest.dialogMessage());
		// The window: an hour later picked for its end moves its start with it.
		EditText from = (EditText) dcm.findViewById(R.id.etDCMStartTime), to = (EditText) dcm.findViewById(R.id.etDCMEndTime);
		String end0 = to.getText().toString();
		// A touch-down on the end field is what opens its time picker dialog.
		to.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Dialog picker = ShadowDialog.getLatestDialog();
		TimePicker time = (TimePicker) picker.findViewById(R.id.timePicker1);
		// The hour is wrapped with modulo 24, so an end at 23 moves to 0 instead of the invalid
		// 24.
		time.setHour((time.getHour() + 1) % 24);
		picker.findViewById(R.id.buttondatetimeOK).performClick();
		assertNotEquals(end0, to.getText().toString());
		Intent in = start(dcm, 0, 1);
		assertEquals(DCMAssessmenList.class.getName(), in.getComponent().getClassName());
		assertEquals(Arrays.asList("Cara", "Eve"), in.getStringArrayListExtra("clients"));
		assertEquals(Arrays.asList("11", "13"), in.getStringArrayListExtra("clientsID"));
		assertEquals(from.getText().toString(), in.getStringExtra("start"));
		assertEquals(to.getText().toString(), in.getStringExtra("end"));
		long start = new SimpleDateFormat("dd/MM/yyyy,HH:mm").parse(in.getStringExtra("start")).getTime();
		long end = new SimpleDateFormat("dd/MM/yyyy,HH:mm").parse(in.getStringExtra("end")).getTime();
		// After the end is moved an hour, the window is still 6 × 3 600 000 = 21 600 000 ms, which
		// shows that the start moved along with the end.
		assertEquals(6 * 3600000, end - start);
		assertEquals("Ann", in.getStringExtra("userName"));
		assertTrue(in.getBooleanExtra("bOnLine", false));
		assertEquals(2, in.getIntExtra("bDC", 0));
	}

	@Test
	public void theTimePickerKeepsTheDateWhenTheMinuteWrapsAtMidnight() throws Exception {
		EditText from = (EditText) open(true).findViewById(R.id.etDCMStartTime);
		// a start at 23:55 moved a step up, and one at 00:00 moved a step down (the picker wraps to 59)
		String[][] steps = { { "15/01/2030,23:55", "56", "15/01/2030,23:00" }, { "15/01/2030,00:00", "59", "15/01/2030,00:55" } };
		for (String[] step : steps) {
			from.setText(step[0]);
			from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			Dialog picker = ShadowDialog.getLatestDialog();
			((TimePicker) picker.findViewById(R.id.timePicker1)).setMinute(Integer.parseInt(step[1]));
			picker.findViewById(R.id.buttondatetimeOK).performClick();
			assertEquals(step[2], from.getText().toString());
		}
	}

	@Test
	public void gridMarksTheStartFindsTheCardAndFillsTheSlots() throws Exception {
		Intent in = start(open(true), 0, 1);
		Date start = new SimpleDateFormat("dd/MM/yyyy,HH:mm").parse(in.getStringExtra("start"));
		// Entries 12 and 20 minutes after the start: the first should show in the column headed
		// start + 10 minutes, and the second in the column headed with its own time.
		Date cara = new Date(start.getTime() + 12 * 60000), eve = new Date(start.getTime() + 20 * 60000);
		reply(items(in, "11"), header(cara) + "5:::Behaviour:::Walking:::;;;7:::ME:::Content +3 Green:::;;;");
		reply(items(in, "13"), header(eve) + "7:::ME:::Sad -1 Red:::;;;");
		DCMAssessmenList grid = grid(in).get();
		// Child 0 of the spreadsheet wraps the names column; its child at index 2 holds the second
		// client chosen.
		ViewGroup names = (ViewGroup) ((ViewGroup) ((ViewGroup) grid.findViewById(R.id.layout_spreadsheet)).getChildAt(0)).getChildAt(0);
		assertEquals("Eve", ((TextView) ((ViewGroup) names.getChildAt(2)).getChildAt(0)).getText().toString());
		// The first client's Behaviour and ME choices appear as "W/+3": the first letter of
		// Walking, a slash, then the score taken from "Content +3 Green".
		assertEquals("W/+3", cell(grid, 0, slot(new Date(start.getTime() + 10 * 60000))));
		// The second client has nothing in the first client's column, because its only entry falls
		// in the later slot.
		assertEquals("", cell(grid, 1, slot(new Date(start.getTime() + 10 * 60000))));
		assertEquals("-1", cell(grid, 1, slot(eve)));
		// The grid sends a start call for each client, with that client's ID.
		assertTrue(called("AndroidStartDCM dt=\\S+ \\S+ nID=11 nProject=1"));
		assertTrue(called("AndroidStartDCM dt=\\S+ \\S+ nID=13 nProject=1"));
		assertTrue(called("AndroidHealthAssessments nProject=1"));
		assertTrue(called("AndroidRAClientItemsAll nID=11 nEvalID=42 start=.* nProject=1"));
		assertFalse(called("AndroidRAClientItemsAll .*nEvalID=0 .*"));
	}

	@Test
	public void anEntryWithoutAScoreLeavesTheBehaviourShown() throws Exception {
		Intent in = start(open(true), 0);
		Date start = new SimpleDateFormat("dd/MM/yyyy,HH:mm").parse(in.getStringExtra("start"));
		// The ME entry has an empty choice, so the cell shows only the Behaviour letter, with no
		// slash.
		reply(items(in, "11"), header(new Date(start.getTime() + 12 * 60000)) + "5:::Behaviour:::Walking:::;;;7:::ME::::::;;;");
		assertEquals("W", cell(grid(in).get(), 0, slot(new Date(start.getTime() + 10 * 60000))));
	}

	@Test
	public void recordingTheSlotSavesEachClientAndShowsInTheGrid() throws Exception {
		Intent in = start(open(true), 0, 1);
		ActivityController<DCMAssessmenList> grid = grid(in);
		DCMAssessmenDetails details = details(grid.get());
		// The grid is paused and stopped as it would be under Details, so that resuming it later
		// reloads the cells.
		grid.pause().stop();
		assertEquals("Cara", ((TextView) tableRow(details, 0).getChildAt(0)).getText().toString());
		// The log is cleared so that the check on what is logged covers only this save.
		ShadowLog.clear();
		// The first client gets Walking and "Content +3 Green"; the second client gets only ME
		// choice 1, "Sad -1 Red", and no Behaviour.
		choose(tableRow(details, 0).getChildAt(1), 0);
		choose(tableRow(details, 0).getChildAt(2), 0);
		((EditText) tableRow(details, 0).getChildAt(3)).setText("calm");
		choose(tableRow(details, 1).getChildAt(2), 1);
		// another item tapped, Cancel, then OK with nothing ticked: the choices stand
		for (int button = 1; button <= 2; button++) {
			tableRow(details, 0).getChildAt(button).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			tableRow(details, 0).getChildAt(button).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("W", ((TextView) tableRow(details, 0).getChildAt(1)).getText().toString());
		assertEquals("+3", ((TextView) tableRow(details, 0).getChildAt(2)).getText().toString());
		// a save the service refuses keeps the screen, and what was entered, for another go
		reply("AndroidRASave", "Error");
		details.findViewById(R.id.btnDCMDetailSave).performClick();
		settle();
		assertFalse(details.isFinishing());
		// Deleting the reply file removes the "Error" answer, and the next save goes through.
		new File(data, "AndroidRASave.txt").delete();
		details.findViewById(R.id.btnDCMDetailSave).performClick();
		waitFor(() -> details.isFinishing());
		assertEquals("Assessments Saved", ShadowToast.getTextOfLatestToast());
		// what was recorded, and by whom, stays out of the device log
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("calm") || log.msg.contains("Ann")));
		// Each item is saved as ID, name, choice and comment, separated by ":::" and closed by
		// ";;;"; the first client's comment is copied into both of its items.
		String cara = "5:::Behaviour:::Walking:::calm;;;7:::ME:::Content +3 Green:::calm;;;";
		// Pattern.quote is needed because "+3" would otherwise be read as a regex quantifier.
		assertTrue(called("AndroidRASave nID=11 CardName=Dementia Care Mapping CardRef=42 StaffName=Ann Date=.* Items="
				+ Pattern.quote(cara) + " nProject=1"));
		assertTrue(called("AndroidRASave nID=13 .* CardRef=42 .* Items=7:::ME:::Sad -1 Red:::;;; nProject=1"));
		// The service keeps what was saved and sends it back on the grid's next load.
		Date now = new Date();
		reply(items(in, "11"), header(now) + cara);
		reply(items(in, "13"), header(now) + "7:::ME:::Sad -1 Red:::;;;");
		// The currentTime extra of Details is the heading text of the slot column being recorded.
		String slot = details.getIntent().getStringExtra("currentTime");
		grid.start().resume();
		// Resuming the grid reloads it from the replies just set, so both cells must show the
		// saved values in the recorded slot.
		waitFor(() -> cell(grid.get(), 0, slot).equals("W/+3") && cell(grid.get(), 1, slot).equals("-1"));
	}

	@Test
	public void offlineASavedSlotShowsInTheGrid() throws Exception {
		// Online once, so the card and its choices are in the app's own cache.
		details(grid(start(open(true), 0)).get()).finish();
		// The number of calls made so far; the offline pass must not add any.
		int online = calls().size();
		ActivityController<DCMAssessmenList> grid = grid(start(open(false), 0));
		DCMAssessmenDetails details = details(grid.get());
		grid.pause().stop();
		// Behaviour choice 1 is Eating, which the grid shows as "E".
		choose(tableRow(details, 0).getChildAt(1), 1);
		details.findViewById(R.id.btnDCMDetailSave).performClick();
		waitFor(() -> details.isFinishing());
		grid.start().resume();
		waitFor(() -> cell(grid.get(), 0, details.getIntent().getStringExtra("currentTime")).equals("E"));
		assertEquals(online, calls().size());
	}

	@Test
	public void offlineBeforeTheCardWasLoadedASlotOpensWithoutRows() throws Exception {
		// This test builds a new Home and goes offline before the card was ever loaded, so Details
		// has no choices to build rows from.
		DCMAssessmenDetails details = Robolectric.buildActivity(DCMAssessmenDetails.class, recordSlot(grid(start(open(false), 0)).get())).setup().get();
		settle();
		assertEquals(0, ((ViewGroup) details.findViewById(R.id.TableLayoutDCM)).getChildCount());
	}

	@Test
	public void endCallsEndForEachClientAndCloses() throws Exception {
		DCMAssessmenList grid = grid(start(open(true), 0, 1)).get();
		// an end the service refuses leaves the grid open
		reply("AndroidEndDCM", "Error");
		grid.findViewById(R.id.btnAbort).performClick();
		settle();
		assertFalse(grid.isFinishing());
		new File(data, "AndroidEndDCM.txt").delete();
		grid.findViewById(R.id.btnAbort).performClick();
		// Waits for the second client's end call as well as for the grid to finish; the first
		// client's call is then checked.
		waitFor(() -> grid.isFinishing() && called("AndroidEndDCM dt=\\S+ \\S+ nID=13 nProject=1"));
		assertTrue(called("AndroidEndDCM dt=\\S+ \\S+ nID=11 nProject=1"));
	}
}
