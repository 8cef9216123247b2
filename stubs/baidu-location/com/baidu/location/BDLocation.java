package com.baidu.location;

/**
 * 定位 SDK（com.baidu.location）的替身，仅含上报界面用到的成员：一次定位结果，类型与地址。
 * 该 SDK 在此无法取得，见 README。
 */
public class BDLocation {
	/** 网络定位结果 */
	public static final int TypeNetWorkLocation = 161;

	private int locType;
	private String addrStr;

	BDLocation(int locType, String addrStr) {
		this.locType = locType;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
