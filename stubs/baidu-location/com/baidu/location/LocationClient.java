package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 定位 SDK（com.baidu.location）的替身。该 SDK 在此无法取得，见 README。
 * 启动后每隔定位间隔在主线程把一次定位交给各监听者：位置取自系统 LocationManager 的网络定位，
 * 地址取自系统 Geocoder；没有网络定位时结果类型为 0，没有地址。
 */
public class LocationClient {
	private Context context;
	private Geocoder geocoder;
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private Runnable scan = new Runnable() {
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan > 0) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		this.geocoder = new Geocoder(context);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Unlike the Baidu SDK, which computes positions through its own location service, this stub
	 * takes the last known Android network fix and asks Geocoder for the address.
	 */
	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (fix == null) {
			return new BDLocation(0, null);
		}
		String address = null;
		try {
			List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				address = addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BDLocation(BDLocation.TypeNetWorkLocation, address);
	}
}
