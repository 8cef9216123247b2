/*
 * A SAX handler that reads a reply for two values. It stores the text of Success and of
 * DistributionPoint as each one arrives through characters, while the tag is still open. getValue
 * returns only the DistributionPoint text, which stays "" if the element is missing.
 */
package com.garvavia.dltv.util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析文件信息
 */
public class RealBackHandler  extends DefaultHandler {
	
	String tagName="";
	String Success = "";
	String UpPoint = "";
	
	/**
	 * Gives DistributionPoint only; the Success text is stored but has no getter here.
	 */
	public String getValue() {
	   return this.UpPoint;
     }
	
	@Override
	public void startDocument() throws SAXException {
		System.out.println("================== START_Document =====================");
	}
	@Override
	public void endDocument() throws SAXException {
		System.out.println("=================== END_Document ====================");
	}

	//解析开始
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {    
		tagName = localName;
	}

	// 元素结束后，元素之间的换行缩进不算它的文字
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text is captured only while tagName names an open element, because endElement clears it.
		if (tagName.equals("Success")) {
			this.Success = new String(ch, start, length);
		}
		if (tagName.equals("DistributionPoint")) {
			this.UpPoint = new String(ch, start, length);
		}
	
	}
}
