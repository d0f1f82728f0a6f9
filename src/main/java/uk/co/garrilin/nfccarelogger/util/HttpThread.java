/*
 * Runs SOAP calls on a background thread and reports each result to a Handler as Message bundles.
 * doStart stores the request list and starts the thread. run calls callWebService for each request
 * and posts what=1 with the response, keyed by the method's stripped name. If a GarriLinException
 * stops the loop it posts what=2 with its message, and it then posts what=3. Depending on the
 * online and send flags, a call appends the request to a local transactions file, returns a cached
 * response file, or sends the request with ksoap2, decrypts the reply and caches it. All calls on
 * one instance share a single retry counter.
 */
package uk.co.garrilin.nfccarelogger.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import uk.co.garrilin.nfccarelogger.GarriLinException;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;

public class HttpThread extends Thread
{
    private List<WebServiceObject> webServiceObjects;
    private Handler handle = null;
    private boolean bOnline = false;
    private boolean bSend = false;
    /**
     * Offline saves are appended to "Transactions.txt", separated by "@@@" through FileUtil's
     * append mode.
     */
    private static final String TRANSACTIONS_FILE = "Transactions";
    private static final String FILE_SUFFIX = ".txt";
    private int retryTimes =0;
    /**
     * retryTimes starts at 0 and is never reset, so the first failing request gets up to 6
     * attempts, and later requests in the same list only get whatever retries remain.
     */
    private static int RETRY_TIMES = 5;
    private Context context;
    
    /**
     * bSend marks requests as saves. Offline with bSend queues them locally, offline without it
     * reads cached data, and online sends them.
     */
    public HttpThread(Handler handler,Context context,boolean onLine,boolean bSend)
    {    	
    	if (null == handler)
    	{
    		throw new IllegalArgumentException("The handler should be not null.");
    	}
    	
    	handle = handler;
    	this.context=context;
    	this.bOnline = onLine;
    	this.bSend = bSend;
    	// Turns off HTTP keep-alive for the whole process, not just this thread.
    	System.setProperty("http.keepAlive", "false");    	
    }
    
    public HttpThread(Handler handler,Context context,boolean onLine){
    	this(handler,context,onLine,false);
    }
    
    /**
     * A null or empty list returns without starting, so the handler then receives no message at
     * all.
     */
    public void doStart(List<WebServiceObject> webServiceObjects)
    {
    	if (null == webServiceObjects || webServiceObjects.size() == 0)
    	{
    		return;
    	}
    	this.webServiceObjects = webServiceObjects;
    	this.start();
    }
    
    @Override
    public void run()
    {
    	// Has no effect here because no Runnable was passed to the Thread constructor.
    	super.run();
    	try
    	{
    		for (int i = 0; i < webServiceObjects.size(); i++)
        	{
        		String respone = callWebService(webServiceObjects.get(i));
        		// Both branches post what=1 under the same key, so receivers tell failure apart by
        		// the "Error" value itself.
        		if(respone.equals("Error"))
        		{
        			Message message = handle.obtainMessage();
					Bundle bundle = new Bundle();
        			message.what = 1;
        			bundle.putString(webServiceObjects.get(i).getStrippedMethod(), respone);
        			message.setData(bundle);
        			handle.sendMessage(message);
        		}
        		else
        		{
					Message message = handle.obtainMessage();
					Bundle bundle = new Bundle();
        			message.what = 1;
        			bundle.putString(webServiceObjects.get(i).getStrippedMethod(), respone);
        			
        			if("AndroidEvalItemsOpts".equals(webServiceObjects.get(i).getStrippedMethod()))
        				bundle.putString("nOptID",  webServiceObjects.get(i).getParameters().get("nOptID").toString());
        			message.setData(bundle);
        			handle.sendMessage(message);
        		}
			}
    	}
    	catch (GarriLinException ex)
    	{
    		// The exception ends the loop, so any remaining requests in the list are skipped.
    		Message message = handle.obtainMessage();
			Bundle bundle = new Bundle();
			message.what = 2;
			bundle.putString("error", ex.getMessage());
			message.setData(bundle);
			handle.sendMessage(message);
    	}
    		// Posted after both success and GarriLinException, so a failure reaches the handler as
    		// 2 followed by 3.
    		Message message = handle.obtainMessage();
			Bundle bundle = new Bundle();
			message.what = 3;
			bundle.putString("Success", "true");
			message.setData(bundle);
			handle.sendMessage(message);			   	
    }

    /**
     * Calls the web service, or stores/loads the data locally when offline.
     * 
     * @param wso
     * @return the decrypted response, "OK" when stored offline, or "Error"
     * @throws GarriLinException
     */
    public  String callWebService(WebServiceObject wso) throws GarriLinException
    {
    	//Save Transactions Data
    	if (!bOnline && bSend)
    	{
    		// Queues the serialized request and returns "OK" without touching the network.
    		FileUtil.writeToFile(context, TRANSACTIONS_FILE+FILE_SUFFIX, wso.parseObjectToString(),true);
    		return "OK";
    	}
    	else if (!bOnline && !bSend) // Load local data when offline
    	{
    		String fileName = wso.getFileName();
    		// FileUtil returns "Error" when no cached file exists yet.
    		return FileUtil.readFromFile(context, fileName+FILE_SUFFIX);
    	}
    	
    	// Inside has internet connection, normal process
    	String url = wso.getUrl();
    	// replace the host with the saved web service address
    	int nPos1 = url.indexOf("http://");
    	if(nPos1!=-1){
    		int nPos2 = url.indexOf("/",nPos1+7);
    		if(nPos2!=-1){    			
    			String szOld = url.substring(nPos1+7,nPos2);
    			SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
    			String saveUrl = sph.getValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS);
    			if(saveUrl!=null && !saveUrl.trim().equals(""))
    				url = url.replaceAll(szOld, saveUrl);
    			// Storing the rewritten URL on wso means retries and later calls reuse it.
    			wso.setUrl(url);
    		}
    	}    	  	
    	// The SOAP action is namespace followed by method name, and dotNet is set to match a .NET
    	// style service.
    	String SOAP_ACTION = wso.getNameSpace() + wso.getMethod();
    	String responseString = "";
        SoapObject request = new SoapObject(wso.getNameSpace(), wso.getMethod());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        if (null != wso.getParameters() && !wso.getParameters().isEmpty())
        {
        	Set<?> parametSet = wso.getParameters().entrySet();
        	for (Iterator<?> it = parametSet.iterator(); it.hasNext();)
        	{
        		// Unchecked cast: parameter keys are expected to be Strings.
        		Map.Entry<String, Object> e = (Map.Entry<String, Object>) it.next();
        		request.addProperty(e.getKey().toString(), e.getValue());
        	}
        }
        
        envelope.bodyOut = request;
        HttpTransportSE androidHttpTrandsport   = new HttpTransportSE(wso.getUrl());
        androidHttpTrandsport.debug = true;
        try
        {
        	androidHttpTrandsport.call(SOAP_ACTION, envelope);        	
           
            Object temp = envelope.getResponse();
            if (null == temp)
            {
                // A null response returns "" and nothing is cached.
                return responseString;
            }
            responseString = temp.toString();
            responseString = StringUtil.removeHeadAndTail(responseString);
            	
            // A server-side "Error" is passed back without decryption or caching.
            if (responseString.equals("Error"))
            	return responseString;
            
            try{
            	// A reply that fails to decrypt returns "Error" at once and is not retried.
            	responseString=ASE.decrypt(responseString);
            }catch(Exception ex){
            	return "Error";
            }
            if(context!=null){
            	
            	// Only read requests are cached. For "AndroidRAItemsIncludeProject" the newlines
            	// become ",," in both the cached file and the returned value.
            	if(!bSend){
            		if(wso.getMethod().equals("AndroidRAItemsIncludeProject")){
            			responseString=responseString.replaceAll("\n", ",,");
            		}
            		// Overwrites the cache file that the offline branch above reads.
            		FileUtil.writeToFile(context, wso.getFileName()+FILE_SUFFIX, responseString);
            	}
            }
        }
        catch(Exception ex)
        {
           // Any exception inside the try is retried, including network, parsing and
           // GarriLinException from the cache write.
           if (retryTimes >=RETRY_TIMES)
            {
                throw new GarriLinException(ex);       
            }            
            Log.d("connect to wb times:"+(retryTimes + 1), String.valueOf(ex.getLocalizedMessage()));
            retryTimes++;
            // Retries by recursion with the same wso, so the host rewrite above runs again on the
            // already stored URL.
            responseString = callWebService(wso);
        }
        return responseString;
     }
    

    /**
     * Like callWebService, but keeps the saved URL, uses the extended file
     * name and appends the response to the local file.
     * 
     * @param wso
     * @return the decrypted response, "OK" when stored offline, or "Error"
     * @throws GarriLinException
     */
    public  String callWebServiceEx(WebServiceObject wso) throws GarriLinException{
    	//Save Transactions Data
    	if (!bOnline && bSend)
    	{
    		// Same offline behaviour as callWebService, except reads use getFileNameEx.
    		FileUtil.writeToFile(context, TRANSACTIONS_FILE+FILE_SUFFIX, wso.parseObjectToString(),true);
    		return "OK";
    	}
    	else if (!bOnline && !bSend) // Load local data when offline
    	{
    		String fileName = wso.getFileNameEx();
    		return FileUtil.readFromFile(context, fileName+FILE_SUFFIX);
    	}
    	    	
    	// Unlike callWebService, the URL is used as given, without the saved-address rewrite.
    	String SOAP_ACTION = wso.getNameSpace() + wso.getMethod();
    	String responseString = "";
        SoapObject request = new SoapObject(wso.getNameSpace(), wso.getMethod());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        if (null != wso.getParameters() && !wso.getParameters().isEmpty())
        {
        	Set<?> parametSet = wso.getParameters().entrySet();
        	for (Iterator<?> it = parametSet.iterator(); it.hasNext();)
        	{
        		Map.Entry<String, Object> e = (Map.Entry<String, Object>) it.next();
        		request.addProperty(e.getKey().toString(), e.getValue());
        	}
        }
        
        envelope.bodyOut = request;
        HttpTransportSE androidHttpTrandsport   = new HttpTransportSE(wso.getUrl());
        androidHttpTrandsport.debug = true;
        try
        {        	
            androidHttpTrandsport.call(SOAP_ACTION, envelope);
            Object temp = envelope.getResponse();
            if (null == temp)
            {
                return responseString;
            }
            responseString = temp.toString();
            responseString = StringUtil.removeHeadAndTail(responseString);
            if (responseString.equals("Error"))
            	return responseString;
            try{
            	responseString=ASE.decrypt(responseString);
            }catch(Exception ex){
            	return "Error";
            }
            if(context!=null){
            	if(!bSend){
            		if(wso.getMethod().equals("AndroidRAItemsIncludeProject"))
            			responseString=responseString.replaceAll("\n", ",,");
            		// Appends to the cached file with "@@@" between responses instead of
            		// overwriting it.
            		FileUtil.writeToFile(context, wso.getFileNameEx()+FILE_SUFFIX, responseString,true);
            	}
            }
            
        }
        catch(Exception ex)
        {
           if (retryTimes >=RETRY_TIMES)
            {
                throw new GarriLinException(ex);       
            }            
            Log.d("connect to wb times:"+(retryTimes + 1), String.valueOf(ex.getLocalizedMessage()));
            retryTimes++;
            // Shares retryTimes with callWebService, so retries used there reduce the ones left
            // here.
            responseString = callWebServiceEx(wso);
        }
        return responseString;
     }
}
