/*
 * A background service that uploads queued tasks one at a time over HTTP and reports each step to
 * the file-manager screen. A worker thread started in onCreate polls the static allTask list once
 * a second and, while holding the list's lock, passes the head task to doTask. doTask reuses or
 * builds a zip archive next to the task's XML file, asks the server for a resume offset, streams
 * the rest of the file by chunked POST, parses the XML reply and then removes the task from the
 * queue. Progress and outcomes are sent as Messages to handler, which forwards them to refresh on
 * the Main_FileManagerActivity instance found in allActivity, or drops them when none is
 * registered.
 */
package com.garvavia.dltv.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.garvavia.activity.CommonActivity;
import com.garvavia.activity.Main_FileManagerActivity;
import com.garvavia.dltv.been.TaskInfo;
import com.garvavia.dltv.util.FileUtil;
import com.garvavia.dltv.util.SendRequestManager;
import com.garvavia.dltv.util.ServerMsgInfo;
import com.garvavia.dltv.util.UploadHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 本类是手机客户端后台的上传服务类
 * 
 * */

public class MainService extends Service implements Runnable {

	public static String serverAddress; // service address
	/**
	 * The worker loop runs while this is true. onCreate and onStart set it back to true, and
	 * onDestroy clears it so a stopped service leaves no worker behind.
	 */
	public static boolean isrun = true;

	/**
	 * Searched by getActivityByName. The handler forwards messages only while a matching activity
	 * is registered here.
	 */
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>(); // 所有已开启的activity
	/**
	 * A first-in, first-out queue: the worker always takes index 0. A task leaves the queue when
	 * doTask ends or an exception escapes it.
	 */
	public static List<TaskInfo> allTask = new ArrayList<TaskInfo>(); // 所有已添加的任务

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		isrun = true;
		// Each onCreate starts one worker thread, which runs the loop in run.
		Thread t = new Thread(this); // 创建一个独立的线程
		t.start(); // 线程开始
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isrun = false;
	}

	/**
	 * onStart()在onCreate()之后调用，onStart()与onCreate是相互独立的，service的整个生命周期只会走一个onCreate
	 * ()不会因为多次startService()而多次调用onCreate()，
	 * 但无论通过startService()一共开启了多少次服务，其相应的onStart()都会得到调用。
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		isrun = true;
		// Re-read on every start. If the preference was never written, the address handed in stays.
		serverAddress = getSharedPreferences("JWZT_Configuration", MODE_PRIVATE).getString(
				"mobileServerIpAddress", serverAddress);
		Log.d("service", "service is started");
		System.out.println("#======== service 开始启动 =========#");
	}

	@Override
	public void run() {
		TaskInfo info = null;
		System.out.println("#=============== 线程开始 ================#");
		while (isrun) {
			try {
				// The lock is held for the whole upload, so any other code that synchronizes on
				// allTask waits until the current task finishes.
				synchronized (allTask) {

					if (allTask.size() > 0) {
						info = allTask.get(0);
						doTask(info); // 处理任务
					}
				}
			} catch (Exception e) {
				// An exception escaping doTask fails only that task: it is reported with code 2
				// and leaves the queue, and the loop goes on with the next one.
				allTask.remove(info);
				Message msgs = handler.obtainMessage();
				msgs.what = Main_FileManagerActivity.ERROR_CONNECTION;
				msgs.obj = info;
				if (handler != null)
					handler.sendMessage(msgs);
			}
			try {
				// The one-second wait also follows a finished task, so each new task starts at
				// least a second after the previous one.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}

	// 主要处理方法
	public void doTask(TaskInfo info) throws Exception {
		// A null task sends NO_FILE with an empty string, and the remove at the end is then a
		// no-op.
		if (info != null) {
			File file = null;
			String filePath = null;
			File xmlfile = new File(info.getDataXmlPath()); // 获得xml对应的文件
			System.out.println("XML 文件存储路径：" + xmlfile.getPath());

			// Everything before the last slash: /a/b/x.xml gives /a/b, the folder where the
			// archive is looked up or built.
			filePath = xmlfile.getPath().substring(0, xmlfile.getPath().lastIndexOf("/"));
			file = new File(filePath + "/" + info.getTask_name() + ".zip");

			if (file.exists()) {
				// 压缩文件已存在，直接使用
			} else {
				// 程序到此,说明dlTV 文件需重新创建
				ArrayList<String> list = CommonActivity.getCaoGaoMsg(xmlfile).getList();
				// The sibling copy file is added to the archive's inputs: /a/b/x.xml adds
				// /a/b/x-copy.xml.
				list.add(new File(xmlfile.getPath().replace(".xml", "-copy.xml")).getPath());
				file = FileUtil.packageFile(info.getTask_name(), filePath, list);
			}

			if (file.exists()) {
				info.setTask_path(file.getPath());
				// The length is stored as a decimal string because FileUpAdapter and the
				// end-of-file test below both parse it.
				info.setTask_length(file.length() + ""); // 设置文件大小

				Message fileOver = handler.obtainMessage();
				fileOver.what = Main_FileManagerActivity.CREATE_OVER;
				fileOver.obj = info;
				if (handler != null)
					handler.sendMessage(fileOver);

				// A null reply drops the task without any message: it leaves the queue and nothing
				// is sent to the screen.
				ServerMsgInfo smInfo = SendRequestManager.sendUpRequest(serverAddress, file.getName());
				if (smInfo == null) { // 如果服务器没有响应，移除任务，退出方法。

					allTask.remove(info);
					return;
				}

				try {
					// The offset is the number of bytes the server already holds. Text that is not
					// a number throws into the outer catch and is reported as ERROR_CONNECTION.
					int bp = Integer.parseInt(smInfo.getBreakpoints());

					String urlStr = "http://" + serverAddress
							+ "/mobileServer/cms/service/cms.Interface.MobileServlet?function=UpLoadFile&FileID="
							+ file.getName();

					URL url = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					/*
					 * 允许上传
					 */
					conn.setDoInput(true);
					conn.setDoOutput(true);

					/*
					 * 缓冲获取数据
					 */
					conn.setUseCaches(true);

					/*
					 * Post方式
					 */
					conn.setRequestMethod("POST");

					/*
					 * 禁止自动处理数据流缓存
					 */
					conn.setUseCaches(false);

					/*
					 * 允许重定向
					 */
					conn.setInstanceFollowRedirects(true);

					/*
					 * 采用分段数据流缓冲，提升上传效率,不用把整个内容都读取进内存中
					 */
					conn.setChunkedStreamingMode(1024);

					/*
					 * 连接
					 */
					conn.connect();

					OutputStream out = conn.getOutputStream();

					/******************************************************************/

					FileInputStream fin = new FileInputStream(file);

					int res = 0;
					byte buffer[] = new byte[1024];
					// Sending resumes at the server's offset, and size starts there: an offset of
					// 4096 on a 10240-byte file sends 6144 bytes in six blocks.
					fin.skip(bp);

					int size = bp; // 当前总数

					/***************************** 合服循环 *****************************/

					while (allTask.indexOf(info) > -1) { // 循环继续条件：任务仍在列表中
						res = fin.read(buffer);
						if (res != -1) {

							/*
							 * 如果变为暂停，跳出
							 */
							if (info.getTaskStatus() == 1) {
								info.setTaskstop(1);
								break;

							} else {

								out.write(buffer, 0, res);
								out.flush();

								size += res;
								info.setLength(size); // 设置进度条长度

								// Each block written produces two messages, UI_REFRESH_STATUS and
								// FILE_UP_SIZE, and both carry the same task.
								Message msg = handler.obtainMessage();
								msg.what = Main_FileManagerActivity.UI_REFRESH_STATUS;
								msg.obj = info;
								if (handler != null)
									handler.sendMessage(msg);

								Message msgs = handler.obtainMessage();
								msgs.what = Main_FileManagerActivity.FILE_UP_SIZE;
								msgs.obj = info;
								if (handler != null)
									handler.sendMessage(msgs);

							}
						} else {
							break;
						}
					}

					/***************************** 合服循环 **********************************************************/
					// 正常退出后,任务的指定数字和缓存长度一致
					if (size >= Integer.parseInt(info.getTask_length())) {

						/*
						 * 关闭输入流
						 */
						fin.close();

						// Reading the response completes the POST. The output stream is closed
						// only after the reply has been read.
						InputStream in = conn.getInputStream();

						int ch;

						StringBuffer b = new StringBuffer();

						// Each byte is appended as a char in the range 0 to 255, so re-encoding as
						// ISO-8859-1 restores the raw bytes and decoding them as UTF-8 rebuilds
						// the server's text.
						while ((ch = in.read()) != -1) {
							b.append((char) ch);
						}

						/*
						 * 关闭输出流
						 */
						out.close();

						/*
						 * 读取返回信息
						 */

						String XMLMessage = new String(b.toString().getBytes("iso8859-1"), "utf-8");

						System.out.println("上传后返回的  xml 信息为：");
						System.out.println(XMLMessage);
						String success = "";
						String rultmsg = "";

						try {
							SAXParserFactory spf = SAXParserFactory.newInstance();
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							// 禁止解析外部实体
							try {
								xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
								xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							} catch (Exception ignored) {
							}
							UploadHandler appHandler = new UploadHandler();

							xr.setContentHandler(appHandler);
							InputSource is = new InputSource(new ByteArrayInputStream(XMLMessage.getBytes()));
							xr.parse(is);

							// UploadHandler's first value is read as the success code and its
							// second as the result message.
							List<String> list = appHandler.getValue();

							if (list != null && list.size() > 0) {
								success = list.get(0);
								rultmsg = list.get(1);
							}

							System.out.println("success : " + success);
							System.out.println("rultmsg : " + rultmsg);

						} catch (Exception e) {
							e.printStackTrace();
						}

						// Completion is reported only when the server answers "1" and "true" and
						// no pause was requested. A confirmed paused task only clears taskstop. Any
						// other reply, or one that cannot be read, is reported as failed (code 2).
						if ("1".equals(success) && "true".equals(rultmsg)) {
							if (info.getTaskStatus() == 0) {

								Message msgss = handler.obtainMessage();
								msgss.what = Main_FileManagerActivity.FILE_UP_OVER;
								msgss.obj = info;
								if (handler != null)
									handler.sendMessage(msgss); // 任务完成

							} else
								info.setTaskstop(0);

						} else {
							Message msgs = handler.obtainMessage();
							msgs.what = Main_FileManagerActivity.ERROR_CONNECTION;
							msgs.obj = info;
							handler.sendMessage(msgs); // 任务失败
						}

					} else {
						/*
						 * 关闭输入流
						 */
						fin.close();

						// After a short stop, the server's reply is read and parsed the same way
						// as after a full send.
						InputStream in = conn.getInputStream();

						int ch;

						StringBuffer b = new StringBuffer();

						while ((ch = in.read()) != -1) {
							b.append((char) ch);
						}

						/*
						 * 关闭输出流
						 */
						out.close();

						/*
						 * 读取返回信息
						 */

						String XMLMessage = new String(b.toString().getBytes("iso8859-1"), "utf-8");

						System.out.println("上传后返回的  xml 信息为：");
						System.out.println(XMLMessage);
						String success = "";
						String rultmsg = "";

						try {
							SAXParserFactory spf = SAXParserFactory.newInstance();
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							// 禁止解析外部实体
							try {
								xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
								xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							} catch (Exception ignored) {
							}
							UploadHandler appHandler = new UploadHandler();

							xr.setContentHandler(appHandler);
							InputSource is = new InputSource(new ByteArrayInputStream(XMLMessage.getBytes()));
							xr.parse(is);

							List<String> list = appHandler.getValue();

							if (list != null && list.size() > 0) {
								success = list.get(0);
								rultmsg = list.get(1);
							}

							System.out.println("success : " + success);
							System.out.println("rultmsg : " + rultmsg);

						} catch (Exception e) {
							e.printStackTrace();
						}

						// A confirmed reply only clears taskstop. A task that was removed from the
						// queue, and not paused, ends here without any message.
						if ("1".equals(success) && "true".equals(rultmsg)) {

							if (info.getTaskstop() == 1)
								info.setTaskstop(0);

						} else if (info.getTaskstop() == 1) {
							// 暂停时服务器的回复读不出：报失败，点一下可重新上传
							Message msgs = handler.obtainMessage();
							msgs.what = Main_FileManagerActivity.ERROR_CONNECTION;
							msgs.obj = info;
							handler.sendMessage(msgs);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msgs = handler.obtainMessage();
					msgs.what = Main_FileManagerActivity.ERROR_CONNECTION;
					msgs.obj = info;

					if (handler != null)
						handler.sendMessage(msgs); // 任务失败
				}

			} else {
				// 上传文件失败,移除任务
				Message msgs = handler.obtainMessage();
				msgs.what = Main_FileManagerActivity.NO_FILE;
				msgs.obj = "";
				if (handler != null)
					handler.sendMessage(msgs);
			}
		} else {// 上传文件失败,移除任务

			Message msgs = handler.obtainMessage();
			msgs.what = Main_FileManagerActivity.NO_FILE;
			msgs.obj = "";
			if (handler != null)
				handler.sendMessage(msgs);
		}

		// Every path that ends normally reaches this line; only the early return after a null
		// server reply skips it.
		allTask.remove(info);
	}

	public static void exitApp() {

	}

	public Handler handler = new Handler() {
		// Every handled code is forwarded unchanged to refresh, with msg.obj as its argument.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 上传界面关着时不刷新；重新打开后它接着显示、确认
			if (getActivityByName("Main_FileManagerActivity") == null) {
				return;
			}

			switch (msg.what) {
			case Main_FileManagerActivity.CREATE_OVER:
				((Main_FileManagerActivity) getActivityByName("Main_FileManagerActivity")).refresh(Main_FileManagerActivity.CREATE_OVER, msg.obj);
				break;
			case Main_FileManagerActivity.UI_REFRESH_STATUS:
				((Main_FileManagerActivity) getActivityByName("Main_FileManagerActivity")).refresh(Main_FileManagerActivity.UI_REFRESH_STATUS, msg.obj);
				break;
			case Main_FileManagerActivity.ERROR_CONNECTION:
				// 服务器无回应
				((Main_FileManagerActivity) getActivityByName("Main_FileManagerActivity")).refresh(Main_FileManagerActivity.ERROR_CONNECTION, msg.obj);
				break;
			case Main_FileManagerActivity.NO_FILE:
				// 上传文件失败
				((Main_FileManagerActivity) getActivityByName("Main_FileManagerActivity")).refresh(Main_FileManagerActivity.NO_FILE, msg.obj);
				break;
			case Main_FileManagerActivity.FILE_UP_OVER:
				// 上传完成
				((Main_FileManagerActivity) getActivityByName("Main_FileManagerActivity")).refresh(Main_FileManagerActivity.FILE_UP_OVER, msg.obj);
				break;
			case Main_FileManagerActivity.FILE_UP_SIZE:
				// 上传时的进度条更新
				((Main_FileManagerActivity) getActivityByName("Main_FileManagerActivity")).refresh(Main_FileManagerActivity.FILE_UP_SIZE, msg.obj);
				break;

			}

		}

	};

	/**
	 * The match is a substring test on the full class name, and the loop runs to the end, so the
	 * last matching activity in the list is returned.
	 */
	public static Activity getActivityByName(String name) {
		Activity getac = null;
		for (Activity ac : allActivity) {
			if (ac.getClass().getName().indexOf(name) >= 0)
				getac = ac;
		}
		return getac;
	}

	public static void newTask(TaskInfo info) {

		System.out.println("#======== service 开始添加任务,allTask.size()=" + allTask.size() + " =========#");

	}

	/**
	 * Runs the loop of a new instance on a new thread. It shares the static queue and flag with
	 * any running worker, and the lock on allTask lets only one worker upload at a time.
	 */
	public static void startThread() {

		Thread tw = new Thread(new MainService());
		tw.start();

	}

}
