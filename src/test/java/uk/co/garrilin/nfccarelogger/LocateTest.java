package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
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

	static final byte[] ID = { 4, 17, 34, 51, 68, 85, 102 };
	static final String SITE = "www.vendor-site.example";

	/** What the tag's NFC service was asked to write: the tag is a device, played here by a proxy. */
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
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
		tag = new Tag(ID, new int[] { TagTechnology.NDEF }, new Bundle[] { ndef }, 1, 0L, service);
	}

	/** A tag's message as LocateFragment writes it: the URI record, then the text with its checksum. */
	static NdefMessage message(String host, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int sum = 0;
		for (byte b : ID)
			sum += b;
		for (byte b : bytes)
			sum += b;
		byte[] payload = new byte[3 + bytes.length + 3];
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

	/** Reads the message as Android hands a tag to the app: NDEF_DISCOVERED to the manifest's Locate. */
	Locate scan(NdefMessage message) {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("http://" + SITE));
		intent.setPackage(context().getPackageName());
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		intent.putExtra(NfcAdapter.EXTRA_ID, ID);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		String name = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(Locate.class.getName(), name);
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
		return Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME);
	}

	String queue() throws Exception {
		return FileUtil.readFromFile(context(), "Transactions.txt");
	}

	@Test
	public void clockingsAreQueuedThenSentOneAtATimeAndARefusedOneStays() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		sph.putValue("phoneID", "PH1");
		sph.commit();
		reply("AndroidNFCClock", "Error");
		Locate locate = scan("ST001");
		assertTrue(shown(locate, R.id.InClock) && shown(locate, R.id.OutClockNoPay));
		view(locate, R.id.InClock).performClick();
		waitFor(() -> shadowOf(locate).peekNextStartedActivity() != null);
		assertTrue(isLauncher(started(locate)));
		assertTrue(queue().contains("AndroidNFCClock%%%"));
		assertEquals(1, queue().split("@@@").length);

		new java.io.File(data, "AndroidNFCClock.txt").delete();
		Locate again = scan("ST001");
		view(again, R.id.OutClockNoPay).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(isLauncher(started(again)));
		assertEquals("", queue());
		List<String> calls = calls();
		assertEquals(3, calls.size());
		assertTrue(calls.get(0).matches("AndroidNFCClock wandtime=\\S+ \\S+ wandID=PH1 buttonID=ST001 direction=In nProject=1"));
		assertEquals(calls.get(0), calls.get(1));
		assertTrue(calls.get(2).matches("AndroidNFCClock wandtime=.* wandID=PH1 buttonID=ST001 direction=Departed nProject=1"));
	}
}
