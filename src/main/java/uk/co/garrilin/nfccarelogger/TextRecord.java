/*
 * Turns an NDEF text record into a TextRecord and checks it against a three-byte checksum at the
 * end of the payload, computed from the tag ID and the text. parse puts "Invalid Tag" in place of
 * the text when the layout is too short or the checksum does not match. isText screens records by
 * type before parsing, and getView shows the stored text.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class TextRecord implements ParsedNdefRecord {
	
    private final String mText;
    private final String mLanguageCode;
    
    private TextRecord(String languageCode, String text) {
        mLanguageCode = languageCode;
        mText = text;
    }
    
 
	@Override
	public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);        
        text.setText(mText);     
        return text;
    }
	
    public String getText() {
        return mText;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }
    
    /**
     * Sums the signed bytes of the tag ID and of the text, using the platform default charset. It
     * then splits the sum into its low three hex digits. For example, a sum of 700 (0x2BC) gives
     * low 12, med (700 - 512 - 12) / 16 = 11 and high (700 - 11 - 12) / 256 = 2, which returns {2,
     * 11, 12}.
     */
    private static byte[] CheckSum(String szTag, Tag tag){
    	//check sum is the sum of the tag id bytes and the text bytes,
    	//stored in the last three bytes of the payload
    	byte byText[] = szTag.getBytes();
    	
		byte byID[] = tag.getId();
		int nCheck = 0;
		for (int n = 0; n < byID.length; n++) {
			nCheck += byID[n];
		}
		
		for (int n = 0; n < byText.length; n++) {
			nCheck += byText[n];
		}
			
				
		//Convert nCheck to 3 bytes
		int nCheckLow = nCheck - nCheck / 16 * 16;
		int nCheckMed = (nCheck - nCheck / 256 * 256 - nCheckLow) / 16;
		int nCheckHigh = (nCheck - nCheck / 4096 * 4096 - nCheckMed - nCheckLow) / 256;
		byte byCheck[] = {(byte)nCheckHigh, (byte)nCheckMed, (byte)nCheckLow};
		
		return byCheck;
    }
    
    public static TextRecord parse(NdefRecord record, Tag tag) {
        try {
            byte[] payload = record.getPayload();
            // The status byte's low six bits give the language code length; the check makes sure
            // the status byte, the code and the three checksum bytes all fit.
            if (payload == null || payload.length < 4
                    || (payload[0] & 0077) > payload.length - 4) {
                return new TextRecord("", "Invalid Tag");
            }

            // Bit 7 of the status byte chooses UTF-16 over UTF-8.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            // The text runs from after the language code up to, but not including, the last three
            // checksum bytes.
            String text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1 - 3, textEncoding);

            // The checksum is rebuilt from the decoded text after re-encoding it, so it matches
            // only if that round trip gives back the original bytes.
            byte byCheck[] = CheckSum(text, tag);
            if((byCheck[0] == payload[payload.length - 3]) && (byCheck[1] == payload[payload.length - 2]) && (byCheck[2] == payload[payload.length - 1])){
            	return new TextRecord(languageCode, text);
            }else{
            	return new TextRecord(languageCode, "Invalid Tag");
            }            
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isText(NdefRecord record, Tag tag) {
        try {
            byte [] bytesType = record.getType();

            // Only the first type byte is checked; the tag and the record's TNF play no part.
            return bytesType.length > 0 && bytesType[0] == 'T';
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
