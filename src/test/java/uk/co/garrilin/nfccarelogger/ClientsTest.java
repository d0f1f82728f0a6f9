/*
 * Robolectric tests of Main and the client screens it leads to. main() sets the HomeFragment
 * statics as a login would and builds Main. Each test writes the service replies and walks the
 * screens by pressing buttons and building each started activity. After every request it settles
 * until HttpThread's replies are in. Results are checked against views, toasts, the service's call
 * log and Transactions.txt, the file where calls wait while they are refused or the app is
 * offline. The covered paths are client details and photo, NFC client tags logging visits,
 * medication, contracts, accidents, readings, task reviews, a reset-tag failure and offline reads
 * from cache.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest extends AppTestSupport {

	/**
	 * Client rows: name, client id, six blank columns, tag code and wing. The tag code is what
	 * tagIntent writes, so CT102 selects the second client.
	 */
	static final String[][] CLIENTS = {
			{ "Mary Smith", "101", "", "", "", "", "", "", "CT101", "Rose Wing" },
			{ "John Brown", "102", "", "", "", "", "", "", "CT102", "Oak Wing" } };

	/** A 2x1 PNG as upper-case hex, as the service sends a client's photo. */
	static final String PNG = "89504E470D0A1A0A0000000D49484452000000020000000108020000007B40E8DD0000000D49444154"
			+ "789C63F8CF0004FF01070001FFE2239E590000000049454E44AE426082";

	/** Main as Login leaves it: Home has run, and the statics hold what LoginFragment.InitData sets. */
	Main main() {
		HomeTest.launch(context());
		HomeFragment.userName = "Carer";
		HomeFragment.EmployeeID = "1";
		HomeFragment.bOnLine = true;
		HomeFragment.bEV = 2;
		HomeFragment.bRD = 2;
		HomeFragment.customer = "";
		HomeFragment.szFilteredClientRows = CLIENTS;
		// Main is built with an explicit Intent of its own class, the way Login would start it.
		return Robolectric.buildActivity(Main.class, new Intent(context(), Main.class)).setup().get();
	}

	/** Presses the button on the screen and opens the activity it started. */
	static <T extends Activity> T press(Activity from, int button, Class<T> cls) {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	String transactions() throws Exception {
		// Transactions.txt holds calls that were queued because the service refused them or the
		// app was offline. It reads as empty once they have all been sent.
		return FileUtil.readFromFile(context(), "Transactions.txt");
	}

	/** A client tag read as Android hands it: the URI record and a text record with its checksum. */
	Intent tagIntent(String text) {
		// The checksum covers these id bytes as well as the text, so the tag id and the text must
		// match.
		byte[] id = { 4, 17, 42, 99 };
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		// Java bytes are signed, so any byte above 127 would lower the sum.
		int sum = 0;
		for (byte b : id)
			sum += b;
		byte[] payload = new byte[t.length + 6];
		// An NDEF text record begins with a status byte whose low bits give the language code's
		// length, here 2 for "en".
		payload[0] = 2;
		payload[1] = 'e';
		payload[2] = 'n';
		System.arraycopy(t, 0, payload, 3, t.length);
		for (byte b : t)
			sum += b;
		// The checksum is the low 12 bits of the sum, written as three 4-bit values with the
		// highest first. For example, a sum of 935 (0x3A7) gives the bytes 3, 10 and 7.
		payload[t.length + 3] = (byte) (sum >> 8 & 15);
		payload[t.length + 4] = (byte) (sum >> 4 & 15);
		payload[t.length + 5] = (byte) (sum & 15);
		NdefMessage message = new NdefMessage(NdefRecord.createUri("http://www.vendor-org.example"),
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
		Intent in = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://www.vendor-org.example"));
		in.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
		in.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0L));
		// Resolving through the package manager sends the Intent to whichever activity the
		// manifest's filters pick, as a real tag scan would.
		ResolveInfo target = context().getPackageManager().resolveActivity(in, 0);
		return in.setClassName(target.activityInfo.packageName, target.activityInfo.name);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void choosingAClientShowsItsDetailsAndIsRemembered() throws Exception {
		// The blank line between "\r\n" pairs is shown as "-", and each row ends with a newline.
		reply("WindowsCEGeneral_nID_101", rows(new String[] { "Likes tea\r\n\r\nWalks daily" }));
		reply("WindowsCEMedical_nID_101", rows(new String[] { "Diabetic" }));
		reply("WindowsCEGeneral_nID_102", rows(new String[] { "Reads papers" }));
		// The photo reply is a single row: a label, the image as hex, and a file name.
		reply("WindowsCEClientImageFile_nID_101", "PicturePath:::" + PNG + ":::client1.jpg;;;");
		Main main = main();
		Clients clients = press(main, R.id.BtnClients, Clients.class);
		settle();
		assertEquals("Likes tea\n-\nWalks daily\n", text(clients, R.id.TextViewGeneral));
		assertEquals("Diabetic\n", text(clients, R.id.TextViewMedical));
		// the 2x1 photo, scaled into its box
		Bitmap photo = ((BitmapDrawable) ((ImageView) clients.findViewById(R.id.ImageViewClient)).getDrawable()).getBitmap();
		// The decoded 2x1 image is scaled up into its view, so the test checks only that it got
		// bigger and kept its 2:1 shape within a pixel.
		assertTrue(photo.getWidth() > 8 && Math.abs(photo.getWidth() - 2 * photo.getHeight()) <= 1);

		((Spinner) clients.findViewById(R.id.SpinnerClients)).setSelection(1);
		settle();
		assertEquals("Reads papers\n", text(clients, R.id.TextViewGeneral));
		// A fresh Clients must reopen on the client chosen last, so the selection has to be saved
		// outside the activity.
		Clients again = press(main, R.id.BtnClients, Clients.class);
		settle();
		assertEquals(1, ((Spinner) again.findViewById(R.id.SpinnerClients)).getSelectedItemPosition());
		assertEquals("Reads papers\n", text(again, R.id.TextViewGeneral));
	}

	long visits(String visit) throws Exception {
		// Counts the visit calls the service logged whose parameters end exactly like the given
		// suffix.
		return calls().stream().filter(c -> c.startsWith("AndroidNFCClient wandtime=") && c.endsWith(visit)).count();
	}

	@Test
	public void clientTagOpensClientsAndLogsAVisitQueuedThenSent() throws Exception {
		// The service answers "Error", so the visit is refused and left in the queue.
		reply("AndroidNFCClient", "Error");
		main();
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		sph.putValue("phoneID", "PH1");
		sph.commit();
		Clients clients = Robolectric.buildActivity(Clients.class, tagIntent("CT102")).setup().get();
		settle();
		Spinner spinner = (Spinner) clients.findViewById(R.id.SpinnerClients);
		// The tag picks the client whose tag code is CT102, and the spinner is locked so the visit
		// cannot be moved to another client.
		assertEquals(1, spinner.getSelectedItemPosition());
		assertFalse(spinner.isEnabled());
		String visit = "User=1 buttonID=CT102 phoneID=PH1 direction=Client Visit nProject=1";
		assertEquals(1, visits(visit));
		// refused, so it stays queued
		assertTrue(transactions().contains("AndroidNFCClient"));

		// With the reply file gone the service accepts calls, so the next scan empties the queue.
		new File(data, "AndroidNFCClient.txt").delete();
		Robolectric.buildActivity(Clients.class, tagIntent("CT102")).setup();
		settle();
		assertEquals("", transactions());
		// Three visit calls in all: the one refused earlier, the queued one resent, and the new
		// scan's.
		assertEquals(3, visits(visit));
	}

	@Test
	public void medicationListsTheClientsMedicinesAndShowsOneInFull() throws Exception {
		// Medication rows hold the name, dose, time and notes. A lone space marks an empty column.
		reply("WindowsCEMedication_nID_101", rows(new String[] { "Aspirin", "75mg", "Morning", " " },
				new String[] { "Insulin", "10 units", "Evening", "With food" }));
		final Medication medication = press(press(main(), R.id.BtnClients, Clients.class), R.id.BtnMedication,
				Medication.class);
		waitFor(() -> text(medication, R.id.TextViewClientsMedication).contains("Aspirin"));
		Spinner spinner = (Spinner) medication.findViewById(R.id.SpinnerClients);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		// The selection at position 1 shows the client's name, then Insulin's columns with a blank
		// line after the name of the medicine.
		waitFor(() -> text(medication, R.id.TextViewClientsMedication)
				.equals("Mary Smith\nInsulin\n\n10 units\nEvening\nWith food"));
	}

	@Test
	public void contractsListTheClientsContracts() throws Exception {
		reply("SymbianHomeCare_nID_101", rows(new String[] { "Home care 10h weekly" }, new String[] { " " }));
		final Contracts contracts = press(press(main(), R.id.BtnClients, Clients.class), R.id.BtnContracts,
				Contracts.class);
		// A lone-space row is shown as "-".
		waitFor(() -> text(contracts, R.id.TextViewClientsMedication).equals("Mary Smith\nHome care 10h weekly\n-"));
	}

	/** Clients, once its replies are in, then Readings and Checks. */
	TasksReading tasksReading() throws Exception {
		Clients clients = press(main(), R.id.BtnClients, Clients.class);
		settle();
		return press(clients, R.id.BtnReadingsChecks, TasksReading.class);
	}

	@Test
	public void anAccidentIsLoggedFromTheList() throws Exception {
		reply("WindowsCEAccidentDescriptions", rows(new String[] { "Fall in lounge" }, new String[] { "Cut finger" }));
		TasksReading checks = tasksReading();
		((Spinner) checks.findViewById(R.id.SpinnerAccidents)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		checks.findViewById(R.id.BtnLogAccident).performClick();
		settle();
		// dt is a date and a time separated by a space, and the call names the client, the
		// accident text and the user.
		assertTrue(calls().get(calls().size() - 1).matches("AndroidSaveAccident nID=101 Reading=Cut finger dt=\\S+ \\S+ user=Carer nProject=1"));
		assertEquals("Accident Noted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void latestReadingsShowAndEachReadingIsSaved() throws Exception {
		// The rows are pulse, blood pressure, sugar, temperature and weight, in that order. Values
		// with a dot are split into whole and fraction fields, for example 5.05 into 5 and 05.
		reply("WindowsCELatestReadings_nID_101", rows(new String[] { "72" }, new String[] { "120/80" },
				new String[] { "5.05" }, new String[] { "36.05" }, new String[] { "70.05" }));
		final Reading reading = press(tasksReading(), R.id.BtnLogReading, Reading.class);
		// The weight fraction field is filled last, so once it shows 05 the other fields are set.
		waitFor(() -> text(reading, R.id.EditTextWeightH).equals("05"));
		int[] fields = { R.id.EditTextPulse, R.id.EditTextBPL, R.id.EditTextBPH, R.id.EditTextBSL, R.id.EditTextBSH,
				R.id.EditTextTemperatureL, R.id.EditTextTemperatureH, R.id.EditTextWeight };
		String[] shown = { "72", "120", "80", "5", "05", "36", "05", "70" };
		for (int i = 0; i < fields.length; i++)
			assertEquals(shown[i], text(reading, fields[i]));

		((EditText) reading.findViewById(R.id.EditTextPulse)).setText("80");
		int[] buttons = { R.id.BtnSaveBP, R.id.BtnSaveBS, R.id.BtnSavePulse, R.id.BtnSaveTemperature, R.id.BtnSaveWeight };
		// Blood pressure is rebuilt as high/low from its two fields, and the split values are
		// joined back with a dot.
		String[] saves = { "AndroidSaveBP nID=101 Reading=120/80", "AndroidSaveSugar nID=101 Reading=5.05",
				"AndroidSavePulse nID=101 Reading=80", "AndroidSaveTemperature nID=101 Reading=36.05",
				"AndroidSaveWeight nID=101 Reading=70.05" };
		for (int i = 0; i < buttons.length; i++) {
			reading.findViewById(buttons[i]).performClick();
			settle();
			assertTrue(calls().get(calls().size() - 1).startsWith(saves[i] + " dt="));
			assertTrue(calls().get(calls().size() - 1).endsWith(" user=Carer nProject=1"));
		}
		assertEquals("Weight Reading Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readingsLeftBeforeTheirLoadFailsCloseQuietly() throws Exception {
		TasksReading checks = tasksReading();
		// a server that takes the call and never answers, then goes away
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
			sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, "127.0.0.1:" + silent.getLocalPort());
			sph.commit();
			checks.findViewById(R.id.BtnLogReading).performClick();
			ActivityController<Reading> reading = Robolectric.buildActivity(Reading.class, shadowOf(checks).getNextStartedActivity()).setup();
			reading.get().findViewById(R.id.BtnBack).performClick();
			reading.pause().stop().destroy();
		}
		// The test passes if the failed request's handling, arriving after the screen is gone,
		// throws nothing while settling.
		settle();
	}

	@Test
	public void resetTagWithoutAScannedTagReportsTheWriteFailed() throws Exception {
		main();
		// With Locate.m_hm null and no tag in the Intent, Clients offers its dialog straight away.
		// The negative button leads to the failed write.
		Locate.m_hm = null;
		Clients clients = Robolectric.buildActivity(Clients.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tag write failed", ShadowToast.getTextOfLatestToast());
		assertTrue(clients.isFinishing());
	}

	@Test
	public void tasksOfTodayAndTomorrowShowAndATaskReviewIsSaved() throws Exception {
		Calendar day = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		String today = format.format(day.getTime());
		day.add(Calendar.DAY_OF_MONTH, 1);
		// Each row holds title---date time, the description, the delay, the notes, then the
		// careTaskId, reviewId, review note, a blank column and the alarmId that the review call
		// sends back.
		reply("AndroidChecks_nID_101", rows(
				new String[] { "Turn client---" + today + " 10:00", "Turn every 2 hours", "1", "Use sheet", "31", "41", "Was fine", "", "51" },
				new String[] { "Bath---" + format.format(day.getTime()) + " 09:00", "Bath", "1", "", "32", "42", "", "", "52" },
				new String[] { "Old---01/01/2000 09:00", "Old", "1", "", "33", "43", "", "", "53" }));
		final Tasks tasks = press(tasksReading(), R.id.BtnTask, Tasks.class);
		final ListView todays = (ListView) tasks.findViewById(R.id.ListViewToday);
		waitFor(() -> todays.getAdapter() != null);
		ListView tomorrows = (ListView) tasks.findViewById(R.id.ListViewTomorrow);
		// The row dated in the past is in neither list, and each of the other two rows lands under
		// its own day.
		assertEquals(1, todays.getAdapter().getCount());
		assertEquals("Turn client---" + today + " 10:00", todays.getAdapter().getItem(0));
		assertEquals(1, tomorrows.getAdapter().getCount());
		assertEquals("Bath", ((String) tomorrows.getAdapter().getItem(0)).split("---")[0]);

		todays.performItemClick(null, 0, 0);
		Intent in = shadowOf(tasks).getNextStartedActivity();
		TaskNotes notes = Robolectric.buildActivity(TaskNotes.class, in).setup().get();
		assertEquals("Turn every 2 hours", text(notes, R.id.CareTaskDesc));
		assertEquals("Use sheet", text(notes, R.id.CareTaskNotesDesc));
		((EditText) notes.findViewById(R.id.ReviewNotesDesc)).setText("Turned at 10");
		notes.findViewById(R.id.BtnSave).performClick();
		settle();
		assertTrue(calls().get(calls().size() - 1).matches("AndroidTaskReview careTaskId=31 reviewId=41 delay=1 "
				+ "status=actioned note=Turned at 10 user=Carer dt=\\S+ \\S+ alarmId=51 nProject=1"));
		assertEquals("Task Notes Saved", ShadowToast.getTextOfLatestToast());
		// TaskNotes closes itself after the save.
		assertTrue(notes.isFinishing());
	}

	@Test
	public void offlineTheScreensReadWhatWasCachedAndQueueSaves() throws Exception {
		reply("WindowsCEGeneral_nID_101", rows(new String[] { "Likes tea\r\n\r\nWalks daily" }));
		reply("WindowsCEAccidentDescriptions", rows(new String[] { "Fall in lounge" }));
		// The online pass caches the general text and the accident descriptions. The call count
		// after it shows whether anything is sent later.
		tasksReading();
		int online = calls().size();

		// Main and Clients are built again after bOnLine is cleared, so they read from the cache
		// instead of calling the service.
		HomeFragment.bOnLine = false;
		Main main = Robolectric.buildActivity(Main.class, new Intent(context(), Main.class)).setup().get();
		Clients clients = press(main, R.id.BtnClients, Clients.class);
		settle();
		assertEquals("Likes tea\n-\nWalks daily\n", text(clients, R.id.TextViewGeneral));
		TasksReading checks = press(clients, R.id.BtnReadingsChecks, TasksReading.class);
		((Spinner) checks.findViewById(R.id.SpinnerAccidents)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		checks.findViewById(R.id.BtnLogAccident).performClick();
		settle();
		assertEquals("Accident Noted", ShadowToast.getTextOfLatestToast());
		// No new call reaches the service. The accident waits in Transactions.txt, yet it is still
		// confirmed with a toast.
		assertEquals(online, calls().size());
		assertTrue(transactions().contains("AndroidSaveAccident"));
	}
}
