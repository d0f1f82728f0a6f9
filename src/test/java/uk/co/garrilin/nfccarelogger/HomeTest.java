/*
 * Robolectric tests that drive the Home screen through its buttons and menu against the web
 * service set up by AppTestSupport, whose replies come from reply() and from files in the data
 * folder and whose received calls calls() reads back in order. Each scenario starts with home(),
 * which loads the example data, registers the relatives reply, clears the static state that
 * HomeFragment and Locate keep across activities, and launches Home as the launcher would. Tests
 * then click, wait with waitFor on the loading message, on recorded calls or on statics, and
 * assert on views, toasts, dialogs, preferences and the Transactions.txt queue. Without that reset
 * one test could see another's loaded users, areas or tag mode.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.DES;
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

	/**
	 * Builds Home from the package's own launch intent, so the manifest's launcher entry is
	 * exercised; setup() runs create, start and resume before the instance is returned.
	 */
	static Home launch(android.content.Context context) {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(Home.class, launcher).setup().get();
	}

	@Test
	public void launcherOpensHomeWithItsButtons() {
		Home home = launch(context());
		// The nine buttons Home must show; each id must resolve to a Button, so a layout change to
		// another view type fails here.
		int[] ids = { R.id.BtnLogin, R.id.BtnRelativeLogin, R.id.BtnRefresh, R.id.BtnSync, R.id.BtnAreas,
				R.id.BtnSettings, R.id.BtnDownloadSaveData, R.id.BtnOnLine, R.id.BtnExit };
		for (int id : ids) {
			View button = home.findViewById(id);
			assertNotNull(button);
			assertTrue(button instanceof Button);
		}
		// The toggle starts labelled "Work Online", matching the online mode the app opens in.
		assertEquals("Work Online", ((Button) home.findViewById(R.id.BtnOnLine)).getText().toString());
	}

	/** The example data set (a user, areas, clients, staff, customer), a relative, fresh statics. */
	private Home home() throws Exception {
		// Files.copy has no replace option, so this needs a data folder that does not already hold
		// these names.
		for (File f : new File("stubs/service/data").listFiles())
			if (!f.getName().equals("calls.log")) // the README start's log, not data
				Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		// Two relative rows; the second column is the ID later sent as nID (8 for the relative
		// found by tag R8), and the fifth is the tag in the form tag() builds.
		reply("AndroidRelativeLogin", rows(new String[] { "Mary Smith", "7", "Ann Smith", "", tag("R7"), "101" },
				new String[] { "John Brown", "8", "Bob Brown", "", tag("R8"), "102" }));
		// Statics outlive activities, so they are cleared here; otherwise a value loaded by an
		// earlier test would satisfy this one's asserts.
		HomeFragment.szUserRows = null;
		HomeFragment.szClientRows = HomeFragment.szStaffRows = null;
		HomeFragment.areas = HomeFragment.szArea = HomeFragment.customer = HomeFragment.userName = "";
		Locate.nMode = 0;
		return launch(context());
	}

	/**
	 * The row carries the tag as DES.encrypt gives it minus its last character; the relative-tag
	 * test relies on Home matching the plain tag "R8" against this form.
	 */
	private static String tag(String tag) {
		String des = DES.encrypt(tag);
		return des.substring(0, des.length() - 1);
	}

	private static String message(Home home) {
		return ((TextView) home.findViewById(R.id.LableLoadingMessage)).getText().toString();
	}

	/**
	 * The message is cleared first so the wait can't pass on text left by an earlier load; a
	 * second refresh would otherwise return at once on the old "Initialisation complete".
	 */
	private void refresh(Home home, String done) throws Exception {
		((TextView) home.findViewById(R.id.LableLoadingMessage)).setText("");
		home.findViewById(R.id.BtnRefresh).performClick();
		waitFor(() -> message(home).equals(done));
	}

	@Test
	public void refreshLoadsLicenceUsersClientsStaffRelativesAndCustomer() throws Exception {
		Home home = home();
		refresh(home, "Initialisation complete");
		// The customer is waited for on its own, as the completion message alone is not used to
		// prove it has been set.
		waitFor(() -> HomeFragment.customer.equals("Example Care Home"));

		assertEquals("[Carer]", HomeFragment.szUserRows.toString());
		assertEquals("John Brown", HomeFragment.szClientRows[1][0]);
		assertEquals("Oak Wing", HomeFragment.szStaffRows[1][13]);
		assertEquals(View.VISIBLE, home.findViewById(R.id.BtnRelativeLogin).getVisibility());
		// Calls are joined so each expected call can be matched as a substring; "ID=null" and
		// "szArea=null" show that no licence ID or area choice is stored yet.
		String calls = String.join("\n", calls());
		for (String call : new String[] { "GetLicenceID Product=CareLogger ID=null nProject=1", "W8NFCUsersByArea szArea=null",
				"AndroidDataInArea szAreas=", "AndroidStaffDataInArea", "AndroidRelativeLogin", "AndroidRAItems nEvalID=34",
				"GetCustomer" })
			assertTrue(call, calls.contains(call));
		// the stand-in refuses the licence: Login stays disabled
		assertEquals("Licence ID not available - Contact vendor", ShadowToast.getTextOfLatestToast());
		// Login follows the licence reply: with the licence refused it stays disabled even though
		// users, clients and staff loaded.
		assertFalse(home.findViewById(R.id.BtnLogin).isEnabled());
	}

	@Test
	public void offlineRefreshReadsWhatTheLastOnlineLoadCached() throws Exception {
		Home home = home();
		// Menu item 0 starts the same load as the Refresh button.
		shadowOf(home).clickMenuItem(0); // menu Refresh
		waitFor(() -> message(home).equals("Initialisation complete"));
		// The call count after the online load; the offline load below must leave it unchanged,
		// proving it read only the cache.
		int online = calls().size();

		home.findViewById(R.id.BtnOnLine).performClick();
		assertFalse(HomeFragment.bOnLine);
		assertEquals("Work Offline", ((Button) home.findViewById(R.id.BtnOnLine)).getText().toString());
		// Clearing the loaded rows makes the values asserted below come from the cache files, not
		// from memory.
		HomeFragment.szUserRows = null;
		HomeFragment.szClientRows = null;
		refresh(home, "Initialisation complete");

		assertEquals("[Carer]", HomeFragment.szUserRows.toString());
		assertEquals("John Brown", HomeFragment.szClientRows[1][0]);
		assertEquals(online, calls().size());
	}

	@Test
	public void areaTicksAreStoredAndNarrowTheNextRefresh() throws Exception {
		Home home = home();
		home.findViewById(R.id.BtnAreas).performClick();
		Area area = Robolectric.buildActivity(Area.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TableLayout table = (TableLayout) area.findViewById(R.id.TableLayoutArea);
		// Six children are waited for before the table is read; index 4 is the Oak Wing row, its
		// column 0 the name and column 1 the tick box.
		waitFor(() -> table.getChildCount() == 6); // header, then a row and a line per area
		TableRow oak = (TableRow) table.getChildAt(4);
		assertEquals("Oak Wing", ((TextView) oak.getChildAt(0)).getText().toString());
		oak.getChildAt(1).performClick();
		assertTrue(((CheckBox) oak.getChildAt(1)).isChecked());
		// A tick is stored at once as the area name wrapped in ":::" under "userareas", so Cancel
		// only closes the screen and loses nothing.
		assertEquals(":::Oak Wing:::", new SharedPreferencesHelper(context()).getValue("userareas"));
		area.findViewById(R.id.BtnCancel).performClick();
		assertTrue(area.isFinishing());

		refresh(home, "Initialisation complete");
		String calls = String.join("\n", calls());
		// The stored string is sent as-is to W8NFCUsersByArea, while the area-data calls get the
		// same choice as a quoted list, 'Oak Wing'.
		assertTrue(calls, calls.contains("W8NFCUsersByArea szArea=:::Oak Wing::: nProject=1"));
		assertTrue(calls, calls.contains("AndroidDataInArea szAreas='Oak Wing' nProject=1"));
		assertTrue(calls, calls.contains("AndroidStaffDataInArea szAreas='Oak Wing' nProject=1"));
	}

	@Test
	public void settingsAreSavedEachByItsButtonAndShownOnReopening() throws Exception {
		Home home = home();
		home.findViewById(R.id.BtnSettings).performClick();
		Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) setting.findViewById(R.id.TimeOut)).setText("45");
		// Each field is saved only by its own button; saving an emptied TimeOut keeps 45 and puts
		// it back in the field.
		setting.findViewById(R.id.BtnSaveBP).performClick();
		((EditText) setting.findViewById(R.id.TimeOut)).setText(""); // cleared: the saved value stays
		setting.findViewById(R.id.BtnSaveBP).performClick();
		assertEquals("45", ((EditText) setting.findViewById(R.id.TimeOut)).getText().toString());
		((EditText) setting.findViewById(R.id.Product)).setText("7");
		setting.findViewById(R.id.BtnSaveProd).performClick();
		((EditText) setting.findViewById(R.id.WebAddress)).setText("localhost:9");
		setting.findViewById(R.id.BtnSaveBS).performClick();
		((CheckBox) setting.findViewById(R.id.cbAD)).setChecked(true);
		setting.findViewById(R.id.BtnSaveAD).performClick();
		// Five save clicks give four toasts: the save of the emptied field shows none.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("Value Saved", ShadowToast.getTextOfLatestToast());

		// Menu item 1 opens Setting; a fresh activity shows what was persisted, not what the first
		// one held in its fields.
		shadowOf(home).clickMenuItem(1); // menu Setting
		Setting again = Robolectric.buildActivity(Setting.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("45", ((EditText) again.findViewById(R.id.TimeOut)).getText().toString());
		assertEquals("7", ((EditText) again.findViewById(R.id.Product)).getText().toString());
		assertEquals("localhost:9", ((EditText) again.findViewById(R.id.WebAddress)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.cbAD)).isChecked());
	}

	@Test
	public void savedOfflineCallsAreUploadedAndTheFileClearedUnlessOneFails() throws Exception {
		// two calls saved offline, as a screen saves them
		LocateFragment.m_szProject = "1";
		// With these two flags the thread writes each call into Transactions.txt instead of
		// sending it, which the count of queued entries below checks.
		HttpThread offline = new HttpThread(new Handler(Looper.getMainLooper()), context(), false, true);
		for (String method : new String[] { "AndroidRelativeEnter", "AndroidRelativeExit" }) {
			Map<String, Object> p = new LinkedHashMap<String, Object>();
			p.put("nID", 7);
			offline.callWebService(new WebServiceObject(StringUtil.getUrl(context()), method, "http://tempuri.org/", p));
		}
		// Entries are separated by "@@@", so two saved calls split into two pieces.
		assertEquals(2, FileUtil.readFromFile(context(), "Transactions.txt").split("@@@").length);
		// The Exit call is answered "Error", so the first upload fails on the second entry.
		reply("AndroidRelativeExit", "Error");
		Home home = home();
		Button upload = (Button) home.findViewById(R.id.BtnDownloadSaveData);
		assertTrue(upload.isEnabled());

		upload.performClick();
		// Two calls means both entries were sent, Enter succeeding and Exit failing; the error
		// string is waited for so the dialog has been shown.
		waitFor(() -> calls().size() == 2 && !HomeFragment.szTransactionError.equals("")); // the error is seen
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Errors in Communications", shadowOf(dialog).getMessage().toString());
		// A failed upload leaves the queue as it was, and the button stays enabled for a retry.
		assertTrue(FileUtil.readFromFile(context(), "Transactions.txt").contains("AndroidRelativeExit"));
		assertTrue(upload.isEnabled());

		// Deleting the reply file drops the "Error" answer, so the retry succeeds.
		new File(data, "AndroidRelativeExit.txt").delete();
		upload.performClick();
		waitFor(() -> message(home).equals("Data downloaded successfully"));
		// The retry resends the whole queue, Enter included, so the four calls are Enter, Exit,
		// Enter, Exit; only then is the file emptied and the button disabled.
		assertEquals("AndroidRelativeEnter nID=7 nProject=1", calls().get(2));
		assertEquals("AndroidRelativeExit nID=7 nProject=1", calls().get(3));
		assertEquals("", FileUtil.readFromFile(context(), "Transactions.txt"));
		assertFalse(upload.isEnabled());
	}

	@Test
	public void syncCachesWhatHomeAreaAndClientsReadOffline() throws Exception {
		// The general-information reply for client 101, which the Clients screen must later show
		// from the sync cache.
		reply("WindowsCEGeneral_nID_101", "Mary Smith, Room 4;;;");
		Home home = home();
		home.findViewById(R.id.BtnSync).performClick();
		waitFor(() -> message(home).equals("Synchronisation complete"));
		// Calls made by the sync; none of the offline screens below may add to this count.
		int online = calls().size();

		// offline with no users loaded: the toggle loads Home from the cache
		home.findViewById(R.id.BtnOnLine).performClick();
		waitFor(() -> message(home).equals("Initialisation complete"));
		assertEquals("[Carer]", HomeFragment.szUserRows.toString());
		assertEquals("Nurse Jones", HomeFragment.szStaffRows[1][0]);

		// The password typed here must match a user from the cached data, since Home is offline
		// when Login runs.
		Login login = Robolectric.buildActivity(Login.class, new Intent(home, Login.class)).setup().get();
		((EditText) login.findViewById(R.id.EditTextPassWord)).setText("1234");
		login.findViewById(R.id.BtnLogin).performClick();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
		main.findViewById(R.id.BtnClients).performClick();
		Clients clients = Robolectric.buildActivity(Clients.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView general = (TextView) clients.findViewById(R.id.TextViewGeneral);
		waitFor(() -> general.getText().toString().contains("Room 4"));

		home.findViewById(R.id.BtnAreas).performClick();
		Area area = Robolectric.buildActivity(Area.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TableLayout table = (TableLayout) area.findViewById(R.id.TableLayoutArea);
		waitFor(() -> table.getChildCount() == 6);
		assertEquals(online, calls().size());

		// a failure is reported as Home's handler reads it
		service.stop();
		// This click returns to online mode, so the following Sync really calls the stopped
		// service.
		home.findViewById(R.id.BtnOnLine).performClick();
		home.findViewById(R.id.BtnSync).performClick();
		String error = context().getString(R.string.loadingErrorMessage);
		waitFor(() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(home.findViewById(R.id.BtnLogin).isEnabled());
	}

	@Test
	public void exitAsksToConfirm() throws Exception {
		Home home = home();
		home.findViewById(R.id.BtnExit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
		// The negative button dismisses the dialog and leaves Home running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(home.isFinishing());
	}

	@Test
	public void relativeTagOpensTheMatchedRelativesScreen() throws Exception {
		Home home = home();
		// Sets the state a relative-tag scan leaves behind: tag "R8", direction 0 (arrival) and
		// mode 3, which makes Home's load match the tag against the relatives.
		Locate.RelTagData = "R8";
		Locate.nRelativeDirection = 0;
		Locate.nMode = 3;
		refresh(home, "Initialisation complete");
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals(RelativeOnSite.class.getName(), in.getComponent().getClassName());
		RelativeOnSite onSite = Robolectric.buildActivity(RelativeOnSite.class, in).setup().get();
		// Saving the arrival sends AndroidRelativeEnter with nID=8, the ID in John Brown's
		// relative row.
		onSite.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> String.join("\n", calls()).contains("AndroidRelativeEnter nID=8 "));

		// The mode is set to 3 again before the second load; with direction 1 Home opens
		// RelativeNotes at index 1, the second relatives row.
		Locate.nRelativeDirection = 1;
		Locate.nMode = 3;
		refresh(home, "Initialisation complete");
		in = shadowOf(home).getNextStartedActivity();
		assertEquals(RelativeNotes.class.getName(), in.getComponent().getClassName());
		assertEquals(1, in.getIntExtra("relativeIndex", -1));
	}

	@Test
	public void firstRunRefreshFallsBackToTheBuiltInAddress() throws Exception {
		Home home = home();
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		// With no stored address Home has to use its built-in one, which never reaches the local
		// service.
		sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, null);
		sph.commit();
		home.findViewById(R.id.BtnRefresh).performClick();
		// the worker thread lives on and reports, whatever answers at the built-in address
		waitFor(() -> message(home).length() > 0);
		// No call may reach the local service; only some message is waited for, since the reply
		// from the built-in address decides which one appears.
		assertTrue(calls().isEmpty());
	}
}
