/*
 * Robolectric tests of Locate, the screen Android opens when an NFC tag is read. Before each test
 * resetTerminal resets Locate's static mode and tag and builds a Tag whose service is a dynamic
 * proxy that records every NDEF message written to it. message() and read() build tag contents and
 * the NDEF_DISCOVERED intent as the app writes and receives them, and scan() checks that the
 * manifest routes the intent to Locate before launching it. Tests then press Locate's buttons and
 * check the next started activity, the Transactions.txt queue, saved settings, recorded calls and
 * the messages written to the tag.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class LocateTest extends AppTestSupport {

	/**
	 * The tag's UID; it is part of each tag's checksum, so a tag with another UID fails the check.
	 */
	static final byte[] ID = { 4, 17, 34, 51, 68, 85, 102 };
	static final String SITE = "www.vendor-site.example";

	/** What the tag's NFC service was asked to write: the tag is a device, its service a proxy here. */
	final List<NdefMessage> written = new ArrayList<NdefMessage>();
	Tag tag;

	@Before
	public void resetTerminal() throws Exception {
		Locate.nMode = 0;
		Locate.TagData = "No tag remembered";
		LocateFragment.m_szProject = "1";
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, (proxy, method, args) -> {
					if (method.getName().equals("ndefWrite"))
						written.add((NdefMessage) args[1]);
					Class<?> type = method.getReturnType();
					return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : type == String.class ? "tag" : null;
				});
		Bundle ndef = new Bundle();
		// A read-write NDEF tag of up to 512 bytes, so Ndef.get gives a writable Ndef.
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
		tag = new Tag(ID, new int[] { TagTechnology.NDEF }, new Bundle[] { ndef }, 1, 0L, service);
		// Robolectric's ShadowBasicTagTechnology.connect() only flags the connection; the tag's
		// side of it is set here, as the real connect() sets it, so Ndef's own write runs.
		tag.setConnectedTechnology(TagTechnology.NDEF);
	}

	/** A tag's message as LocateFragment writes it: the URI record, then the text with its checksum. */
	static NdefMessage message(String host, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The checksum adds every signed byte of the UID and the text, so bytes above 127 count as
		// negative; the last three payload bytes hold its low three 4-bit groups. For "ST001" the
		// UID sums to 361 and the text to 312, giving 673 = 0x2A1, stored as 2, 10, 1.
		int sum = 0;
		for (byte b : ID)
			sum += b;
		for (byte b : bytes)
			sum += b;
		byte[] payload = new byte[3 + bytes.length + 3];
		// A text record's payload begins with a status byte giving the language code's length (2)
		// followed by "en".
		payload[0] = 2;
		payload[1] = 'e';
		payload[2] = 'n';
		System.arraycopy(bytes, 0, payload, 3, bytes.length);
		payload[payload.length - 3] = (byte) (sum >> 8 & 15);
		payload[payload.length - 2] = (byte) (sum >> 4 & 15);
		payload[payload.length - 1] = (byte) (sum & 15);
		byte[] uri = ("\3" + host).getBytes(StandardCharsets.US_ASCII);
		return new NdefMessage(new NdefRecord[] {
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], uri),
				new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload) });
	}

	/** The intent Android hands the app for a tag: NDEF_DISCOVERED with the first record's URI. */
	Intent read(NdefMessage message) {
		// The intent's data is the first record's URI, the value the manifest's intent filters
		// match on.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, message.getRecords()[0].toUri());
		intent.setPackage(context().getPackageName());
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		intent.putExtra(NfcAdapter.EXTRA_ID, ID);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		return intent;
	}

	/** The activity the manifest gives the intent to. */
	String target(Intent intent) {
		return context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	Locate scan(NdefMessage message) {
		Intent intent = read(message);
		assertEquals(Locate.class.getName(), target(intent));
		return Robolectric.buildActivity(Locate.class, intent).setup().get();
	}

	Locate scan(String text) {
		return scan(message(SITE, text));
	}

	static View view(Locate locate, int id) {
		return locate.findViewById(id);
	}

	static boolean shown(Locate locate, int id) {
		return view(locate, id).getVisibility() == View.VISIBLE;
	}

	static Intent started(Locate locate) {
		return shadowOf(locate).getNextStartedActivity();
	}

	static boolean isLauncher(Intent intent) {
		// An intent for the device's home screen, which Locate starts when it finishes with a tag.
		return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME);
	}

	static void type(Locate locate, int id, String text) {
		EditText edit = (EditText) view(locate, id);
		// Focus is given first because the master screen acts on a field losing focus, as the
		// cleared-timeout check relies on.
		edit.requestFocus();
		edit.setText(text);
	}

	String queue() throws Exception {
		return FileUtil.readFromFile(context(), "Transactions.txt");
	}

	@Test
	public void clockingsAreQueuedThenSentOneAtATimeAndARefusedOneStays() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		sph.putValue("phoneID", "PH1");
		sph.commit();
		// The first clocking is refused, so it must stay queued.
		reply("AndroidNFCClock", "Error");
		Locate locate = scan("ST001");
		assertTrue(shown(locate, R.id.InClock) && shown(locate, R.id.OutClockNoPay));
		view(locate, R.id.InClock).performClick();
		waitFor(() -> shadowOf(locate).peekNextStartedActivity() != null);
		assertTrue(isLauncher(started(locate)));
		// A queued entry starts with its method name and "%%%".
		assertTrue(queue().contains("AndroidNFCClock%%%"));
		assertEquals(1, queue().split("@@@").length);

		// Deleting the reply file ends the refusals, so the next clocking succeeds.
		new java.io.File(data, "AndroidNFCClock.txt").delete();
		Locate again = scan("ST001");
		view(again, R.id.OutClockNoPay).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(isLauncher(started(again)));
		assertEquals("", queue());
		List<String> calls = calls();
		// Three calls: the refused In, the same In resent from the queue ahead of the new
		// clocking, then the Departed clocking, after which the queue is empty.
		assertEquals(3, calls.size());
		assertTrue(calls.get(0).matches("AndroidNFCClock wandtime=\\S+ \\S+ wandID=PH1 buttonID=ST001 direction=In nProject=1"));
		assertEquals(calls.get(0), calls.get(1));
		assertTrue(calls.get(2).matches("AndroidNFCClock wandtime=.* wandID=PH1 buttonID=ST001 direction=Departed nProject=1"));
	}

	@Test
	public void cancelForgetsTheTagAndCareOpensHomeForTheTagLogin() throws Exception {
		Locate locate = scan("ST001");
		view(locate, R.id.ClockCancel).performClick();
		assertTrue(isLauncher(started(locate)));
		assertEquals("No tag remembered", Locate.TagData);

		HomeFragment.userName = "";
		// Users with the tag each is online on; Carer holds ST001 and is second, hence user index
		// 1 after Home's refresh.
		reply("W8NFCUsersByArea", "<USERS><USER NAME=\"Ann\" PASSWORD=\"0\" ID=\"1\" SETID=\"1\" DID=\"1\" Online=\"ST002\"/>"
				+ "<USER NAME=\"Carer\" PASSWORD=\"0\" ID=\"2\" SETID=\"1\" DID=\"2\" Online=\"ST001\"/><SET ID=\"1\"/></USERS>");
		Locate again = scan("ST001");
		view(again, R.id.ClockCare).performClick();
		Intent intent = started(again);
		assertEquals(Home.class.getName(), intent.getComponent().getClassName());
		// The tag is kept for Home, which logs in the user whose tag it is.
		assertEquals("ST001", Locate.TagData);
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
		home.findViewById(R.id.BtnRefresh).performClick();
		waitFor(() -> "Carer".equals(HomeFragment.userName));
		assertEquals(1, HomeFragment.userIndex);
	}

	@Test
	public void myRotaFindsTheTagsOwnerAndOpensRotaOnTheirRowsForTheWeek() throws Exception {
		reply("AndroidUsersNFC", rows(new String[] { "Bob", "x", "E8", "ST002" }, new String[] { "Ann", "x", "E7", "ST001" }));
		// Staff rows carry the ID in column 1 and the tag in column 7, so Ann with tag ST001 gets
		// ID 11 in the rota call.
		reply("WindowsCEStaffData", rows(new String[] { "Bob", "12", "", "", "", "", "", "ST002" },
				new String[] { "Ann", "11", "", "", "", "", "", "ST001" }));
		reply("WindowsCERotaFromTo", rows(new String[] { "Mon", "08:00", "14:00" }));
		Locate locate = scan("ST001");
		view(locate, R.id.ClockRota).performClick();
		waitFor(() -> shadowOf(locate).peekNextStartedActivity() != null);
		Intent intent = started(locate);
		assertEquals(Rota.class.getName(), intent.getComponent().getClassName());
		assertEquals("Ann", intent.getStringExtra("user"));
		Rota rota = Robolectric.buildActivity(Rota.class, intent).setup().get();
		ViewGroup table = (ViewGroup) rota.findViewById(R.id.TableLayoutRota);
		waitFor(() -> table.getChildCount() == 3);
		assertEquals("08:00", ((TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(2)).getText().toString());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The rota is requested from today to seven days later, each as yyyy-MM-dd.
		Date now = new Date();
		assertEquals("WindowsCERotaFromTo nID=11 from=" + day.format(now) + " to="
				+ day.format(new Date(now.getTime() + 7 * 86400000L)) + " nProject=1", calls().get(2));
	}

	@Test
	public void masterTagSetsUpTheDeviceAndShowsTheSettingsAgain() throws Exception {
		Locate locate = scan("MASTER");
		assertTrue(shown(locate, R.id.IPAddressText) && shown(locate, R.id.cbHandheld) && !shown(locate, R.id.InClock));
		// The address of the local service, so settings saved from this screen point the app at
		// it.
		String address = "localhost:" + service.port();
		type(locate, R.id.IPAddressText, address);
		type(locate, R.id.ProductText, "7");
		type(locate, R.id.HandheldText, "PH9");
		type(locate, R.id.TimeOutText, "45");
		view(locate, R.id.cbHandheld).performClick();
		view(locate, R.id.LeaveMasterMode).performClick();
		assertTrue(isLauncher(started(locate)));
		assertEquals(0, Locate.nMode);

		Locate again = scan("MASTER");
		assertEquals(address, ((EditText) view(again, R.id.IPAddressText)).getText().toString());
		assertEquals("7", ((EditText) view(again, R.id.ProductText)).getText().toString());
		assertEquals("PH9", ((EditText) view(again, R.id.HandheldText)).getText().toString());
		assertEquals("45", ((EditText) view(again, R.id.TimeOutText)).getText().toString());
		assertTrue(((CheckBox) view(again, R.id.cbHandheld)).isChecked());
		type(again, R.id.TimeOutText, ""); // cleared, then left: the saved value stays
		// Moving focus off the emptied field puts the saved 45 back.
		view(again, R.id.ProductText).requestFocus();
		assertEquals("45", ((EditText) view(again, R.id.TimeOutText)).getText().toString());
	}

	@Test
	public void afterMasterTheNextTagIsWrittenAndEachWrittenTagReadsBackInItsMode() throws Exception {
		scan("MASTER");
		Locate writer = scan("ST001");
		// A scan following MASTER leaves mode 1, in which the buttons write to the tag just read.
		assertEquals(1, Locate.nMode);
		type(writer, R.id.TagData, "ST042");
		view(writer, R.id.CreateTag).performClick();
		assertEquals("Tag successfully written", ((TextView) view(writer, R.id.showerror)).getText().toString());
		type(writer, R.id.ClientTagData, "C7");
		view(writer, R.id.CreateClientTag).performClick();
		type(writer, R.id.RelativeTagData, "R9");
		view(writer, R.id.CreateRelativeTag).performClick();
		view(writer, R.id.CreateMasterTag).performClick();
		// Four writes in button order: staff, client, relative, master, all to the same tag.
		assertEquals(4, written.size());
		view(writer, R.id.LeaveMasterMode).performClick();

		Locate staff = scan(written.get(0));
		assertEquals("ST042", Locate.TagData);
		assertTrue(shown(staff, R.id.InClock));
		// A client tag is written with a different host, which the manifest routes to Clients
		// rather than Locate.
		assertEquals(message("www.vendor-org.example", "C7"), written.get(1));
		assertEquals(Clients.class.getName(), target(read(written.get(1))));
		scan(written.get(2));
		assertEquals(3, Locate.nMode);
		assertEquals("R9", Locate.RelTagData);
		// Reading the written master tag leaves mode 2.
		scan(written.get(3));
		assertEquals(2, Locate.nMode);
	}

	@Test
	public void relativeTagOffersArriveAndDepartWhichHandOnToHome() {
		// The text after "Relative" becomes the relative's tag, here "R9X".
		Locate locate = scan("RelativeR9X");
		assertEquals("R9X", Locate.RelTagData);
		assertTrue(shown(locate, R.id.RelativeArrive) && shown(locate, R.id.RelativeDepart) && !shown(locate, R.id.InClock));
		view(locate, R.id.RelativeDepart).performClick();
		assertEquals(1, Locate.nRelativeDirection);
		assertEquals(Home.class.getName(), started(locate).getComponent().getClassName());
		view(locate, R.id.RelativeArrive).performClick();
		assertEquals(0, Locate.nRelativeDirection);
		assertEquals(Home.class.getName(), started(locate).getComponent().getClassName());
		// Mode 3 tells Home, when it loads, to handle the relative tag.
		assertEquals(3, Locate.nMode);
	}

	@Test
	public void aTagWhoseChecksumFailsIsInvalidAndOffersNoClocking() {
		byte[] other = ID.clone();
		// Raising one UID byte raises the sum to 674, so the stored groups 2, 10, 1 no longer
		// match and the tag is rejected.
		other[0]++;
		Intent intent = read(message(SITE, "ST001"));
		intent.putExtra(NfcAdapter.EXTRA_TAG, new Tag(other, new int[0], new Bundle[0], 1, 0L, null));
		Locate locate = Robolectric.buildActivity(Locate.class, intent).setup().get();
		assertEquals("Invalid Tag", Locate.TagData);
		assertTrue(shown(locate, R.id.ClockCancel) && !shown(locate, R.id.InClock) && !shown(locate, R.id.CreateTag));
	}
}
