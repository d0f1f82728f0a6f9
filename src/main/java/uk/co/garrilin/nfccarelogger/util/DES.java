package uk.co.garrilin.nfccarelogger.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of stored passwords and relatives' tags.
 */
public class DES {

	private static final String KEY = "KEY_HERE";

	public static byte[] desEncrypt(String data, String key) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes("utf-8"))));
		return cipher.doFinal(data.getBytes("utf-8"));
	}

	/**
	 * Base64 of desEncrypt with the app's key; the text ends in the line break that Base64.DEFAULT
	 * adds, which callers drop before comparing.
	 */
	public static String encrypt(String data) {
		try {
			return Base64.encodeToString(desEncrypt(data, KEY), Base64.DEFAULT);
		} catch (Exception e) {
			return "";
		}
	}
}
