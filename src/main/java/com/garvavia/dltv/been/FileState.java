/*
 * A Parcelable row of the download list: title, url, completed bytes, total size and state.
 * writeToParcel and CREATOR use the same field order, title, url, completeSize, fileSize, state,
 * so any added field must go into both at the same position. Only progress and state can change
 * after construction.
 */
package com.garvavia.dltv.been;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载列表中的一项。state：1 正在下载，0 下载完成
 */
public class FileState implements Parcelable {
	private String title;
	private String url;
	/**
	 * Bytes saved so far. It is updated as a download runs, while fileSize stays fixed.
	 */
	private int completeSize;
	private int fileSize;
	private int state;

	public FileState(String title, String url, int completeSize, int fileSize, int state) {
		this.title = title;
		this.url = url;
		this.completeSize = completeSize;
		this.fileSize = fileSize;
		this.state = state;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(int completeSize) {
		this.completeSize = completeSize;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeInt(completeSize);
		dest.writeInt(fileSize);
		dest.writeInt(state);
	}

	public static final Parcelable.Creator<FileState> CREATOR = new Parcelable.Creator<FileState>() {
		public FileState createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads consume the parcel in the
			// same order writeToParcel wrote it.
			return new FileState(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt());
		}

		public FileState[] newArray(int size) {
			return new FileState[size];
		}
	};
}
