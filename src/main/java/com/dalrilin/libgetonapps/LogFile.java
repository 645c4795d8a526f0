/*
 * Buffers log lines in memory, and a background thread appends them to a file named logfile in the
 * app's internal files directory. getInstance keeps one shared instance whose constructor starts
 * that thread. WriteToLog and the dump methods add timestamped lines under a shared lock, and the
 * thread writes and clears them about every 5 seconds, or sooner after purge. The thread also
 * trims the file when it grows past 5 MiB.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class LogFile 
{
	private static LogFile m_singleton = null;
	/**
	 * Overwritten by each getInstance call; the log path comes only from the context used at first
	 * construction.
	 */
	private static Context m_context = null;
	/**
	 * Pending lines; every access in this class holds m_lockobject, including the writer thread
	 * while it writes.
	 */
	private ArrayList<String> m_logentries = new ArrayList<String>();
	/**
	 * Volatile because caller threads change these flags while the writer thread reads them.
	 */
	private volatile boolean m_running = false; 
	private Thread m_logthread = null;
	private ReentrantLock m_lockobject = new ReentrantLock();
	private String m_logfilename = "";
	private volatile boolean m_purge = false;
	
	public LogFile(Context context)
	{
		ArrayList<String> fileInfo = new ArrayList<String>();
		FileUtils.GetDirAndFilename(context, "logfile", fileInfo);
		m_logfilename = fileInfo.get(1);
		Open();
	}
	
	public static LogFile getInstance(Context context)
	{
		m_context = context;
		if(m_singleton==null)
		{
			m_singleton = new LogFile(context);
		}
		return m_singleton;
	}
	
	/**
	 * The constructor already calls Open, and each call starts another writer thread.
	 */
	public void Open()
	{
		m_running = true;
		
		Runnable run = new Runnable()
		{
			@Override
			public void run() 
			{
				int i=0;
				while(true==m_running)
				{
					m_lockobject.lock();
					try 
					{
						File f = new File(m_logfilename);
						if(f.exists()==false)
						{
							f.createNewFile();
						}
						else
						{
							// Past 5 MiB (5,242,880 bytes), only the last 512 KiB is kept. For a
							// 5,300,000-byte file it seeks to 4,775,712, reads 524,288 bytes,
							// deletes the file and rewrites them, so the first kept line may be
							// cut.
							if(f.length()>(5*1024*1024))
							{
								RandomAccessFile raf = new RandomAccessFile(f, "r");
								raf.seek(f.length()-(512*1024));
								byte[] buffer = new byte[512*1024];
								raf.read(buffer, 0, 512*1024);
								raf.close();
								f.delete();
								RandomAccessFile raf1 = new RandomAccessFile(f, "rw");
								raf1.write(buffer);
								raf1.close();
							}
						}
								
						// Opens in append mode. The queue is cleared only after all lines are
						// written, so if a write throws, the lines stay queued for the next pass.
						try(FileWriter wr = new FileWriter(f,true))
						{
							for(i=0;i<m_logentries.size();i++)
							{
								wr.write(m_logentries.get(i));
							}
							m_logentries.clear();
						}
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
					m_lockobject.unlock();
					
					/*
					 * Wait up to 5 seconds before the next write, checking
					 * the purge flag every 100ms to write earlier.
					 */
					try 
					{
						for(i=0;(i<50) && (true==m_running);i++)
						{
							if(true==m_purge)
							{
								m_purge = false;
								break;							
							}
							Thread.sleep(100);
						}
					} 
					catch (InterruptedException e) 
					{
						// An interrupt stops the writer for good, and lines queued after that are
						// no longer written.
						break;
					}
				}
			}
		};
		m_logthread = new Thread(run);
		m_logthread.start();
	}
	
	/**
	 * Sets the stop flag and blocks until the writer exits, at most about 100 ms into its wait. It
	 * writes nothing itself, so lines queued after the last pass stay unwritten.
	 */
	public void Close()
	{
		m_running = false;
		try 
		{
			m_logthread.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The file receives the line on the writer's next pass, while logcat gets the raw text at
	 * once.
	 */
	public void WriteToLog(String txt)
	{
		m_lockobject.lock();
		m_logentries.add(formatText(txt));
		m_lockobject.unlock();
		Log.d("com.dalrilin.log", txt);
	}
	
	/**
	 * While a caller holds this lock, writer passes and WriteToLog on other threads wait. The
	 * holding thread can still log because the lock is reentrant. Each ManualLock needs a matching
	 * ManualUnlock.
	 */
	public void ManualLock()
	{
		m_lockobject.lock();
	}
	
	public void ManualUnlock()
	{
		m_lockobject.unlock();
	}
	
	/**
	 * Each call builds its own SimpleDateFormat, so concurrent callers share no formatter. The
	 * output is day.month.year hours:minutes:seconds, then " | ", the text and a newline.
	 */
	private String formatText(String txt)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); 
		String date = dateFormat.format(new Date());
		
		return String.format("%s | %s\n", date, txt);
	}
	
	/**
	 * The writer checks this flag every 100 ms during its wait, then clears it and starts a write
	 * pass.
	 */
	public void purge()
	{
		/*
		 * Purged directly after the flag is set.
		 * The only action needed is to set the flag.
		 */
		m_purge = true;
	}
	
	@SuppressWarnings("deprecation")
	public long getInternalAvailableSpace()
	{
		// -1 marks failure; in the dump methods -1/1024 prints as 0 K.
		long availableSpace = -1L;
		
		try
		{
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			stat.restat(Environment.getDataDirectory().getPath());
			// The multiplication is done in long so large volumes do not overflow int: 1,000,000
			// blocks of 4096 bytes give 4,096,000,000, above int's 2,147,483,647.
			availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return availableSpace;
	}
	
	@SuppressWarnings("deprecation")
	public long getSDCARDAvailableSpace()
	{
		long availableSpace = -1L;
		
		try
		{
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			stat.restat(Environment.getExternalStorageDirectory().getPath());
			availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return availableSpace;
	}
	
	/**
	 * All lines are queued under one lock hold, so lines from other threads cannot interleave with
	 * the block.
	 */
	public void DumpDeviceInfo()
	{
		m_lockobject.lock();
		m_logentries.add(formatText("------------------------------------------------------------"));
		m_logentries.add(formatText("-                  DEVICE INFORMATION                      -"));
		m_logentries.add(formatText("------------------------------------------------------------"));
		m_logentries.add(formatText(String.format("android.os.Build.BOARD        : %s",Build.BOARD)));
		m_logentries.add(formatText(String.format("android.os.Build.BOOTLOADER   : %s",Build.BOOTLOADER)));
		m_logentries.add(formatText(String.format("android.os.Build.BRAND        : %s",Build.BRAND)));
		m_logentries.add(formatText(String.format("android.os.Build.CPU_ABI      : %s",Build.CPU_ABI)));
		m_logentries.add(formatText(String.format("android.os.Build.CPU_ABI2     : %s",Build.CPU_ABI2)));
		m_logentries.add(formatText(String.format("android.os.Build.DEVICE       : %s",Build.DEVICE)));
		m_logentries.add(formatText(String.format("android.os.Build.DISPLAY      : %s",Build.DISPLAY)));
		m_logentries.add(formatText(String.format("android.os.Build.FINGERPRINT  : %s",Build.FINGERPRINT)));
		m_logentries.add(formatText(String.format("android.os.Build.HARDWARE     : %s",Build.HARDWARE)));
		m_logentries.add(formatText(String.format("android.os.Build.HOST         : %s",Build.HOST)));
		m_logentries.add(formatText(String.format("android.os.Build.ID           : %s",Build.ID)));
		m_logentries.add(formatText(String.format("android.os.Build.MANUFACTURER : %s",Build.MANUFACTURER)));
		m_logentries.add(formatText(String.format("android.os.Build.MODEL        : %s",Build.MODEL)));
		m_logentries.add(formatText(String.format("android.os.Build.PRODUCT      : %s",Build.PRODUCT)));
		m_logentries.add(formatText(String.format("android.os.Build.RADIO        : %s",Build.RADIO)));
		m_logentries.add(formatText(String.format("android.os.Build.TAGS         : %s",Build.TAGS)));
		m_logentries.add(formatText(String.format("android.os.Build.TIME         : %s","" + Build.TIME)));
		m_logentries.add(formatText(String.format("android.os.Build.TYPE         : %s",Build.TYPE)));
		m_logentries.add(formatText(String.format("android.os.Build.USER         : %s",Build.USER)));
		m_logentries.add(formatText(String.format("android.os.Build.VERSION      : %s",Build.VERSION.RELEASE)));
		m_logentries.add(formatText("------------------------------------------------------------"));
		m_logentries.add(formatText(String.format("Available Internal Space      : %d K",getInternalAvailableSpace()/(1024))));
		m_logentries.add(formatText(String.format("Available SD-CARD Space       : %d K",getSDCARDAvailableSpace()/(1024))));
		m_logentries.add(formatText("------------------------------------------------------------"));
		m_lockobject.unlock();
	}
	
	public void DumpAvailableSpace()
	{
		m_lockobject.lock();
		m_logentries.add(formatText("------------------------------------------------------------"));
		m_logentries.add(formatText(String.format("Available Internal Space      : %d K",getInternalAvailableSpace()/(1024))));
		m_logentries.add(formatText(String.format("Available SD-CARD Space       : %d K",getSDCARDAvailableSpace()/(1024))));
		m_logentries.add(formatText("------------------------------------------------------------"));
		m_lockobject.unlock();
	}
}
