/*
 * Watches marker files that a download run elsewhere writes to disk, and reports the outcome
 * through an IDownloadChecker. ok() resolves the marker paths through getFileNames and reports
 * whether the download file already exists. start() launches a polling thread that reads those
 * same path fields, so ok() has to run first for the paths to be set. On each pass the thread
 * checks the error file, then the download file, and otherwise passes the text file's content on
 * as progress. resetdownload deletes the marker files and the per-language music files.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class DownloadChecker {

	/**
	 * These path fields are filled only by getFileNames, which ok() calls; resetdownload and the
	 * checker thread use whatever values it last set.
	 */
	private String m_filename	="";
	private String m_download	="";
	private String m_version	="";
	private String m_error		="";
	private boolean m_running	=false;
	private IDownloadChecker m_intfc=null;
	private String m_directory	="";
	private String m_appname	="";
	private String m_text		="";
	
	private Context m_context	=null;
	
	public DownloadChecker(Context context) {
		m_context=context;
	}
	
	
// -----------------------------------------------------------------------------
	public void setInterface(IDownloadChecker intfc) {
		m_intfc=intfc;
	}
	
	
	
// -----------------------------------------------------------------------------
// remove all files that belong to the current app
	public void resetdownload() {
		LogFile.getInstance(m_context).WriteToLog("DownloadChecker.resetdownload() was called");
		// delete error, download, text and version files
		File fError=new File(m_error);
		if(fError.exists()) {
			fError.delete();
			LogFile.getInstance(m_context).WriteToLog("DownloadChecker.resetdownload() error deleted");
		}
		File fDownload=new File(m_download);
		if(fDownload.exists()) {
			fDownload.delete();
			LogFile.getInstance(m_context).WriteToLog("DownloadChecker.resetdownload() download deleted");
		}
		File fText=new File(m_text);
		if(fText.exists()) {
			fText.delete();
			LogFile.getInstance(m_context).WriteToLog("DownloadChecker.resetdownload() text deleted");
		}
		File fVersion=new File(m_version);
		if(fVersion.exists()) {
			fVersion.delete();
			LogFile.getInstance(m_context).WriteToLog("DownloadChecker.resetdownload() version deleted");
		}
		// delete music files
		for(int x=0; x<4; x++) {
			String fileName=FileUtils.GetMusicFilename(m_context, "DE", x);
			if(""!=fileName) {
				File f=new File(fileName);
				f.delete();
			}
			
			fileName=FileUtils.GetMusicFilename(m_context, "EN", x);
			if(""!=fileName) {
				File f=new File(fileName);
				f.delete();
			}
		}
	}
	
	
// -----------------------------------------------------------------------------
// assuming download is already started, now wait for
// error   -> onAfterDownloadError
// download-> onAfterDownload
//
	public void start() {
		LogFile.getInstance(m_context).WriteToLog("DownloadChecker.start() was called");
		MyCheckerThread thread=new MyCheckerThread();
		// The thread is handed the interface reference current at this moment, so calling
		// setInterface after start does not reach a thread that is already running.
		thread.setInterface(m_intfc);
		thread.start();
		LogFile.getInstance(m_context).WriteToLog("DownloadChecker.start() checker thread started");
	}

	
// -----------------------------------------------------------------------------
// if download is completed then return true
// and delete error-file if exists !
//
	public boolean ok() {
		LogFile.getInstance(m_context).WriteToLog("DownloadChecker.ok() was called");
		getFileNames();
		boolean ret=false;
		// A leftover error file is removed first, so a start() that follows does not at once
		// report a failure from an earlier attempt.
		File f0=new File(m_error);
		if(f0.exists()) {
			f0.delete();
		}
		// The method returns true only when a download path was resolved and that file exists on
		// disk.
		if(""!=m_download) {
			File f=new File(m_download);
			if(f.exists()) {
				ret=true;
			}
		}
		return(ret);
	}

	
	
	private void getFileNames() {
		LogFile.getInstance(m_context).WriteToLog("DownloadChecker.getFileNames() was called");
		ArrayList<String> fileInfo=new ArrayList<String>();
		// Index 0 of the list holds the directory and index 1 the file path. The list is cleared
		// between lookups so every call fills it from index 0 again.
		FileUtils.GetDirAndFilename(m_context, "", fileInfo);
		m_directory=fileInfo.get(0);
		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "download", fileInfo);
		m_download=fileInfo.get(1);
		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "error", fileInfo);
		m_error=fileInfo.get(1);
		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "text", fileInfo);
		m_text=fileInfo.get(1);
		fileInfo.clear();
		FileUtils.GetDirAndFilename(m_context, "version", fileInfo);
		m_version=fileInfo.get(1);
		
		m_appname=FileUtils.getAppName(m_context);
	}
	
	
// -----------------------------------------------------------------------------
	private class MyCheckerThread extends Thread {
		/**
		 * Cleared when an outcome callback fires, so the loop ends after that pass.
		 */
		public boolean m_running=true;
		
		private IDownloadChecker m_intfc=null;
		
		public void setInterface(IDownloadChecker intfc) {
			m_intfc=intfc;
		}
		
		public void run() {
			super.run();

			while(m_running) {
				try {
					// The error file is checked before the download file, so if both exist,
					// onAfterDownloadError is the callback that fires.
					File fError=new File(m_error);
					if(fError.exists()) {
						m_running=false;
						LogFile.getInstance(m_context).WriteToLog("DownloadChecker.run: error file found");
						// if error is found
						m_intfc.onAfterDownloadError();
					}
					else {
						File fDownload=new File(m_download);
						if(fDownload.exists()) {
							m_running=false;
							LogFile.getInstance(m_context).WriteToLog("DownloadChecker.run: download file found");
							// if download is found
							m_intfc.onAfterDownload();
						}
						else {
							File fText=new File(m_text);
							if(fText.exists()) {
								// At most one 16*1024 = 16384-byte chunk is read on each pass and
								// decoded with the platform default charset. Progress is re-sent
								// every pass for as long as the text file exists, even when its
								// content has not changed.
								try(FileInputStream fs=new FileInputStream(m_text)) {
									byte[] buf=new byte[16*1024];
									int read=fs.read(buf, 0, buf.length);
									if(read>0) {
										String txt=new String(buf, 0, read);
										m_intfc.onProgress(txt);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					LogFile.getInstance(m_context).WriteToLog(String.format("exception in DownloadChecker.run(): %s", e.toString()));
				}
				// A failed pass waits like any other before the next one.
				try {
					// Ten sleeps of 100 ms give about one second between passes. The loop breaks
					// out early once m_running has been cleared.
					for(int i=0; i<10; i++) {
						Thread.sleep(100, 0);
						if(!m_running) {
							break;
						}
					}
				} catch (InterruptedException e) {
					// An interrupt is only logged; m_running stays true, so polling goes on.
					LogFile.getInstance(m_context).WriteToLog(String.format("exception in DownloadChecker.run(): %s", e.toString()));
				}
			}
		}
	}
}
