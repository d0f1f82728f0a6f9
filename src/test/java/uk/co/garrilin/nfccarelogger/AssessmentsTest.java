/*
 * Robolectric tests of the assessments screens: the menu reached from Clients, the risk and health
 * card lists, a card's tabbed pages, the card introduction and the save. Each test first writes
 * the replies the local CareService will give with reply(). It then opens each screen by building
 * the activity from the Intent the previous screen started, via next(). It waits with waitFor
 * until HttpThread's replies have filled the views. Results are checked against the views and
 * against the call lines in calls(). BodyMapTest reuses the static helpers openMain, next, all and
 * text.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.garrilin.nfccarelogger.assessments.AssessmentMain;
import uk.co.garrilin.nfccarelogger.assessments.AssessmentTabs;
import uk.co.garrilin.nfccarelogger.assessments.AssessmentsList;
import uk.co.garrilin.nfccarelogger.assessments.AssessmentsTable;
import uk.co.garrilin.nfccarelogger.assessments.RiskAssessmentIntroduce;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class AssessmentsTest extends AppTestSupport {

	/** Clients as Login leaves it (one client, every right 2); its Assessments button opens the menu. */
	static AssessmentMain openMain(Context context, boolean online) {
		// Home must have run first, and Clients reads the HomeFragment statics set after it, so
		// they are assigned here in place of a real login.
		HomeTest.launch(context);
		HomeFragment.userName = "Carer";
		HomeFragment.bOnLine = online;
		HomeFragment.bRA = HomeFragment.bHA = HomeFragment.bBM = HomeFragment.bSC = 2;
		// One client row in the service's ":::"-column, ";;;"-row format, laid out like
		// ClientsTest.CLIENTS: name, id 101, blank columns, tag code CT101, wing and a last
		// column.
		HomeFragment.szFilteredClientRows = StringUtil.getReturnedRows("Mary Smith:::101:::::::::::::::::::::CT101:::Rose Wing:::1;;;");
		Clients clients = Robolectric.buildActivity(Clients.class).setup().get();
		clients.findViewById(R.id.BtnAssessments).performClick();
		return next(clients, AssessmentMain.class);
	}

	/** Builds the screen the activity started last, from the Intent it started it with. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the Intent off the shadow's queue. Asserting its class
		// first makes a wrong screen fail here rather than deeper in the test.
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		// setup() runs create, start and resume, so the built screen has already sent its first
		// requests.
		return Robolectric.buildActivity(cls, in).setup().get();
	}

	/** Views of a class under root, in layout order. */
	static <T extends View> List<T> all(View root, Class<T> cls) {
		// Depth-first with the root before its children, so index 0 is the first matching view in
		// layout order.
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(root))
			found.add(cls.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), cls));
		return found;
	}

	/** The first TextView (or Button) under the activity whose text is text. */
	static TextView text(Activity a, String text) {
		// The match is exact, and a miss throws. A bare call such as text(a, "High") therefore
		// works as an assertion that the text is shown.
		for (TextView tv : all(a.getWindow().getDecorView(), TextView.class))
			if (tv.getText().toString().equals(text))
				return tv;
		throw new AssertionError("no view shows " + text);
	}

	/** The risk or health cards, as AssessmentMain's button opens them. */
	AssessmentsList openList(AssessmentMain main, int button) throws Exception {
		main.findViewById(button).performClick();
		AssessmentsList list = next(main, AssessmentsList.class);
		final ListView view = (ListView) list.findViewById(R.id.ListViewRistAssessments);
		// The list's adapter is only set once the HttpThread reply has been handled, so it stays
		// null until then.
		waitFor(() -> view.getAdapter() != null);
		return list;
	}

	/** Risk card Falls (two risk groups, one saved answer) opened from the list; its tabs loaded. */
	TabHost openFalls(boolean online) throws Exception {
		// The service's labels become the four introduction headings checked by
		// introductionShowsFourHeadingsAndTexts.
		reply("AndroidRALabels", rows(new String[] { "Who" }, new String[] { "Risk" }, new String[] { "Goal" }, new String[] { "Steps" }));
		reply("AndroidRiskAssessmentsWithFilter_clientId_101", rows(new String[] { "Falls", "7" }));
		// The first row is the card's header, whose last column, "Keep an eye", appears as the
		// Comments tab's general comment. The second row is the saved answer for item id 12.
		reply("AndroidRAClientItems_nID_101_nEvalID_7", rows(new String[] { "01/02/2024 10:00", "Mary Smith", "x", "Keep an eye" },
				new String[] { "12", "Fell last month", "No", "none" }));
		reply("AndroidRAAssessments_nID_101_szProblem_Falls", rows(new String[] { "Text one" }, new String[] { "Text two" },
				new String[] { "Text three" }, new String[] { "Text four" }));
		// Each group row holds the group name, its items separated by newlines as
		// "text,Score=options" with options split by ';', then the column mode and the id prefix.
		// Item ids 11 and 12 come back in the save.
		reply("AndroidRAItems_nEvalID_7", rows(new String[] { "Mobility", "Walks alone,Score=Low Green;High Red\nUses frame,Score=Yes Orange", "1", "11" },
				new String[] { "History", "Fell last month,Score=Yes;No", "1", "12" }));
		AssessmentsList list = openList(openMain(context(), online), R.id.BtnRiskAssessments);
		ListView view = (ListView) list.findViewById(R.id.ListViewRistAssessments);
		// Position 0 is Falls, the only card in the list reply.
		view.performItemClick(null, 0, 0);
		AssessmentTabs tabs = next(list, AssessmentTabs.class);
		final TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// Comments is the last tab added, so once it exists every group tab has been created.
		waitFor(() -> shadowOf(host).getSpecByTag("Comments") != null);
		return host;
	}

	@Test
	public void assessmentTabsScoreAndSaveFromComments() throws Exception {
		TabHost host = openFalls(true);
		assertEquals("Mobility", host.getCurrentTabTag());
		AssessmentsTable mobility = tab(host, "Mobility", AssessmentsTable.class);
		// "Select Score" opens a single-choice dialog of the first item's options. Item 1 is the
		// second option, High Red, which the save then sends.
		text(mobility, "Select Score").performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(pick).clickOnItem(1);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's click handling, so the tick and the shown score are updated
		// before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(all(mobility.getWindow().getDecorView(), CheckBox.class).get(0).isChecked());
		text(mobility, "High");
		// The first EditText is the comment for the first item, Walks alone, and it is sent as its
		// fourth column.
		all(mobility.getWindow().getDecorView(), EditText.class).get(0).setText("needs help");
		text(mobility, "Next").performClick();
		assertEquals("History", host.getCurrentTabTag());
		AssessmentsTable history = tab(host, "History", AssessmentsTable.class);
		// Prev and Next move the TabHost between groups. Going back and forth must keep the chosen
		// score and comment.
		text(history, "Prev").performClick();
		assertEquals("Mobility", host.getCurrentTabTag());
		text(mobility, "Next").performClick();
		text(history, "Next").performClick();
		assertEquals("Comments", host.getCurrentTabTag());
		AssessmentsTable comments = tab(host, "Comments", AssessmentsTable.class);
		EditText general = all(comments.getWindow().getDecorView(), EditText.class).get(0);
		assertEquals("Keep an eye", general.getText().toString());
		general.setText("All well");
		text(comments, context().getString(R.string.SaveButtonText)).performClick();
		// Saving runs on an HttpThread, so the test waits until the service has logged the call.
		waitFor(() -> calls().toString().contains("AndroidRASave"));
		String save = calls().get(calls().size() - 1);
		// nID and CardRef come from the client and the card, StaffName from HomeFragment.userName,
		// and nProject from the productID preference that AppTestSupport sets to 1.
		assertTrue(save, save.startsWith("AndroidRASave nID=101 CardName=Falls CardRef=7 StaffName=Carer Date="));
		assertTrue(save, save.contains("11:::Walks alone:::High Red:::needs help;;;"));
		// Item 12 was never touched, so its saved answer No and comment none are sent back
		// unchanged.
		assertTrue(save, save.contains("12:::Fell last month:::No:::none;;;"));
		assertTrue(save, save.endsWith(" Comment=All well nProject=1"));

		// reopened offline, the card shows what the save cached: tick, comment, general comment, footer
		host = openFalls(false);
		mobility = tab(host, "Mobility", AssessmentsTable.class);
		assertTrue(all(mobility.getWindow().getDecorView(), CheckBox.class).get(0).isChecked());
		assertEquals("needs help", all(mobility.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
		// The regex takes the two space-separated tokens after Date= from the save line. The
		// footer shows them joined to the client's name with a dash.
		text(mobility, save.replaceAll(".* Date=(\\S+ \\S+) .*", "$1") + "-Mary Smith");
		comments = tab(host, "Comments", AssessmentsTable.class);
		assertEquals("All well", all(comments.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
	}

	@Test
	public void introductionShowsFourHeadingsAndTexts() throws Exception {
		// The "Assessments" button on a card tab opens the introduction screen.
		AssessmentsTable mobility = tab(openFalls(true), "Mobility", AssessmentsTable.class);
		text(mobility, "Assessments").performClick();
		RiskAssessmentIntroduce intro = next(mobility, RiskAssessmentIntroduce.class);
		// The ids alternate heading and content. Headings come in order from the AndroidRALabels
		// rows, and contents from the AndroidRAAssessments rows.
		int[] ids = { R.id.TextTextFirst, R.id.TextViewFirstContent, R.id.TextTextProblem, R.id.TextViewProblemContent,
				R.id.TextTextAim, R.id.TextViewAimContent, R.id.TextTextAction, R.id.TextViewActionContent };
		String[] shown = { "Who", "Text one", "Risk", "Text two", "Goal", "Text three", "Steps", "Text four" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], ((TextView) intro.findViewById(ids[i])).getText().toString());
	}

	@Test
	public void riskAndHealthAssessmentCardsAreListed() throws Exception {
		// Risk and health lists are read from separate replies for the same client 101.
		reply("AndroidRiskAssessmentsWithFilter_clientId_101", rows(new String[] { "Falls", "7" }, new String[] { "Moving", "8" }));
		reply("AndroidHealthAssessmentsWithFilter_clientId_101", rows(new String[] { "Skin", "9" }));
		AssessmentMain main = openMain(context(), true);
		ListView risk = (ListView) openList(main, R.id.BtnRiskAssessments).findViewById(R.id.ListViewRistAssessments);
		assertEquals(2, risk.getAdapter().getCount());
		assertEquals("Moving", risk.getAdapter().getItem(1));
		AssessmentsList healthList = openList(main, R.id.BtnHealthAssessments);
		ListView health = (ListView) healthList.findViewById(R.id.ListViewRistAssessments);
		assertEquals(1, health.getAdapter().getCount());
		assertEquals("Skin", health.getAdapter().getItem(0));
		// The labels are requested with only the nProject parameter.
		assertTrue(calls().contains("AndroidRALabels nProject=1"));

		// a group row without its column mode and id prefix opens as an empty page
		reply("AndroidRAItems_nEvalID_9", rows(new String[] { "Skin check", "Dry skin,Score=Yes;No", "1" }));
		health.performItemClick(null, 0, 0);
		final TabHost host = (TabHost) next(healthList, AssessmentTabs.class).findViewById(android.R.id.tabhost);
		waitFor(() -> shadowOf(host).getSpecByTag("Comments") != null);
		AssessmentsTable skin = tab(host, "Skin check", AssessmentsTable.class);
		// The page for the short row is created but has no score checkboxes.
		assertEquals(0, all(skin.getWindow().getDecorView(), CheckBox.class).size());
	}
}
