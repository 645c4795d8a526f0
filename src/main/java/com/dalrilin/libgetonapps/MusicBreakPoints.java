package com.dalrilin.libgetonapps;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Retrieves the music breakpoints for a language from the mediatags file.
 */
public class MusicBreakPoints {

    /**
     * Retrieves the breakpoint in ms used when the intro is to be skipped
     * @param context Context under which this was invoked
     * @param language Language as a 2 char abbrevation, eg EN or DE
     * @return 0 if not found, some value of ms otherwise
     */
    public static int getSkipIntroPoint(Context context, String language) {
        LogFile.getInstance(context).WriteToLog("MusicBreakPoints.getSkipIntroPoint() was called");
        try {
            int result = 0;
            File f = Environment.getExternalStorageDirectory();
            String path = getFileName(context, f);
            f = new File(path);
            if (true == f.exists()) {
                LogFile.getInstance(context).WriteToLog("MusicBreakPoints.getSkipIntroPoint(): mediatags file found");
                FileReader fr = new FileReader(f);
                char buffer[] = new char[(int) f.length()];
                fr.read(buffer);
                fr.close();
                String fileString = "";
                int i;
                for (i = 0; i < buffer.length; i++) {
                    fileString = fileString + Character.toString(buffer[i]);
                }
                // The file has one line per language with fields separated by '|': language, intro
                // skip in seconds, exduction point in seconds. The language match is exact and
                // case-sensitive, and the first matching line wins.
                String lines[] = fileString.split("\n");
                for (i = 0; i < lines.length; i++) {
                    String[] values = lines[i].split("\\|");
                    if (values[0].contentEquals(language)) {
                        // values[1] is the intro skip
                        Float val = Float.parseFloat(values[1]);
                        // Seconds to milliseconds, truncated. With the line "EN|12.5|300", EN
                        // gives 12500.
                        result = (int)(val * 1000);
                        break;
                    }
                }
            }
            // A value of 0 in the file is reported the same way as a missing entry.
            if (0 == result) {
                LogFile.getInstance(context).WriteToLog("could not obtain value, please re-download mediafiles to obtain mediatags!");
            }

            return result;
        } catch (Exception ex) {
            // Any failure returns 0, like a missing entry. This covers a missing field, a
            // non-numeric value and a null language.
            LogFile.getInstance(context).WriteToLog(String.format("MusicBreakPoints.getSkipIntroPoint() raised exception: [%s]", ex.toString()));
            return 0;
        }
    }

    /**
     * Retrieves the breakpoint in ms where the exductionpoint needs to be skipped, if skipping is selected
     * @param context Context under which this was invoked
     * @param language Language as a 2 char abbrevation, eg EN or DE
     * @return 0 if not found, some value of ms otherwise
     */
    public static int getExductionPoint(Context context, String language) {
        LogFile.getInstance(context).WriteToLog("MusicBreakPoints.getExductionPoint() was called");
        try {
            int result = 0;
            File f = Environment.getExternalStorageDirectory();
            String path = getFileName(context, f);
            f = new File(path);
            if (true == f.exists()) {
                LogFile.getInstance(context).WriteToLog("MusicBreakPoints.getExductionPoint(): mediatags file found");
                FileReader fr = new FileReader(f);
                char buffer[] = new char[(int)f.length()];
                fr.read(buffer);
                fr.close();
                String fileString = "";
                int i;
                for (i = 0; i < buffer.length; i++) {
                    fileString = fileString + Character.toString(buffer[i]);
                }
                // Same line format as in getSkipIntroPoint. Field 2 is the exduction point in
                // seconds, so "EN|12.5|300" gives 300000.
                String lines[] = fileString.split("\n");
                for (i = 0; i < lines.length; i++) {
                    String[] values = lines[i].split("\\|");
                    if (values[0].contentEquals(language)) {
                        // values[2] is the exduction point
                        Float val = Float.parseFloat(values[2]);
                        result = (int)(val * 1000);
                        break;
                    }
                }
            }
            if (0 == result) {
                LogFile.getInstance(context).WriteToLog("MusicBreakPoints.getExductionPoint(): could not obtain value, please re-download mediafiles to obtain mediatags!");
            }
            return result;
        } catch (Exception ex) {
            LogFile.getInstance(context).WriteToLog(String.format("MusicBreakPoints.getExductionPoint() raised exception: [%s]", ex.toString()));
            return 0;
        }
    }

    /**
     * get the directory/filename where to look for the file
     * @param context Context under which this was invoked
     * @param filePath instance of the external storage directory (not used)
     * @return String with preferred file and path
     */
    public static String getFileName(Context context, File filePath) {
        ArrayList<String> fileInfo = new ArrayList<String>();
        FileUtils.GetDirAndFilename(context, "mediatags", fileInfo);
        return fileInfo.get(1);
    }
}
