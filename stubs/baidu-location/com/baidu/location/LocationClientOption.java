package com.baidu.location;

/**
 * 定位 SDK（com.baidu.location）的替身：定位参数。替身只用定位间隔，其余设置不影响它。见 README。
 */
public class LocationClientOption {
	int scanSpan;

	/**
	 * Empty here, unlike the Baidu SDK, which toggles GPS use.
	 */
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setPriority(int priority) {
	}

	public void setProdName(String prodName) {
	}

	/** 每隔 scanSpan 毫秒定位一次 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
