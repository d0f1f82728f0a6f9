/*
 * Static helpers that turn delimited response text into arrays and maps, and build the service
 * URL. Within responses, ";;;" ends rows or records, ":::" separates fields, "@@@" ends blocks,
 * and cells hold "="-prefixed, ";"-separated values that may end in a colour word (Green, Red,
 * Orange or Black). getReturnedRowsEx picks one of two row parsers and records the choice in the
 * AssessmentsModeJudger singleton. Callers can then read that mode instead of checking the shape
 * of the rows. Most parsers log their input or output with Log.i.
 */
package uk.co.garrilin.nfccarelogger.util;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.assessments.AssessmentsModeJudger;

public class StringUtil {
	
	
	/**
	 * Makes two passes. The first counts rows and takes the column count from the first row alone.
	 * The second fills a fixed-width array, so longer rows lose extra fields and shorter ones keep
	 * nulls. Text after the last ";;;" is ignored, e.g. "a:::b;;;c:::d;;;x" gives [[a,b],[c,d]].
	 */
	public static String[][] getReturnedRows(String szResponse) 
	{
	    int nStart = 0;
	    int nPos;
	    int nCnt = 0;
	    // Starts at 1 because n separators in the first row mean n+1 columns.
	    int nCnt1 = 1;	    
	    Log.i("log", "szResponse:" + szResponse);
	    while((nPos = szResponse.indexOf(";;;", nStart)) != -1)
	    {
	    	String szRow = szResponse.substring(nStart, nPos);
	        //we check one row only
	        if(nCnt == 0)
	        {
	            int nStart1 = 0;
	            int nPos1;
	            while((nPos1 = szRow.indexOf(":::", nStart1)) != -1)
	            {
	            	nStart1 = nPos1 + 3;
	                nCnt1++;                
	            }
	        }
	        
	        nStart = nPos + 3;
	        nCnt++;
	    }	    
	    
	    String[][] szRows = new String[nCnt][];
	    
	    nStart = 0;
	    nCnt = 0;
	    

	    while((nPos = szResponse.indexOf(";;;", nStart)) != -1)
	    {
	    	String szRow = szResponse.substring(nStart, nPos);	        
	    	int nStart1 = 0;
	        int nPos1;
	        int nCnt2 = 0;
	        String[] szCols = new String[nCnt1];
	        while((nPos1 = szRow.indexOf(":::", nStart1)) != -1)
	        {
	        	String szCol = szRow.substring(nStart1, nPos1);
	            if(nCnt2 < szCols.length)
	            	szCols[nCnt2] = szCol;
	            nStart1 = nPos1 + 3;
	            nCnt2++;	            
	        }
	        
	        //add the last field
	        String szCol2 = szRow.substring(nStart1, szRow.length());
	        
	        if(nCnt2 < szCols.length)
	        	szCols[nCnt2] = szCol2;          
	        if(nCnt < szRows.length)
	        	szRows[nCnt] = szCols;            
	        nStart = nPos + 3;
	        nCnt++;	        
	    }
	    for(int i = 0; i < szRows.length; i ++)
	    {
	    	Log.i("log", "outter:" + szRows[i].toString());
	    	for(int j = 0; j < szRows[i].length; j ++)
	    		Log.i("log", "inner:" + szRows[i][j]);
	    }
	    return szRows;
	}
	
	
	public static String[][] getReturnedRowsEx(String szResponse)
	{
		// A ";;" right after the first ';' means the text starts with a ";;;" row terminator,
		// which selects the fixed-width parser. Otherwise rows are split freely and may differ in
		// length. Returns null when there is no ';' at all.
		int iFirst = szResponse.indexOf(";");
		if(iFirst != -1)
		{
			char ch = szResponse.charAt(iFirst + 1);
			if(ch == ';')
			{
				AssessmentsModeJudger.getInstance().setIsSingle(false);
				return getReturnedRows(szResponse);
			}
			else
			{
				AssessmentsModeJudger.getInstance().setIsSingle(true);
				// String.split drops trailing empty pieces, so a closing ";;;" adds no empty row
				// here.
				String[] tabs = szResponse.split(";;;");
				int lengTabs = tabs.length;
				String[][] result = new String[lengTabs][];
				for(int i = 0; i < tabs.length; i++)
				{
					String[] cell = tabs[i].split(":::");
					result[i] = new String[cell.length];
					for(int j = 0; j < cell.length; j++)
					{
						result[i][j] = cell[j];
					}
				}
				
				 for(int i = 0; i < result.length; i ++)
			    {
				    Log.i("log", "outter:" + result[i].toString());
			    	for(int j = 0; j < result[i].length; j ++)
			    		Log.i("log", "inner:" + result[i][j]);
			    }
				return result;
			}
		}
		else
			return null;
	}
	
	/**
	 * Record lines containing "*" open a new map keyed by "time" and "index". Later ME and
	 * Behaviour lines, from any response string, are merged into the most recently opened map.
	 */
	public static ArrayList<HashMap<String, String>> getReturnedRecords(ArrayList<String> response)
	{
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String,String>>();
		
		for(int j = 0; j < response.size(); j++)
		{
			Log.i("records", "string index:" + j);
			String string = response.get(j);
			if(string != null)
			{
				Log.i("records", "response:" + string);
				String[] records = string.split(";;;");
				for(int i = 0; i < records.length; i++)
				{
					Log.i("records", "records indext:" + i);
					Log.i("records", "records:" + records[i]);
					String[] items = records[i].split(":::");
					
					if(records[i].contains("*"))
					{
						HashMap<String, String> record = new HashMap<String, String>();
						// Keeps the last five characters of the first field. "index" is the
						// position of the source string in the list.
						record.put("time", items[0].substring(items[0].length() - 5));
						record.put("index", String.valueOf(j));
						results.add(record);
					}
					else
					{
						int index = results.size() - 1;
						
						// Lines with fewer than three fields, or seen before any "*" line, are
						// skipped.
						if(items.length > 2 && index != -1)
						{
							if(items[1].equals("ME"))
							{
								results.get(index).put("me", items[1]);

								int nPos1 = items[2].lastIndexOf(" ");
								int end = items[2].length();
								if(nPos1 != - 1)
								{
									String szSector = items[2].substring(nPos1+1, end);
									// Strips a trailing colour word, e.g. "12 Green" becomes "12";
									// "12" alone, with no space, is stored as is.
									if(szSector.equals("Green") || szSector.equals("Red") || szSector.equals("Orange") || szSector.equals("Black"))
									{
										items[2] = items[2].substring(0, nPos1);
									}
								}
								results.get(index).put("score", items[2]);
							}
							
							if(items[1].equals("Behaviour"))
								results.get(index).put("behaviour", items[2]);
						}
					}
				}
			}
		}
		
		for(int i = 0; i < results.size(); i++)
		{
			Log.i("records", "index:" + results.get(i).get("index"));
			Log.i("records", "time:" + results.get(i).get("time"));
			Log.i("records", "score:" + results.get(i).get("score"));
			Log.i("records", "behaviour:" + results.get(i).get("behaviour"));
			Log.i("records", "me:" + results.get(i).get("me"));
		}
		
		return results;
	}
	
	
	/**
	 * Returns the text between the first and second ";;;", e.g. "H;;;body;;;T" gives "body". With
	 * fewer than two markers the input is returned unchanged. Blank input throws.
	 */
	public static String removeHeadAndTail(String string)
	{
		if(string == null || string.trim().equals(""))
			throw new IllegalArgumentException("The parameter String should be not null!");
		
		String returnString = string;
		int nPos = string.indexOf(";;;", 0);
		if(nPos != -1)
		{
			int nPosEnd = string.indexOf(";;;", nPos+3);
			if(nPosEnd != -1)
			{
				returnString = string.substring(nPos + 3, nPosEnd);
			}
		}
		return returnString;
	}
	
	/**
	 * Returns every segment between consecutive ";;;" markers, so "H;;;a;;;b;;;T" gives [a,b]. The
	 * head and tail are dropped, and fewer than two markers give an empty array. The first loop
	 * only sizes the array.
	 */
	public static String[] removeHeadAndTailDetail(String string)
	{
		if(string == null || string.trim().equals(""))
			throw new IllegalArgumentException("The parameter String should be not null!");
		
		int nPos = string.indexOf(";;;", 0);
		int nCnt = 0;
		while(nPos != -1)
		{
			int nPosEnd  = string.indexOf(";;;", nPos + 3);
			if(nPosEnd != -1)
			{
				nCnt ++;
			}
			nPos = nPosEnd;
		}
		String[] returnString = new String[nCnt];
		
		int nPos1 = string.indexOf(";;;", 0);
		int nCnt1 = 0;
		while(nPos1 != -1)
		{
			int nPosEnd1  = string.indexOf(";;;", nPos1 + 3);
			if(nPosEnd1 != -1)
			{
				returnString[nCnt1] = string.substring(nPos1 + 3, nPosEnd1);
				nCnt1 ++;
			}
			nPos1 = nPosEnd1;
		}
		
		return returnString;
	}
	
	public static String getUrl(Context context) {
		String url = context.getResources().getText(R.string.URL).toString();

		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		String saveUrl = sph
				.getValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS);

		if (saveUrl == null || saveUrl.trim().equals(""))
			return url;
		else {
			StringBuffer sb = new StringBuffer();
			sb.append("http://");
			sb.append(saveUrl);
			sb.append("/gpsservice/service1.asmx");
			return sb.toString();
		}
	}
	
	/**
	 * Takes everything after the first "=", or the whole string if there is none, and splits it on
	 * ';'. The last value loses its final two characters. For example, "S=Mood 4 Red;Sleep 2
	 * GreenXY" gives [Mood 4, Sleep 2].
	 */
	public static String[] parserCell(String szCell)
	{
		int iEqual = szCell.indexOf("=");
		String szSub = szCell.substring(iEqual + 1);
		String[] result = szSub.split(";");
		int length = result.length;
		result[length - 1] = result[length - 1].substring(0, result[length - 1].length() - 2);
		for(int i = 0; i < length; i ++)
		{
			int nPos1 = result[i].lastIndexOf(" ");
			int end = result[i].length();			
			if(nPos1 != - 1)
			{
				String szSector = result[i].substring(nPos1+1, end);
				if(szSector.equals("Green") || szSector.equals("Red") || szSector.equals("Orange") || szSector.equals("Black"))
				{
					String szSector2 = result[i].substring(0, nPos1);
					int nPos2 = szSector2.lastIndexOf(" ");
					// A colour is stripped only if another space precedes it, so "4 Red" stays
					// whole.
					if(nPos2 != -1)
					{
						result[i] = result[i].substring(0, nPos1);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Parses like parserCell but returns only each value's colour word, or "" if it has none. Here
	 * no second space is required, so "4 Red" yields "Red".
	 */
	public static String[] parserCellColour(String szCell)
	{
		int iEqual = szCell.indexOf("=");
		String szSub = szCell.substring(iEqual + 1);
		String[] result = szSub.split(";");
		String[] colour = new String[result.length];
		int length = result.length;
		result[length - 1] = result[length - 1].substring(0, result[length - 1].length() - 2);
		for(int i = 0; i < length; i ++)
		{
			colour[i] = "";
			int nPos1 = result[i].lastIndexOf(" ");
			int end = result[i].length();			
			if(nPos1 != - 1)
			{
				String szSector = result[i].substring(nPos1+1, end);
				if(szSector.equals("Green") || szSector.equals("Red") || szSector.equals("Orange") || szSector.equals("Black"))
				{
					colour[i] = szSector;
				}
			}
		}
		return colour;
	}	

	
	/**
	 * Scans back over trailing digits, '+' and '-'. It splits around the first other character,
	 * which itself is dropped, e.g. "Mood 4" gives [Mood, 4]. If every character is a digit or
	 * sign, both entries stay null.
	 */
	public static String[] parserEachCell(String szEachCell)
	{
		String[] result = new String[2];
		int length = szEachCell.length();
		for(int i = length - 1; i >= 0; i--)
		{
			char ch = szEachCell.charAt(i);
			if(ch == '+' || ch == '-' || Character.isDigit(ch))
				continue;
			else
			{
				result[0] = szEachCell.substring(0, i);
				result[1] = szEachCell.substring(i + 1);
				return result;
			}
		}
		return result;
	}
	
	public static String[] getReturnedBlocks(String szResponse) 
	{
	    int nStart = 0;
	    int nPos;
	    int nCnt = 0;	    
	    Log.i("log", "szResponse:" + szResponse);
	    while((nPos = szResponse.indexOf("@@@", nStart)) != -1)
	    {
	        nStart = nPos + 3;
	        nCnt++;
	    }	    
	    
	    String[] szRows = new String[nCnt];
	    
	    nStart = 0;
	    nCnt = 0;
	    
	    while((nPos = szResponse.indexOf("@@@", nStart)) != -1)
	    {
	    	String szRow = szResponse.substring(nStart, nPos);
	        if(nCnt < szRows.length)
	        	szRows[nCnt] = szRow;            
	        nStart = nPos + 3;
	        nCnt++;	        
	    }
	    return szRows;
	}
	
}
