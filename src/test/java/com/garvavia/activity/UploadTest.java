/*
 * Robolectric tests that drive the whole upload path: a draft is published through the reporter
 * screen, and the resulting Intent opens the upload queue. Robolectric only records started
 * services, so the MainService instances the queue asks for are created by hand. Upload work
 * reaches the test through main-looper messages, so helpers pump the paused main looper until a
 * TaskInfo reaches a status. Some tests hold the monitor of MainService.allTask or of the main
 * message queue to freeze a row while asserting. Uploads land in the StationServer from
 * Station.start, so each test can compare the stored zip byte for byte, and the static MainService
 * state is reset after each test.
 */
package com.garvavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvavia.dltv.been.RSSBean;
import com.garvavia.dltv.been.TaskInfo;
import com.garvavia.dltv.service.MainService;
import com.garvavia.dltv.util.CommonUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** 上传队列：打包、断点续传、确认 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	StationServer server;
	/**
	 * An eight-character UUID prefix keeps each test's draft title distinct; tests that publish a
	 * second draft append a suffix to tell the two rows apart.
	 */
	String title = "上传" + UUID.randomUUID().toString().substring(0, 8);

	@Before
	public void startServer() throws Exception {
		server = Station.start();
		// Static flag set before any queue opens; stopServer turns it off and clears the static
		// task and activity lists, which would otherwise carry one test's tasks into the next.
		MainService.isrun = true;
	}

	@After
	public void stopServer() {
		MainService.isrun = false;
		MainService.allTask.clear();
		MainService.allActivity.clear();
		server.stop();
	}

	/**
	 * Content is random but seeded by the size, so every file of a given size has the same bytes;
	 * the suffix becomes the file's extension, e.g. media(".mp4", 300000) yields a 300000-byte
	 * temp file ending in .mp4.
	 */
	static File media(String suffix, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = File.createTempFile("upload", suffix);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** 新用户不进设置：更多 → 上报 → 发布，返回打开的上传队列 */
	Main_FileManagerActivity publish(File... attachments) {
		return queue(published(attachments));
	}

	/** 新用户不进设置：更多 → 上报 → 发布，返回去上传队列的 Intent */
	Intent published(File... attachments) {
		// Registers stats for the external storage directory in the shadow StatFs (100000 blocks,
		// 50000 free and 50000 available), so any space query the publish path makes on it sees
		// free room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// The draft travels to the reporter as the "bean" extra, with each attachment stored as
		// its file path.
		RSSBean draft = new RSSBean();
		draft.setTitle(title);
		draft.setList(new ArrayList<>());
		for (File file : attachments) {
			draft.getList().add(file.getPath());
		}
		Main_EReporterActicity reporter = ReporterTest.reporter(ReporterTest.reporterIntent().putExtra("bean", draft));
		ReporterTest.type(reporter, R.id.author, "记者丙");
		ReporterTest.type(reporter, R.id.count, "现场报道");
		reporter.findViewById(R.id.publish).performClick();
		// PortalTest.nextActivity hands back the Intent the publish click started; it is returned
		// unopened so callers can delete files or hold locks before the queue opens.
		return PortalTest.nextActivity();
	}

	/** 打开上传队列，并像系统一样启动它要的 MainService */
	static Main_FileManagerActivity queue(Intent intent) {
		return open(intent).get();
	}

	static ActivityController<Main_FileManagerActivity> open(Intent intent) {
		ActivityController<Main_FileManagerActivity> queue = Robolectric.buildActivity(Main_FileManagerActivity.class, intent).setup();
		Intent started;
		// Robolectric records startService calls instead of running them, so each recorded Intent
		// is drained here and delivered to a newly built MainService with startCommand(0, 1), i.e.
		// flags 0 and start id 1; the loop ends when no recorded Intent is left.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
		}
		return queue;
	}

	/** 像主线程一样处理消息，直到 done */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Sixty seconds is the limit for any wait in these tests; on timeout the assertion fails
		// instead of the test hanging.
		long deadline = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Runs every message already posted to the paused main looper, including those sent
			// from upload threads; the one-millisecond sleep lets those threads progress between
			// passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
	}

	/**
	 * 上传开始后马上拿住主线程的消息队列：上传线程下一次发进度消息时就得等着，
	 * 于是 action 一定在上传途中执行（执行前先把已到的消息处理完）。
	 */
	static void midUpload(TaskInfo task, Runnable action) {
		long deadline = System.currentTimeMillis() + 60000;
		// A nonzero length means the first bytes have gone out; the pause test later equates this
		// length with the byte count the server holds.
		while (task.getLength() == 0) {// yield 是本地方法调用，length 每次都重新读取
			assertTrue("upload did not start", System.currentTimeMillis() < deadline);
			Thread.yield();
		}
		synchronized (Looper.getMainLooper().getQueue()) {
			shadowOf(Looper.getMainLooper()).idle();
			action.run();
		}
	}

	static TaskInfo task(Main_FileManagerActivity queue, int position) {
		// Rows are read from the adapter, not from laid-out views, so this works before the
		// ListView has any child.
		return (TaskInfo) queue.adapter.getItem(position);
	}

	static String state(Main_FileManagerActivity queue, int position) {
		// Builds a fresh row view with no view to recycle and reads its state text, so the result
		// follows the task's current status even while the list is not laid out.
		return ReporterTest.text(queue.adapter.getView(position, null, queue.findViewById(R.id.lv)), R.id.stateTv);
	}

	static void tap(Main_FileManagerActivity queue, int position) {
		ListView rows = queue.findViewById(R.id.lv);
		// The click goes to the list's item listener with the position doubling as the row id.
		rows.performItemClick(rows.getChildAt(position), position, position);
	}

	/** 服务器收下的与本地打包的 zip 相同 */
	void assertServerHoldsTheZip(TaskInfo task) throws Exception {
		File zip = new File(task.getTask_path());
		// The zip must sit beside the task's data XML and be named after the task: for a data XML
		// in directory D and task name N the path is D/N.zip.
		assertEquals(new File(new File(task.getDataXmlPath()).getParent(), task.getTask_name() + ".zip"), zip);
		// server.upload keeps only the final name component, so the stored copy is looked up by
		// the zip's bare file name in the upload directory.
		assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(server.upload(zip.getName()).toPath()));
	}

	@Test
	public void publishedTaskIsPackedUploadedConfirmedAndListedAsDone() throws Exception {
		Main_FileManagerActivity queue;
		// While this monitor is held the row is checked in its first, uploading state; once
		// released the upload runs to the end.
		synchronized (MainService.allTask) {// 上传线程等着，先看新任务的行
			queue = publish(media(".png", 20000), media(".mp4", 300000));
			assertEquals("正在上传...", state(queue, 0));
		}
		TaskInfo task = task(queue, 0);
		assertEquals(title, task.getTask_title());
		// Status 3 is the value whose row reads as finished in this test; the failure tests wait
		// for 4 instead.
		until(() -> task.getTask_statu() == 3);
		assertEquals("上传完成", state(queue, 0));
		assertServerHoldsTheZip(task);
		// Completion is also recorded in SharedPreferences named after the task, under task_isok.
		SharedPreferences saved = queue.getSharedPreferences(task.getTask_name(), 0);
		assertTrue(saved.getBoolean("task_isok", false));

		// An empty Intent carries no draft, so the one row this queue lists is the stored,
		// finished task.
		Main_FileManagerActivity reopened = queue(new Intent());
		assertEquals(1, reopened.adapter.getCount());
		assertEquals("上传完成", state(reopened, 0));
	}

	/** 上传途中又打开、再关掉上传队列：任务不重复排队，没有界面时照样传完，再打开时得到确认 */
	@Test
	public void reopeningOrClosingTheQueueNeitherDoublesNorBreaksTheUpload() throws Exception {
		ActivityController<Main_FileManagerActivity> first, again;
		synchronized (MainService.allTask) {// 上传线程等着
			first = open(published(media(".mp4", 300000)));
			again = open(new Intent());
			// Opening the queue a second time with an empty Intent must not add a second task to
			// the static list.
			assertEquals(1, MainService.allTask.size());
			first.pause().stop().destroy();
			again.pause().stop().destroy();
			// Both controllers are destroyed inside the lock, so the upload below runs with no
			// queue activity registered.
			assertTrue(MainService.allActivity.isEmpty());
		}
		TaskInfo task = task(first.get(), 0);
		// An empty allTask means the service finished the queue with no screen attached; the
		// stored zip is compared before any new queue opens.
		until(() -> MainService.allTask.isEmpty());
		assertServerHoldsTheZip(task);

		Main_FileManagerActivity reopened = queue(new Intent());
		// The reopened queue is expected to move the task to status 3 and write task_isok,
		// although the upload itself finished with no queue open.
		until(() -> task(reopened, 0).getTask_statu() == 3);
		assertTrue(reopened.getSharedPreferences(task.getTask_name(), 0).getBoolean("task_isok", false));
	}

	/** 排队时稿件被删掉的任务报失败，排在它后面的照样上传 */
	@Test
	public void aTaskWhoseDraftVanishedFailsAndTheNextStillUploads() throws Exception {
		// Both drafts are published before any queue opens, so their two Intents can be queued
		// back to back under the allTask lock.
		Intent vanished = published(media(".png", 1000));
		title = title + "乙";
		Intent next = published(media(".png", 2000));
		Main_FileManagerActivity queue;
		synchronized (MainService.allTask) {
			queue(vanished);
			// Deleting the first draft's data XML while the lock is held means it is gone before
			// any upload thread reaches that task.
			new File(((RSSBean) vanished.getSerializableExtra("bean")).getDataXmlPath()).delete();
			queue = queue(next);
		}
		Thread.sleep(1100);// 先不处理主线程的消息：每个上传线程都先碰上排在最前的这个任务
		until(() -> task(queue, 0).getTask_statu() == 3);
		// Row 0 is expected to hold the second draft, whose title carries the appended suffix,
		// once it has uploaded.
		assertEquals(title, task(queue, 0).getTask_title());
	}

	/** 服务器对上传的回复读不懂时，任务报失败 */
	@Test
	public void anUnreadableReplyToTheUploadFailsTheRow() throws Exception {
		// The stub server is replaced on the same port by a bare HttpServer that answers
		// UpLoadRequest with a success and zero breakpoints, while every other request gets a
		// plain non-XML body.
		server.stop();
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("station.port")), 0);
		busy.createContext("/", exchange -> {
			// The request body is read to the end before replying, so the client's upload stream
			// is consumed rather than cut off.
			exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
			byte[] reply = (exchange.getRequestURI().getQuery().contains("UpLoadRequest")
					? "<Response><Success>1</Success><Breakpoints>0</Breakpoints></Response>" : "服务器忙").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		busy.start();
		try {
			Main_FileManagerActivity queue = publish(media(".png", 1000));
			until(() -> task(queue, 0).getTask_statu() == 4);
			assertEquals("上传失败，请重新上传", state(queue, 0));
		} finally {
			busy.stop(0);
			// Restarting the StationServer in finally gives stopServer a live server to stop even
			// when an assertion fails.
			server = Station.start();
		}
	}

	@Test
	public void pauseStopsAfterTheCurrentChunkAndResumeFinishesTheSameZip() throws Exception {
		// A 4 MiB file keeps the upload running long enough for midUpload to act while bytes are
		// still being sent.
		Main_FileManagerActivity queue = publish(media(".mp4", 4 * 1024 * 1024));
		TaskInfo task = task(queue, 0);
		midUpload(task, () -> tap(queue, 0));
		assertEquals("暂停", state(queue, 0));
		// An empty task list with taskstop back at 0 means the upload loop has stopped after the
		// pause; the server then holds exactly task.getLength() bytes, fewer than the full zip
		// size in getTask_length.
		until(() -> MainService.allTask.isEmpty() && task.getTaskstop() == 0);
		long held = server.upload(task.getTask_name() + ".zip").length();
		assertEquals(task.getLength(), held);
		assertTrue(held < Long.parseLong(task.getTask_length()));

		// The second tap resumes; the stub server appends to the partial file and reports its
		// length as Breakpoints, so a byte-identical zip shows the upload continued from where it
		// stopped.
		tap(queue, 0);
		assertEquals("正在上传...", state(queue, 0));
		until(() -> task.getTask_statu() == 3);
		assertServerHoldsTheZip(task);
	}

	@Test
	public void serverLostMidUploadFailsTheRowAndATapRetriesOnceItIsBack() throws Exception {
		Main_FileManagerActivity queue = publish(media(".mp4", 4 * 1024 * 1024));
		TaskInfo task = task(queue, 0);
		// Stopping the server while holding the looper lock cuts the connection while the upload
		// is under way.
		midUpload(task, () -> server.stop());
		until(() -> task.getTask_statu() == 4);
		assertEquals("上传失败，请重新上传", state(queue, 0));
		assertEquals("网络连接异常，请稍后再试...", ShadowToast.getTextOfLatestToast());

		// The new server reuses the same upload directory, so the bytes received before the stop
		// are still there and UpLoadRequest reports them as the breakpoint for the retry.
		server = Station.start();
		tap(queue, 0);
		until(() -> task.getTask_statu() == 3);
		assertServerHoldsTheZip(task);
	}

	@Test
	public void missingAttachmentIsReportedAsNoFile() throws Exception {
		File gone = media(".mp4", 100);
		// The attachment is deleted after publishing but before the queue opens, so the draft
		// still names a file that no longer exists.
		Intent toQueue = published(gone);
		gone.delete();
		queue(toQueue);
		// The wait ends only when the missing-file toast shows; nothing is asserted about the row.
		until(() -> "所要上传的文件不存在（路径更改 或者 已经删除）...".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void deletingATaskRemovesItsFilesAndLeavesTheOthers() throws Exception {
		Main_FileManagerActivity first = publish(media(".png", 1000));
		until(() -> task(first, 0).getTask_statu() == 3);
		String firstTitle = title;
		title = title + "乙";
		Main_FileManagerActivity queue = publish(media(".png", 2000));
		// Position 1 is the newer task; the first, already finished task stays at position 0.
		TaskInfo second = task(queue, 1);
		until(() -> second.getTask_statu() == 3);
		File xml = new File(second.getDataXmlPath());
		ListView rows = queue.findViewById(R.id.lv);
		// populateItems lays out the rows, since getChildAt returns views only for laid-out
		// children and the long click needs a real row view.
		shadowOf(rows).populateItems();
		rows.getChildAt(1).performLongClick();
		// Item 0 of the long-click dialog is the delete choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// 删除
		assertEquals(1, queue.adapter.getCount());
		// Deleting is expected to remove the zip, the data XML and its "-copy.xml" sibling (a.xml
		// gives a-copy.xml), and to empty the task's SharedPreferences.
		assertFalse(new File(second.getTask_path()).exists());
		assertFalse(xml.exists());
		assertFalse(new File(xml.getPath().replace(".xml", "-copy.xml")).exists());
		assertTrue(queue.getSharedPreferences(second.getTask_name(), 0).getAll().isEmpty());

		Main_FileManagerActivity reopened = queue(new Intent());
		assertEquals(1, reopened.adapter.getCount());
		assertEquals(firstTitle, task(reopened, 0).getTask_title());
	}

	@Test
	public void doneRowOpensTheNewsAndEditOpensTheReporter() throws Exception {
		// The picture uses the real image bytes from ReporterTest.PICTURE so a bitmap can be
		// decoded; the video needs only bytes under an .mp4 name.
		File picture = ReporterTest.file(".png", Files.readAllBytes(ReporterTest.PICTURE.toPath()));
		File video = media(".mp4", 5000);
		Main_FileManagerActivity queue = publish(picture, video);
		until(() -> task(queue, 0).getTask_statu() == 3);
		tap(queue, 0);
		NewsBrowseActivity news = Robolectric.buildActivity(NewsBrowseActivity.class, PortalTest.nextActivity())
				.setup().get();
		// The body text is expected with five leading spaces, and the time in the form yyyy-MM-dd
		// HH:mm:ss.
		assertEquals(Arrays.asList(title, "记者丙", "     现场报道"), Arrays.asList(ReporterTest.text(news, R.id.newsTitle),
				ReporterTest.text(news, R.id.newsAuthor), ReporterTest.text(news, R.id.newsText)));
		assertTrue(ReporterTest.text(news, R.id.newsTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		LinearLayout items = news.findViewById(R.id.linear);
		// Attachments appear in order: the picture as an ImageView inside a LinearLayout, the
		// video as a thumbnail ImageView inside a RelativeLayout.
		ImageView shown = (ImageView) ((LinearLayout) items.getChildAt(0)).getChildAt(0);
		assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
		ImageView thumbnail = (ImageView) ((RelativeLayout) items.getChildAt(1)).getChildAt(0);
		thumbnail.performClick();
		// Clicking the thumbnail starts playback with the local file path as playUrl; once the
		// file is deleted, the same click shows a toast instead.
		assertEquals(video.getPath(), PortalTest.nextActivity().getStringExtra("playUrl"));
		video.delete();
		thumbnail.performClick();
		assertEquals("该视频不存在", ShadowToast.getTextOfLatestToast());

		NewsBrowseActivity empty = Robolectric.buildActivity(NewsBrowseActivity.class).setup().get();// 没带稿件也能打开
		assertEquals(0, ((LinearLayout) empty.findViewById(R.id.linear)).getChildCount());

		queue.findViewById(R.id.edit).performClick();
		// Edit on the queue screen opens the reporter activity.
		assertEquals(Main_EReporterActicity.class.getName(), PortalTest.nextActivity().getComponent().getClassName());
	}

	@Test
	public void loginMessageCarriesThePasswordsMd5() {
		// The expected PassWord element holds the 32-hex-digit MD5 digest of the password "p".
		assertTrue(CommonUtil.makeLoginMsg("u", "p").contains("<PassWord>83878c91171338902e0fe0fb97a8c47a</PassWord>"));
	}
}
