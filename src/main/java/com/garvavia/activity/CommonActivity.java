/*
 * Reads a saved draft XML file into an RSSBean with a namespace-aware SAX parser and RSSHandler.
 * It returns null when the file is missing or any parse step throws.
 */
package com.garvavia.activity;

import com.garvavia.dltv.been.RSSBean;
import com.garvavia.dltv.util.RSSHandler;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

/**
 * 各界面共用的方法
 */
public class CommonActivity {

	/**
	 * 读取稿件 xml（CommonUtil.addCaoGao 的输出）
	 * @return 文件不存在或读不出时为 null
	 */
	public static RSSBean getCaoGaoMsg(File file) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);// RSSHandler 读 localName
			RSSHandler handler = new RSSHandler();
			factory.newSAXParser().parse(file, handler);
			return handler.getBean();
		} catch (Exception e) {
			System.out.println("稿件读取失败：" + file + " " + e);
			return null;
		}
	}
}
