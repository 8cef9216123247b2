/*
 * Immutable pair returned by Downloader.getDownloaderInfors: the server's size and the bytes
 * already on disk.
 */
package com.garvavia.dltv.been;

/**
 * 下载任务的文件大小与已下载的字节数
 */
public class LoadInfo {
	private int fileSize;
	private int complete;

	public LoadInfo(int fileSize, int complete) {
		this.fileSize = fileSize;
		this.complete = complete;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getComplete() {
		return complete;
	}
}
