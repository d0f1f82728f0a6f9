/*
 * Robolectric tests that drive Main's Alarms and Handover buttons against canned web-service
 * replies and check what the tab screens show. Each test registers replies with reply and logs in
 * through MessagesTest's helpers, with or without areas and online or offline. It then opens the
 * tab activity with press, starts each tab's content with tab, and waits with waitFor until the
 * rows appear. TabsShadow is installed for every test so that tab labels can be read and clicked.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.garrilin.nfccarelogger.MessagesTest.cells;
import static uk.co.garrilin.nfccarelogger.MessagesTest.press;

import android.app.Activity;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmsTest.TabsShadow.class)
public class AlarmsTest extends AppTestSupport {

	/**
	 * Robolectric's TabHost, with one indicator a tab in the host's own TabWidget, as on a device
	 * (the stock shadow looks the widget up in the activity, where a fragment's view isn't yet).
	 */
	@Implements(TabHost.class)
	public static class TabsShadow extends ShadowTabHost {
		@RealObject
		TabHost host;

		@Override
		@Implementation
		protected TabWidget getTabWidget() {
			// Found through the host, so it works while the host is in a view tree not yet
			// attached to the activity.
			return (TabWidget) host.findViewById(android.R.id.tabs);
		}

		@Override
		@Implementation
		protected void addTab(TabHost.TabSpec spec) {
			// Each tab gets a TextView indicator with the title id and the spec's label, so tags
			// can read the labels and a test can click one.
			super.addTab(spec);
			TextView indicator = new TextView(host.getContext());
			indicator.setId(android.R.id.title);
			indicator.setText(shadowOf(spec).getText());
			getTabWidget().addView(indicator);
		}
	}

	/** Plays the TabHost's part: starts the tab's content Intent as the app built it. */
	static <T extends Activity> T tab(Activity tabs, String tag, Class<T> cls) {
		// Looks up the activity's TabHost and passes it on with the tab tag and the expected
		// activity class.
		return tab((TabHost) tabs.findViewById(android.R.id.tabhost), tag, cls);
	}

	static String tags(Activity tabs) {
		List<String> tags = new ArrayList<String>();
		TabWidget widget = (TabWidget) tabs.findViewById(android.R.id.tabs);
		for (int i = 0; i < widget.getChildCount(); i++)
			tags.add(((TextView) widget.getChildAt(i)).getText().toString());
		// For example, two tabs with the first one showing give "[Alarms, Care Tasks] at 0".
		return tags + " at " + ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	@Test
	public void alarmsShowsCareAlarmsAndCareTasksAndRemembersTheTab() throws Exception {
		// Reply keys name the method, the parameter and its value, with the area already quoted as
		// the app sends it.
		reply("AndroidCareAlarmsWithArea_szAreas_'Rose Wing'", rows(new String[] { "Mary Smith", "Call bell", "10:00" }));
		reply("AndroidTaskAlarmsWithArea_szAreas_'Rose Wing'", rows(new String[] { "Mary Smith", "Turn", "11:00" }));
		MessagesTest.homeData(this, true);
		Main main = MessagesTest.toMain(this, "Carer", true);
		Button button = (Button) main.findViewById(R.id.BtnAlarms);
		AlarmsTabs tabs = press(main, button, AlarmsTabs.class);
		assertEquals("[Alarms, Care Tasks] at 0", tags(tabs));
		final Alarms alarms = tab(tabs, "Alarms", Alarms.class);
		final Alarms tasks = tab(tabs, "Care Tasks", Alarms.class);
		// Each tab loads on its own, so the test waits until both tables have their one row.
		waitFor(() -> cells(alarms.findViewById(R.id.TableLayoutRota)).size() == 1 && cells(tasks.findViewById(R.id.TableLayoutRota)).size() == 1);
		assertEquals("[Mary Smith||Call bell||10:00]", cells(alarms.findViewById(R.id.TableLayoutRota)).toString());
		assertEquals("[Mary Smith||Turn||11:00]", cells(tasks.findViewById(R.id.TableLayoutRota)).toString());

		((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		tabs.finish();
		assertEquals("[Alarms, Care Tasks] at 1", tags(press(main, button, AlarmsTabs.class)));
	}

	@Test
	public void handoverShowsItsTabsAndOfflineTheLatestHandoverCachedOnline() throws Exception {
		// The middle row, a single space, is expected to show as "-", and the bold markup as plain
		// text.
		reply("AndroidHandoverWithArea_szAreas_'Rose Wing'", rows(new String[] { "Mary slept well" }, new String[] { " " }, new String[] { "<b>Ate lunch</b>" }));
		reply("AndroidFallsWithArea_szAreas_'Rose Wing'", rows(new String[] { "John fell at 3pm" }));
		reply("AndroidCallLogWithArea_szAreas_'Rose Wing'", rows(new String[] { "Bell 10:02, answered 10:04" }));
		MessagesTest.homeData(this, true);
		Main main = MessagesTest.toMain(this, "Carer", true);
		HandoverTabs tabs = press(main, main.findViewById(R.id.BtnHandover), HandoverTabs.class);
		assertEquals("[  Evaluations  ,   Falls  ,   Call Log  ] at 0", tags(tabs));
		final Handover evaluations = tab(tabs, "  Evaluations  ", Handover.class);
		final Handover falls = tab(tabs, "  Falls  ", Handover.class);
		final Handover callLog = tab(tabs, "  Call Log  ", Handover.class);
		waitFor(() -> text(evaluations).length() > 0 && text(falls).length() > 0 && text(callLog).length() > 0);
		assertEquals("Mary slept well\n-\nAte lunch", text(evaluations));
		assertEquals("John fell at 3pm", text(falls));
		assertEquals("Bell 10:02, answered 10:04", text(callLog));

		// Records how many calls were made online, so that only the calls made after the offline
		// login are checked below.
		int online = calls().size();
		main = MessagesTest.toMain(this, "Nurse Jones", false);
		Button button = (Button) main.findViewById(R.id.BtnHandover);
		assertEquals("Latest Handover when last Online", button.getText().toString());
		tabs = press(main, button, HandoverTabs.class);
		// Offline, the Call Log tab is not offered.
		assertEquals("[  Evaluations  ,   Falls  ] at 0", tags(tabs));
		final Handover cached = tab(tabs, "  Evaluations  ", Handover.class);
		waitFor(() -> text(cached).length() > 0);
		assertEquals("Mary slept well\n-\nAte lunch", text(cached));
		// No handover read is made offline; the text comes from the reply cached while online.
		assertTrue(calls().subList(online, calls().size()).stream().noneMatch(c -> c.startsWith("AndroidHandover")));
	}

	@Test
	public void withoutAreasAlarmsAndHandoverMakeTheirCallsWithoutArea() throws Exception {
		reply("AndroidCareAlarms", rows(new String[] { "Mary Smith", "Call bell" }));
		reply("AndroidHandover", rows(new String[] { "All quiet" }));
		// Without areas, the plain method names are called, with no szAreas parameter.
		MessagesTest.homeData(this, false);
		Main main = MessagesTest.toMain(this, "Carer", true);
		final Alarms alarms = tab(press(main, main.findViewById(R.id.BtnAlarms), AlarmsTabs.class), "Alarms", Alarms.class);
		final Handover handover = tab(press(main, main.findViewById(R.id.BtnHandover), HandoverTabs.class), "  Evaluations  ", Handover.class);
		waitFor(() -> cells(alarms.findViewById(R.id.TableLayoutRota)).size() == 1 && text(handover).length() > 0);
		assertEquals("[Mary Smith||Call bell]", cells(alarms.findViewById(R.id.TableLayoutRota)).toString());
		assertEquals("All quiet", text(handover));
	}

	static String text(Activity handover) {
		return ((TextView) handover.findViewById(R.id.TextViewGeneral)).getText().toString();
	}
}
