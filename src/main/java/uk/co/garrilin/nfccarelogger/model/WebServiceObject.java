/*
 * Describes one web-service call: its URL, its method name with "IncludeProject" added to the end,
 * its namespace, and an ordered parameter map that always gets nProject from
 * LocateFragment.m_szProject. parseObjectToString writes the call as a string, and the string
 * constructor reads it back; the method is written stripped so that reading it back adds the
 * suffix only once. getFileName and getFileNameEx build a name from the stripped method and the
 * parameters. Both store it in fileName, so whichever is called first decides the value for later
 * calls.
 */
package uk.co.garrilin.nfccarelogger.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.LocateFragment;

public class WebServiceObject 
{
	private String url;		
	private String method;
	private String nameSpace;		
	private Map <String,Object> parameters;
	private String fileName;

	public WebServiceObject(String url, String method, String nameSpace,
			Map<String, Object> parameters) 
	{
		super();
		this.url = url;
		// For example, "GetX" is stored as "GetXIncludeProject". getStrippedMethod removes the
		// suffix again.
		this.method = method + "IncludeProject";
		this.nameSpace = nameSpace;
		this.parameters = parameters;
		// A map passed in is kept by reference, so the caller's map also gets the nProject entry.
		if(this.parameters == null)  this.parameters = new LinkedHashMap<String,Object>();
		this.parameters.put("nProject", LocateFragment.m_szProject);
	}
	
	/**
	 * Constructor from a serialized WebServiceObject
	 * (format produced by parseObjectToString)
	 * @param In
	 */
	public WebServiceObject( String In)
	{
		// The segments, in order, are url, stripped method, namespace and the parameter list.
		String [] parseArray = In.split("%%%");
		url = parseArray[0]; 
		method =  parseArray[1] + "IncludeProject";
		nameSpace = parseArray[2];
		
		// parseObjectToString writes "&&&" after every pair, so any non-empty parameter list
		// contains it.
		if(parseArray[3] != null && parseArray[3].indexOf("&&&") >-1)
		{
			parameters = new LinkedHashMap<String,Object>();
			String[] paras = parseArray[3].split("&&&");
			
			for(int i = 0;i<paras.length;i++)
			{
				try
				{
					// A pair such as "a###" splits to just "a", so reading index 1 throws. The
					// catch then stores "a" with an empty value. Values come back as Strings.
					parameters.put(paras[i].split("###")[0], paras[i].split("###")[1]);
				}catch(Exception e){
					parameters.put(paras[i].split("###")[0], "");
				}
			}
		}
		
		if(this.parameters == null)  this.parameters = new LinkedHashMap<String,Object>();
		// Any serialized nProject is replaced with the current project, and the key keeps its
		// original position in the LinkedHashMap.
		this.parameters.put("nProject", LocateFragment.m_szProject);

	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStrippedMethod()
	{
		String szReturn;
		// Only the first occurrence counts. For example, "GetXIncludeProject" gives "GetX", and a
		// method without the suffix is returned as it is.
		int nPos = method.indexOf("IncludeProject");
		if(nPos != -1)
		{
			szReturn = method.substring(0, nPos);
		}
		else
		{
			szReturn = method;
		}// if(nPos != -1)
		return szReturn;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
	
	public String getFileName() 
	{
		// Computed once. After that, the cached value, or the one set by setFileName, is returned.
		if(fileName == null)
		{
			if(getParameters() != null && !getParameters().isEmpty())
			{
				StringBuffer sb = new StringBuffer();
				sb.append(getStrippedMethod());
				Iterator<?> it = getParameters().entrySet().iterator();		    	
				while (it.hasNext()) 
				{
				    Map.Entry<String, Object> e = (Map.Entry<String, Object>)it.next();
				    sb.append("_");
				    sb.append(e.getKey().toString());
				    sb.append("_");
				    // For example, method "GetX" with {a=1, nProject=5} gives
				    // "GetX_a_1_nProject_5".
				    sb.append(e.getValue());

				}
				fileName = sb.toString();
			}
			else
			{
				fileName = getStrippedMethod();
			}
		}
		return fileName;
	}
	
	public String getFileNameEx()
	{ 
		if(fileName == null)
		{
			// With nProject alone there are no four segments to drop: the name is the method.
			if(getParameters() != null && getParameters().size() > 1)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(getStrippedMethod());
				Iterator<?> it = getParameters().entrySet().iterator();		    	
				
				while (it.hasNext()) 
				{
				    Map.Entry<String, Object> e = (Map.Entry<String, Object>)it.next();
				    sb.append("_");
				    sb.append(e.getKey().toString());
				    sb.append("_");
				    sb.append(e.getValue());

				}
				// "GetX_a_1_nProject_5" ends as "GetX". A "_" inside a key or value moves the
				// cuts.
				fileName = sb.toString();
				// drop the last four "_"-separated segments
				fileName = fileName.substring(0, fileName.lastIndexOf("_"));
				fileName = fileName.substring(0, fileName.lastIndexOf("_"));
				fileName = fileName.substring(0, fileName.lastIndexOf("_"));
				fileName = fileName.substring(0, fileName.lastIndexOf("_"));
			}
			else
			{
				fileName = getStrippedMethod();
			}
		}
		return fileName;
	}

	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}
	
	/**
	 * Serializes this object as url%%%method%%%namespace%%%key###value&&&...
	 * @return the serialized form
	 */
	public String parseObjectToString()
	{
		// The method is written without its suffix, because the string constructor adds
		// "IncludeProject" back.
		StringBuffer sb = new StringBuffer();
		sb.append(url);
		sb.append("%%%");
		sb.append(getStrippedMethod());
		sb.append("%%%");
		sb.append(nameSpace);
		sb.append("%%%");
		
		if(getParameters() != null && !getParameters().isEmpty())
		{
			Iterator<?> it = getParameters().entrySet().iterator();		    	
			while (it.hasNext()) 
			{
			    Map.Entry<String, Object> e = (Map.Entry<String, Object>)it.next();
			    sb.append(e.getKey().toString());
			    sb.append("###");
			    sb.append(e.getValue());
			    // The last pair also ends in "&&&". String.split drops the trailing empty piece
			    // when the string is read back.
			    sb.append("&&&");
			}
		}
		return sb.toString();
	}
}
