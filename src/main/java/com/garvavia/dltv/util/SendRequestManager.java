/*
 * Sends GET requests to a mobile servlet, naming the operation in the function parameter. send
 * reads the whole reply and parse builds a DOM from it. The section list is saved to a fixed file
 * only when the reply holds at least one Program element, and getProgramList parses that file with
 * ProgramHandlet. The upload query and the upload confirmation read the first matching tag's text,
 * and a failed request gives null. Errors never leave these methods: they become false or null.
 */
package com.garvavia.dltv.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 向服务器发送请求：栏目列表、断点查询、上传完成确认
 */
public class SendRequestManager {
	/** 栏目列表的本地保存路径 */
	private static final String PROGRAM_LIST = "/mnt/sdcard/jwzt/program/programList.xml";

	/**
	 * 获取栏目列表并保存到 PROGRAM_LIST
	 * @return 收到并保存了栏目列表时为 true
	 */
	public static boolean sendProgramRequest(String address) {
		try {
			byte[] body = send(address, "GetProgramList");
			Document dom = parse(body);
			// A reply without Program elements is rejected before writing, so an earlier saved
			// list is not replaced.
			if (dom.getElementsByTagName("Program").getLength() == 0) {
				return false;
			}
			File file = new File(PROGRAM_LIST);
			file.getParentFile().mkdirs();
			// The raw bytes received are saved, not a re-serialized DOM.
			FileOutputStream out = new FileOutputStream(file);
			out.write(body);
			out.close();
			return true;
		} catch (Exception e) {
			System.out.println("栏目列表获取失败：" + e);
			return false;
		}
	}

	/** 读取本地保存的栏目列表，没有文件时为 null */
	public static List getProgramList() {
		File file = new File(PROGRAM_LIST);
		if (!file.exists()) {
			return null;
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);// ProgramHandlet 读 localName
			ProgramHandlet handler = new ProgramHandlet();
			factory.newSAXParser().parse(file, handler);
			return handler.getValue();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 询问服务器已收到该文件的字节数（Breakpoints）
	 * @return 服务器无响应时为 null
	 */
	public static ServerMsgInfo sendUpRequest(String address, String fileName) {
		// fileName goes into the query as FileID. A network or parse failure arrives here as null
		// from request().
		Document dom = request(address, "UpLoadRequest&FileID=" + fileName);
		if (dom == null) {
			return null;
		}
		ServerMsgInfo info = new ServerMsgInfo();
		// Each field is null when its tag is absent from the reply.
		info.setSuccess(text(dom, "Success"));
		info.setFileID(text(dom, "FileID"));
		info.setBreakpoints(text(dom, "Breakpoints"));
		info.setMessage(text(dom, "message"));
		return info;
	}

	/**
	 * 上传完毕后请服务器确认文件完整
	 * @return "1"：上传成功；"0"：上传失败；服务器无响应时为 null
	 */
	public static String sendUpOverRequest(String address, String fileName) {
		Document dom = request(address, "UpLoadOver&FileID=" + fileName);
		return dom == null ? null : text(dom, "Success");
	}

	private static Document request(String address, String function) {
		try {
			return parse(send(address, function));
		} catch (Exception e) {
			System.out.println("服务器无响应：" + e);
			return null;
		}
	}

	private static byte[] send(String address, String function) throws Exception {
		URL url = new URL("http://" + address
				+ "/mobileServer/cms/service/cms.Interface.MobileServlet?function=" + function);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Connecting and reading each wait up to 10 seconds. A timeout throws and callers turn it
		// into false or null.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// The whole reply is buffered in memory before parsing.
		return out.toByteArray();
	}

	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml));
	}

	private static String text(Document dom, String tag) {
		NodeList nodes = dom.getElementsByTagName(tag);
		// Only the first element with that tag counts, and its text is trimmed. For example,
		// "<Success> 1 </Success>" gives "1".
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
