/*
 * Downloads one URL into one local file on a background thread, resuming from however many bytes
 * the file already holds. getDownloaderInfors sends a HEAD request for the size and creates the
 * file. download() starts a worker that runs fetchRest, which asks for a byte Range from the
 * file's end to the last byte and appends it in 4 KB chunks. state and worker are shared with the
 * caller's thread and guarded by this object's monitor. Before each write the worker checks that
 * it is still current, so pause() or a newer download() stops it between chunks.
 */
package com.garvavia.dltv.down;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garvavia.dltv.been.LoadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 断点续传下载器（单个后台线程）：文件保存为 saveDir + title，已保存的字节数即下载进度，
 * 所以暂停、中断或程序重启后都从已保存处继续。
 * 每写入一段就向 handler 发送 what=1，obj=url，arg1=本次写入的字节数。
 */
public class Downloader {
	private static final int INIT = 1;// 未开始
	private static final int DOWNLOADING = 2;// 正在下载
	private static final int PAUSE = 3;// 暂停

	private String urlstr;
	private File localFile;
	private Handler mHandler;
	private int fileSize;
	/**
	 * Volatile so isdownloading and isPause, which do not lock, see changes made by other threads.
	 */
	private volatile int state = INIT;
	private Thread worker;

	public Downloader(String urlstr, String saveDir, String title, int threadCount,
			Context context, Handler mHandler) {
		this.urlstr = urlstr;
		this.localFile = new File(saveDir + title);
		this.mHandler = mHandler;
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public boolean isPause() {
		return state == PAUSE;
	}

	/**
	 * 向服务器取得文件大小，准备本地文件
	 * @return 文件大小与已保存的字节数
	 */
	public LoadInfo getDownloaderInfors() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("HEAD");
			// The field keeps its old value, 0 at first, if the request throws first. If the
			// server sends no length, this gives -1, and fetchRest then downloads nothing.
			fileSize = conn.getContentLength();
			conn.disconnect();
			localFile.getParentFile().mkdirs();
			localFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Built even after a failed request, from whatever fileSize holds and the file's current
		// length.
		return new LoadInfo(fileSize, (int) localFile.length());
	}

	/** 在后台线程中用 Range 请求下载其余部分 */
	public synchronized void download() {
		// Only one running worker per downloader. A call while DOWNLOADING changes nothing.
		if (state == DOWNLOADING) {
			return;
		}
		state = DOWNLOADING;
		// 暂停后马上继续时，旧线程可能还没退出：只有当前线程能写文件
		worker = new Thread(new Runnable() {
			public void run() {
				fetchRest();
			}
		});
		worker.start();
	}

	private void fetchRest() {
		try {
			int complete;
			synchronized (this) {
				// The length is read under the lock so it is not taken in the middle of a chunk
				// written by an older worker.
				complete = (int) localFile.length();
			}
			if (complete < fileSize) {
				HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
				conn.setConnectTimeout(5000);
				// For example, with 1000 bytes saved and a size of 3145851, this asks for
				// bytes=1000-3145850.
				conn.setRequestProperty("Range", "bytes=" + complete + "-" + (fileSize - 1));
				InputStream in = conn.getInputStream();
				// Opened in append mode so the bytes already saved stay in front of the new ones.
				FileOutputStream out = new FileOutputStream(localFile, true);
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) != -1) {
					synchronized (this) {
						// A chunk already read is dropped, not written, once the state changes or
						// a newer worker replaces this one. The file length therefore stays a
						// correct resume point.
						if (state != DOWNLOADING || worker != Thread.currentThread()) {
							break;
						}
						// The write and its progress message happen under the same lock, so the
						// arg1 values always add up to the bytes actually appended.
						out.write(buffer, 0, length);
						Message message = Message.obtain();
						message.what = 1;
						message.obj = urlstr;
						message.arg1 = length;
						mHandler.sendMessage(message);
					}
				}
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			// Only a worker that is still current and still DOWNLOADING returns to INIT, after
			// finishing or failing. A paused worker leaves PAUSE in place, and a replaced one
			// leaves the new worker's state alone.
			if (state == DOWNLOADING && worker == Thread.currentThread()) {
				state = INIT;
			}
		}
	}

	public synchronized void pause() {
		state = PAUSE;
	}

	public synchronized void reset() {
		state = INIT;
	}

	/** 停止下载并删除本地文件 */
	public synchronized void delete(String urlstr) {
		// PAUSE makes a running worker stop at its next chunk check.
		state = PAUSE;
		localFile.delete();
	}
}
