package com.dalrilin.libgetonapps;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class SizeChecker is helper class to retrieve filesize from webservice
 */
public class SizeChecker 
{
	// context from main activity
	private Context m_context;
	
	// app directory and filename for size info
	private String m_directory = "";
	private String m_sizefilename = "";
	
	// appname
	private String m_appname;

	
	/**
	 * constructor
	 * 
	 * @param _context is context of activity
	 */
	public SizeChecker(Context _context)
	{
		// store context
		m_context = _context;
	}
	
	
	/**
	 * retrieve size from webservice and return as return value
	 * 
	 * @return the response of the webservice without line breaks, "" if nothing could be received
	 */
	public String getRemoteSize()
	{
		String result = "";
		String val = "";
		
		LogFile.getInstance(m_context).WriteToLog("SizeChecker.getRemoteSize() was called");
		
		// get filenames
		this.getFileNames();
		
		// On any exception the text read so far is dropped, so "" means no whole response
		// arrived.
		try
		{
			// create client
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(FileUtils.androidContent());

			// post parameters to web server
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("appname", this.m_appname));
			// The service is asked by app name with the fixed request type "filesize2".
			nameValuePairs.add(new BasicNameValuePair("request", "filesize2"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// execute POST request and receive response
			HttpResponse response = httpclient.execute(httppost);
			LogFile.getInstance(m_context).WriteToLog("SizeChecker.getRemoteSize() httppost prepared");
		
			// receive response as inputStream
			InputStream s = response.getEntity().getContent();
			boolean cont;
		    byte[] buf;
			cont = true;
			while(cont == true)
			{
				// allocate buffer and receive from remote site 
				buf = new byte[65536];
				int readResult = s.read(buf, 0, buf.length);
				LogFile.getInstance(m_context).WriteToLog(String.format("SizeChecker.getRemoteSize() received block size [%d]", readResult));
				
				// A read of 0 bytes neither appends nor stops. Only a negative result ends the
				// loop.
				if(readResult > 0)
				{
					// add received info to result buffer
					val = new String(buf, 0, readResult);
					result += val;
				} 
				else if(readResult < 0)
				{
					// finish reading if return value less than 0
					LogFile.getInstance(m_context).WriteToLog("SizeChecker.getRemoteSize() readResult < 0, stop");
					
					cont = false;
				}
			}
			
			// close InputStream
			s.close();
		}
		catch (Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("SizeChecker.getRemoteSize() threw exception: %s", ex.toString()));
			result = "";
		}

		// remove carriage return and linefeed
		result = result.replaceAll("\r", "");  
		// Line breaks are removed so the caller gets the bare value, e.g. "1234\r\n" becomes
		// "1234".
		result = result.replaceAll("\n", "");
		
		// return size
		return(result);
	}
	

	
	
	/**
	 * get app directory, filename of local size file and appname
	 */
	private void getFileNames()
	{
		// string array for directory and filename
		ArrayList<String> fileInfo;
		
		// get app directory
		fileInfo = new ArrayList<String>();
		FileUtils.GetDirAndFilename(this.m_context, "", fileInfo);
		this.m_directory = fileInfo.get(0);
		
		// get filename of size file
		fileInfo.clear();
		// The list was cleared just before, so index 1 comes from this "size" lookup, not the
		// previous one.
		FileUtils.GetDirAndFilename(this.m_context, "size", fileInfo);
		this.m_sizefilename = fileInfo.get(1);
	
		// get appname for the request to the webservice
		this.m_appname = FileUtils.getAppName(m_context);
	}
}
