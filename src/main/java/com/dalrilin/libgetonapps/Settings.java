/*
 * Keeps the app's playback and language settings in memory and persists them as one key=value pair
 * per line in a settings file whose path comes from FileUtils. The constructor fills in defaults,
 * read() overlays whatever keys the file holds, and write() rewrites the whole file from the
 * current fields. The same key names must be kept in step between read() and write(). Failures are
 * logged and reported to the user in an alert dialog rather than thrown.
 */
package com.dalrilin.libgetonapps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * settings routines
 * 
 */
public class Settings
{
	/**
	 * Plain integers with no range checks: setters and read() store whatever value they are given.
	 */
	private int m_music;
	private int m_vocals;
	private int m_count;
	private int m_skipintro;
	private int m_skipexduktion;
	private String m_language;
	private Context m_context;
	private boolean m_togo;
	private int m_skipclosing;
	private String m_preferredlanguages;

	
	/**
	 * The defaults here match the default file that write() creates, so a fresh install behaves
	 * the same before and after that file exists. _bTogo decides whether write() stores
	 * skipclosing.
	 */
	public Settings(Context _context, boolean _bTogo)
	{
		// set defaults for settings
		m_music = 75;
		m_vocals = 50;
		m_count = 0;
		m_skipintro = 0;
		m_skipexduktion = 0;
		m_language = "DE";

		m_context = _context;

		m_skipclosing = 0;
		
		m_preferredlanguages = "";

		m_togo = _bTogo;
	}
	

	public int getMusic()
	{
		return(this.m_music);
	}
	
	
	public int getVocals()
	{
		return(this.m_vocals);
	}


	public int getCount()
	{
		return(this.m_count);
	}
	

	public int getSkipIntro()
	{
		return(this.m_skipintro);
	}
	

	public int getSkipExduktion()
	{
		return(this.m_skipexduktion);
	}


	public int getSkipClosing()
	{
		return(this.m_skipclosing);
	}
	

	public String getLanguage()
	{
		return(this.m_language);
	}
	
	
	public String getPreferredLanguages()
	{
		return(this.m_preferredlanguages);
	}
	
	
	public void setMusic(int _value)
	{
		this.m_music = _value;
	}
	

	public void setVocals(int _value)
	{
		this.m_vocals = _value;
	}
	

	public void setCount(int _value)
	{
		this.m_count = _value;
	}
	

	public void setSkipIntro(int _value)
	{
		this.m_skipintro = _value;
	}


	public void setSkipExduktion(int _value)
	{
		this.m_skipexduktion = _value;
	}


	public void setSkipClosing(int _value)
	{
		this.m_skipclosing = _value;
	}
	
	
	public void setLanguage(String _value)
	{
		this.m_language = _value;
	}
	

	/**
	 * sets preferred languages for text apps
	 * @param _value
	 */
	public void setPreferredLanguages(String _value)
	{
		this.m_preferredlanguages = _value;
	}
	
	
	/**
	 * returns name of settings file
	 * @return name of settings file
	 */
	private String getFileName()
	{
		ArrayList<String> fileInfo;
		
		// get filename of settings file
		fileInfo = new ArrayList<String>();
		FileUtils.GetDirAndFilename(this.m_context, "settings", fileInfo);
		// Index 1 of the list filled by GetDirAndFilename holds the file name; read() and write()
		// treat an empty name as no usable file.
		return(fileInfo.get(1));
	}
	
	
	/**
	 * If the file is missing, nothing changes and the constructor defaults or earlier setter
	 * values stay in effect.
	 */
	public void read()
	{
		String txt;
		int i;
		String[] fields;
		String[] subfields;
		char[] buffer;

		// get settings filename
		try
		{
			String filename = getFileName();
			if(filename.length() > 0)
			{
				// check if settings file exists
				File settings = new File(filename); 
				if(true == settings.exists())
				{
					LogFile.getInstance(m_context).WriteToLog("Settings.read() settings file found");

					// file exists, so read
					FileReader rd = new FileReader(settings);
					
					// The buffer is sized from the file length and filled by a single read call
					// before the text is built.
					buffer = new char[(int)settings.length()];
					rd.read(buffer);
					
					rd.close();

					// get filecontent into one line
					txt = "";
					for(i=0; i<buffer.length; i++)
					{
						txt += Character.toString(buffer[i]);
					}
					
					// split lines
					fields = txt.split("\n");
					
					// Keys not listed below are ignored, and each later duplicate key overwrites
					// the earlier one.
					for(i=0; i<fields.length; i++)
					{
						subfields = fields[i].split("=");
						// String.split drops trailing empty strings, so the line
						// "preferredlanguages=" written by write() splits to length 1. It is
						// skipped, and the field keeps its current value. A value containing "="
						// keeps only the part before it, e.g. "language=DE=X" gives "DE".
						if(subfields.length >= 2)
						{
							// retrieve settings one by one
							if(subfields[0].contentEquals("music"))
							{
								// A non-numeric value makes parseInt throw. The catch block then
								// runs, keeping fields parsed from earlier lines and skipping all
								// later lines.
								this.m_music = Integer.parseInt(subfields[1]);
							}
							
							if(subfields[0].contentEquals("vocals"))
							{
								this.m_vocals = Integer.parseInt(subfields[1]);
							}

							if(subfields[0].contentEquals("count"))
							{
								this.m_count = Integer.parseInt(subfields[1]);
							}

							if(subfields[0].contentEquals("skipintro"))
							{
								this.m_skipintro = Integer.parseInt(subfields[1]);
							}

							if(subfields[0].contentEquals("skipexduktion"))
							{
								this.m_skipexduktion = Integer.parseInt(subfields[1]);
							}

							if(subfields[0].contentEquals("skipclosing"))
							{
								this.m_skipclosing = Integer.parseInt(subfields[1]);
							}

							if(subfields[0].contentEquals("language"))
							{
								this.m_language = subfields[1];
							}
							
							if(subfields[0].contentEquals("preferredlanguages"))
							{
								this.m_preferredlanguages = subfields[1];
							}
						}
					}
				
					LogFile.getInstance(m_context).WriteToLog("Settings.read() settings file reading done");
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, from file access or parsing, ends here with a log entry and a modal
			// alert whose OK button only dismisses it.
			LogFile.getInstance(m_context).WriteToLog(String.format("Settings.read() threw exception: [%s]", ex.toString()));

			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(m_context).create();
			alertDialog.setTitle("Achtung");
			alertDialog.setMessage("Datei fuer einstellungen konnte nicht geschrieben werden.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});
			alertDialog.show();
		}
	}


	/**
	 * Both writers open the file with append set to false, so each call replaces the whole file.
	 */
	public void write()
	{
		FileWriter wr; 

		String filename = getFileName();
		
		if(filename.length() > 0)
		{
			// check if settings file exists
			File settings = new File(filename); 
			// For a missing file, a default file is created first. The second try block below then
			// runs regardless and overwrites it with the current values, even if creating the
			// defaults failed.
			if(false == settings.exists())
			{
				// file does not exist, so prepare it
				LogFile.getInstance(m_context).WriteToLog("Settings.write() settings file not found, create and write");

				// file does not exist, so create it 
				
				try 
				{
					settings.createNewFile();
					
					// write default settings to file
					wr = new FileWriter(settings, false);
					wr.write("music=75\n");
					wr.write("vocals=50\n");
					wr.write("count=0\n");
					wr.write("skipintro=0\n");
					wr.write("skipexduktion=0\n");
					// skipclosing is written only in togo mode. read() still accepts the key in
					// either mode, so a file from a togo build keeps that value when read
					// elsewhere.
					if(true == m_togo)
					{
						wr.write("skipclosing=0\n");
					}
					wr.write("language=DE\n");
					wr.write("preferredlanguages=\n");

					// write to file
					wr.flush();
					wr.close();
				
					LogFile.getInstance(m_context).WriteToLog("Settings.write() settings file not found, create and write done");
				} 
				catch (Exception ex) 
				{
					LogFile.getInstance(m_context).WriteToLog(String.format("Settings.write() threw exception: [%s]", ex.toString()));

					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(m_context).create();
					alertDialog.setTitle("Achtung");
					alertDialog.setMessage("Datei fuer einstellungen konnte nicht erzeugt werden.");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});
					alertDialog.show();
				}
			} 
			
			// write current settings to file
			try 
			{
				// This runs whether or not the file existed beforehand. A failure here leaves the
				// file in whatever state the writer reached before the exception.
				wr = new FileWriter(settings, false);
				wr.write(String.format("music=%d\n", this.m_music));
				wr.write(String.format("vocals=%d\n", this.m_vocals));
				wr.write(String.format("count=%d\n", this.m_count));
				wr.write(String.format("skipintro=%d\n", this.m_skipintro));
				wr.write(String.format("skipexduktion=%d\n", this.m_skipexduktion));
				if(true == m_togo)
				{
					wr.write(String.format("skipclosing=%d\n", this.m_skipclosing));
				}
				wr.write(String.format("language=%s\n", this.m_language));
				// An empty preferred-languages value produces "preferredlanguages=", which read()
				// skips, so an empty string round-trips through the file.
				wr.write(String.format("preferredlanguages=%s\n", this.m_preferredlanguages));

				// write to file
				wr.flush();
				wr.close();
			
				LogFile.getInstance(m_context).WriteToLog("Settings.write() settings file found, write done");
			} 
			catch (Exception ex) 
			{
				LogFile.getInstance(m_context).WriteToLog(String.format("Settings.write() threw exception (in part 2): [%s]", ex.toString()));

				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(m_context).create();
				alertDialog.setTitle("Achtung");
				alertDialog.setMessage("Datei fuer einstellungen konnte nicht erzeugt werden.");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
				alertDialog.show();
			}
		} 
		else 
		{
			// Only an empty file name reaches this branch; nothing is written, and the user is
			// told the file name could not be determined.
			LogFile.getInstance(m_context).WriteToLog("Settings.write() filename could not be obtained");

			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(m_context).create();
			alertDialog.setTitle("Achtung");
			alertDialog.setMessage("Dateiname fuer einstellungen konnte nicht ermittelt werden.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});
			alertDialog.show();
		}
	}
}
