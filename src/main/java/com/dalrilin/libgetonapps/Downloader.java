/*
 * Runs a background update that compares a locally stored version number with one from a server.
 * When the server's number is higher, it fetches the file list, filters it by preferred language
 * and downloads each file with a size check. onStartCommand starts one worker thread guarded by
 * m_loading. The thread first resolves the local marker paths, then calls the helpers in order,
 * all sharing a one-element boolean array as a success flag. Progress text goes to the text file;
 * a failure deletes the version file and writes the error marker, while a complete run writes the
 * new version and a download marker.
 */
package com.dalrilin.libgetonapps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Downloader extends Service
{
	/**
	 * Set by onStartCommand and cleared by the worker thread at the end of its run; volatile so
	 * the main thread sees the worker's reset and can start a new run afterwards.
	 */
	private volatile boolean m_loading = false;
	/**
	 * Paths of the version, progress text, error and download marker files, filled by getFileNames
	 * before any helper uses them.
	 */
	private String  m_version;
	private String  m_text;
	private String  m_error;
	private String  m_download;
	private Context m_context = null;
	private String  m_appname;
	/**
	 * Taken from the start intent's extras and matched by substring against "de" and "en" in
	 * getRemoteFilenames.
	 */
	private String  m_preferredlanguages = "";

	
	public void onCreate() 
	{
		super.onCreate();
	}	

	/**
	 * Returning null makes the service start-only; clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	/**
	 * Marks a failed run: deleting the version file makes getLocalVersion return 0 next time, so
	 * the next start downloads everything again, and a single zero byte is written as the error
	 * marker.
	 */
	private void writeErrorFile()
	{
		try
		{
			File fVersion = new File(m_version);
			if (true == fVersion.exists())
				fVersion.delete();
			FileOutputStream fs = new FileOutputStream(m_error,false);
			fs.write(0);
			fs.close();
		}
		catch(Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.writeErrorFile threw exception: %s", ex.toString()));
		}
	}

	/**
	 * Records a finished run: the version as decimal text (7 becomes "7"), which getLocalVersion
	 * parses next time, plus a one-byte download marker; both files are truncated first.
	 */
	private void writeDownloadAndVersionFile(int _version)
	{
		try
		{
			FileOutputStream fsVersion = new FileOutputStream(m_version,false);
			
			fsVersion.write(String.format("%d",_version).getBytes());
			fsVersion.close();
			
			FileOutputStream fsDownload = new FileOutputStream(m_download,false);
			fsDownload.write(0);
			fsDownload.close();
		}
		catch(Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.writeErrorFile threw exception: %s", ex.toString()));
		}
	}

	/**
	 * Overwrites the text file with the current status, so it holds only the latest progress
	 * message; failures are logged, not thrown.
	 */
	private void writeLocalText(String _text)
	{
		FileOutputStream fs;
		try
		{
			fs = new FileOutputStream(m_text,false);
			fs.write(_text.getBytes());
			fs.close();
		} 
		catch (Exception ex) 
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.writeLocalText threw exception: %s", ex.toString()));
		} 
	}

	
	/**
	 * Returns null and clears _ok if the list request fails. If filtering fails after the list
	 * arrived, the unfiltered list is returned.
	 */
	private String[] getRemoteFilenames(boolean[] _ok)
	{
		String[] result = null;
		try
		{
			String tmp = "";
			writeLocalText(m_context.getString(R.string.txt_obtaining_remote_filenames));
			HttpClient httpclient = new DefaultHttpClient();
			// Every request goes as a form-encoded POST to the same address, told apart by the
			// request field.
			HttpPost httppost  = new HttpPost(FileUtils.androidContent());
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	nameValuePairs.add(new BasicNameValuePair("appname", m_appname));
        	nameValuePairs.add(new BasicNameValuePair("request", "list"));
			nameValuePairs.add(new BasicNameValuePair("singlemedia", FileUtils.singleMediaNeeded()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // execute blocks until the server replies, which is why all requests run on the worker
            // thread.
            HttpResponse response = httpclient.execute(httppost);
            InputStream s =	response.getEntity().getContent();
			boolean cont = true;
			// Reads until read returns -1 (or 0), appending each chunk decoded with the platform
			// default charset.
			while (true == cont)
			{
				byte[] buf = new byte[65536];
				int readResult = s.read(buf, 0, buf.length);
				if (readResult > 0)
				{
					tmp = tmp + new String(buf,0,readResult);
				}
				else
				{
					cont = false;
				}
			}
			s.close();
			
			// One name per line.
			result = tmp.split("\n");

			
			// Sprachabhängigkeiten:
			String files[] = result;
			String sFiles  = "";
			Log.d("com.dalrilin.libgetonapps",String.format("m_preferredlanguages=%s",m_preferredlanguages));
			int i;
			// A name is kept if the languages contain "de" and the name lacks "en", or if they
			// contain "en" and the name has it; with both, each name is kept once. Example: list
			// "a.mp3","b_en.mp3" with languages "en" keeps only b_en.mp3.
			for(i=0; i < files.length; ++i)
			{
				String fileName = files[i].toLowerCase();
				if(true == m_preferredlanguages.toLowerCase().contains("de"))
				{
					Log.d("com.dalrilin.libgetonapps","POS1");
					if(!fileName.contains("en"))
						sFiles += files[i] + "\n";
				}

				if(true == m_preferredlanguages.toLowerCase().contains("en"))
				{
					Log.d("com.dalrilin.libgetonapps","POS2");
					if(true == fileName.contains("en"))
						sFiles += files[i] + "\n";
				}
			}
			// No match, for example with languages "fr", falls back to every name without "en", as
			// for German.
			if(sFiles.length() <= 0)
			{
				Log.d("com.dalrilin.libgetonapps","POS3");
				for(i=0; i < files.length; ++i)
				{
					String fileName = files[i].toLowerCase();
					if(!fileName.contains("en"))
						sFiles += files[i] + "\n";
				}
			}
			// If nothing was kept, splitting the empty string gives one empty entry, which the
			// download loop skips.
			result = sFiles.split("\n");
			for(i=0; i < result.length; ++i)
			{
				Log.d("com.dalrilin.libgetonapps",String.format("dl file: %d:  %s",i,result[i]));
			}
		}
		catch(Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.getRemoteFileNames threw exception: %s", ex.toString()));
			_ok[0] = (null != result);
		}
		return result;
	}


	/**
	 * Returns 0 when the version file is missing or unreadable, so any positive remote version
	 * triggers a download; this method does not touch _ok.
	 */
	private int getLocalVersion(boolean[] _ok)
	{
		int result = 0;

		try
		{
			String tmp = "";
			writeLocalText(m_context.getString(R.string.txt_obtaining_local_version));
			File f = new File(m_version);
			if (true == f.exists())
			{
				FileInputStream fs = new FileInputStream(m_version);

				while(true)
				{
					byte[] buf = new byte[1024];
					int read = fs.read(buf,0,buf.length);
					if (read < 0)
						break;
					tmp += new String(buf,0,read);
				}
				fs.close();
				// Line breaks are stripped before parsing, so "12\n" reads as 12.
				result = Integer.parseInt(tmp.replaceAll("\r","").replaceAll("\n",""));
			}
		}
		catch (Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.getLocalVersion threw exception: %s", ex.toString()));
		}
		return result;
	}

	
	/**
	 * Returns 0 and clears _ok on any failure, so nothing is downloaded and the error file is
	 * written.
	 */
	private int getRemoteVersion(boolean[] _ok)
	{
		int result = 0;
		String tmp = "";
		try
		{
			writeLocalText(m_context.getString(R.string.txt_obtaining_remote_version));
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost  = new HttpPost(FileUtils.androidContent());
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	nameValuePairs.add(new BasicNameValuePair("appname", m_appname));
        	nameValuePairs.add(new BasicNameValuePair("request", "version"));
			nameValuePairs.add(new BasicNameValuePair("singlemedia", FileUtils.singleMediaNeeded()));
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        	HttpResponse response = httpclient.execute(httppost);
			InputStream s =	response.getEntity().getContent();
			boolean cont = true;
			while (true == cont)
			{
				byte[] buf = new byte[65536];
				int readResult = s.read(buf,0,buf.length);
				if (readResult > 0)
				{
					tmp = tmp + new String(buf,0,readResult);
				}
				else
				{
					cont = false;
				}
			}
			s.close();
			// A non-numeric reply throws NumberFormatException, handled below like a network
			// failure.
			result = Integer.parseInt(tmp.replaceAll("\r","").replaceAll("\n",""));
		}
		catch(Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.getRemoteVersion threw exception: %s", ex.toString()));
			_ok[0] = false;
		}
		return result;
	}

	/**
	 * The server answers with the size in bytes as decimal text. Returns 0 and clears _ok on
	 * failure.
	 */
	private int getRemoteFileSize(String _fileName, boolean[] _ok)
	{
		int result = 0;
		String tmp = "";
		try
		{
			writeLocalText(String.format("%s (%s)", m_context.getString(R.string.txt_obtaining_file_size), _fileName));
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost  = new HttpPost(FileUtils.androidContent());
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	nameValuePairs.add(new BasicNameValuePair("appname", m_appname));
        	nameValuePairs.add(new BasicNameValuePair("request", "filesize"));
        	nameValuePairs.add(new BasicNameValuePair("filename", _fileName));
			nameValuePairs.add(new BasicNameValuePair("singlemedia", FileUtils.singleMediaNeeded()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            InputStream s =	response.getEntity().getContent();
            boolean cont = true;
            while (true == cont)
            {
                byte[] buf = new byte[65536];
                int readResult = s.read(buf,0,buf.length);
                if (readResult > 0)
                {
                	tmp = tmp + new String(buf,0,readResult);
                }
                else
                {
                	cont = false;
                }
            }
            s.close();

            // A size above Integer.MAX_VALUE fails to parse and counts as a failure.
            result = Integer.parseInt(tmp.replaceAll("\r","").replaceAll("\n",""));
		}
		catch (Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.getRemoteFileSize threw exception: %s", ex.toString()));
			_ok[0] = false;
		}
		return result;
	}
	
	
	/**
	 * Returns the number of bytes received, which the caller compares with the announced size, and
	 * clears _ok on failure. Any existing local copy is deleted first.
	 */
	private int getRemoteFile(String _fileName, int _fileSize, boolean[] _ok)
	{
		int result = 0;

		try
		{
			writeLocalText(String.format("%s (%s)", m_context.getString(R.string.txt_obtaining_file),_fileName));
			// Names with a ".." segment, such as "media/../x.mp3", are refused before any file is
			// touched.
			if (true == hasParentSegment(_fileName))
				throw new IllegalArgumentException(String.format("invalid file name: %s", _fileName));
			ArrayList<String> fileInfo = new ArrayList<String>();
			// The second entry filled in by FileUtils.GetDirAndFilename is used as the local path.
			FileUtils.GetDirAndFilename(m_context, _fileName, fileInfo);
			String fn = fileInfo.get(1);
			File f = new File(fn);
			if (true == f.exists())
				f.delete();
			
			FileOutputStream fs = new FileOutputStream(fn);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost  = new HttpPost(FileUtils.androidContent());
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        	nameValuePairs.add(new BasicNameValuePair("appname", m_appname));
        	nameValuePairs.add(new BasicNameValuePair("request", "getfile"));
        	nameValuePairs.add(new BasicNameValuePair("filename", _fileName));
			nameValuePairs.add(new BasicNameValuePair("singlemedia", FileUtils.singleMediaNeeded()));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            InputStream s =	response.getEntity().getContent();
            boolean cont = true;
            while (true == cont)
            {
                byte[] buf = new byte[65536];
                int readResult = s.read(buf,0,buf.length);
                if (readResult > 0)
                {
                	result += readResult;
                    fs.write(buf,0,readResult);
                	// Progress is shown in kilobytes with integer division: 150000 of 300000 bytes
                	// shows as 146/292.
                	writeLocalText(String.format("%s: %d/%d", _fileName, result/1024, _fileSize/1024));				
                }
                else
                {
                	cont = false;
                }
            }
            s.close();
            fs.close();
		}
		catch (Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("DownLoader.getRemoteFile threw exception: %s", ex.toString()));
			_ok[0] = false;
		}
		return result;
	}

	/**
	 * Splits on both slash and backslash and trims each part, so " .. " also counts as a parent
	 * segment.
	 */
	private static boolean hasParentSegment(String _name)
	{
		for (String part : _name.split("[/\\\\]"))
		{
			if (part.trim().equals(".."))
				return true;
		}
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Used by the worker thread for strings, file paths and logging.
		m_context=getApplicationContext();		
		Bundle extras = intent.getExtras();
		m_preferredlanguages = extras.getString("preferredlanguages");		
		LogFile.getInstance(m_context).WriteToLog("DownLoader.onStartCommand was called");
		// Only one worker runs at a time; a repeat start while loading updates the languages but
		// starts nothing.
		if (false == m_loading)
		{
			m_loading = true;
			// Network work runs off the main thread; onStartCommand only starts the thread and
			// returns.
			Thread t = new Thread()
			{
				public void run()
				{
					super.run();
					// Each helper clears the flag when its request fails.
					boolean[] ok = { true };
					// Must run first: every helper writes to m_text and reads the other paths set
					// here.
					getFileNames();
					int localVersion = getLocalVersion(ok);
					if (true == ok[0])
					{
						int remoteVersion = getRemoteVersion(ok);
						if (true == ok[0])
						{
							// An equal or older remote version ends the run with no files written.
							if (remoteVersion > localVersion)
							{
								String[] filesToDownload = getRemoteFilenames(ok);
								if (true == ok[0])
								{
									for(int i = 0; i < filesToDownload.length; ++i)
									{
										String fileName = filesToDownload[i];
										// Skips empty lines and names of two characters or fewer,
										// such as the empty entry left after splitting.
										if (fileName.trim().length() > 2)
										{
											int fileSize = getRemoteFileSize(fileName, ok);
											if (true == ok[0])
											{
												int receivedSize = getRemoteFile(fileName, fileSize, ok);
												if (true == ok[0])
												{
													// A short read, for example 4000 of 5000 bytes,
													// fails the run just like a network error.
													if (fileSize == receivedSize)
													{
														LogFile.getInstance(m_context).WriteToLog(String.format("Download %s successfull",fileName,fileSize,receivedSize));
													}
													else
													{
														LogFile.getInstance(m_context).WriteToLog(String.format("%s: expected size: %d received size: %d", fileName, fileSize, receivedSize));
														ok[0] = false;
														writeErrorFile();
														break;
													}
												}
												else
												{
													writeErrorFile();
													break;
												}
											}
											else
											{
												writeErrorFile();
												break;
											}
										}
									}
									// Only a complete download is marked, so after a break the
									// next start downloads again.
									if (true == ok[0])
										writeDownloadAndVersionFile(remoteVersion);
								}
								else
								{
									writeErrorFile();
								}
							}
						}
						else
						{
							writeErrorFile();						
						}
					}
					else
					{
						writeErrorFile();
					}
					// Reset on every path through run, so a later start can begin a new download.
					m_loading = false;
				}
			};
			t.start();
		}
		// A restart after the system stopped the service brings the same intent again, so the
		// preferred languages are never missing.
	    return START_REDELIVER_INTENT;
	}	

	private void getFileNames()
	{
		ArrayList<String> fileInfo = new ArrayList<String>();
		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "version", fileInfo);
		m_version = fileInfo.get(1);
		
		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "text", fileInfo);
		m_text = fileInfo.get(1);
		
		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "error", fileInfo);
		m_error = fileInfo.get(1);

		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "download", fileInfo);
		m_download = fileInfo.get(1);

		m_appname = FileUtils.getAppName(m_context);
	}
}
