/*
 * Static helpers for an app's files and environment: GetDirAndFilename builds paths under the
 * app's internal files directory, and the music and vocals lookups use it to return the first
 * existing file in language order, or an empty string. Other methods read the OS release and
 * device model, derive a name from the package, return fixed server URLs, and delete a fixed list
 * of old entries from external storage, logging failures through LogFile. The class has no fields,
 * so every call stands alone.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class FileUtils 
{
	/**
	 * Returns "0" only when the release string has at least three dot-separated parts and a major
	 * number below 4, such as "2.3.6". Every other parsed release yields "1", for example "4.4.2",
	 * "5.0", "4.1" or a single-part "9".
	 */
	public static String singleMediaNeeded()
	{
		String isNeeded = "1";
		
		String ver = Build.VERSION.RELEASE;
		String[] strings = ver.split("\\.");
		
		if(strings.length>=2)
		{
			// A part that is not numeric makes parseInt throw NumberFormatException.
			int major = Integer.parseInt(strings[0]);
			           
			if(major>=5)
			{
				isNeeded = "1";
			}			
			else if(strings.length>=3)
			{
				int minor = Integer.parseInt(strings[1]);
				int detail = Integer.parseInt(strings[2]);
				if(major<4)
				{
					isNeeded="0";
				}	
				else if((minor>=4) && (detail>=2))
				{
					// Only the first two parts of os.version are parsed, so a suffix on the third
					// part, as in "3.4.0-xyz", never reaches parseInt.
					String kernel= System.getProperty("os.version");
					Log.d("com.dalrilin.log", String.format("kernel: %s", kernel));
					strings = kernel.split("\\.");
					if(strings.length>=3)
					{
						major = Integer.parseInt(strings[0]);
						minor = Integer.parseInt(strings[1]);
						if((major>=3) && (minor>=4))
						{
							isNeeded = "1";							
						}
					}
				}
			}
		}
		
		return isNeeded;
	}
	
	public static String androidContent()
	{
		return "http://server.example/apprequests/android.php";
	}
	
	/**
	 * Info.load sends its POST request to this URL.
	 */
	public static String androidInfos()
	{
		return "http://server.example/apprequests/info.php";
	}
	
	/**
	 * Takes the last dot-separated part of the package name, so "a.b.c" gives "c", and a name
	 * without dots is returned whole. CleanupOldVersions uses it as a folder name on external
	 * storage.
	 */
	public static String getAppName(Context context)
	{
		String appName = "";
		
		String package_name = context.getPackageName();	
		String strings[] = package_name.split("\\."); 
		if(strings.length>0)
		{
			appName = strings[strings.length-1];
		}
		
		return appName;
	}
	
	private static boolean checkIfFileExists(String dirAndfile)
	{
		boolean ret = false;
		
		File file = new File(dirAndfile);
		ret = file.exists();
		
		return ret;
	}
	
	/**
	 * For "DE" it tries music.mp3, then music_en.mp3; for "EN" it tries them in the reverse order.
	 * Returns the full path of the first file that exists, or "" when neither exists or the code
	 * is anything else. The match is case-sensitive, so "de" gives "". The vocals and
	 * numbered-part variants below follow the same order.
	 */
	public static String GetMusicFilename(Context context, String language)
	{
		Log.d("com.dalrilin.libgetonapps", "GetMusicFilename");
		String ret = "";
		ArrayList<String> fileInfo = new ArrayList<String>();
		
		if(language.contentEquals("DE"))
		{
			// GetDirAndFilename refills fileInfo each time, so index 1 always holds the path built
			// for the name just passed.
			GetDirAndFilename(context, "music.mp3", fileInfo);
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, "music_en.mp3", fileInfo);
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		else if(language.contentEquals("EN"))
		{
			GetDirAndFilename(context, "music_en.mp3", fileInfo);
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, "music.mp3", fileInfo);
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		
		return ret;
	}
	
	public static String GetVocalsFilename(Context context, String language)
	{
		String ret = "";
		ArrayList<String> fileInfo = new ArrayList<String>();
		
		if(language.contentEquals("DE"))
		{
			GetDirAndFilename(context, "vocals.mp3", fileInfo);
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, "vocals_en.mp3", fileInfo);
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		else if(language.contentEquals("EN"))
		{
			GetDirAndFilename(context, "vocals_en.mp3", fileInfo);
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, "vocals.mp3", fileInfo);
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		
		return ret;
	}
	
	/**
	 * Same lookup as the two-argument version, with the part number inserted into the file name;
	 * each checked path is logged.
	 */
	public static String GetMusicFilename(Context context, String language, int part)
	{
		String ret = "";
		ArrayList<String> fileInfo = new ArrayList<String>();
		
		if(language.contentEquals("DE"))
		{
			// For part 2 this checks music_2.mp3 first, then music_2_en.mp3.
			GetDirAndFilename(context, String.format("music_%d.mp3",part), fileInfo);
			Log.d("com.dalrilin.libgetonapps", String.format("checking %s", fileInfo.get(1)));
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, String.format("music_%d_en.mp3",part), fileInfo);
				Log.d("com.dalrilin.libgetonapps", String.format("checking %s", fileInfo.get(1)));
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		else if(language.contentEquals("EN"))
		{
			GetDirAndFilename(context, String.format("music_%d_en.mp3",part), fileInfo);
			Log.d("com.dalrilin.libgetonapps", String.format("checking %s", fileInfo.get(1)));
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, String.format("music_%d.mp3",part), fileInfo);
				Log.d("com.dalrilin.libgetonapps", String.format("checking %s", fileInfo.get(1)));
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		
		return ret;
	}
	
	public static String GetVocalsFilename(Context context, String language, int part)
	{
		String ret = "";
		ArrayList<String> fileInfo = new ArrayList<String>();
		
		if(language.contentEquals("DE"))
		{
			GetDirAndFilename(context, String.format("vocals_%d.mp3",part), fileInfo);
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, String.format("vocals_%d_en.mp3",part), fileInfo);
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		else if(language.contentEquals("EN"))
		{
			GetDirAndFilename(context, String.format("vocals_%d_en.mp3",part), fileInfo);
			if(checkIfFileExists(fileInfo.get(1))==false)
			{
				GetDirAndFilename(context, String.format("vocals_%d.mp3",part), fileInfo);
				if(checkIfFileExists(fileInfo.get(1))==true)
				{
					ret = fileInfo.get(1);
				}
			}
			else
			{
				ret = fileInfo.get(1);
			}
		}
		
		return ret;
	}
	
	/**
	 * Clears output and fills exactly two entries. Index 0 is the internal files directory with a
	 * trailing slash, and index 1 is that directory plus finalFileName, for example "<files>/" and
	 * "<files>/info.xml". Every caller shown reads index 1.
	 */
	public static void GetDirAndFilename(Context context, String finalFileName, ArrayList<String> output)
	{
		output.clear();
		
		File internalfiles = context.getFilesDir();
		String datadir = String.format("%s/", internalfiles.getPath());
		output.add(datadir);
		output.add(String.format("%s%s", datadir, finalFileName));
	}
	
	/**
	 * True when Build.MODEL contains any of the listed substrings. Each check is a case-sensitive
	 * substring match.
	 */
	public static boolean RunningOnEmulator()
	{
		boolean ret = false;
		
		if (android.os.Build.MODEL.contains("google_sdk"))
		{
			ret = true;
		}		
		else if (android.os.Build.MODEL.contains("Emulator"))
		{
			ret = true;
		}		
		else if (android.os.Build.MODEL.contains("VirtualBox"))
		{
			ret = true;			
		}  		
		else if (android.os.Build.MODEL.contains("Android SDK"))
		{
			ret = true;
		}		
		else if (android.os.Build.MODEL.contains("sdk"))
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Runs only when the external storage directory exists, and works on entries under
	 * <external>/<appName>/. Missing entries are skipped and File.delete results are ignored, so a
	 * directory is removed only if it is empty.
	 */
	public static void CleanupOldVersions(Context context)
	{
		try
		{
			File f = null;
			String appName = getAppName(context);
			
			File external = Environment.getExternalStorageDirectory();
			if(external.exists())
			{
				f=new File(String.format("%s/%s/download",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
	
				f=new File(String.format("%s/%s/logfile",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/mediatags",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/music.mp3",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/vocals.mp3",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/music_en.mp3",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/vocals_en.mp3",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/size",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/version",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/Archive.zip",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
				
				f = new File(String.format("%s/%s/settings",external.getPath(), appName));
				if(f.exists())
				{
					f.delete();
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception is only logged here; the method never rethrows.
			LogFile.getInstance(context).WriteToLog(String.format("FileUtils.CleanupOldVersions threw exception: %s", ex.toString()));
		}
	}
}
