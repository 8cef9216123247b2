/*
 * Collects the text of the Success and Result elements from an upload reply. startElement records
 * the current element name, characters appends text only while that name is Success or Result, and
 * endElement clears it. getValue returns both trimmed, success first, and unmatched tags leave
 * empty strings.
 */
package com.garvavia.dltv.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析上传文件后服务器返回的信息：Success（"1" 为成功）与 Result（"true" 为已接收）
 */
public class UploadHandler extends DefaultHandler {

	String tagName = "";
	String success = "";
	String result = "";

	/** [success, result] */
	public List<String> getValue() {
		List<String> list = new ArrayList<String>();
		list.add(success.trim());
		list.add(result.trim());
		return list;
	}

	// MainService 用工厂默认设置建解析器（不识别命名空间，localName 为空），所以用 qName
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tagName = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Cleared so whitespace between a closing tag and the next element is not added to the
		// previous value.
		tagName = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (tagName.equals("Success")) {
			// Appended because SAX may split one element's text across several characters calls.
			success += new String(ch, start, length);
		}
		if (tagName.equals("Result")) {
			result += new String(ch, start, length);
		}
	}
}
