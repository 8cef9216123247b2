package com.baidu.location;

/**
 * 定位 SDK（com.baidu.location）的替身：定位结果的监听接口。见 README。
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
