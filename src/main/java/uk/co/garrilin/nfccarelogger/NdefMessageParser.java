package uk.co.garrilin.nfccarelogger;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class to parse NdefMessage into ParsedNdefRecord list
 * 
 */
public class NdefMessageParser
{
	/**
	 * Static helpers only; not instantiated.
	 */
	private NdefMessageParser()
	{

	}

	/**
	 * Parse an NdefMessage
	 * 
	 * @param message
	 *            NdefMessage
	 * @return List of ParsedNdefRecord
	 */
	public static List<ParsedNdefRecord> parse(NdefMessage message, Tag tag)
	{
		return getRecords(message.getRecords(), tag);
	}

	/**
	 * The URI test runs first, so a record both tests accept is parsed as a URI. Records matching
	 * neither are dropped, so the result may be shorter than the input or empty.
	 */
	public static List<ParsedNdefRecord> getRecords(NdefRecord[] records, Tag tag)
	{
		List<ParsedNdefRecord> elements = new ArrayList<ParsedNdefRecord>();
		for (final NdefRecord record : records)
		{
			if (UriRecord.isUri(record))
			{
				elements.add(UriRecord.parse(record));
			} else if (TextRecord.isText(record, tag))
			{
				elements.add(TextRecord.parse(record, tag));
			}
		}
		return elements;
	}
}
