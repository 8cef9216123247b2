package com.garvavia.dltv.util;

import com.garvavia.dltv.been.ProgramInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProgramHandlet  extends DefaultHandler {
	
	String tagName="";	
	 List list = new ArrayList();
	List programIdList = new ArrayList();
	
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
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		ProgramInfo pInfo = null;
		if (tagName.equals("Pname")) {
			    String p = new String(ch, start, length).trim();
				if(p !=null && p != "null" && !"".equals(p)){
					pInfo = new ProgramInfo();
					pInfo.setpName(p);
				}
			}
		if (tagName.equals("Pid")) {
			String pId = new String(ch, start, length).trim();
			if (!"".equals(pId) && pId != null) {
				programIdList.add(pId);
			}
		}
		if (pInfo != null) {
			list.add(pInfo);
		}

	
	}
}
