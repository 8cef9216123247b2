/*
 * Runs file downloads as a started Android service. onStart reads the "path", "title" and "flag"
 * extras and dispatches to starting, pausing or resuming, or deleting a download. One Downloader
 * per URL is kept in a static map, and the two progress maps are keyed by that same URL. Each
 * Downloader is given mHandler and posts what==1 messages carrying the URL in obj and an amount in
 * arg1. The handler adds these up, records completion in the database, and sends a sticky progress
 * broadcast. Android runs onCreate before onStart, which matters because dbUtil is opened there.
 */
package com.garvavia.dltv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.garvavia.dltv.been.FileState;
import com.garvavia.dltv.been.LoadInfo;
import com.garvavia.dltv.down.Downloader;
import com.garvavia.dltv.util.DBUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UIDownloadService extends Service {

	/**
	 * Static, so entries outlive a single service instance; the key is the download URL, the same
	 * key used by completeSizes, fileSizes and the handler messages.
	 */
	public static Map<String, Downloader> downloaders = new HashMap<String, Downloader>();
	/**
	 * Running total per URL, seeded from the Downloader's LoadInfo and then increased by each
	 * handler message.
	 */
	private Map<String, Integer> completeSizes = new HashMap<String, Integer>();// 存储下载完成的数量
	private Map<String, Integer> fileSizes = new HashMap<String, Integer>();// 存储文件大小

	/**
	 * Overwritten by every startDownload and reStartDownload call; the per-URL instance lives in
	 * downloaders.
	 */
	private Downloader downloader;
	private String path;
	private String title;

	public DBUtil dbUtil = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered, so callers can only drive this service through startService
		// intents.
		return null;
	}

	@Override
	public void onCreate() {
		System.out
				.println("   onCreate ^^^^^^^^^^^^^^^---------^^^^^^^^^^^^^");
		// Every dispatch path in onStart and every handler message uses dbUtil, so it must be
		// opened before them.
		dbUtil = new DBUtil(getApplicationContext());// 打开数据库
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {// 系统重启服务时不带 Intent
			return;
		}
		// path also serves as the key into downloaders, completeSizes and fileSizes.
		path = intent.getExtras().getString("path");// 获得下载文件连接
		title = intent.getExtras().getString("title");// 获得下载文件的名称
		String flag = intent.getExtras().getString("flag");// 通过flag标志判断是开始下载还是暂停

		// The three flag checks are independent ifs; a flag matching none of them does nothing.
		if (flag.equals("startDown")) {// 开始下载，调用 startDownload方法
			startDownload(path, title);
		}
		// 暂停或继续下载
		if (flag.equals("setState")) {
			FileState fileState = intent.getParcelableExtra("fileState");
			// A FileState whose state is 0 is ignored; any other value toggles the download.
			if (fileState.getState() != 0) {
				setState(title, path);
			}
		}
		if (flag.equals("delete")) {
			deleteData(path);
		}
	}

	/*
	 * 开始下载的方法
	 */
	public void startDownload(String downPath, String downTitle) {
		// The result is used inverted: false means the title is already listed, so the method only
		// logs; true lets the download go ahead.
		boolean hasFile = dbUtil.isHasFile(downTitle);
		if (!hasFile) {
			System.out.println(downTitle + "已经在下载列表中");
		} else {
			final int threadCount = 1;
			File sdcardDir = Environment.getExternalStorageDirectory();
			String savePath = sdcardDir.getPath() + "/DLTV/OffLine/";

			// Reusing the URL's existing Downloader keeps a second start request from creating a
			// parallel download of the same file.
			downloader = downloaders.get(downPath);
			if (downloader == null) {
				downloader = new Downloader(downPath, savePath, downTitle,
						threadCount, this, mHandler);
				downloaders.put(downPath, downloader);
			}
			// 判断文件是否在下载
			if (!downloader.isdownloading()) {
				// This runs only when the URL is not already downloading; the record is stored
				// with state 1 and the progress maps are seeded before download() begins.
				LoadInfo loadInfo = downloader.getDownloaderInfors();
				FileState fileState = new FileState(downTitle, downPath,
						loadInfo.getComplete(), loadInfo.getFileSize(), 1);// 将下载任务存入fileState

				dbUtil.insertFileState(fileState, UIDownloadService.this);// 在数据库中添加数据

				// Seeding both maps matters, because the handler drops messages for any URL
				// missing from either map.
				completeSizes.put(downPath, loadInfo.getComplete());// 保存下载完成的数量
				fileSizes.put(downPath, fileState.getFileSize());// 保存文件大小
				downloader.download();
			}
		}
	}

	/*
	 * 设置开始暂停按钮
	 */
	public void setState(String downTitle, String downPath) {
		// This is a toggle: a running download is paused, a paused one is reset and restarted, and
		// one in neither state is left alone. A URL with no Downloader gets one through
		// reStartDownload.
		Downloader downloader = downloaders.get(downPath);
		if (downloader != null) {
			System.out.println("setState method");
			if (downloader.isdownloading()) {
				System.out.println("run setState in pause");
				downloader.pause();
			} else if (downloader.isPause()) {
				downloader.reset();
				reStartDownload(downTitle, downPath);
			}
		} else {
			reStartDownload(downTitle, downPath);
		}
	}

	/*
	 * 设置暂停后继续下载
	 */
	public void reStartDownload(String downTitle, String downPath) {
		// Does the same as startDownload but skips the list check and the database insert, since
		// the record already exists.
		final int threadCount = 1;
		File sdcardDir = Environment.getExternalStorageDirectory();
		String savePath =  sdcardDir.getPath()+"/DLTV/OffLine/";
		
		downloader = downloaders.get(downPath);
		if (downloader == null) {
			downloader = new Downloader(downPath, savePath, downTitle,threadCount, this, mHandler);
			downloaders.put(downPath, downloader);
		}
		if (!downloader.isdownloading()) {
			LoadInfo loadInfo = downloader.getDownloaderInfors();
			completeSizes.put(downPath, loadInfo.getComplete());
			fileSizes.put(downPath, loadInfo.getFileSize());// 服务重建后也要有文件大小，才能显示进度、记下完成
			downloader.download();
		}
	}

	/*
	 * 处理Message
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what==1, a progress report, is handled; other messages are ignored.
			switch (msg.what) {
			case 1:
				String url = (String) msg.obj;
				int length = msg.arg1;
				// Reports for a URL that was never seeded, or was deleted, are dropped.
				if (completeSizes.get(url) != null
						&& fileSizes.get(url) != null) {// 判断对象是否为null
					int completeSize = completeSizes.get(url);
					int fileSize = fileSizes.get(url);

					completeSize += length;
					completeSizes.put(url, completeSize);
					// Completion is recorded only when the total lands exactly on the file size;
					// for example, 400 already done plus a report of 600 against a size of 1000.
					if (completeSize == fileSize) {
						dbUtil.updateFileState(url);
					}
					Intent intent = new Intent();// 前台广播
					intent.setAction("com.garvavia.dltv.act.DownInfoReceiver");
					intent.putExtra("completeSize", completeSize);
					intent.putExtra("url", url);
					// Sticky, so a receiver that registers later still gets the latest progress
					// for the URL.
					sendStickyBroadcast(intent);
				}
				break;
			}

		}
	};

	/*
	 * 删除数据的方法
	 */
	private void deleteData(String url) {
		System.out.println("UIDownloadService delete:" + url);
		// The file is deleted and the download paused before the entry leaves the map; removing
		// the map entries below makes any later progress message for this URL be ignored.
		if (downloaders.get(url) != null) {
			downloaders.get(url).delete(url);// 删除文件
			downloaders.get(url).pause();
			downloaders.remove(url);
		}
		if (completeSizes.get(url) != null) {
			completeSizes.remove(url);
		}
		if (fileSizes.get(url) != null) {
			fileSizes.remove(url);
		}
		// The database row is removed even when no Downloader exists for the URL.
		dbUtil.downDelete(url);
	}

	@Override
	public void onDestroy() {
		// The static downloaders map is left as it is.
		super.onDestroy();
	}

}
