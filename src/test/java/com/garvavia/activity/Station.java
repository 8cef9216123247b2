package com.garvavia.activity;

import com.android.sdksandbox.flags.CustomFeatureFlags;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/** 测试用：在 pom.xml 设定的代理端口上启动站点服务器的替代程序 */
public class Station {
	public static final File MEDIA = new File("target/station/media");
	public static final File UPLOADS = new File("target/station/uploads");

	/**
	 * 启动 MainActivity。它（ActivityGroup）用 LocalActivityManager 启动各页；SDK 35 的
	 * ActivityThread 在 sdksandbox 开关打开时要查询 Robolectric 没有实现的 sdk sandbox 包名，
	 * 所以这里关掉这组开关（真机上也只对 sdk sandbox 的页面起作用）。
	 */
	public static MainActivity launchMain() {
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", new CustomFeatureFlags((name, flags) -> false));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	public static StationServer start() throws IOException {
		return new StationServer(Integer.getInteger("station.port"),
				new File("stubs/station-server/programList.xml"), MEDIA, UPLOADS);
	}
}
