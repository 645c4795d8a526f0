/*
 * Computes the MD5 checksum of the local Archive.zip and fetches a checksum string from a remote
 * server, so that callers can compare the two. Both methods return an empty string on failure and
 * report errors only through LogFile. The constructor stores the context and the app name, and
 * getRemoteMD5 sends that name as a form field. The two methods share no state beyond those fields
 * and can be called in any order.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MD5Checker
{
	/**
	 * Set once in the constructor from FileUtils.getAppName and posted as the appname field.
	 */
	private String m_appname = "";
	private Context m_context = null;

	public MD5Checker(Context context)
	{
		m_context = context;
		m_appname = FileUtils.getAppName(m_context);
	}

	public String getLocalMD5()
	{
		String out_result = "";

		LogFile.getInstance(m_context).WriteToLog("MD5Checker.getLocalMD5() was called");

		// get local file name
		ArrayList<String> fileInfo = new ArrayList<String>();

		// The list that GetDirAndFilename fills must hold at least two entries, because the entry
		// at index 1 is used as the full path of the file to hash.
		FileUtils.GetDirAndFilename(m_context, "Archive.zip", fileInfo);
		String fileName = fileInfo.get(1);

		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("Exception in MD5Checker.getLocalMD5() while obtaining digest: %s", e.toString()));
			// Returning here, before the stream is opened, means the finally block below only ever
			// runs with an assigned stream.
			return out_result;
		}

		InputStream is;
		try
		{
			File f = new File(fileName);
			is = new FileInputStream(f);
		}
		catch (FileNotFoundException e)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("Exception in MD5Checker.getLocalMD5() while trying to open Archive: %s", e.toString()));
			return out_result;
		}

		// Hashing 8 KB blocks keeps memory flat whatever the archive size, and the loop ends when
		// read returns -1 at end of file.
		byte[] buffer = new byte[8192];
		try
		{
			int read = 0;
			while ((read = is.read(buffer)) > 0)
			{
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 reads the 16 digest bytes as a non-negative number, so toString(16) has no
			// minus sign, but it drops leading zeros: a digest starting with byte 0x0a gives 31
			// digits.
			BigInteger bigInt = new BigInteger(1, md5sum);
			out_result = bigInt.toString(16);
			// Left-pads with spaces to width 32 and turns those spaces into zeros, so a 31-digit
			// "a3..." becomes "0a3..." and the result is 32 hex digits.
			out_result = String.format("%32s", out_result).replace(' ', '0');
		}
		catch (IOException e)
		{
			// A read failure leaves out_result empty, because it is assigned only after the whole
			// file has been digested.
			LogFile.getInstance(m_context).WriteToLog(String.format("Exception in MD5Checker.getLocalMD5() while trying to read Archive: %s", e.toString()));
		}
		finally
		{
			// Closing in finally releases the file on both the success path and the read-failure
			// path.
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				LogFile.getInstance(m_context).WriteToLog(String.format("Exception in MD5Checker.getLocalMD5() while trying to close Archive: %s", e.toString()));
			}
		}

		return out_result;
	}

	/**
	 * Posts appname and request=md52 as a form-encoded body and returns the response text. Any
	 * exception, including one in the middle of reading, returns an empty string rather than a
	 * partial value.
	 */
	public String getRemoteMD5()
	{
		LogFile.getInstance(m_context).WriteToLog("MD5Checker.getRemoteMD5() was called");

		String out_result = "";
		try
		{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.vendor.example/apprequests/content.php");

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("appname", m_appname));
			nameValuePairs.add(new BasicNameValuePair("request", "md52"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			LogFile.getInstance(m_context).WriteToLog("MD5Checker.getRemoteMD5() httppost prepared");

			InputStream s = response.getEntity().getContent();

			boolean cont = true;
			String val = "";

			while (cont == true)
			{
				// Each block of up to 64 KB is decoded on its own with the platform default
				// charset and then appended.
				byte[] buf2 = new byte[65536];
				int readResult = s.read(buf2, 0, buf2.length);
				LogFile.getInstance(m_context).WriteToLog(String.format("MD5Checker.getRemoteMD5() received block size [%d]", readResult));
				// A read of 0 neither appends nor stops, so the loop just reads again; only -1
				// ends it.
				if (readResult > 0)
				{
					val = new String(buf2, 0, readResult);
					out_result += val;
				}
				else if (readResult < 0)
				{
					LogFile.getInstance(m_context).WriteToLog("MD5Checker.getRemoteMD5() readResult < 0, stop");
					cont = false;
				}
			}

			s.close();
		}
		catch (Exception ex)
		{
			LogFile.getInstance(m_context).WriteToLog(String.format("MD5Checker.getRemoteMD5() threw exception: %s", ex.toString()));
			// a part of the checksum is no checksum
			out_result = "";
		}

		// Line breaks become spaces before trimming, so a body of "abc\n" is returned as "abc".
		out_result = out_result.replace('\n', ' ').trim();
		return out_result;
	}
}
