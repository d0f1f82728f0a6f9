/*
 * These tests run Home's Refresh and Login with canned replies to reach Main, then drive Messages
 * and AddMessage through clicks, checking the rendered table and the service calls recorded by
 * calls(). homeData and toMain prepare the users, permission sets and session for a chosen user,
 * while press, find and cells turn clicks and view trees into opened activities, lists of views
 * and readable row text. openMessages combines these to show a two-message list to the user
 * "Carer", and each test then checks the calls that clicks in that list or in AddMessage produce.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestSupport {

	/**
	 * Grants Rose Wing with one job function; homeData puts this inside every set when areas is
	 * true.
	 */
	static final String AREA = "<AREA><PERMISSION NAME=\"Rose Wing\" VALUE=\"true\"><JOBFUNCTION><PERMISSION NAME=\"Carer\" VALUE=\"1\" ID=\"1\"/></JOBFUNCTION></PERMISSION></AREA>";

	/** Writes the users (Nurse Jones has no Messages right), clients and staff that Home's Refresh loads. */
	static void homeData(AppTestSupport t, boolean areas) throws Exception {
		String area = areas ? AREA : "";
		// Nurse Jones is in set 2, which has no PDA permissions and so no Messages right, while
		// Carer and Zoe Adams share set 1 with Messages 2.
		t.reply("W8NFCUsersByArea", "<USERS>" + user("Carer", 1, 1) + user("Nurse Jones", 2, 2) + user("Zoe Adams", 3, 1)
				+ "<SET ID=\"1\">" + area + "<PDA><PERMISSION NAME=\"Messages\" VALUE=\"2\"/></PDA></SET><SET ID=\"2\">" + area
				+ "</SET></USERS>");
		t.reply("AndroidDataInArea", rows(new String[] { "Mary Smith", "101", "", "", "", "", "", "", "CT101", "Rose Wing", "1" }));
		t.reply("AndroidStaffDataInArea", rows(staff("Carer", "1"), staff("Nurse Jones", "2"), staff("Zoe Adams", "3")));
		SharedPreferencesHelper sph = new SharedPreferencesHelper(t.context());
		// With areas false, the sets carry no AREA and userareas is given null.
		sph.putValue("userareas", areas ? ":::Rose Wing:::" : null);
		sph.commit();
		// These statics are reset so that the area, tag and mode left by earlier tests do not leak
		// into this one.
		HomeFragment.szArea = "";
		Locate.TagData = "No tag remembered";
		Locate.nMode = 0;
	}

	static String user(String name, int did, int set) {
		// Every user has the same stored password, and toMain types "1234" for all of them.
		return "<USER NAME=\"" + name + "\" PASSWORD=\"510\" ID=\"" + did + "\" SETID=\"" + set + "\" DID=\"" + did + "\" Online=\"ST" + did + "\"/>";
	}

	static String[] staff(String name, String id) {
		return new String[] { name, id, "", "", "", "", "", "", "", "", "", "", "", "Rose Wing" };
	}

	/** Home's Refresh, then Login (started directly) as the given user, online or not, opens Main. */
	static Main toMain(AppTestSupport t, String name, boolean online) throws Exception {
		HomeFragment.userName = "";
		Home home = HomeTest.launch(t.context());
		home.findViewById(R.id.BtnRefresh).performClick();
		final TextView status = (TextView) home.findViewById(R.id.LableLoadingMessage);
		t.waitFor(() -> status.getText().length() > 0);
		// Pressing BtnOnLine before Login switches the session to offline.
		if (!online)
			home.findViewById(R.id.BtnOnLine).performClick();
		Login login = Robolectric.buildActivity(Login.class, new Intent(home, Login.class)).setup().get();
		Spinner users = (Spinner) login.findViewById(R.id.SpinnerUser);
		// name must be one loaded by Refresh, since its position in szUserRows is used as the
		// spinner index.
		users.setSelection(HomeFragment.szUserRows.indexOf(name));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.EditTextPassWord)).setText("1234");
		login.findViewById(R.id.BtnLogin).performClick();
		return Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Presses the button on the screen and opens the screen it starts. */
	static <T extends Activity> T press(Activity from, View button, Class<T> cls) {
		button.performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
		// Collects views depth-first, parents before children, so indices such as texts.get(8)
		// follow layout order.
		if (cls.isInstance(v))
			out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), cls, out);
		return out;
	}

	/** The text of each cell in a table's rows, one "a|b|c" line a row. */
	static List<String> cells(View table) {
		List<String> lines = new ArrayList<String>();
		for (TableRow row : find(table, TableRow.class, new ArrayList<TableRow>())) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < row.getChildCount(); i++)
				sb.append(i > 0 ? "|" : "").append(row.getChildAt(i) instanceof TextView ? ((TextView) row.getChildAt(i)).getText() : "*");
			lines.add(sb.toString());
		}
		return lines;
	}

	Messages openMessages() throws Exception {
		// The reply is keyed by nID 1 (Carer's id), and the sender ids 3 and 2 are shown as Zoe
		// Adams and Nurse Jones from the staff loaded by Refresh.
		reply("WindowsCEMessages_nID_1", rows(new String[] { "01/05/2024 09:00", "3", "Cover shift", "General Message", "Can you cover?", "0", "41" },
				new String[] { "02/05/2024 10:00", "2", "Rota", "General Message", "Done", "1", "42" }));
		homeData(this, true);
		Main main = toMain(this, "Carer", true);
		final Messages messages = press(main, main.findViewById(R.id.BtnMessages), Messages.class);
		// Three rows means the header plus two messages.
		waitFor(() -> cells(messages.findViewById(R.id.TableLayoutMessages)).size() == 3);
		return messages;
	}

	long count(String prefix) throws Exception {
		// The trailing space in "WindowsCEMessages " keeps WindowsCEMessageCheck calls out of the
		// count.
		return calls().stream().filter(c -> c.startsWith(prefix)).count();
	}

	@Test
	public void listsMessagesAndMarksThemActionedOrCleared() throws Exception {
		reply("WindowsCEMessageCheck", "");
		Messages messages = openMessages();
		View table = messages.findViewById(R.id.TableLayoutMessages);
		assertEquals("[Date|From|Description|Type|Notes|||, 01/05/2024 09:00|Zoe Adams|Cover shift|General Message|Can you cover?|Action|Clear|Reply, "
				+ "02/05/2024 10:00|Nurse Jones|Rota|General Message|Done|Action|Clear|Reply]", cells(table).toString());
		List<TextView> texts = find(table, TextView.class, new ArrayList<TextView>());
		// The header fills TextViews 0–7, so 8 is the first message's date (flag "0", black) and
		// 16 the second's (flag "1", grey).
		assertEquals(Color.BLACK, texts.get(8).getCurrentTextColor());
		assertEquals(Color.rgb(150, 150, 150), texts.get(16).getCurrentTextColor());
		// Each row has Action, Clear and Reply buttons, so button 0 is the first row's Action and
		// button 4 the second row's Clear.
		find(table, Button.class, new ArrayList<Button>()).get(0).performClick();
		// Each action reloads the list, so the list calls go from 1 to 2, then to 3 after the
		// Clear.
		waitFor(() -> count("WindowsCEMessages ") == 2);
		assertEquals("Information Saved", ShadowToast.getTextOfLatestToast());
		find(table, Button.class, new ArrayList<Button>()).get(4).performClick();
		waitFor(() -> count("WindowsCEMessages ") == 3);
		assertTrue(calls().contains("WindowsCEMessageCheck nID=41 bCheck=1 bClear=0 nProject=1"));
		assertTrue(calls().contains("WindowsCEMessageCheck nID=42 bCheck=1 bClear=1 nProject=1"));
	}

	@Test
	public void aListArrivingAfterBackIsDropped() throws Exception {
		reply("WindowsCEMessages_nID_1", rows(new String[] { "01/05/2024 09:00", "3", "Cover shift", "General Message", "Can you cover?", "0", "41" }));
		homeData(this, true);
		Main main = toMain(this, "Carer", true);
		// The stand-in logs each call under its own lock before it answers: holding that lock keeps
		// the list's reply back until the screen is closed.
		synchronized (service) {
			main.findViewById(R.id.BtnMessages).performClick();
			ActivityController<Messages> messages = Robolectric.buildActivity(Messages.class, shadowOf(main).getNextStartedActivity()).setup();
			messages.get().onBackPressed();
			messages.pause().stop().destroy();
		}
		// The test waits until the list was requested and no HttpThread is left, then idles the
		// looper so a late result runs against the closed screen.
		waitFor(() -> count("WindowsCEMessages ") == 1 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HttpThread));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsAMessageWithItsTimesAndRepliesToTheSender() throws Exception {
		Messages messages = openMessages();
		final AddMessage add = press(messages, messages.findViewById(R.id.BtnAdd), AddMessage.class);
		Spinner to = (Spinner) add.findViewById(R.id.SpinnerEmployees);
		assertEquals(2, to.getCount());
		// Entry 1 is the one later sent as recipient 3, Zoe Adams; type 1 is sent as "Holiday
		// Request".
		to.setSelection(1);
		((Spinner) add.findViewById(R.id.SpinnerType)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		EditText start = (EditText) add.findViewById(R.id.etDCMStartTime);
		start.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2030, 0, 15);
		picker.findViewById(R.id.buttondatetimeOK).performClick();
		// Picking only a date gives that day at 00:00.
		assertEquals("15/01/2030,00:00", start.getText().toString());
		// a step down from 00:00 (the picker wraps to 59) keeps the day
		start.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		picker = ShadowDialog.getLatestDialog();
		((TimePicker) picker.findViewById(R.id.timePicker1)).setMinute(59);
		picker.findViewById(R.id.buttondatetimeOK).performClick();
		// Turning the minute from 00 to 59 is read as a step down, giving 00:45 on the same day,
		// not the previous day.
		assertEquals("15/01/2030,00:45", start.getText().toString());
		// a date changed, then Cancel (start) or Back (end): the times the fields show are sent
		start.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2030, 0, 20);
		// Cancel leaves the start at 15/01/2030 00:45 despite the date changed in the picker.
		picker.findViewById(R.id.buttondatetimeCancel).performClick();
		add.findViewById(R.id.etDCMEndTime).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2031, 0, 20);
		// Back discards the 2031 date, so dtTo must not start with 2031.
		picker.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) add.findViewById(R.id.TextViewMessage)).setText("Off that day");
		add.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> add.isFinishing());
		assertTrue(calls().get(calls().size() - 1).matches("AndroidSendMessage nID=1 szSender=Carer nRecipientID=3 szRecipient=Zoe Adams "
				+ "dtFrom=2030-01-15 00:45:00 dtTo=(?!2031)\\S+ 00:00:00 TimeLogged=\\S+ \\S+ szNotes=Off that day szType=Holiday Request nProject=1"));

		List<Button> buttons = find(messages.findViewById(R.id.TableLayoutMessages), Button.class, new ArrayList<Button>());
		// buttons.get(2) is the first row's Reply; its recipient spinner is disabled and fixed to
		// the sender, id 3.
		final AddMessage reply = press(messages, buttons.get(2), AddMessage.class);
		assertFalse(reply.findViewById(R.id.SpinnerEmployees).isEnabled());
		reply.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> reply.isFinishing());
		assertTrue(calls().get(calls().size() - 1).contains(" nRecipientID=3 szRecipient=Zoe Adams "));
	}
}
