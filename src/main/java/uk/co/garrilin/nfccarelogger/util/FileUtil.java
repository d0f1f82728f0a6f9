package uk.co.garrilin.nfccarelogger.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import uk.co.garrilin.nfccarelogger.GarriLinException;

public class FileUtil {

	/**
	 * Write data to file
	 * 
	 * @param fileName
	 *            The name of file
	 * @param append
	 *            Append to the existing content, separated by "@@@"
	 * @throws GarriLinException
	 */
	public static void writeToFile(Context context, String fileName,
			String content, boolean append) throws GarriLinException {
		if (context == null) {
			throw new IllegalArgumentException(
					"The context should be not null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException(
					"The fileName should be not null");
		}
		OutputStream os = null;
		try {
			if (append)
			{
				String existContent = readFromFile(context,fileName);
				// "Error" is readFromFile's answer for a file not yet written
				if (existContent != null && existContent.trim().length() > 0 && !existContent.equals("Error"))
					content = existContent +"@@@"+ content;
			}
			os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			// write string to file
			os.write(content.getBytes("utf-8"));
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			throw new GarriLinException(e);
		} catch (UnsupportedEncodingException e) {
			throw new GarriLinException(e);
		} catch (IOException e) {
			throw new GarriLinException(e);
		}
	}
	
	// write data to file(overwrite file)
	public static void writeToFile(Context context, String fileName,
			String content) throws GarriLinException {
		writeToFile(context,fileName,content,false);
	}

	/**
	 * Read data from file
	 * 
	 * @param fileName
	 *            The name of file
	 * @return Return a string which contain file content, line breaks
	 *         kept, or "Error" when
	 *         the file can't be found or closed
	 * @throws GarriLinException
	 *             When read file content fail
	 */
	public static String readFromFile(Context context, String fileName) throws GarriLinException {
		if (context == null) {
			throw new IllegalArgumentException(
					"The context should be not null");
		}
		if (fileName == null) {
			throw new IllegalArgumentException(
					"The fileName should be not null");
		}
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		try {
			// open the file
			br = new BufferedReader(new InputStreamReader(context
					.openFileInput(fileName)));
			
			// read the file's text whole, line breaks kept as written
			char[] data = new char[4096];
			int n;
			while ((n = br.read(data)) != -1) {
				sb.append(data, 0, n);
			}
		} catch (FileNotFoundException e) {
			return "Error";		
		} catch (IOException e) {
			throw new GarriLinException(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					return "Error";
				}
			}
		}
		return sb.toString();
	}

}
