/*
 * Round-trips a fixed pair through ASE, printing a line when decrypting the cipher string gives
 * the user string and when encrypting the user string gives the cipher string, both compared
 * ignoring case.
 */
package uk.co.garrilin.nfccarelogger.util;

public class ASETest {

	public static void main(String[] args) throws Exception {
	String szStr="C60E5AF80BA42C6916711131728AF86EC891E3AEB7B5D5E55E06C10A6660DDFE50AF1599FBBF90332D7A6792E480C269";
	String usr="Administrator:::0;;;xxxx:::0;;;vvv:::775;;;";
		if (usr.equalsIgnoreCase(ASE.decrypt(szStr)))
			System.out.println("decrypt success");
		
		if (szStr.equalsIgnoreCase(ASE.encrypt(usr)))
			System.out.println("encrypt success");
	}
	
}
