/*
 * Base SAX handler. doSaxPaser parses an XML string with this object as the handler, and the text
 * callback collects every character run into one builder per document.
 */
package com.welterel.shufoo.android.api;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserBase extends DefaultHandler {

	protected boolean mDone = false;
	public Exception mException;
	public StringBuilder mStringBuilder;

	/**
	 * Returns the exception that stopped parsing, or null when the parse completes.
	 */
	public Exception doSaxPaser(String xml){

		InputStream is = null;
		try {
			is = new ByteArrayInputStream(xml.getBytes());

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handlers match on localName, which a parser reports only with namespaces on.
			factory.setNamespaceAware(true);
			// 外部エンティティを読み込まない（未対応の環境では設定せずに続行）
			try {
				// Each feature is turned off separately; a factory that rejects one still parses
				// with its default setting.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception ignored) {
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			factory.newSAXParser().parse(is, this);

		} catch (Exception e) {
			e.printStackTrace();
			return e;

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					Log.e("Shufoo", "", ex);
				}
			}
		}
		return null;
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh builder for each document, so text from an earlier parse is not kept.
		mStringBuilder = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		super.characters(ch, start, length);
		// Text from all elements is appended in order; nothing here clears it between elements.
		if(mStringBuilder != null){
			mStringBuilder.append(ch, start, length);
		}
	}
}
