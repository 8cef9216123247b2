package com.garvavia.dltv.util;

import com.garvavia.dltv.been.ProgramInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that gathers program names and ids from a program list. Each Pname with real text
 * becomes a ProgramInfo, and each Pid text is appended to a parallel id list. A Pid that follows a
 * blank Pname is skipped so the two lists stay aligned. getValue pairs them by index once parsing
 * is done. Text is buffered across characters calls and cleared at each start tag.
 */
public class ProgramHandlet  extends DefaultHandler {
	
	String tagName="";	
	StringBuffer text = new StringBuffer();// 本元素的文字，解析器可能分几次送来
	boolean skipId = false;// 名称被略过的栏目，编号也略过，名称与编号才一一对应
	 List list = new ArrayList();
	List programIdList = new ArrayList();
	
	/**
	 * Call after parsing; the i-th id goes to the i-th name, so programIdList needs at least
	 * list.size() entries. Each call assigns the ids again.
	 */
	public List getValue() {
		for (int i = 0; i < list.size(); i++) {
			ProgramInfo pInfo = (ProgramInfo) list.get(i);
			pInfo.setpId((String) programIdList.get(i));
		}
	   return this.list;
     }
	
	@Override
	public void startDocument() throws SAXException {
	}
	@Override
	public void endDocument() throws SAXException {
	}

	//解析开始
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {    
		tagName = localName;
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		text.append(ch, start, length);
	}

	// 元素结束时取它的全部文字
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		ProgramInfo pInfo = null;
		// An empty Pname, or one whose text is literally "null", adds no ProgramInfo and marks the
		// next Pid to be skipped.
		if (tagName.equals("Pname")) {
			    String p = text.toString().trim();
				if(p !=null && !"null".equals(p) && !"".equals(p)){
					pInfo = new ProgramInfo();
					pInfo.setpName(p);
				} else {
					skipId = true;
				}
			}
		if (tagName.equals("Pid")) {
			String pId = text.toString().trim();
			if (!"".equals(pId) && pId != null && !skipId) {
				programIdList.add(pId);
			}
			// Cleared after every Pid, so a skip covers only the id right after the blank name.
			skipId = false;
		}
		if (pInfo != null) {
			list.add(pInfo);
		}
		// Without this reset, the parent's end tag would still see the child's tag name and
		// process its text a second time.
		tagName = "";
	
	}
}
