/*
 * Sends one API request on an AsyncTask and reports the outcome to a command and a UI delegate.
 * execute builds the query string and, unless told to skip it, takes a process-wide lock keyed by
 * the endpoint URL. The background task re-sends the query as multipart form fields plus any byte
 * payloads, parses an XML or JPEG reply with the parser or stream handler set on this object, then
 * releases the lock.
 */
package com.calsatra.lib.API;

import android.os.AsyncTask;
import android.util.Log;

import com.calsatra.lib.API.parsers.ApiS2Odelegate;
import com.calsatra.lib.API.parsers.ApiXMLparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ApiExec
{
	protected static String TAG = "ApiExec";
	protected static final boolean DEBUG = false;
	
	private int _apiID;
	private String _baseURL;
	private ApiXMLparser _parser;
	private ApiS2Odelegate _stream2object;
	/**
	 * Endpoints with a request in flight, shared by every ApiExec; because the key is the base
	 * URL, operations that share an endpoint (e.g. TARIFF and LIST_TARIFFS) also share one lock.
	 */
	private static Set<String> _lockedTasks = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Read timeout in milliseconds, applied only when the caller did not ask for noTimeOut.
	 */
	private final static int API_TIMEOUT = 15000;

	private static final String HYPHEN = "--";
    private static final String CRLF = "\r\n";
    /**
     * Payloads added here are kept for the life of this object and sent as file parts with each
     * request it starts.
     */
    private Collection<ByteLoad> mByteLoad = new ArrayList<ByteLoad>();
	
	public void setApiID(int id) {_apiID = id;}
	public void setURL(String url) {_baseURL = url;}
	public void setParser(ApiXMLparser parser) {_parser = parser;}
	public void setS2O(ApiS2Odelegate stream2object) {_stream2object = stream2object;}
	public void addByteLoad(ByteLoad byteload) {mByteLoad.add(byteload);}
	
	private class BackgroundTask extends AsyncTask<String,Void,ApiResult>
	{
		private ApiUIdelegate _delegate;
		private ApiXMLparser _parser;
		private ApiPostCommand _command;
		private boolean _shouldLock;
		private boolean mUseTimeOut = true;
		
		public BackgroundTask(ApiUIdelegate delegate, ApiXMLparser parser, ApiPostCommand command, 
				boolean omittingLock, boolean noTimeOut)
		{
			_delegate = delegate;
			_parser = parser;
			_command = command;
			// Stores the inverse flags so that finally removes the lock only when execute actually
			// took it.
			_shouldLock = !omittingLock;
			mUseTimeOut = !noTimeOut;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			try
			{
				if(_delegate != null) _delegate.apiWillEnterBackground(_apiID);
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected ApiResult doInBackground(String... args) 
		{
			ApiResult result = new ApiResult();
			String requestURL = args[0];
			String postString = args[1];
			HttpURLConnection conn = null;
			
			try 
			{
				URL url = new URL(requestURL);
				
				String boundary = Long.toHexString(System.currentTimeMillis());
				String charset = "utf-8";
				
				conn = (HttpURLConnection) url.openConnection();
				
				if(mUseTimeOut) conn.setReadTimeout(API_TIMEOUT);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

				OutputStream output = conn.getOutputStream();
	    	    PrintWriter writer = new PrintWriter(new OutputStreamWriter(output), true);
	    	    
				// the query string is re-sent as multipart form fields
				String [] paramsSplit = postString.split("&");
				
				// String.split drops trailing empty pieces, so the '&' that ends every formURL
				// result adds no empty field: 'action=send&username=bob&' yields two parts.
				for(String paramSegment : paramsSplit)
				{
					String [] paramSegmentSplit = paramSegment.split("=");
					String paramName = paramSegmentSplit[0];
					
					String paramValue;
					if(paramSegmentSplit.length > 1)
						paramValue = paramSegmentSplit[1];
					else paramValue = "";
					
					// Values arrive URL-encoded from ApiRequestParams; these two steps restore
					// each one to plain text before it goes into its own part.
					paramValue = paramValue.replaceAll("%2A", "*");
					paramValue = URLDecoder.decode(paramValue,"UTF8");

					writer.append(HYPHEN + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"" + paramName + "\"").append(CRLF);
					writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
					writer.append(CRLF);
					writer.append(paramValue).append(CRLF).flush();
				}
	    	    
				for(ByteLoad byteload : mByteLoad)
				{
					writer.append(HYPHEN + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"" + byteload.getName() + "\"; filename=\"" + byteload.getFilename()+"\"").append(CRLF);
					writer.append("Content-Type: application/octet-stream").append(CRLF);
					// The writer must be flushed before raw bytes go straight to the underlying
					// stream, or the part headers would land after the payload.
					writer.append(CRLF).flush();
					
					output.write(byteload.getBytes());
	                output.flush();

					writer.append(CRLF).flush();
				}
				
				writer.append(HYPHEN + boundary + HYPHEN).append(CRLF).flush();
				writer.close();
				
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{					
					InputStream is = conn.getInputStream();
					
					// The match is exact apart from case, so a type with parameters such as
					// 'text/xml; charset=utf-8' falls to the unexpected-content-type error.
					if(conn.getContentType().equalsIgnoreCase("text/xml"))
					{
						DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						
						Document doc = builder.parse(is);
						
						Element rootElement = doc.getDocumentElement();
											
						_parser.parse(rootElement);
						
						if(_parser.isSuccessfull())
						{
							// onSuccess runs here on the worker thread, before the result is
							// marked successful.
							if(_command != null) _command.onSuccess(_apiID, _parser.getData());
							result.setSuccess();
						}
						else result.setError(_parser.getErrorCode(), _parser.getErrorDesc());
					}
					else if(conn.getContentType().equalsIgnoreCase("image/jpeg") || conn.getContentType().equalsIgnoreCase("image/jpg"))
					{
						// Without a stream handler or a command the image body is not read, yet
						// the call still counts as a success.
						if(_command != null && _stream2object != null)
						{
							_stream2object.processStream(is);
							_command.onSuccess(_apiID, _stream2object.getResult());
						}
						result.setSuccess();
					}
					else result.setError(-2, "unexpected content type");
					
					is.close();
				}
				else result.setError(-1, "server error");
			} catch (MalformedURLException e) 
			{
				// MalformedURLException and SocketTimeoutException are subclasses of IOException,
				// so they must be caught first; an unknown API id leaves an empty URL and ends
				// here with -13.
				result.setError(-13, "malformed url");
			} catch (SocketTimeoutException e)
			{
				result.setError(-14, "timeout exception");
			} catch (IOException e) 
			{
				result.setError(-12, "connection failed");
			} catch (ParserConfigurationException e) 
			{
				result.setError(-21, "parser error");
			} catch (SAXException e) 
			{
				result.setError(-22, "SAX error");
			} finally {
				if(conn != null) conn.disconnect();
				// Runs even after an exception, so a failed request does not leave its endpoint
				// locked.
				if(_shouldLock) _lockedTasks.remove(requestURL);
			}
			
			// Failure reaches the command on the worker thread; the delegate learns of it later in
			// onPostExecute.
			if(!result.isSuccessfull())
				if(_command != null) _command.onError(_apiID);
			
			return result;
		}

		@Override
		protected void onPostExecute(ApiResult result)
		{
			// Runs on the UI thread; exceptions thrown by the delegate are printed, not
			// propagated.
			if(result.isSuccessfull())
			{
				try
				{
					if(_delegate != null) _delegate.apiDidLeaveBackground(_apiID);
				} catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Log.e(TAG, result.errorDescription());
				Log.e(TAG, "api: "+_apiID);
				
				try
				{
					if(_delegate != null) _delegate.apiDidLeaveBackgroundWithError(_apiID, result.errorCode(), result.errorDescription());
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	private class ApiResult
	{
		private boolean _success;
		private int _code;
		private String _desc;
		
		public boolean isSuccessfull() {return _success;}
		public String errorDescription() {return _desc;}
		public int errorCode() {return _code;}
		
		public void setSuccess()
		{
			_success = true;
			_code = HttpURLConnection.HTTP_OK;
		}
		
		public void setError(int code, String desc)
		{
			_success = false;
			_code = code;
			_desc = desc;
		}
	}
	
	public void execute(ApiRequestParams params, ApiPostCommand command, ApiUIdelegate delegate, boolean omittingLock)
	{
		this.execute(params, command, delegate, omittingLock, false);
	}
	
	public void execute(ApiRequestParams params, ApiPostCommand command, ApiUIdelegate delegate, boolean omittingLock,
			boolean noTimeOut)
	{
		String paramsString = params.formURL();
		// Only the base URL keys the lock, since the query goes in the body; when the lock is
		// already held nothing runs, and neither the command nor the delegate hears about it.
		String requestURL = _baseURL;
		
		// The lock is taken here, before the task starts, so a second call made meanwhile is dropped.
		if(omittingLock || _lockedTasks.add(requestURL))
		{
			// The parser belongs to this ApiExec and is shared by every task it starts, so its
			// extras are those of the latest execute call.
			_parser.setExtras(params.getExtras());
			BackgroundTask bgTask = new BackgroundTask(delegate, _parser, command, omittingLock, noTimeOut);
			bgTask.execute(requestURL,paramsString);
		}
	}
}
