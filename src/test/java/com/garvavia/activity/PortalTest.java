/*
 * Drives the portal through Robolectric and checks each web page's view, its "demo" script bridge
 * and the two video players. Clicking a tab idles the main looper and returns whichever activity
 * the main screen's local activity manager now hosts. nextActivity takes started intents from the
 * application's shadow queue in start order, so each check reads the intent from the action just
 * before it. The helpers and BACK are static because ReporterTest, SetupTest and StartTest reuse
 * them. cpu points ISSustain's static cpuInfoFile at a temp file, and that setting holds for the
 * rest of the test.
 */
package com.garvavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import com.garvavia.dltv.service.UIDownloadService;
import com.garvavia.dltv.util.ISSustain;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** 门户各页、网页接口 "demo" 与播放器 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
	/**
	 * A back key-down event for tests that call onKeyDown or dispatchKeyEvent directly rather than
	 * pressing a key.
	 */
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	MainActivity main;

	@Before
	public void launch() {
		// Runs before every test, so each test has its own main screen instead of one shared
		// across tests.
		main = Station.launchMain();
	}

	static Activity tab(MainActivity main, int position) {
		GridView tabs = main.findViewById(R.id.gridview);
		// The position is passed as both position and id, together with the grid's own child cell,
		// so the grid's click listener sees a real tap on that cell.
		tabs.performItemClick(tabs.getChildAt(position), position, position);
		// Idling lets work posted by the click, such as switching the hosted page, finish before
		// the current activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	static Intent nextActivity() {
		// Takes the oldest started intent not yet read, or null when none is left, so it must
		// follow the action that starts the activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** 网页经 "demo" 接口调用 method */
	static void call(WebView web, String method, String... args) throws Exception {
		// The object registered on the web view under the name "demo", as page script would reach
		// it.
		Object demo = shadowOf(web).getJavascriptInterface("demo");
		Class<?>[] types = new Class<?>[args.length];
		// getMethod matches parameter types exactly, so every argument is typed String; two
		// arguments look up method(String, String), as with download(url, title).
		Arrays.fill(types, String.class);
		Method called = demo.getClass().getMethod(method, types);
		// Only annotated methods can be called from page script, so this stops a test passing on a
		// method the page could never reach.
		assertTrue(called.isAnnotationPresent(JavascriptInterface.class));
		// Lets invoke run even when the bridge class itself is not public.
		called.setAccessible(true);
		called.invoke(demo, (Object[]) args);
	}

	/** 站内链接在本页打开，站外的交给浏览器 */
	static void linksLeaveOnlyTheSite(WebView web, String page, String elsewhere) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Both URLs must be handled by the client (true): the site page is loaded in the same view
		// and the outside one is sent out as an intent.
		assertTrue(client.shouldOverrideUrlLoading(web, page));
		assertTrue(client.shouldOverrideUrlLoading(web, elsewhere));
		// The last loaded URL is still the site page, so the outside URL never loaded in the web
		// view.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		Intent browser = nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(elsewhere, browser.getDataString());
	}

	static void cpu(String cpuinfo) throws Exception {
		// The temp file's text is what ISSustain reads as cpu information in place of the
		// device's.
		File file = File.createTempFile("cpuinfo", "");
		Files.writeString(file.toPath(), cpuinfo);
		// A later cpu call just points the same static field at a new file.
		ReflectionHelpers.setStaticField(ISSustain.class, "cpuInfoFile", file.getPath());
	}

	@Test
	public void eachPortalTabLoadsItsSectionAndItsControlsWork() {
		String[] sections = { "", "news/", "vod/", "live/" };
		Class<?>[] pages = { Main_AActivity.class, Main_BActivity.class, Main_CActivity.class, Main_DActivity.class };
		// Only the first four tabs are web pages; tab 4 is the menu list used by the other tests.
		for (int i = 0; i < 4; i++) {
			Activity page = tab(main, i);
			assertSame(pages[i], page.getClass());
			WebView web = page.findViewById(R.id.mywebview);
			assertEquals("http://www.mobiletv.example:82/" + sections[i] + "index.shtml", shadowOf(web).getLastLoadedUrl());
			page.findViewById(R.id.refresh).performClick();
			// Exactly one reload, because each page owns its own web view.
			assertEquals(1, shadowOf(web).getReloadInvocations());
			// With back history present, the logo and the back key both take the go-back path.
			shadowOf(web).setCanGoBack(true);
			page.findViewById(R.id.logo).performClick();
			assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
			// Two go-backs: one from the logo click, one from the back key, which onKeyDown
			// reports as handled.
			assertEquals(2, shadowOf(web).getGoBackInvocations());
		}
	}

	@Test
	public void pageBridgePlaysByCpuAndDownloadsAfterAsking() throws Exception {
		Main_AActivity page = (Main_AActivity) tab(main, 0);
		WebView web = page.findViewById(R.id.mywebview);
		assertFalse(shadowOf(web).getJavascriptInterface("demo") instanceof Activity);// 网页碰不到页面本身
		linksLeaveOnlyTheSite(web, "http://www.mobiletv.example:82/news/1.shtml", "http://www.elsewhere.example/");

		// An ARMv7 cpuinfo sends playMove to VideoPlayerActivity with extra "path".
		cpu("Processor\t: ARMv7 Processor rev 10 (v7l)\nBogoMIPS\t: 1.00\n");
		call(web, "playMove", "rtsp://203.0.113.10/live/1");
		Intent played = nextActivity();
		assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
		assertEquals("rtsp://203.0.113.10/live/1", played.getStringExtra("path"));

		// An Intel cpuinfo sends the same URL to RtspActivity, under extra "playUrl" instead.
		cpu("processor\t: 0\nvendor_id\t: GenuineIntel\nmodel name\t: Intel(R) Xeon(R) CPU\n");
		call(web, "playMove", "rtsp://203.0.113.10/live/1");
		played = nextActivity();
		assertEquals(RtspActivity.class.getName(), played.getComponent().getClassName());
		assertEquals("rtsp://203.0.113.10/live/1", played.getStringExtra("playUrl"));

		// playMp4 opens RtspActivity here, with the Intel cpuinfo still set.
		call(web, "playMp4", "http://www.mobiletv.example:82/vod/1.mp4");
		played = nextActivity();
		assertEquals(RtspActivity.class.getName(), played.getComponent().getClassName());
		assertEquals("http://www.mobiletv.example:82/vod/1.mp4", played.getStringExtra("playUrl"));

		call(web, "download", "http://www.mobiletv.example:82/vod/1.mp4", "1.mp4");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否进行下载?", shadowOf(ask).getMessage());
		// Asking comes first: no service is started until the dialog is answered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() == null);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the service start from the positive button's handler is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UIDownloadService.class.getName(), service.getComponent().getClassName());
		// The flag, path and title come from the download call's two arguments.
		assertEquals("startDown", service.getStringExtra("flag"));
		assertEquals("http://www.mobiletv.example:82/vod/1.mp4", service.getStringExtra("path"));
		assertEquals("1.mp4", service.getStringExtra("title"));
	}

	@Test
	public void playersPlayALocalFileAndCloseAtTheEnd() throws Exception {
		// An empty temp clip is enough; the shadow video view only records the URI and state.
		File media = File.createTempFile("clip", ".mp4");
		Activity rtsp = Robolectric.buildActivity(RtspActivity.class,
				new Intent().putExtra("playUrl", media.getPath())).setup().get();
		VideoView video = rtsp.findViewById(R.id.rtsp_player);
		assertEquals(media.getPath(), shadowOf(video).getVideoURIString());
		// START means setup already began playback.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		rtsp.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals("是否退出播放", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Back only asks; the player stays open until the dialog is answered.
		assertFalse(rtsp.isFinishing());

		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent().putExtra("path", media.getPath())).setup().get();
		video = player.findViewById(R.id.surface_view);
		assertEquals(media.getPath(), shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// Calling the completion listener directly acts as reaching the end of the clip, after
		// which the player finishes itself.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void morePageLoadsAndItsBackGoesBackOrCloses() throws Exception {
		ListView menu = tab(main, 4).findViewById(R.id.mylistView);
		// Row 3 of the menu starts Main_ETwoActivity, which is then built from that intent so its
		// extras carry over.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		Main_ETwoActivity more = Robolectric.buildActivity(Main_ETwoActivity.class, nextActivity()).setup().get();
		WebView web = more.findViewById(R.id.webview);
		assertEquals("http://www.tv-portal.example:82/more/index.shtml", shadowOf(web).getLastLoadedUrl());
		call(web, "playMp4", "http://www.tv-portal.example:82/more/1.mp4");
		assertEquals("http://www.tv-portal.example:82/more/1.mp4", nextActivity().getStringExtra("playUrl"));
		linksLeaveOnlyTheSite(web, "http://www.tv-portal.example:82/more/2.shtml", "http://www.elsewhere.example/");
		shadowOf(web).setCanGoBack(true);
		// While the web view can go back, the back button steps back in history and keeps the page
		// open.
		more.findViewById(R.id.back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(more.isFinishing());
		shadowOf(web).setCanGoBack(false);
		// With no history left, the same button finishes the page.
		more.findViewById(R.id.back).performClick();
		assertTrue(more.isFinishing());

		// Built without an intent, so the page opens on its default URL.
		Main_ETwoActivity first = Robolectric.buildActivity(Main_ETwoActivity.class).setup().get();
		first.dispatchKeyEvent(BACK);// 没有可后退的网页时，返回键关闭本页
		// The key-up follows the key-down, as in a real press, before finishing is checked.
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(first.isFinishing());
	}
}
