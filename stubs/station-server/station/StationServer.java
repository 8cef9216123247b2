package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 站点服务器与门户媒体服务器的替代程序（stub），只在本机 127.0.0.1 上监听。
 * 应用代码里的固定地址经 JVM 的 http.proxyHost/http.proxyPort 指向这里（见 pom.xml 与 README）。
 *
 * /mobileServer/cms/service/cms.Interface.MobileServlet?function=
 *   GetProgramList            栏目列表（本目录的 programList.xml）
 *   UpLoadRequest&FileID=x    已收到 x 的字节数（Breakpoints）
 *   UpLoadFile&FileID=x       把请求体接在已收到的 x 后面
 *   UpLoadOver&FileID=x       x 是可读的 zip 时 Success 为 1，否则为 0
 * 其余路径：媒体目录中的文件，支持 Range（下载用）。
 *
 * 单独运行：java stubs/station-server/station/StationServer.java [端口] [媒体目录] [上传目录]
 */
public class StationServer {
	public static final String SERVLET = "/mobileServer/cms/service/cms.Interface.MobileServlet";

	private final HttpServer server;
	private final File programList;
	private final File mediaDir;
	private final File uploadDir;

	public StationServer(int port, File programList, File mediaDir, File uploadDir) throws IOException {
		this.programList = programList;
		this.mediaDir = mediaDir;
		this.uploadDir = uploadDir;
		mediaDir.mkdirs();
		uploadDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(SERVLET, this::servlet);
		server.createContext("/", this::media);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** 已收到的上传文件 */
	public File upload(String fileId) {
		return new File(uploadDir, new File(fileId).getName());
	}

	private void servlet(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String function = String.valueOf(query.get("function"));
		String fileId = query.get("FileID");
		if (function.equals("GetProgramList")) {
			reply(ex, 200, Files.readAllBytes(programList.toPath()));
		} else if (fileId == null) {
			reply(ex, 400, xml("<Success>0</Success><message>unknown function</message>"));
		} else if (function.equals("UpLoadRequest")) {
			File file = upload(fileId);
			reply(ex, 200, xml("<Success>1</Success><FileID>" + file.getName() + "</FileID><Breakpoints>"
					+ file.length() + "</Breakpoints><message>received</message>"));
		} else if (function.equals("UpLoadFile")) {
			try (InputStream in = ex.getRequestBody();
					OutputStream out = new FileOutputStream(upload(fileId), true)) {
				in.transferTo(out);
			}
			reply(ex, 200, xml("<Success>1</Success><Result>true</Result>"));
		} else if (function.equals("UpLoadOver")) {
			boolean whole = isReadableZip(upload(fileId));
			reply(ex, 200, xml("<Success>" + (whole ? 1 : 0) + "</Success><FileID>" + fileId
					+ "</FileID><message>" + (whole ? "complete" : "incomplete") + "</message>"));
		} else {
			reply(ex, 400, xml("<Success>0</Success><message>unknown function</message>"));
		}
	}

	/** 能打开并读完每个条目（校验 CRC）的 zip 才算完整 */
	static boolean isReadableZip(File file) {
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				try (InputStream in = zip.getInputStream(entries.nextElement())) {
					in.transferTo(OutputStream.nullOutputStream());
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void media(HttpExchange ex) throws IOException {
		File file = new File(mediaDir, ex.getRequestURI().getPath()).getCanonicalFile();
		if (!file.getPath().startsWith(mediaDir.getCanonicalPath()) || !file.isFile()) {
			reply(ex, 404, new byte[0]);
			return;
		}
		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Long.parseLong(bounds[0]);
			if (!bounds[1].isEmpty()) {
				end = Math.min(end, Long.parseLong(bounds[1]));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				reply(ex, 416, new byte[0]);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(status, end - start + 1);
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[8192];
			long left = end - start + 1;
			int n;
			while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
				out.write(buffer, 0, n);
				left -= n;
			}
		}
	}

	private static byte[] xml(String body) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>" + body + "</Response>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18585;
		File media = new File(args.length > 1 ? args[1] : "target/station/media");
		File uploads = new File(args.length > 2 ? args[2] : "target/station/uploads");
		new StationServer(port, new File("stubs/station-server/programList.xml"), media, uploads);
		System.out.println("station server on 127.0.0.1:" + port + ", media " + media + ", uploads " + uploads);
	}
}
