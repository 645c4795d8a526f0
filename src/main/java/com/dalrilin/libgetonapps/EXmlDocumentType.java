/*
 * Enumerates three XML document kinds: question-answer, apps and categories.
 */
package com.dalrilin.libgetonapps;

public enum EXmlDocumentType
{
	QUESTIONSANSWER, APPS, CATEGORIES
}
