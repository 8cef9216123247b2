/*
 * Static helpers for program lookup, IDs and the app's XML messages. getNameById DOM-parses a
 * fixed program list file to turn a program id into its name, with external entities and DTD
 * loading switched off. getUUID makes a 32-character id with no hyphens. makeMessage,
 * makeMessageDelPath, makeRealBackMsg and makeLoginMsg build XML request strings by concatenation.
 * addCaoGao writes one of the first two to a file named by title and date.
 */
package com.garvavia.dltv.util;

import com.garvavia.dltv.been.TaskInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {
	public static List<TaskInfo> copyTask = new ArrayList<TaskInfo>();

	public static String getNameById(String pid) {
		System.out.println("开始  获取栏目名称");
		// A fixed path; if the file is missing, the method returns pid unchanged.
		File file = new File("/mnt/sdcard/jwzt/program/programList.xml");
		if (file.exists()) {

			// try-with-resources closes the stream, and any exception is printed and falls through
			// to returning pid.
			try (FileInputStream fis = new FileInputStream(file)) {

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// These three settings stop the parser from resolving external general entities,
				// external parameter entities and external DTDs; a parser lacking a feature just
				// skips that setting.
				setFeatureIfSupported(factory,
						"http://xml.org/sax/features/external-general-entities",
						false);
				setFeatureIfSupported(factory,
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				setFeatureIfSupported(
						factory,
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();

				Document dom = builder.parse(fis);
				Element root = dom.getDocumentElement();
				NodeList itemNodes = root.getChildNodes();

				// Only direct children of the root named Program are examined, and within each one
				// only its direct children are checked for Pid.
				for (int i = 0; i < itemNodes.getLength(); i++) {
					Node itemNode = itemNodes.item(i);
					if ((itemNode.getNodeType() == Node.ELEMENT_NODE)
							&& itemNode.getNodeName().equals("Program")) {
						NodeList itemValues = itemNode.getChildNodes();
						boolean same = false;
						System.out.println("内层遍历次数："
								+ itemValues.getLength());
						for (int j = 0; j < itemValues.getLength(); j++) {
							Node itemValue = itemValues.item(j);
							if ((itemValue.getNodeType() == Node.ELEMENT_NODE)
									&& itemValue.getNodeName().equals("Pid")) {
								System.out
										.println(itemValue.getChildNodes().item(0)
												.getNodeValue()
												+ "   " + pid);

								// On a match, the index steps back two siblings, counting the text
								// node between elements; for example, with children Pname, text,
								// Pid, index j-2 is Pname.
								if (pid.equals(itemValue.getChildNodes().item(0)
										.getNodeValue())) {
									System.out.println("稿件 预览【ID 已找到】");
									same = true;

									// Pname 位于 Pid 之前两个节点
									itemValue = itemValues.item(j - 2);
								}
							}
							// same stays true for the rest of the inner loop, so if the node two
							// back is not Pname, the first later Pname sibling in that Program is
							// returned instead.
							if (same) {
								if ((itemValue.getNodeType() == Node.ELEMENT_NODE)
										&& itemValue.getNodeName().equals(
												"Pname")) {
									System.out.println("【】"
											+ itemValue.getNodeValue() + "    "
											+ itemValue.getChildNodes().item(0)
													.getNodeValue());
									// The Pname element's first child text becomes the result.
									pid = itemValue.getChildNodes().item(0)
											.getNodeValue();
									return pid;
								}
							}
						}

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When no Program has a matching Pid, the caller gets its own id back.
		return pid;
	}

	private static void setFeatureIfSupported(DocumentBuilderFactory factory,
			String feature, boolean value) {
		try {
			// A ParserConfigurationException means only that this parser lacks the feature, so
			// parsing continues without it.
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性
		}
	}

	/**
	 * randomUUID's 36-character form has hyphens at indexes 8, 13, 18 and 23; the five substrings
	 * skip them, leaving 32 hex characters.
	 */
	public static String getUUID() {
		String s = UUID.randomUUID().toString();
		// 处理生成的UUID串
		return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18)
				+ s.substring(19, 23) + s.substring(24);
	}

	/**
	 * 将草稿保存为 XML 文件
	 * 
	 * @param from
	 *            为 "copy" 时生成副本，媒体路径只保留文件名
	 * @param path
	 *            保存目录
	 * @param title
	 *            标题
	 * @param type
	 * @param author
	 * @param text
	 * @param list
	 *            媒体文件路径
	 * @return 保存的文件路径，发生异常时为空串
	 */
	public static String addCaoGao(String from, String path, String title,
			String type, String author, String text, List<?> list) {
		// Stays null only until the try block; an IOException turns it into an empty string.
		String filename = null;
		try {
			String xmlString = null;
			// A "copy" draft lists media by file name only; any other value keeps full paths.
			if ("copy".equals(from)) {
				xmlString = makeMessageDelPath(title, type, author, text, list);
			} else {
				xmlString = makeMessage(title, type, author, text, list);
			}
			File fileDir = new File(path);
			// The mkdirs result is not checked; if the directory cannot be made, FileOutputStream
			// throws and the method returns "".
			fileDir.mkdirs();
			String date = geiDate();
			if ("copy".equals(from)) {
				// For example, title "news" gives news-<yyyy-MM-dd>-copy.xml; saving the same
				// title twice on one day overwrites the file.
				filename = title + "-" + date + "-copy.xml";
			} else {
				filename = title + "-" + date + ".xml";
			}
			File file = new File(fileDir, filename);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(xmlString.getBytes());
			} finally {
				// Closed in finally, so a failed write still releases the stream before the
				// IOException reaches the catch.
				out.close();
			}
			// Plain concatenation, so path must end with a separator to match the file written;
			// "/sdcard/d" plus "a.xml" would give "/sdcard/da.xml".
			filename = path + filename;
			System.out
					.println("#######################  结束____添加草稿    #########################################");
		} catch (IOException e) {
			filename = "";
			System.out.println("==========添加草稿 发生异常==========");
			e.printStackTrace();
		}

		return filename;

	}

	/**
	 * Second-level timestamp used for the datetime element of the draft messages.
	 */
	public static String geiDateAll() {
		Date d = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(d);
		return date;

	}

	/**
	 * Day-only stamp used in draft file names.
	 */
	public static String geiDate() {
		Date d = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String date = df.format(d);
		return date;

	}

	public static String makeMessage(String title, String type, String author,
			String text, List<?> list) {
		String message = null;
		String upmessage = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Mobile><head><action>1</action><mode>1</mode></head><body>"
				+ "<datetime><![CDATA["
				+ geiDateAll()
				+ "]]></datetime><title><![CDATA["
				+ title
				+ "]]></title>"
				+ "<node><![CDATA["
				+ type
				+ "]]></node><content><![CDATA["
				+ text
				+ "]]></content>"
				+ "<username><![CDATA["
				+ author
				+ "]]></username>";

		String picmess = "<pics>";
		String videomess = "<videos>";

		// Entries are sorted by a case-sensitive extension check: .png, .jpg and .bmp go to pics,
		// and .3gp, .mp4 and .wmv go to videos. Null entries and other extensions are dropped, and
		// each element is cast to String.
		for (int i = 0; i < list.size(); i++) {
			String medialPath = (String) list.get(i);
			if (medialPath != null) {
				if (medialPath.endsWith(".png") || medialPath.endsWith(".jpg")
						|| medialPath.endsWith(".bmp")) {
					// Paths are inserted without CDATA, unlike the text fields above.
					picmess += "<file>" + "<path>" + medialPath + "</path>"
							+ "</file>";

				}

				if (medialPath.endsWith(".3gp") || medialPath.endsWith(".mp4")
						|| medialPath.endsWith(".wmv")) {
					videomess += "<file>" + "<path>" + medialPath + "</path>"
							+ "</file>";
				}
			}
		}

		picmess += "</pics>";
		videomess += "</videos>";

		// An empty list still yields empty <pics></pics><videos></videos> elements.
		message = upmessage + picmess + videomess + "</body>" + "</Mobile>";
		return message;

	}

	public static String makeMessageDelPath(String title, String type,
			String author, String text, List list) {
		String message = null;
		String upmessage = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Mobile><head><action>1</action><mode>1</mode></head><body>"
				+ "<datetime><![CDATA["
				+ geiDateAll()
				+ "]]></datetime><title><![CDATA["
				+ title
				+ "]]></title>"
				+ "<node><![CDATA["
				+ type
				+ "]]></node><content><![CDATA["
				+ text
				+ "]]></content>"
				+ "<username><![CDATA[" + author + "]]></username>";

		String picmess = "<pics>";
		String videomess = "<videos>";

		for (int i = 0; i < list.size(); i++) {
			String medialPath = (String) list.get(i);
			if (medialPath != null) {
				if (medialPath.endsWith(".png") || medialPath.endsWith(".jpg")
						|| medialPath.endsWith(".bmp")) {

					// Keeps only the part after the last "/", so "/mnt/a/b.jpg" becomes "b.jpg";
					// with no slash, lastIndexOf gives -1 and the whole string stays.
					picmess += "<file>"
							+ "<path>"
							+ medialPath.substring(medialPath.lastIndexOf("/") + 1)
							+ "</path>" + "</file>";

				}

				if (medialPath.endsWith(".3gp") || medialPath.endsWith(".mp4")
						|| medialPath.endsWith(".wmv")) {
					videomess += "<file>"
							+ "<path>"
							+ medialPath.substring(medialPath.lastIndexOf("/") + 1)
							+ "</path>" + "</file>";
				}
			}
		}

		picmess += "</pics>";
		videomess += "</videos>";

		message = upmessage + picmess + videomess + "</body>" + "</Mobile>";
		return message;

	}

	/**
	 * 生成回传请求的信息
	 * 
	 * @param title
	 * @param author
	 * @param level
	 * @param text
	 * @return 拼接出的的 message
	 */
	public static String makeRealBackMsg(String title, String author,
			String level, String text) {
		String message = null;
		// Address is always the literal text null, and Level is inserted without CDATA.
		message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<LiveingRequest>" + "<Title>" + "<![CDATA[" + title
				+ "]]></Title>" + "<Address><![CDATA[null]]></Address>"
				+ "<Author><![CDATA[" + author + "]]></Author>" + "<Level>"
				+ level + "</Level>" + "<Text><![CDATA[" + text
				+ "]]></Text></LiveingRequest>";
		return message;

	}

	/**
	 * 生成登录的userName 和 Password 信息
	 * 
	 * @param userName
	 *            Password
	 * @return 拼接出的的 message
	 */
	public static String makeLoginMsg(String userName, String Password) {
		String message = null;
		Md5 md5 = new Md5();
		// Only the getMD5ofStr result of the password goes into the message, never the raw string;
		// userName is inserted without CDATA.
		message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<Login>"
				+ "<UserName>" + userName + "</UserName>" + "<PassWord>"
				+ md5.getMD5ofStr(Password) + "</PassWord>"
				+ "<Address>null</Address>" + "</Login>";
		return message;

	}
}
