/*
 * Downloads the info document in the background. load starts a worker thread that POSTs to
 * FileUtils.androidInfos, reads the UTF-8 response into memory, and replaces info.xml in the app's
 * internal files directory. When done, it clears the loading flag and, if an IInfo is set, reports
 * the file name or an empty string. The callback runs on that worker thread, not on the caller's
 * thread.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Info 
{
	private Context m_context = null;
	private IInfo m_intfc = null;
	private boolean m_loading = false;
	
	public Info(Context context)
	{
		m_context = context;
	}
	
	public void setInterface(IInfo intfc)
	{
		m_intfc = intfc;
	}
	
	public void load()
	{
		// A call made while a download is running is dropped and gets no callback of its own.
		if(m_loading==false)
		{
			m_loading = true;
			// Chunks are collected first, so the old file is deleted only after the whole response
			// has been read.
			final ArrayList<char[]> buffer = new ArrayList<char[]>();
			Thread t = new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		super.run();
	        		String fileName = getFileName();
	        		
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(FileUtils.androidInfos());
					LogFile.getInstance(m_context).WriteToLog("Info.load(): httppost prepared");
					boolean cont=true;
					
					try 
					{					
						HttpResponse response;		
						
						response = httpclient.execute(httppost);		        	
						InputStreamReader s = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
						
						char[] buf = new char[8*1024];
						while(cont==true)
						{
							int readResult = s.read(buf, 0, buf.length);
							if(readResult>0)
							{
								// The reader decodes UTF-8, also where a character spans two
								// reads.
								char[] buf2 = new char[readResult];
								for(int i=0;i<readResult;i++)
								{
									buf2[i] = buf[i];
								}
								
								buffer.add(buf2);
							}
							else if(readResult<0)
							{
								cont = false;
							}
						}
						
						s.close();
						
						if(""!=fileName)
						{
							File f = new File(fileName);
							if(f.exists()==true)
							{
								f.delete();
								LogFile.getInstance(m_context).WriteToLog(String.format("Info.load(): file [%s] delete", fileName));
							}
							
							f.createNewFile();
							
							FileWriter wr = new FileWriter(f);
							for(int i=0; i< buffer.size(); i++)
							{
								char[] out = buffer.get(i);
								wr.write(out);
							}
							wr.close();
							
							LogFile.getInstance(m_context).WriteToLog(String.format("Info.load(): file [%s] written", fileName));
						}
					}
					catch(Exception ex)
					{
						LogFile.getInstance(m_context).WriteToLog(String.format("Info.load() raised exception: [%s]", ex.toString()));
					}
					
					// If the request fails before the old file is deleted, a previous info.xml
					// still exists and its name is reported.
					m_loading = false;
					
					if(m_intfc!=null)
					{
						File f = new File(fileName);
						if(f.exists())
						{
							LogFile.getInstance(m_context).WriteToLog("Info.load() signaling interface with filename");							
							m_intfc.onInfoLoaded(fileName);
						}
						else
						{
							LogFile.getInstance(m_context).WriteToLog("Info.load() signaling interface with empty filename");
							m_intfc.onInfoLoaded("");
						}
					}
	        	}
			};
			
			t.start();
		}
	}
	
	/**
	 * Path of info.xml in the internal files directory, taken from index 1 of GetDirAndFilename.
	 */
	private String getFileName()
	{
		ArrayList<String> fileInfo = new ArrayList<String>();
		FileUtils.GetDirAndFilename(m_context, "info.xml", fileInfo);
		return fileInfo.get(1);
	}
}
