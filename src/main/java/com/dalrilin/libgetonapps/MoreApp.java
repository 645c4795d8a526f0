/*
 * Holds one app entry: a key, a name, a Bitmap, and string fields for android, URL, category and
 * languages. All of them are set only by the constructor and read back through plain getters.
 */
package com.dalrilin.libgetonapps;

import android.graphics.Bitmap;

public class MoreApp {
    private String m_pk = "";
    private String m_name1 = "";
    private Bitmap m_bmp = null;
    /**
     * The only constructor overwrites every field, so these initial values are never seen by a
     * caller.
     */
    private String m_android = "0";
    private String m_url = "";
    private String m_category = "";
    private String m_languages = "";
    public MoreApp(String pk, String name1, Bitmap bmp, String android, String url, String category, String languages) {
        m_pk = pk;
        m_name1 = name1;
        m_bmp = bmp;
        m_android = android;
        m_url = url;
        m_category = category;
        m_languages = languages;
    }
    public String getPk() {
        return m_pk;
    }
    public String getName1() {
        return m_name1;
    }
    public Bitmap getBitmap() {
        return m_bmp;
    }
    public String getAndroid() {
        return m_android;
    }
    public String getUrl() {
        return m_url;
    }
    public String getCategory() {
        return m_category;
    }
    public String getLanguages() {
        return m_languages;
    }
}
