/*
 * Exercises the client evaluation screens reached from EvalMain: evaluations with their answers,
 * saving with a comment and a date, care plans, the fluid chart and its entries, and care plan
 * reports. The @Before method registers the replies for client 5, sets the statics that logging in
 * leaves, and opens EvalMain from the Clients screen; each test starts from that screen through
 * press() and start(). start() also reports the new screen as the top activity of its task before
 * building it. Helpers read the evaluation list through its adapter and the fluid chart through
 * child positions, and evalItems() decrypts each field of a saved EvalItems value with ASE. The
 * @After method resets LockingActivity.defaultTimeOut after each test.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.component.GarriLinListAdapter;
import uk.co.garrilin.nfccarelogger.component.ItemsView;
import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class EvaluationsTest extends AppTestSupport {

	EvalMain main;

	@Before
	public void data() throws Exception {
		// The app's own idle time-out setting, long enough for a slow run
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		sph.putLong("timeOut", 3600);
		sph.commit();
		// The block reply has four sections, each ended by "@@@": evaluations, the first
		// evaluation's items, care plans, then answers. In the answers, the first row is date and
		// staff and each later row is item ID, answer and an extra field. For example, item 101
		// with answer Good is shown as "Walking-Good", and its extra field "a" becomes the third
		// field of the saved item.
		reply("AndroidEvaluationsBlock_nID_5_nIndex_0",
				rows(new String[] { "Mobility", "11", "0", "1", "0", "0" }, new String[] { "Diet", "12", "0", "1", "0", "0" }) + "@@@"
				+ rows(new String[] { "Walking", "101", "1" }, new String[] { "Notes", "102", "0" }) + "@@@"
				+ rows(new String[] { "{bullet points}Needs help", "Walk daily", "Use frame", "77", "1", "Walking" }) + "@@@"
				+ rows(new String[] { "01/01/2025 10:00", "Jane", "" }, new String[] { "101", "Good", "a" }, new String[] { "102", "Fine", "b" }) + "@@@");
		// The first row is skipped as a heading; the next three label the care plan columns that
		// follow Title.
		reply("WindowsCECarePlanLabels", rows(new String[] { "Labels" }, new String[] { "Problem" }, new String[] { "Goal" }, new String[] { "Plan" }));
		// The option list for item 101 of evaluation 11; Walking's row shows these two as radio
		// buttons, with Good ticked because it is the stored answer.
		reply("AndroidEvalItemsOpts_nID_0_nEvalID_11_nOptID_101", rows(new String[] { "Good", "", "0" }, new String[] { "Poor", "", "1" }));
		// The care plan for problem Mobility has ID 77, which is the nPlanID sent when evaluation
		// 11 is saved.
		reply("AndroidCarePlans_nID_5_szProblem_Mobility", rows(new String[] { "{bullet points}Needs help", "Walk daily", "Use frame", "77", "1", "Walking" }));
		// Logged in as LoginFragment.InitData leaves the statics, then EvalMain from the client's button
		HomeTest.launch(context());
		HomeFragment.userName = "Jane";
		HomeFragment.bEV = 2;
		HomeFragment.bCP = 2;
		// One filtered client, with the name first, ID 5 second and the area last; the Clients
		// screen reads this static instead of loading its own list.
		HomeFragment.szFilteredClientRows = new String[][] { { "Ann Smith", "5", "", "", "", "", "", "", "", "North" } };
		main = press(Robolectric.buildActivity(Clients.class).setup().get(), R.id.BtnEvaluations, EvalMain.class);
	}

	@After
	public void timeOut() {
		// Resets the shared static to 30000 so that a value set during this test does not carry
		// over to the next test in the same JVM.
		LockingActivity.defaultTimeOut = 30000;
	}

	/** Presses a button and builds the screen it starts from the Intent it put. */
	<T extends Activity> T press(Activity from, int button, Class<T> cls) throws Exception {
		return start(from, button, cls).get();
	}

	<T extends Activity> ActivityController<T> start(Activity from, int button, Class<T> cls) throws Exception {
		from.findViewById(button).performClick();
		// The button may start its screen from a background step, so the method waits with peek,
		// which leaves the Intent in place for getNextStartedActivity to take.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		// The device reports the screen being opened as its task's top activity
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = in.getComponent();
		shadowOf((ActivityManager) from.getSystemService(Activity.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		return Robolectric.buildActivity(cls, in).setup();
	}

	/**
	 * The list is filled after a background load; waiting for the exact count also makes sure a
	 * reload has finished.
	 */
	Evaluations evaluations(int count) throws Exception {
		Evaluations ev = press(main, R.id.BtnNotes, Evaluations.class);
		waitFor(() -> items(ev) != null && items(ev).getCount() == count);
		return ev;
	}

	static GarriLinListAdapter items(Activity ev) {
		return (GarriLinListAdapter) ((ListView) ev.findViewById(R.id.ListViewEval)).getAdapter();
	}

	static ItemsView row(Activity ev, int i) {
		// getView with a null convertView builds a new row view from the adapter's current data,
		// so it reflects the answers held in the adapter rather than what is on screen.
		return (ItemsView) items(ev).getView(i, null, (ListView) ev.findViewById(R.id.ListViewEval));
	}

	static String title(Activity ev, int i) {
		return ((TextView) row(ev, i).getChildAt(0)).getText().toString();
	}

	/** The latest dialog that is not a progress dialog, or null. */
	static AlertDialog alert() {
		// A ProgressDialog is also an AlertDialog, so without this check a wait for a question
		// could stop on the loading dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d instanceof ProgressDialog ? null : d;
	}

	/** Types into a dialog's input field and presses its save button. */
	static void enter(Dialog d, String text) {
		((EditText) d.findViewById(R.id.EditTextInputValue)).setText(text);
		d.findViewById(R.id.button_save).performClick();
	}

	/**
	 * Keeps the last call whose method name matches exactly; if there is none, the assertion fails
	 * and prints every recorded call.
	 */
	String lastCall(String method) throws Exception {
		String found = null;
		for (String c : calls())
			if (c.startsWith(method + " "))
				found = c;
		assertTrue(calls().toString(), found != null);
		return found;
	}

	/** EvalItems as sent: each field encrypted on its own. */
	static String evalItems(String call) throws Exception {
		// The value runs to the next whitespace. Rows are split on ";;;" and fields on ":::", each
		// field is decrypted, and the result is joined with "|" after each field and ";" after
		// each row, for example "101|Poor|a|with frame|;".
		Matcher m = Pattern.compile("EvalItems=(\\S*)").matcher(call);
		assertTrue(m.find());
		StringBuilder sb = new StringBuilder();
		for (String r : m.group(1).split(";;;")) {
			for (String f : r.split(":::"))
				sb.append(ASE.decrypt(f)).append("|");
			sb.append(";");
		}
		return sb.toString();
	}

	@Test
	public void evaluationsLoadWithOptionsAndSwitchingAsksFirst() throws Exception {
		Evaluations ev = evaluations(2);
		// Child 0 of a row is the title and child 1 is the RadioGroup of options.
		RadioGroup options = (RadioGroup) row(ev, 0).getChildAt(1);
		assertEquals("Walking-Good", title(ev, 0));
		assertTrue(((RadioButton) options.getChildAt(0)).isChecked());
		assertEquals("Poor", ((RadioButton) options.getChildAt(1)).getText().toString());
		assertEquals("Notes-Fine", title(ev, 1));
		assertEquals("01/01/2025 10:00-Jane", ((TextView) ev.findViewById(R.id.TextViewEval)).getText().toString());
		assertTrue(calls().contains("WindowsCECarePlanLabels nID=5 nProject=1"));

		// Replies for the second evaluation, Diet with ID 12 and care plan 88, which is loaded
		// once the spinner moves to it.
		reply("AndroidCarePlans_nID_5_szProblem_Diet", rows(new String[] { "Eats little", "Eat more", "Snacks", "88", "1", "Diet" }));
		reply("WindowsCEEvalItems_nID_0_nEvalID_12", rows(new String[] { "Appetite", "201", "0" }));
		reply("AndroidEvalClientItems_nID_5_nEvalID_12_nPlanID_88", rows(new String[] { "02/02/2025 09:00", "Bob", "" }, new String[] { "201", "Hungry", "" }));
		((RadioButton) options.getChildAt(1)).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		// The two-argument form: Robolectric's one-argument form calls the listener an extra time
		((Spinner) ev.findViewById(R.id.SpinnerEvaluations)).setSelection(1, false);
		waitFor(() -> alert() != null);
		assertEquals("You have made changes that have not been saved. Do you want to save the changed data?",
				shadowOf(alert()).getMessage().toString());
		// The negative button drops the changes and loads the evaluation just selected.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> items(ev).getCount() == 1);
		assertEquals("Appetite-Hungry", title(ev, 0));
		assertEquals("02/02/2025 09:00-Bob", ((TextView) ev.findViewById(R.id.TextViewEval)).getText().toString());
	}

	@Test
	public void answersAreSavedThenSavedWithCommentAndDate() throws Exception {
		Evaluations ev = evaluations(2);
		((RadioButton) ((RadioGroup) row(ev, 0).getChildAt(1)).getChildAt(1)).performClick();
		enter(ShadowDialog.getLatestDialog(), "with frame");
		// A touch release on the Notes title opens its answer dialog; the text typed replaces Fine
		// as item 102's answer.
		row(ev, 1).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		enter(ShadowDialog.getLatestDialog(), "Eats well");
		// a refused save keeps the screen and the answers, from Save and from Back's "save first"
		reply("AndroidSaveEvalCommentDate", "Error");
		ev.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!ev.isFinishing());
		((ListView) ev.findViewById(R.id.ListViewEval)).performItemClick(row(ev, 0), 0, 0);
		ev.findViewById(R.id.BtnBack).performClick();
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!ev.isFinishing());
		// Both refused attempts reached the service, so the failure came from the reply and not
		// from a check inside the app.
		assertEquals(2, calls().stream().filter(c -> c.startsWith("AndroidSaveEvalCommentDate ")).count());
		new java.io.File(data, "AndroidSaveEvalCommentDate.txt").delete();
		ev.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> ev.isFinishing());
		assertEquals("Evaluation Saved", ShadowToast.getTextOfLatestToast());
		String save = lastCall("AndroidSaveEvalCommentDate");
		assertTrue(save, save.contains(" nNameID=5 name=Jane nEvalID=11 eval=Mobility nOptID=0 EvalItems="));
		assertTrue(save, save.contains(" nPlanID=77 szComment= actualtime="));
		// The answers match what was typed, and each row keeps its own extra field (a or b) from
		// the loaded answers.
		assertEquals("101|Poor|a|with frame|;102|Eats well|b||;", evalItems(save));

		// The block reply is unchanged, so reopening shows the loaded answers Good and Fine again,
		// and these are what the next save sends.
		Evaluations again = evaluations(2);
		again.findViewById(R.id.BtnSaveComments).performClick();
		Dialog comments = ShadowDialog.getLatestDialog();
		comments.findViewById(R.id.EditTextDate).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2025, 0, 2);
		picker.findViewById(R.id.buttondatetimeOK).performClick();
		assertTrue(((TextView) comments.findViewById(R.id.EditTextDate)).getText().toString().startsWith("02/01/2025 "));
		enter(comments, "Reviewed");
		waitFor(() -> again.isFinishing());
		save = lastCall("AndroidSaveEvalCommentDate");
		// phonetime is the picked date in yyyy-MM-dd form, not the current date.
		assertTrue(save, save.startsWith("AndroidSaveEvalCommentDate phonetime=2025-01-02 "));
		assertTrue(save, save.contains(" nPlanID=77 szComment=Reviewed actualtime="));
		assertEquals("101|Good|a||;102|Fine|b||;", evalItems(save));
	}

	@Test
	public void saveWaitsForAllAnswersAndACommentWhenTheEvaluationAsks() throws Exception {
		// This evaluation's last three fields are 0, 1, 1 instead of 1, 0, 0; with them Save is
		// hidden, and Save Comments requires every item to be answered and a comment to be given.
		// The empty care plan section between the two "@@@" markers leads to nPlanID=0.
		reply("AndroidEvaluationsBlock_nID_5_nIndex_0", rows(new String[] { "Mobility", "11", "0", "0", "1", "1" }) + "@@@"
				+ rows(new String[] { "Walking", "101", "1" }) + "@@@@@@"
				+ rows(new String[] { "01/01/2025 10:00", "Jane", "" }, new String[] { "101", "", "" }) + "@@@");
		Evaluations ev = evaluations(1);
		assertEquals(android.view.View.INVISIBLE, ev.findViewById(R.id.BtnSave).getVisibility());
		ev.findViewById(R.id.BtnSaveComments).performClick();
		enter(ShadowDialog.getLatestDialog(), "Checked");
		assertEquals("All items must be completed before this evaluation can be saved", shadowOf(alert()).getMessage().toString());
		((RadioButton) ((RadioGroup) row(ev, 0).getChildAt(1)).getChildAt(0)).performClick();
		ev.findViewById(R.id.BtnSaveComments).performClick();
		// A comment of only a space counts as no comment, and no save call is made.
		enter(ShadowDialog.getLatestDialog(), " ");
		assertEquals("A comment must be made before this evaluation can be saved", shadowOf(alert()).getMessage().toString());
		assertTrue(calls().toString().indexOf("AndroidSaveEvalCommentDate") < 0);
		ev.findViewById(R.id.BtnSaveComments).performClick();
		enter(ShadowDialog.getLatestDialog(), "Checked");
		waitFor(() -> ev.isFinishing());
		String save = lastCall("AndroidSaveEvalCommentDate");
		assertTrue(save, save.contains(" nPlanID=0 szComment=Checked actualtime="));
		assertEquals("101|Good| ||;", evalItems(save));
	}

	@Test
	public void carePlanOpensFromEvaluationAsTableAndSaves() throws Exception {
		Evaluations ev = evaluations(2);
		CarePlan cp = press(ev, R.id.BtnCarePlan, CarePlan.class);
		TableLayout table = (TableLayout) cp.findViewById(R.id.TableLayoutCarePlan);
		TableRow header = (TableRow) table.getChildAt(0);
		// Row 0 holds the headings and row 2 holds the first plan; the plan's cells are Title,
		// Problem, Goal and Plan.
		TableRow plan = (TableRow) table.getChildAt(2);
		// The shown Problem drops the "{bullet points}" prefix, while the saved Problem below
		// keeps it.
		String[] shown = { "Title", "Problem", "Goal", "Plan", "Walking", "Needs help", "Walk daily", "Use frame" };
		for (int i = 0; i < 4; i++) {
			assertEquals(shown[i], ((TextView) header.getChildAt(i)).getText().toString());
			assertEquals(shown[i + 4], ((TextView) plan.getChildAt(i)).getText().toString());
		}
		((EditText) plan.getChildAt(2)).setText("Walk twice daily");
		// the screen stays open until the save is answered OK
		reply("AndroidSaveCarePlan2", "Error");
		((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(1).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!cp.isFinishing());
		new java.io.File(data, "AndroidSaveCarePlan2.txt").delete();
		((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(1).performClick();
		waitFor(() -> "Care Plan Saved".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cp.isFinishing());
		String save = lastCall("AndroidSaveCarePlan2");
		// The fields are sent with a leading space and the escaped "\r\r\n\r\n" as literal text;
		// the edited Goal is sent as Aim.
		assertTrue(save, save.contains(" szID=77 name=Jane Problem= {bullet points}Needs help\\r\\r\\n\\r\\n"
				+ " Aim= Walk twice daily\\r\\r\\n\\r\\n Action= Use frame\\r\\r\\n\\r\\n Title= Walking\\r\\r\\n\\r\\n nProject=1"));
	}

	@Test
	public void carePlanWithoutSaveRightClosesOnBackAfterAnEdit() throws Exception {
		// Value 1 gives no right to save, so Back closes the screen even after an edit, without
		// asking.
		HomeFragment.bCP = 1;
		CarePlan cp = press(evaluations(2), R.id.BtnCarePlan, CarePlan.class);
		TableLayout table = (TableLayout) cp.findViewById(R.id.TableLayoutCarePlan);
		((EditText) ((TableRow) table.getChildAt(2)).getChildAt(2)).setText("Walk twice daily");
		((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(0).performClick();
		assertTrue(cp.isFinishing());
	}

	@Test
	public void backClosesEvaluationsAfterTheScreenIsRecreated() throws Exception {
		// The controller is kept so that after recreate() its get() returns the new activity,
		// which has to load its list again.
		ActivityController<Evaluations> c = start(main, R.id.BtnNotes, Evaluations.class);
		waitFor(() -> items(c.get()) != null && items(c.get()).getCount() == 2);
		c.recreate();
		Evaluations ev = c.get();
		waitFor(() -> items(ev) != null && items(ev).getCount() == 2);
		ev.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ev.isFinishing());
	}

	@Test
	public void evaluationReplyWithoutAnswersOrItemsShowsWhatItHas() throws Exception {
		// Without an answers section the titles end in "-"; with only the evaluations section the
		// list stays empty.
		String evals = rows(new String[] { "Mobility", "11", "0", "1", "0", "0" }) + "@@@";
		reply("AndroidEvaluationsBlock_nID_5_nIndex_0", evals + rows(new String[] { "Walking", "101", "1" }, new String[] { "Notes", "102", "0" })
				+ "@@@" + rows(new String[] { "Needs help", "Walk daily", "Use frame", "77", "1" }) + "@@@");
		Evaluations ev = evaluations(2);
		assertEquals("Walking-", title(ev, 0));
		assertEquals("Notes-", title(ev, 1));
		reply("AndroidEvaluationsBlock_nID_5_nIndex_0", evals);
		evaluations(0);
	}

	/**
	 * Fields: date, volume in, oral flag, volume out, urine flag, an empty total, comments, date
	 * added and staff. The chart computes the running total: 200 after IN, then 200 − 150 = 50
	 * after OUT.
	 */
	static final String[] IN = { "2025-01-01 08:00", "200", "1", "0", "0", "", "tea", "2025-01-01 08:05", "Jane" };
	static final String[] OUT = { "2025-01-01 09:00", "0", "0", "150", "1", "", "", "2025-01-01 09:05", "Jane" };

	/** Row r of the fluid chart (-1: the headings), its cells joined by "|". */
	static String chart(Fluids fl, int r) {
		// The content holds the heading table at child 0 and the body table inside child 1. Data
		// rows sit at the odd indices 1, 3, 5 and so on, so row r is child 1 + 2r.
		ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) fl.findViewById(R.id.TableLayoutMessages)).getChildAt(0)).getChildAt(0);
		ViewGroup row = (ViewGroup) (r < 0 ? ((ViewGroup) content.getChildAt(0)).getChildAt(0)
				: ((ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).getChildAt(1 + 2 * r));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++)
			sb.append(i == 0 ? "" : "|").append(((TextView) row.getChildAt(i)).getText());
		return sb.toString();
	}

	static int chartRows(Fluids fl) {
		ViewGroup table = (ViewGroup) fl.findViewById(R.id.TableLayoutMessages);
		if (table.getChildCount() == 0)
			return 0;
		ViewGroup content = (ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
		// The same layout read backwards: for example, 5 children give (5 − 1) / 2 = 2 data rows.
		return (((ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).getChildCount() - 1) / 2;
	}

	@Test
	public void fluidChartForTodayWithRunningTotal() throws Exception {
		reply("GetSQLData", rows(IN, OUT));
		// the first load finds no service; Retry loads again once it is there
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		String address = sph.getValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS);
		// Port 1 on the loopback address is unreachable, so the first load fails and shows the
		// loading error alert.
		sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, "127.0.0.1:1");
		sph.commit();
		Fluids fl = press(main, R.id.BtnFluids, Fluids.class);
		String error = context().getString(R.string.loadingErrorMessage);
		waitFor(() -> alert() != null && error.equals(String.valueOf(shadowOf(alert()).getMessage())));
		sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, address);
		sph.commit();
		// The neutral button retries after the address has been restored, and this load gets the
		// chart.
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> chartRows(fl) == 2);
		assertEquals("Date/Time|Fluids In|Oral|Fluids Out|Urine|Total|Comments|Date/Time Added|Staff", chart(fl, -1));
		// A flag of 1 is shown as "Yes" and a flag of 0 as an empty cell.
		assertEquals("2025-01-01 08:00|200|Yes|0||200|tea|2025-01-01 08:05|Jane", chart(fl, 0));
		assertEquals("2025-01-01 09:00|0||150|Yes|50||2025-01-01 09:05|Jane", chart(fl, 1));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The query takes entries from midnight today onward for client 5, so the date part has to
		// be today's.
		assertEquals("GetSQLData TID=60120 szSQL=select FluidChartDate, FluidChartVolumeIn, FluidChartOral, FluidChartVolumeOut, "
				+ "FluidChartUrine, '' as Total, FluidChartComments, FluidChartDateAdded, FluidChartUser from template_60120 "
				+ "where FluidChartDate>'" + today + " 00:00:00' and FluidChartRefId=5 nProject=1", lastCall("GetSQLData"));
	}

	@Test
	public void fluidEntriesInAndOutAreAddedAndShowInChart() throws Exception {
		reply("GetSQLData", rows(IN));
		Fluids fl = press(main, R.id.BtnFluids, Fluids.class);
		waitFor(() -> chartRows(fl) == 1);
		AddFluid add = press(fl, R.id.BtnAdd, AddFluid.class);
		((CheckBox) add.findViewById(R.id.cbOral)).setChecked(false);
		((EditText) add.findViewById(R.id.volFluid)).setText("80");
		add.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> add.isFinishing());
		assertTrue(lastCall("AddFluid"), lastCall("AddFluid").contains(" refid=5 volin=80 volout=0 oral=0 urine=0 comments= dtadded="));

		AddFluid out = press(fl, R.id.BtnAdd, AddFluid.class);
		((RadioButton) out.findViewById(R.id.FluidOut)).performClick();
		assertEquals("Urine", ((CheckBox) out.findViewById(R.id.cbOral)).getText().toString());
		((EditText) out.findViewById(R.id.volFluid)).setText("150");
		((EditText) out.findViewById(R.id.Comments)).setText("pad");
		// This reply is set before the save, so the chart's reload afterwards shows both rows.
		reply("GetSQLData", rows(IN, OUT));
		out.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> out.isFinishing() && chartRows(fl) == 2);
		assertEquals("Information Saved", ShadowToast.getTextOfLatestToast());
		String save = lastCall("AddFluid");
		assertTrue(save, save.startsWith("AddFluid dt=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertTrue(save, save.contains(" refid=5 volin=0 volout=150 oral=0 urine=1 comments=pad dtadded="));
		assertTrue(save, save.endsWith(" user=Jane nProject=1"));
		assertEquals("2025-01-01 09:00|0||150|Yes|50||2025-01-01 09:05|Jane", chart(fl, 1));
	}

	/** Picks a date in the DatePickerDialog the field opens. */
	static void pick(Activity a, int field, int year, int month, int day) {
		a.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String report(Activity a) throws Exception {
		WebView view = (WebView) a.findViewById(R.id.reportView);
		a.findViewById(R.id.BtnCreate).performClick();
		// The report is shown through loadDataWithBaseURL; the data passed to it is what the test
		// compares.
		waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void latestAndPeriodReportsShowAndChosenDatesAreRemembered() throws Exception {
		// '#' and '%' reach the page as they are, not read as a URL's
		String html = "<html><body style=\"color:#333\">Report for Ann, 100% seen</body></html>";
		reply("GetCarePlanReport", html);
		assertEquals(html, report(press(main, R.id.BtnReportsLatest, EvalLatestReport.class)));
		String now = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The latest report sends today's date with a time for both ends and type=1; the period
		// report sends only the picked dates and type=0.
		assertTrue(lastCall("GetCarePlanReport").matches("GetCarePlanReport dateFrom=" + now + " [0-9:]{8} dateTo=" + now
				+ " [0-9:]{8} clientID=5 type=1 nProject=1"));

		EvalPeriodReport period = press(main, R.id.BtnReportsPeriod, EvalPeriodReport.class);
		pick(period, R.id.EditTextDate, 2025, 0, 2);
		pick(period, R.id.EditTextToDate, 2025, 0, 31);
		assertEquals(html, report(period));
		assertEquals("GetCarePlanReport dateFrom=2025-01-02 dateTo=2025-01-31 clientID=5 type=0 nProject=1", lastCall("GetCarePlanReport"));
		period.findViewById(R.id.BtnBack).performClick();

		EvalPeriodReport again = press(main, R.id.BtnReportsPeriod, EvalPeriodReport.class);
		// The dates picked before Back are shown again in dd/MM/yyyy form and sent again with the
		// next report.
		assertEquals("02/01/2025", ((TextView) again.findViewById(R.id.EditTextDate)).getText().toString());
		assertEquals("31/01/2025", ((TextView) again.findViewById(R.id.EditTextToDate)).getText().toString());
		report(again);
		assertEquals("GetCarePlanReport dateFrom=2025-01-02 dateTo=2025-01-31 clientID=5 type=0 nProject=1", lastCall("GetCarePlanReport"));
	}
}
