/*
 * Wraps an NDEF record that carries a URI. isUri accepts well-known records of type RTD_URI and
 * absolute-URI records, parse turns one into a Uri with NdefRecord.toUri, and getView shows that
 * Uri as text in the tag_text layout.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

/**
 * An NDEF URI record. Screens tell it from a text record by its text, "URIRECORD".
 */
public class UriRecord implements ParsedNdefRecord {

	private final Uri mUri;

	private UriRecord(Uri uri) {
		mUri = uri;
	}

	@Override
	public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
		TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
		// String.valueOf prints "null" rather than failing when toUri gave no Uri.
		text.setText(String.valueOf(mUri));
		return text;
	}

	public String getText() {
		return "URIRECORD";
	}

	public static boolean isUri(NdefRecord record) {
		return (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI))
				|| record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI;
	}

	public static UriRecord parse(NdefRecord record) {
		return new UriRecord(record.toUri());
	}
}
