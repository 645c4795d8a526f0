/*
 * Fetches two documents from a web server on a background thread, categories first and then apps.
 * Each body is saved to a file whose path FileUtils.GetDirAndFilename supplies. Each body is read
 * fully into memory before its file is touched, and a file is replaced only when its request
 * returned status 200. After both requests, or after the first exception, the worker clears
 * m_loading and tells the IMore listener which files exist, calling onMoreLoaded only if
 * onMoreCategoriesLoaded returned true. The listener runs on that worker thread, not on the thread
 * that called load().
 */
package com.dalrilin.libgetonapps;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class More2 {
    private Context m_context = null;
    /**
     * Read by the worker only after the downloads finish, so a listener set while a load is
     * running still receives its results; when it is null, the files are written but nobody is
     * told.
     */
    private IMore m_intfc = null;
    /**
     * Guards against starting a second worker while one runs; a load() call while it is true
     * returns without doing anything.
     */
    private boolean m_loading = false;

    public  More2 (Context context) {
        m_context = context;
    }

    public void setInterface(IMore intfc) {
        m_intfc = intfc;
    }

    /**
     * Returns at once; all network and file work happens on a new thread, created each time a load
     * is not already running.
     */
    public void load() {
        if (false == m_loading) {
            m_loading = true;
            Thread t = new Thread() {
                public void run () {
                    super.run();
                    // Holds the response body as decoded chunks of up to 8192 chars. It is cleared
                    // and reused for the apps response.
                    ArrayList<String> stringBuffer = new ArrayList<String>();
                    // Paths are resolved on the worker before any request, and the same names are
                    // used both for writing and for the later existence checks.
                    String fileNameCategories = getFileNameCategories();
                    String fileNameApps = getFileNameApps();
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost("https://apps-server.example/apprequests/categories.php");
                    LogFile.getInstance(m_context).WriteToLog("More2.load(): httppost prepared for categories");
                    try {
                        HttpResponse response = httpclient.execute(httppost);
                        // The status is only logged here; the body is read either way, and the
                        // code is checked just before writing.
                        int responseCode = response.getStatusLine().getStatusCode();
                        LogFile.getInstance(m_context).WriteToLog(String.format("More2.load() categories: httppost reponsecode: [%d]", responseCode));
                        // Decoded as one stream, so a character split across two reads stays whole.
                        InputStreamReader s = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
                        boolean cont = true;
                        // read() returns -1 at end of stream, which ends the loop, while a return
                        // of 0 just reads again. A 20000-char body ends up in at least three
                        // chunks, for example 8192, 8192 and 3616.
                        while (cont) {
                            char buf[] = new char[8192];
                            int readResult = s.read(buf, 0, buf.length);
                            if (readResult > 0) {
                                String buf2 = new String(buf, 0, readResult);
                                stringBuffer.add(buf2);
                            } else if (readResult < 0)
                                cont = false;
                        }
                        s.close();
                        // An existing file is deleted and recreated, so the new body replaces the
                        // old content rather than being appended to it. An error page replaces
                        // nothing.
                        if ("" != fileNameCategories && 200 == responseCode) {
                            File f = new File(fileNameCategories);
                            if (true == f.exists()) {
                                f.delete();
                                LogFile.getInstance(m_context).WriteToLog(String.format("More2.load(): file [%s] delete", fileNameCategories));
                            }
                            f.createNewFile();
                            FileWriter wr = new FileWriter(f);
                            for (int i = 0; i < stringBuffer.size(); i++) {
                                wr.write(stringBuffer.get(i));
                            }
                            wr.close();
                            LogFile.getInstance(m_context).WriteToLog(String.format("More2.load(): file [%s] written", fileNameCategories));
                        }
                        // Without clearing, the categories chunks would be written in front of the
                        // apps body.
                        stringBuffer.clear();
                        httpclient = new DefaultHttpClient();
                        httppost = new HttpPost("https://apps-server.example/apprequests/apps.php");
                        LogFile.getInstance(m_context).WriteToLog("More2.load() apps: httppost prepared for apps");
                        // Reached only if the categories request and its file write raised
                        // nothing; any exception there skips the apps request entirely.
                        response = httpclient.execute(httppost);
                        responseCode = response.getStatusLine().getStatusCode();
                        LogFile.getInstance(m_context).WriteToLog(String.format("More2.load() apps: httppost reponsecode: [%d]", responseCode));
                        s = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
                        cont = true;
                        while (cont) {
                            char buf[] = new char[8192];
                            int readResult = s.read(buf, 0, buf.length);
                            if (readResult > 0) {
                                String buf2 = new String(buf, 0, readResult);
                                stringBuffer.add(buf2);
                            } else if (readResult < 0)
                                cont = false;
                        }
                        s.close();
                        if ("" != fileNameApps && 200 == responseCode) {
                            File f = new File(fileNameApps);
                            if (true == f.exists()) {
                                f.delete();
                                LogFile.getInstance(m_context).WriteToLog(String.format("More2.load(): file [%s] delete", fileNameApps));
                            }
                            f.createNewFile();
                            // The apps file is encoded as UTF-8 explicitly, while the categories
                            // file goes through FileWriter with the platform default charset.
                            FileOutputStream fos = new FileOutputStream(f);
                            OutputStreamWriter wr = new OutputStreamWriter(fos, "UTF-8");
                            for (int i = 0; i < stringBuffer.size(); i++) {
                                wr.write(stringBuffer.get(i));
                            }
                            wr.close();
                            fos.close();
                            LogFile.getInstance(m_context).WriteToLog(String.format("More2.load(): file [%s] written", fileNameApps));
                        }
                    } catch (Exception ex) {
                        LogFile.getInstance(m_context).WriteToLog(String.format("More2.load() raised exception: [%s]", ex.toString()));
                    }

                    // Cleared before the callbacks, so a listener may call load() from its own
                    // callback and start a new worker.
                    m_loading = false;
                    if (null != m_intfc) {
                        // signal availability of fileNames
                        File f = new File(fileNameCategories);
                        if (true == f.exists()) {
                            LogFile.getInstance(m_context).WriteToLog("More2.load() signaling interface with filename for categories");
                            // The listener's return value gates the apps callback: false means
                            // onMoreLoaded is not called at all in this run.
                            if (true == m_intfc.onMoreCategoriesLoaded(fileNameCategories)) {
                                // signal availability of apps to download
                                f = new File(fileNameApps);
                                if (true == f.exists()) {
                                    LogFile.getInstance(m_context).WriteToLog("More2.load() signaling interface with filename");
                                    m_intfc.onMoreLoaded(fileNameApps);
                                } else {
                                    LogFile.getInstance(m_context).WriteToLog("More2.load() signaling interface with empty filename");
                                    // An empty string tells the listener no apps file is
                                    // available.
                                    m_intfc.onMoreLoaded("");
                                }
                            }
                        } else {
                            // With no categories file, only onMoreCategoriesLoaded is called, with
                            // an empty string, and the apps file is not checked.
                            LogFile.getInstance(m_context).WriteToLog("More2.load() signaling interface with empty filename for categories");
                            m_intfc.onMoreCategoriesLoaded("");
                        }
                    }
                }
            };
            // start the thread
            t.start();
        }
    }

    /**
     * Takes the second entry the helper puts in the list as the full path of the apps file; the
     * categories path below is built the same way from a different name.
     */
    private String getFileNameApps() {
        ArrayList<String> fileInfo = new ArrayList<String>();
        FileUtils.GetDirAndFilename(m_context, "apps.xml", fileInfo);
        return fileInfo.get(1);
    }

    private String getFileNameCategories() {
        ArrayList<String> fileInfo = new ArrayList<String>();
        FileUtils.GetDirAndFilename(m_context, "categories.xml", fileInfo);
        return fileInfo.get(1);
    }
}
