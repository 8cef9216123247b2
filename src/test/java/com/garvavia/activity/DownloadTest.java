/*
 * Robolectric tests for page downloads, the local media screen and the more menu. Before each test
 * a Station server starts and a seeded random file of 3 MB plus 123 bytes is written into
 * Station.MEDIA under a fresh UUID title. After each test the server stops and UIDownloadService's
 * static downloaders map is cleared, so no Downloader carries over between tests.
 * deliverStartedServices hands every started-service intent to one service controller, and settle
 * waits for the file to stop growing while draining the main looper. Tests compare the saved bytes
 * with the source and check the rows that DBUtil reads.
 */
package com.garvavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavia.dltv.been.FileState;
import com.garvavia.dltv.down.Downloader;
import com.garvavia.dltv.service.UIDownloadService;
import com.garvavia.dltv.util.DBUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/** 下载、本地媒资与“更多”菜单 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	StationServer server;
	ServiceController<UIDownloadService> service;
	/**
	 * A random name gives each test its own file and its own database row.
	 */
	String title = UUID.randomUUID() + ".mp4";
	String url = "http://www.mobiletv.example:82/" + title;
	/**
	 * 3 * 1024 * 1024 + 123 = 3145851 bytes, far more than one 4096-byte chunk. Divided by 1048576
	 * this shows as "3.00".
	 */
	byte[] media = new byte[3 * 1024 * 1024 + 123];

	@Before
	public void serveMedia() throws Exception {
		// Seed 7 gives the same bytes on every run.
		new Random(7).nextBytes(media);
		server = Station.start();
		Files.write(new File(Station.MEDIA, title).toPath(), media);
	}

	@After
	public void stop() {
		server.stop();
		UIDownloadService.downloaders.clear();
	}

	File saved() {
		// The path the app saves downloads to, under DLTV/OffLine on emulated external storage.
		return new File(Environment.getExternalStorageDirectory(), "DLTV/OffLine/" + title);
	}

	/** 像系统一样把应用发出的 startService 交给同一个服务 */
	void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The first intent creates the service, and later ones reuse it, as the system keeps a
			// single started instance.
			if (service == null) {
				service = Robolectric.buildService(UIDownloadService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** 等下载线程写完（或停下），期间处理主线程的消息与广播 */
	void settle() throws InterruptedException {
		long last = -1;
		// Ends once the length is unchanged across one 300 ms wait. A missing file reads as 0, so
		// with no download running the loop stops after one round.
		while (saved().length() != last) {
			last = saved().length();
			Thread.sleep(300);
			// Runs queued main-thread messages, such as Downloader progress messages and
			// broadcasts, between checks.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void clickOk() {
		// Presses the positive button of the latest dialog, then idles so its click handler's work
		// runs before the next step.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageDownloadSavesTheFileOnceAndRefusesItAgain() throws Exception {
		Main_AActivity page = (Main_AActivity) PortalTest.tab(Station.launchMain(), 0);
		page.download(url, title);
		clickOk();
		deliverStartedServices();
		settle();
		assertArrayEquals(media, Files.readAllBytes(saved().toPath()));
		List<FileState> rows = new DBUtil(page).getFileState();
		// One row, state 0 meaning finished, with completeSize equal to the full length.
		assertEquals(1, rows.size());
		assertEquals(0, rows.get(0).getState());
		assertEquals(media.length, rows.get(0).getCompleteSize());

		// Only the file is deleted and the row stays. The second request must then start nothing:
		// no file reappears and there is still one row.
		saved().delete();
		page.download(url, title);
		clickOk();
		deliverStartedServices();
		settle();
		assertFalse(saved().exists());
		assertEquals(1, new DBUtil(page).getFileState().size());
	}

	/**
	 * Robolectric 在 registerReceiver 里同步投递已有的粘性广播（真机上在 onResume 之后才投递），
	 * 所以重新打开本地媒资之前先取走上一次的进度广播。
	 */
	static ActivityController<Main_EOneActivity> reopenLocalMedia() {
		// Clears Robolectric's stored sticky intents through reflection, because no public reset
		// is used here.
		Map<?, ?> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
				"stickyIntents");
		sticky.clear();
		return Robolectric.buildActivity(Main_EOneActivity.class).setup();
	}

	@Test
	public void localMediaPausesResumesPlaysAndDeletes() throws Exception {
		Main_AActivity page = (Main_AActivity) PortalTest.tab(Station.launchMain(), 0);
		page.download(url, title);
		clickOk();
		deliverStartedServices();
		Downloader downloader = UIDownloadService.downloaders.get(url);
		ActivityController<Main_EOneActivity> screen;
		ListView rows;
		// Holding the downloader's monitor blocks the worker's locked length read and chunk
		// writes. The pause click, whose synchronized pause() re-enters the same lock, lands
		// before any chunk is written, and the worker then drops its chunk.
		synchronized (downloader) {// 点暂停之前下载线程写不了文件
			screen = Robolectric.buildActivity(Main_EOneActivity.class).setup();
			rows = screen.get().findViewById(R.id.downLV);
			rows.performItemClick(rows.getChildAt(0), 0, 0);// 暂停
			deliverStartedServices();
		}
		settle();
		assertTrue(downloader.isPause());
		long paused = saved().length();
		assertTrue(paused < media.length);
		// Destroying the screen saves progress, so the database completeSize must equal the bytes
		// on disk.
		screen.pause().stop().destroy();// 离开时保存进度
		assertEquals(paused, new DBUtil(page).getFileState().get(0).getCompleteSize());

		screen = reopenLocalMedia();
		rows = screen.get().findViewById(R.id.downLV);
		// The total-size text is derived from 3145851 bytes, giving "3.00".
		assertEquals("3.00", ((TextView) rows.getChildAt(0).findViewById(R.id.totalsize)).getText().toString());
		rows.performItemClick(rows.getChildAt(0), 0, 0);// 继续
		deliverStartedServices();
		settle();
		assertArrayEquals(media, Files.readAllBytes(saved().toPath()));
		// Rebuilds the list's child views so the row shows the finished progress.
		shadowOf(rows).populateItems();
		assertEquals("3.00", ((TextView) rows.getChildAt(0).findViewById(R.id.scalesize)).getText().toString());

		// With this cpuinfo text, a click on a finished row must open RtspActivity with the saved
		// path as playUrl.
		PortalTest.cpu("model name\t: Intel(R) Xeon(R) CPU\n");
		rows.performItemClick(rows.getChildAt(0), 0, 0);// 播放
		Intent play = PortalTest.nextActivity();
		assertEquals(RtspActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(saved().getPath(), play.getStringExtra("playUrl"));

		screen = reopenLocalMedia();
		rows = screen.get().findViewById(R.id.downLV);
		// A long press opens an options dialog, and item 0 removes the task from the list, the
		// disk and the database.
		rows.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// 删除
		deliverStartedServices();
		assertEquals(0, rows.getAdapter().getCount());
		assertFalse(saved().exists());
		assertTrue(new DBUtil(page).getFileState().isEmpty());
	}

	/** 上次运行时暂停的下载：重启后的服务接着下完并记为完成；系统重启服务时不带 Intent */
	@Test
	public void aDownloadPausedInAnEarlierRunFinishesAfterARestart() throws Exception {
		DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
		// A row in state 1 with 1000 bytes done and a file holding the first 1000 bytes stand for
		// a download paused in an earlier run. Resuming therefore asks for bytes=1000-3145850.
		db.insertFileState(new FileState(title, url, 1000, media.length, 1), RuntimeEnvironment.getApplication());
		saved().getParentFile().mkdirs();
		Files.write(saved().toPath(), Arrays.copyOf(media, 1000));
		ListView rows = Robolectric.buildActivity(Main_EOneActivity.class).setup().get().findViewById(R.id.downLV);
		rows.performItemClick(rows.getChildAt(0), 0, 0);// 继续
		deliverStartedServices();
		settle();
		assertArrayEquals(media, Files.readAllBytes(saved().toPath()));
		// After the resumed download the row reads state 0, finished.
		assertEquals(0, db.getFileState().get(0).getState());
		// The test passes only if onStart accepts a null intent without throwing, as when the
		// system restarts the service.
		service.get().onStart(null, 2);
	}

	@Test
	public void moreMenuOpensEachScreenAndAsksBeforeExit() {
		Main_EActivity more = (Main_EActivity) PortalTest.tab(Station.launchMain(), 4);
		ListView menu = more.findViewById(R.id.mylistView);
		Class<?>[] screens = { Main_EOneActivity.class, Main_EReporterActicity.class, SetupActivity.class,
				Main_ETwoActivity.class };
		String[] names = { "本地媒资", "上报", "设置", "更多" };
		// Four rows means Build.VERSION.SDK is not "7" here, so the adapter keeps its full list.
		assertEquals(4, menu.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], ((TextView) menu.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
			menu.performItemClick(menu.getChildAt(i), i, i);
			assertEquals(screens[i].getName(), PortalTest.nextActivity().getComponent().getClassName());
		}
		// 手机上没有指定的那个浏览器时，交给装了的浏览器
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browserApp = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(more.getPackageManager()).addActivityIfNotPresent(browserApp);
		shadowOf(more.getPackageManager()).addIntentFilterForActivity(browserApp, web);
		more.findViewById(R.id.apptuijian).performClick();
		Intent browser = PortalTest.nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The VIEW intent carries the recommendation page address as its data.
		assertEquals("http://u.hyd.so/union.html", browser.getDataString());

		// Back does not leave at once. It shows a "提示" dialog whose message starts with "是否退出".
		more.onKeyDown(KeyEvent.KEYCODE_BACK, PortalTest.BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(exit).getTitle());
		assertTrue(shadowOf(exit).getMessage().toString().startsWith("是否退出"));
	}
}
