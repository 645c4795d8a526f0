/*
 * Parses an XML string from the server into a DOM document and, for the requested
 * EXmlDocumentType, turns each "record" element into a QuestionAnswer, MoreApp or MoreAppCategory
 * by matching the names of its child elements. Only the list for the requested type is created;
 * the other two stay null. Field text is gathered through getTextContent, and some fields are
 * Base64-decoded first. documentOk reports false when parsing or building the list threw, and the
 * getters hand out the lists built here.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlDocument 
{
	// ***********************************************************************
	// *** MEMBER VARIABLES
	// ***********************************************************************
	private String m_content = "";
	private Document m_document = null;
	/**
	 * Created only for QUESTIONSANSWER documents; getQuestionAnswers needs it non-null.
	 */
	private ArrayList<QuestionAnswer> m_qa = null;
	private ArrayList<MoreApp> m_apps = null;
	private ArrayList<MoreAppCategory> m_appscategories = null;

	/**
	 * Cleared by XMLfromString on a parse error and by the constructor's catch.
	 */
	private boolean m_documentok = false;

	// ***********************************************************************
	// *** C'TOR
	// ***********************************************************************
	public XmlDocument(String XMLencoded, EXmlDocumentType XmlType)
	{
		// Set before parsing because XMLfromString may clear it during the call; setting it
		// afterwards would hide a parse failure.
		m_documentok = true; // to begin with...

		try
		{
			m_content = XMLencoded;

			m_document = XMLfromString(m_content);

			switch (XmlType)
			{
			case QUESTIONSANSWER:
				m_qa = new ArrayList<QuestionAnswer>();
				// read questionanswers from xml
				if (m_document != null) 
				{
					NodeList records;
					records = m_document.getElementsByTagName("record");

					for (int r = 0; r < records.getLength(); r++) 
					{
						Node record = records.item(r);
						NodeList fields = record.getChildNodes();

						String pk = "";
						String app = "";

						String question = "";
						String answer = "";

						String question_en = "";
						String answer_en = "";
						for (int f = 0; f < fields.getLength(); f++) 
						{
							Node field = fields.item(f);
							// Whitespace between elements appears as child text nodes named
							// "#text", which match no field name and are ignored.
							String s = field.getNodeName();

							if (s.contentEquals("Pk"))
							{
								pk = getTextContent(field);
							}
							if (s.contentEquals("App"))
							{
								app = getTextContent(field);
							}
							if (s.contentEquals("Question"))
							{
								String question64 = getTextContent(field);
								// Question and answer fields arrive Base64-encoded and are decoded
								// to bytes, then to a String with the platform default charset.
								question = new String(android.util.Base64.decode(question64, android.util.Base64.DEFAULT));
							}
							if (s.contentEquals("Answer"))
							{
								String answer64 = getTextContent(field);
								answer = new String(android.util.Base64.decode(answer64, android.util.Base64.DEFAULT));
							}
							if (s.contentEquals("Question_en"))
							{
								String question64 = getTextContent(field);
								question_en = new String(android.util.Base64.decode(question64, android.util.Base64.DEFAULT));
							}
							if (s.contentEquals("Answer_en"))
							{
								String answer64 = getTextContent(field);
								answer_en = new String(android.util.Base64.decode(answer64, android.util.Base64.DEFAULT));
							}
						}
						// A record without an App element keeps the initial literal and is
						// skipped.
						if (app != "")
						{
							QuestionAnswer qa = new QuestionAnswer(pk, app, question, answer, question_en, answer_en);
							m_qa.add(qa);
						}
					}
				}
				break;
			case APPS:
				m_apps = new ArrayList<MoreApp>();
				// read apps from xml
				if (m_document != null) 
				{
					NodeList records;
					records = m_document.getElementsByTagName("record");

					for (int r = 0; r < records.getLength(); r++) 
					{
						Node record = records.item(r);
						NodeList fields = record.getChildNodes();

						String pk = "";
						String name1 = "";
						// Defaults used when an element is absent: Android "0", other text fields
						// empty and no image bytes.
						String sAndroid = "0";
						String sUrl = "";
						String sCategory = "";
						String sLanguages = "";
						byte[] bmp = null;

						for (int f = 0; f < fields.getLength(); f++) 
						{
							Node field = fields.item(f);
							String s = field.getNodeName();

							if (s.contentEquals("Pk"))
							{
								pk = getTextContent(field);
							}
							if (s.contentEquals("Name1"))
							{
								name1 = getTextContent(field);
							}
							if (s.contentEquals("Image"))
							{
								String sbmp = getTextContent(field);
								bmp = android.util.Base64.decode(sbmp, android.util.Base64.DEFAULT);
							}
							if (s.contentEquals("Android"))
							{
								sAndroid = getTextContent(field);
							}
							if (s.contentEquals("Category"))
							{
								sCategory = getTextContent(field);
							}
							if (s.contentEquals("Languages"))
							{
								sLanguages = getTextContent(field);
							}
							
							// The link comes from AndroidUrl for GOOGLEPLAY and AmazonUrl for
							// AMAZON; for any other store type sUrl stays empty.
							switch (StoreDecider.getStoreType())
							{
								case GOOGLEPLAY:
									if (s.contentEquals("AndroidUrl"))
									{
										sUrl = getTextContent(field);
									}									
									break;
								case AMAZON:
									if (s.contentEquals("AmazonUrl"))
									{
										sUrl = getTextContent(field);
									}									
									break;
							}
						}
						// A record without a Pk element keeps the initial literal and is not
						// added.
						if (pk != "")
						{
							// An app without an image is listed without one.
							Bitmap bitmap = (null != bmp) ? BitmapFactory.decodeByteArray(bmp, 0, bmp.length) : null;
							MoreApp app = new MoreApp(pk, name1, bitmap, sAndroid, sUrl, sCategory, sLanguages);
							m_apps.add(app);
						}
					}
				}
				break;
			case CATEGORIES:
				m_appscategories = new ArrayList<MoreAppCategory>();

				if (m_document != null)
				{
					NodeList records;
					records = m_document.getElementsByTagName("record");

					for (int r = 0; r < records.getLength(); r++)
					{
						Node record = records.item(r);
						NodeList fields = record.getChildNodes();

						String pk = "";
						// Number and new flag default to "0" when their elements are missing.
						String sNr = "0";
						String sName = "";
						String sNameEn = "";
						String sIsNew = "0";

						for (int f = 0; f < fields.getLength(); f++)
						{
							Node field = fields.item(f);
							String s = field.getNodeName();

							if (s.contentEquals("Pk"))
							{
								pk = getTextContent(field);
							}
							if (s.contentEquals("Nr"))
							{
								sNr = getTextContent(field);
							}
							if (s.contentEquals("Name"))
							{
								sName = getTextContent(field);
							}
							if (s.contentEquals("NameEn"))
							{
								sNameEn = getTextContent(field);
							}
							if (s.contentEquals("IsNew"))
							{
								sIsNew = getTextContent(field);
							}
						}
						if (pk != "")
						{
							MoreAppCategory cat = new MoreAppCategory(pk, sNr, sName, sNameEn, sIsNew);
							m_appscategories.add(cat);
						}
					}
				}
				break;
			default:
				break;	
			}
		}
		catch (Exception ex)
		{
			Log.d("com.dalrilin.libgetonapps", String.format("Exception in XmlDocument ctor: %s", getStackTraceString(ex)));
			m_documentok = false;
		}
	    

	}

	public boolean documentOk()
	{
		return m_documentok;
	}

	/**
	 * Joins only the stack frames, one per line; the exception's message is not included.
	 */
	private String getStackTraceString(Exception ex)
	{
		String result = "";
		for (int i = 0; i < ex.getStackTrace().length; i++)
		{
			result += ex.getStackTrace()[i].toString() + "\n";
		}		
		return result;
	}
	
	public Document XMLfromString(String v)
	{
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// do not resolve external entities from the downloaded document
		try
		{
			// Turning off external general and parameter entities stops the parser from pulling in
			// content the document refers to; a parser that rejects either feature falls through
			// and parses with its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// parser does not support these features
		}

		try 
		{
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(v));

			// On failure doc stays null and the flag is cleared, so the caller gets null rather
			// than an exception.
			doc = db.parse(is); 

			Log.d("com.dalrilin.libgetonapps", "XML document parsed successfully");			 
		} 
		catch (Exception e) 
		{	 
			Log.d("com.dalrilin.libgetonapps", "Error parsing XML document from webserver");
			m_documentok = false;
		}

		return doc;
	}

	/**
	 * Builds text by appending the node's own value and then, depth-first, the values of all
	 * descendants. Example: for <Name1>Foo<b>bar</b></Name1> the element's value is null, the text
	 * child adds "Foo", and recursion into b adds "bar", giving "Foobar".
	 */
	private String getTextContent(Node n)
	{
		String sContent;

		if (n.getNodeValue() != null)
			sContent = n.getNodeValue();
		else
			sContent = "";

		NodeList nl = n.getChildNodes();
		Node i;
		for (int j = 0;  j < nl.getLength(); j++)
		{
			i = nl.item(j);
			sContent += (i.getNodeValue() != null) ? i.getNodeValue() : "";
			if (nl.item(j).getChildNodes().getLength() > 0)
			{
				sContent += getTextContent(nl.item(j));
			}
		}
		return sContent;
	}

	public ArrayList<QuestionAnswer> getQuestionAnswers(Context context)
	{
		// Records are matched on their App field; the app name "getselfconfidence" is looked up as
		// "getconfidence".
		String app = FileUtils.getAppName(context);
		if (app.contentEquals("getselfconfidence"))
		{
			app = "getconfidence";
		}

		ArrayList<QuestionAnswer> result = new ArrayList<QuestionAnswer>();

		for (int i = 0; i < m_qa.size(); i++)
		{
			if (m_qa.get(i).getApp().contentEquals(app))
			{
				result.add(m_qa.get(i));
			}
		}

		return result;
	}

	public ArrayList<MoreApp> getMoreApps()
	{
		// Returns the internal list itself; null unless the document was built as APPS.
		return m_apps;
	}
	
	public  ArrayList<MoreAppCategory> getMoreAppsCategories()
	{
		return m_appscategories;
	}
}
