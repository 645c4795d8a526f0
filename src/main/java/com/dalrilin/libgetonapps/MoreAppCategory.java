/*
 * Holds one category entry as five strings that are set only by the constructor and read back
 * through getters; no field has a setter.
 */
package com.dalrilin.libgetonapps;

public class MoreAppCategory {
    private String m_pk = "";
    private String m_nr = "0";
    private String m_name = "";
    private String m_nameen = "";
    private String m_isnew = "0";

    public MoreAppCategory(String pk, String nr, String name, String nameen, String isnew) {
        m_pk = pk;
        m_nr = nr;
        m_name = name;
        m_nameen = nameen;
        m_isnew = isnew;
    }

    public String getPk() {
        return m_pk;
    }

    public String getNr() {
        return m_nr;
    }

    public String getName() {
        return m_name;
    }

    public String getNameEn() {
        return m_nameen;
    }

    public String getIsNew() {
        return m_isnew;
    }
}
