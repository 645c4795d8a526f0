/*
 * Downloads a list of apps from a server on a background thread and saves the raw response to the
 * apps.xml path given by FileUtils. It then tells IMore the saved path, or an empty string if no
 * file exists there. m_loading stops a second load from starting while one is running, and it is
 * cleared before the callback fires.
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

public class More
{
	private Context m_context = null;
	private IMore m_intfc = null;
	/**
	 * Set on the calling thread and cleared by the worker thread; calls to load made while it is
	 * true return at once.
	 */
	private boolean m_loading = false;

	public More(Context context)
	{
		m_context = context;
	}

	public void setInterface(IMore intfc)
	{
		m_intfc = intfc;
	}

	public void load()
	{
		if (m_loading == false)
		{
			m_loading = true;
			// Holds the chunks as they are read and writes them out only after the whole response
			// has arrived.
			final ArrayList<char[]> buffer = new ArrayList<char[]>();
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					final String fileName = getFileName();

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost("http://www.vendor.example/apprequests/apps.php");
					LogFile.getInstance(m_context).WriteToLog("More.load(): httppost prepared");

					try
					{
						HttpResponse response = httpclient.execute(httppost);
						InputStreamReader s = new InputStreamReader(response.getEntity().getContent(), "UTF-8");

						boolean cont = true;
						
						char[] buf= new char[8192];
						
						while (cont == true)
						{
							int readResult = s.read(buf, 0, buf.length);
							if (readResult > 0)
							{
								// Each chunk is copied at its exact length, because the next read
								// overwrites buf.
								char[] buf2 = new char[readResult];
								for (int i=0;i<readResult;i++)
									buf2[i]=buf[i];
								buffer.add(buf2);
							}
							else if (readResult < 0)
							{
								cont = false;
							}
						}
						s.close();

						if ("" != fileName)
						{
							File f = new File(fileName);
							if (f.exists() == true)
							{
								f.delete();
								LogFile.getInstance(m_context).WriteToLog(String.format("More.load(): file [%s] delete", fileName));
							}
							f.createNewFile();

							// FileWriter encodes the chars with the platform default charset,
							// whatever charset was used to decode them.
							FileWriter wr = new FileWriter(f);
							for (int i = 0; i < buffer.size(); i++)
							{
								wr.write(buffer.get(i));
							}
							wr.close();
							LogFile.getInstance(m_context).WriteToLog(String.format("More.load(): file [%s] written", fileName));
						}
					}
					catch (Exception ex)
					{
						LogFile.getInstance(m_context).WriteToLog(String.format("More.load() raised exception: [%s]", ex.toString()));
					}

					// Cleared on both the success path and the exception path, so a failed load
					// does not block later ones.
					m_loading = false;

					// The callback runs on this worker thread, so any view work in onMoreLoaded
					// must be posted to the main thread.
					if (m_intfc != null)
					{
						File f = new File(fileName);
						// If the request fails before the delete step, any apps.xml from an
						// earlier run stays in place and its path is still reported.
						if (f.exists() == true)
						{
							LogFile.getInstance(m_context).WriteToLog("More.load() signaling interface with filename");
							m_intfc.onMoreLoaded(fileName);
						}
						else
						{
							LogFile.getInstance(m_context).WriteToLog("More.load() signaling interface with empty filename");
							m_intfc.onMoreLoaded("");
						}
					}
				}
			};

			t.start();
		}
	}

	/**
	 * Returns the entry at index 1 of the list that FileUtils fills for apps.xml, the same lookup
	 * MD5Checker uses for the archive.
	 */
	private String getFileName()
	{
		ArrayList<String> fileInfo = new ArrayList<String>();
		FileUtils.GetDirAndFilename(m_context, "apps.xml", fileInfo);
		return fileInfo.get(1);
	}
}
