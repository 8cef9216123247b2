package com.garvavia.dltv.util;

import com.garvavia.dltv.been.RSSBean;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler{
    String tagName="";

    ArrayList list=new ArrayList();
    RSSBean bean=new RSSBean();
    
    
    public RSSBean getBean() {
		return bean;
	}

	@Override
	public void startDocument() throws SAXException {
		
	}
    
    @Override
    public void endDocument() throws SAXException {    
    	bean.setList(list);
    }

    //解析开始
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {    
    	tagName=localName;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if(tagName.equals("action")){
        	bean.setAction(new String(ch, start, length));
        }
        if(tagName.equals("mode")){
        	bean.setMode(new String(ch, start, length));
        }
        if(tagName.equals("title")){
        	bean.setTitle(new String(ch, start, length));
        }
        if(tagName.equals("node")){
        	bean.setType(new String(ch, start, length));
        }
        if(tagName.equals("content")){
        	bean.setContent(new String(ch, start, length));
        }
        if(tagName.equals("username")){
        	bean.setAuthor(new String(ch, start, length));
        }
        if(tagName.equals("datetime")){
        	bean.setDatetime(new String(ch, start, length));
        }
        if(tagName.equals("path")){
        	String path = new String(ch, start, length);
        	list.add(path);
        }
    }

}
