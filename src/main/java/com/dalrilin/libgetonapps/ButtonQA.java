/*
 * Button that carries a question string and an answer string alongside its label, so a click
 * handler can read both from the view itself; both start empty and are set and read only through
 * the accessors.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonQA extends Button {
	
	private String m_answer="";
	
	private String m_question="";

	public ButtonQA(Context context) {
		super(context);
	}
	
	public ButtonQA(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ButtonQA(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAnswer(String answer) {
		m_answer=answer;
	}
	public String getAnswer() {
		return m_answer;
	}
	
	public void setQuestion(String question) {
		m_question=question;
	}
	public String getQuestion() {
		return m_question;
	}
}
