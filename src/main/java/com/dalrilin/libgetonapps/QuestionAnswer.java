package com.dalrilin.libgetonapps;

/**
 * Read-only question and answer in German and English. The getters choose the text by language
 * code.
 */
public class QuestionAnswer {
    private String m_pk = "";
    private String m_app = "";
    private String m_question = "";
    private String m_answer = "";
    private String m_questionen = "";
    private String m_answeren = "";

    public QuestionAnswer(String pk, String app, String question, String answer, String questionen, String answeren) {
        m_pk = pk;
        m_app = app;
        m_question = question;
        m_answer = answer;
        m_questionen = questionen;
        m_answeren = answeren;
    }

    public String getPk() {
        return m_pk;
    }
    public String getApp() {
        return m_app;
    }
    public String getQuestion(String language) {
        // only 2 languages supported: DE, every other language gets the english text
        if (true == language.contentEquals("DE")) {
            return m_question;
        }
        return m_questionen;
    }
    public String getAnswer(String language) {
        // only 2 languages supported: DE, every other language gets the english text
        if (true == language.contentEquals("DE")) {
            return m_answer;
        }
        return m_answeren;
    }
}
