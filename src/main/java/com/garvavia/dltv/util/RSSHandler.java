package com.garvavia.dltv.util;

import com.garvavia.dltv.been.RSSBean;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that fills a single RSSBean from draft-message XML. The action, mode, title, node,
 * content, username and datetime texts go to the bean's setters, with node stored as type and
 * username as author. The text of every path element is collected in order and attached to the
 * bean at endDocument. Text is buffered across characters calls and cleared at each start tag.
 */
public class RSSHandler extends DefaultHandler{
    String tagName="";
    StringBuffer text=new StringBuffer();// 本元素的文字，解析器可能分几次送来

    /**
     * Holds path texts from both pics and videos in document order; the bean receives it only in
     * endDocument.
     */
    ArrayList list=new ArrayList();
    RSSBean bean=new RSSBean();
    
    
    /**
     * Returns the same bean that parsing fills; read it after the parse ends to get the path list.
     */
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
    	text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        text.append(ch, start, length);
    }

    // 元素结束时取它的全部文字；元素之间的换行缩进不算
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // A repeated tag overwrites the earlier value, and text is stored untrimmed.
        if(tagName.equals("action")){
        	bean.setAction(text.toString());
        }
        if(tagName.equals("mode")){
        	bean.setMode(text.toString());
        }
        if(tagName.equals("title")){
        	bean.setTitle(text.toString());
        }
        if(tagName.equals("node")){
        	bean.setType(text.toString());
        }
        if(tagName.equals("content")){
        	bean.setContent(text.toString());
        }
        if(tagName.equals("username")){
        	bean.setAuthor(text.toString());
        }
        if(tagName.equals("datetime")){
        	bean.setDatetime(text.toString());
        }
        if(tagName.equals("path")){
        	String path = text.toString();
        	list.add(path);
        }
        // Clearing the tag stops the parent's end tag from reusing the child's text.
        tagName="";
    }

}
