/*
 * Decides whether a newer version is available by comparing an integer stored in a local version
 * file with one a server returns for an HTTP POST. NewVersionAvailable first refreshes the
 * directory, version file name and app name through getFileNames. If the file is missing, it
 * creates it holding "0". It then calls getRemoteVersion, which refreshes the names again and
 * posts the app name. The outcome is passed to the IVersionChecker listener, if one was set, and
 * is also returned.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class VersionChecker 
{
	// ***********************************************************************
	// *** Member-vars
	// ***********************************************************************
	private String m_directory = "";
	/**
	 * Full path of the local version file, taken from index 1 of the list
	 * FileUtils.GetDirAndFilename fills for "version"; empty until getFileNames runs.
	 */
	private String m_versionfilename = "";
	/**
	 * Sent as the appname form field; null until getFileNames runs.
	 */
	private String m_appname;

	private Context m_context = null;

	/**
	 * Optional listener; while null, NewVersionAvailable only returns its result.
	 */
	private IVersionChecker m_interface = null;

	// ***********************************************************************
	// *** Ctor
	// ***********************************************************************
	public VersionChecker(Context context)
	{
		m_context = context;
	}

	// ***********************************************************************
	// *** Set Interface
	// ***********************************************************************
	public void setInterface(IVersionChecker intfc)
	{
		m_interface = intfc;
	}

	// ***********************************************************************
	// *** getRemoteVersion
	// ***********************************************************************
	public String getRemoteVersion()
	{		
		LogFile.getInstance(m_context).WriteToLog("VersionChecker.getRemoteVersion() was called");
		// Returns the reply as one string with CR and LF removed. On any exception "" is
		// returned, so callers must cope with a non-numeric value.
		String result = "";

		// get all filenames and directory names
		getFileNames();

		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(FileUtils.androidContent()); 

			// send appname			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The server receives three form fields: the app name, request=version and the value
			// of FileUtils.singleMediaNeeded().
			nameValuePairs.add(new BasicNameValuePair("appname", m_appname));
			nameValuePairs.add(new BasicNameValuePair("request", "version"));
			nameValuePairs.add(new BasicNameValuePair("singlemedia", FileUtils.singleMediaNeeded()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));			

			HttpResponse response = httpclient.execute(httppost);
			InputStream s;

			LogFile.getInstance(m_context).WriteToLog("VersionChecker.getRemoteVersion() httppost prepared");


			// The body is read in blocks of up to 65536 bytes, each decoded with the platform
			// default charset and appended; the loop ends only when read reports end of stream
			// with a negative count.
			s = response.getEntity().getContent();
			boolean bContinue = true;
			while (bContinue)
			{
				byte[] buffer = new byte[65536];
				int bytecount = buffer.length;
				int bytesread = s.read(buffer, 0, bytecount);

				LogFile.getInstance(m_context).WriteToLog(String.format("VersionChecker.getRemoteVersion() received block size [%d]", bytesread));

				if (bytesread > 0)
				{
					String val = new String(buffer, 0, bytesread);
					result += val;
				}
				else if (bytesread < 0)
				{
					bContinue = false;
					LogFile.getInstance(m_context).WriteToLog("VersionChecker.getRemoteVersion() readResult < 0, stop");
				}
			}
			s.close();
		}
		catch (Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("VersionChecker.getRemoteVersion() threw exception: %s", ex.toString()));
			result = "";
		}

		// remove \n \r
		result = result.replaceAll("\r","");
		result = result.replaceAll("\n","");

		return result;
	}

	// ***********************************************************************
	// *** newVersionAvailable()
	// ***
	// *** The comparison takes place between the version number given by the server
	// *** and the local version file.
	// ***********************************************************************
	public boolean NewVersionAvailable()
	{
		boolean result = false;
		int localversion;
		int iRemoteVersion;
		String sLocalVersion = "";

		// get all filenames and directory names
		getFileNames();

		// getFileNames must run before this line, since m_versionfilename is empty until then.
		File local = new File(m_versionfilename);

		try
		{
			// check if we have a local version file  
			if (!local.exists())
			{
				// A missing file is created holding "0", so on first run any remote version above
				// 0 counts as new.
				local.createNewFile();
				// if not specify version 0
				FileWriter wr;
				wr = new FileWriter(local);
				wr.write("0");
				wr.close();
			}

			// read version
			FileReader rd;
			rd = new FileReader(local);
			// The buffer is sized to the whole file so one read collects the stored version.
			char[] buf = new char[(int)local.length()];
			int length = rd.read(buf);
			rd.close();

			for (int i = 0; i < length; i++)
			{
				sLocalVersion += Character.toString(buf[i]);
			}

			String sRemoteVersion = getRemoteVersion();

			// remove \n \r
			sLocalVersion = sLocalVersion.replaceAll("\r","");
			sLocalVersion = sLocalVersion.replaceAll("\n","");

			sRemoteVersion = sRemoteVersion.replaceAll("\r","");
			sRemoteVersion = sRemoteVersion.replaceAll("\n","");

			// Both strings must parse as int; the empty reply returned after a network error
			// throws here, and the catch leaves result false. Example: local "3\n" becomes 3 and
			// remote "4" becomes 4, so 3 < 4 gives true; equal values give false.
			localversion = Integer.parseInt(sLocalVersion);
			iRemoteVersion = Integer.parseInt(sRemoteVersion); 

			LogFile.getInstance(m_context).WriteToLog(String.format("VersionChecker.newVersionAvailable(): localversion: %d remoteversion: %d", localversion, iRemoteVersion));

			if (localversion < iRemoteVersion)
			{
				result = true;
			}
		}
		catch (Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("VersionChecker.newVersionAvailable() threw exception: %s", ex.toString()));
		}

		// The listener is told on every path, including after an exception, before the value is
		// returned.
		if (m_interface != null)
		{
			m_interface.onNewVersionAvailable(result);
		}

		return result;
	}

	private void getFileNames()
	{
		ArrayList<String> fileInfo = new ArrayList<String>();

		FileUtils.GetDirAndFilename(m_context, "", fileInfo);
		m_directory = fileInfo.get(0);

		// get versionfile name
		fileInfo.clear();
		// The list is cleared so this second call starts empty and index 1 holds the version file
		// name, just as index 0 held the directory for the empty name.
		FileUtils.GetDirAndFilename(m_context, "version", fileInfo);
		m_versionfilename = fileInfo.get(1);

		m_appname = FileUtils.getAppName(m_context);
	}
}
