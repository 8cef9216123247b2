package com.garvavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvavia.dltv.been.RSSBean;
import com.garvavia.dltv.util.CommonUtil;
import com.garvavia.dltv.util.RealBackHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** 上报：稿件、附件、定位与应用拍摄 */
@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
	/**
	 * A PNG from the app's drawables, used wherever a picture must hold real image bytes.
	 */
	static final File PICTURE = new File("src/main/res/drawable/dlicon_57.png");
	/**
	 * The directory the publish test searches for draft files named after the title.
	 */
	static final File UPLOADING = new File("/mnt/sdcard/DLTV/uploading/");
	/**
	 * Eight characters of a random UUID keep titles apart between tests and runs, so older drafts
	 * never match the prefix.
	 */
	String title = "稿件" + UUID.randomUUID().toString().substring(0, 8);

	/** 相册与视频库：按 Uri 给出文件路径（_data 列） */
	public static class MediaLibrary extends ContentProvider {
		/**
		 * Shared by query and call, mapping each Uri to a file path; a Uri missing from the map
		 * gives a null path.
		 */
		static final Map<Uri, String> paths = new HashMap<>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Always returns exactly one row with only the _data column, whatever the projection or
		 * selection; an unknown Uri yields a row holding null.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { paths.get(uri) });
			return cursor;
		}

		/** 媒体扫描（file:// 的拍照输出换成媒体库的 Uri） */
		public Bundle call(String method, String arg, Bundle extras) {
			// The method name is ignored and arg is taken as the file path; a new random Uri is
			// made on every call, so repeated scans never overwrite each other.
			Uri uri = Uri.parse("content://media/external/file/" + UUID.randomUUID());
			paths.put(uri, arg);
			Bundle out = new Bundle();
			// The new Uri is handed back under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaLibrary() {
		// Runs before every test, so the reporter's media queries in each test reach MediaLibrary.
		Robolectric.setupContentProvider(MediaLibrary.class, "media");
	}

	/** 更多 → 上报，返回去上报界面的 Intent */
	static Intent reporterIntent() {
		// Row 1 of the menu on the fifth tab is the reporter entry.
		ListView menu = PortalTest.tab(Station.launchMain(), 4).findViewById(R.id.mylistView);
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		return PortalTest.nextActivity();
	}

	static Main_EReporterActicity openReporter() {
		return reporter(reporterIntent());
	}

	static Main_EReporterActicity reporter(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and lists are
		// ready to use.
		return Robolectric.buildActivity(Main_EReporterActicity.class, intent).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** 点对话框的按钮 */
	static void choose(int button) {
		// Acts on the most recently shown dialog, so it must follow the click that opened it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles so whatever the button's handler posts has run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File file(String suffix, byte[] bytes) throws Exception {
		File file = File.createTempFile("media", suffix);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** 从相册或视频库选一个文件 */
	static void pick(Main_EReporterActicity reporter, File file) {
		// A random Uri mapped to the file, so the reporter's query returns this file's path.
		Uri uri = Uri.parse("content://media/external/" + UUID.randomUUID());
		MediaLibrary.paths.put(uri, file.getPath());
		// The reporter must just have launched a picker; the action check fails if anything else
		// was started.
		IntentForResult picker = shadowOf(reporter).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The result is sent back to that same request, as a real picker would return it.
		shadowOf(reporter).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	static List<String> attachments(Main_EReporterActicity reporter) {
		ListView list = reporter.getListView();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are the attachment paths as Strings, in list order.
			paths.add((String) list.getAdapter().getItem(i));
		}
		return paths;
	}

	@Test
	public void publishChecksEachFieldThenWritesTheDraftAndOpensTheQueue() throws Exception {
		Main_EReporterActicity reporter = openReporter();
		String[] alerts = { "标题不能为空", "作者不能为空", "正文不能为空" };
		int[] fields = { R.id.title, R.id.author, R.id.count };
		String[] values = { title, "记者甲", "今天上午，人民路开通。" };
		// Each pass presses publish with the next field still empty, then fills it, so the alerts
		// come in the order title, author, content.
		for (int i = 0; i < 3; i++) {
			reporter.findViewById(R.id.publish).performClick();
			assertEquals(alerts[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			type(reporter, fields[i], values[i]);
		}
		File[] drafts = UPLOADING.listFiles((dir, name) -> name.startsWith(title));
		// The three failed presses wrote no draft; listFiles returns null when the directory does
		// not exist yet.
		assertTrue(drafts == null || drafts.length == 0);

		File picture = file(".png", Files.readAllBytes(PICTURE.toPath()));
		File video = file(".mp4", new byte[2048]);
		reporter.findViewById(R.id.selectpic).performClick();
		choose(DialogInterface.BUTTON_POSITIVE);// 相册
		pick(reporter, picture);
		reporter.findViewById(R.id.selectvid).performClick();
		choose(DialogInterface.BUTTON_POSITIVE);// 本地视频
		pick(reporter, video);
		reporter.findViewById(R.id.selectpic).performClick();
		choose(DialogInterface.BUTTON_POSITIVE);// 相册给出的条目没有文件路径：不加入
		shadowOf(reporter).receiveResult(shadowOf(reporter).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/unknown")));
		reporter.findViewById(R.id.publish).performClick();

		Intent queue = PortalTest.nextActivity();
		assertEquals(Main_FileManagerActivity.class.getName(), queue.getComponent().getClassName());
		RSSBean bean = (RSSBean) queue.getSerializableExtra("bean");
		// Only the two picked files are attached, in the order they were picked.
		assertEquals(Arrays.asList(picture.getPath(), video.getPath()), bean.getList());
		// The draft XML at getDataXmlPath is read back, and every field must match what was typed.
		RSSBean draft = CommonActivity.getCaoGaoMsg(new File(bean.getDataXmlPath()));
		assertEquals(Arrays.asList(title, bean.getType(), "记者甲", "今天上午，人民路开通。"),
				Arrays.asList(draft.getTitle(), draft.getType(), draft.getAuthor(), draft.getContent()));
		assertEquals(bean.getList(), draft.getList());
		// The "-copy" draft next to it lists file names only, not full paths.
		RSSBean copy = CommonActivity.getCaoGaoMsg(new File(bean.getDataXmlPath().replace(".xml", "-copy.xml")));
		assertEquals(Arrays.asList(picture.getName(), video.getName()), copy.getList());
		assertTrue(reporter.isFinishing());
	}

	@Test
	public void cameraSystemCaptureAndInAppRecordingAddAttachments() throws Exception {
		Main_EReporterActicity reporter = openReporter();
		type(reporter, R.id.title, title);
		reporter.findViewById(R.id.selectpic).performClick();
		// The camera output Uri is looked up in paths, so it must be one made by
		// MediaLibrary.call; the picture is then copied to that path as the camera's output.
		choose(DialogInterface.BUTTON_NEGATIVE);// 拍照
		IntentForResult camera = shadowOf(reporter).getNextStartedActivityForResult();
		String output = MediaLibrary.paths.get(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.copy(PICTURE.toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// No result data: the reporter has to use the output path it chose itself.
		shadowOf(reporter).receiveResult(camera.intent, Activity.RESULT_OK, null);

		File captured = file(".3gp", "captured video".getBytes());
		reporter.findViewById(R.id.selectvid).performClick();
		choose(DialogInterface.BUTTON_NEGATIVE);// 系统拍摄
		IntentForResult recorder = shadowOf(reporter).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
		// A fixed Uri, reused later for the failed copy.
		Uri uri = Uri.parse("content://media/external/video/media/9");
		MediaLibrary.paths.put(uri, captured.getPath());
		shadowOf(reporter).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(uri));
		List<String> paths = attachments(reporter);
		// The photo comes first, then the captured video under its new path.
		assertEquals(Arrays.asList(output, paths.get(1)), paths);
		// The video is moved into DLTV/Video under a name of 32 word characters plus ".mp4".
		assertTrue(paths.get(1).matches(".*/DLTV/Video/\\w{32}\\.mp4"));
		assertArrayEquals("captured video".getBytes(), Files.readAllBytes(new File(paths.get(1)).toPath()));
		// The contents match and the source is gone, so the clip was moved, not copied.
		assertFalse(captured.exists());

		reporter.findViewById(R.id.selectvid).performClick();
		// Neutral is in-app recording, whose activity is built from the started intent.
		choose(DialogInterface.BUTTON_NEUTRAL);// 应用拍摄
		CameraTranscribeTest app = Robolectric.buildActivity(CameraTranscribeTest.class, PortalTest.nextActivity())
				.setup().get();
		app.findViewById(R.id.start).performClick();
		assertEquals("正在录制...", text(app, R.id.text));
		// Reads the activity's private "recorder" field to reach its MediaRecorder shadow.
		ShadowMediaRecorder recording = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(app, "recorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		String recorded = recording.getOutputPath();
		assertTrue(recorded.matches(".*/DLTV/Video/\\w{32}\\.mp4"));
		// Stopping opens the reporter again with an intent carrying the draft.
		app.findViewById(R.id.stop).performClick();

		// The title and earlier attachments survive the round trip, with the recording appended
		// last.
		Main_EReporterActicity back = reporter(PortalTest.nextActivity());
		assertEquals(title, text(back, R.id.title));
		paths.add(recorded);
		assertEquals(paths, attachments(back));

		// 复制到 DLTV/Video 失败（那里是个文件，建不了目录）：系统拍的视频留在原处，不加入
		File videos = new File(paths.get(1)).getParentFile();
		// Empties and removes the video directory, then puts a plain file at the same path so the
		// directory cannot be made again.
		Arrays.stream(videos.listFiles()).forEach(File::delete);
		videos.delete();
		videos.createNewFile();
		// Writes the captured clip again, since the earlier capture moved it away.
		Files.write(captured.toPath(), "captured video".getBytes());
		back.findViewById(R.id.selectvid).performClick();
		choose(DialogInterface.BUTTON_NEGATIVE);// 系统拍摄
		shadowOf(back).receiveResult(shadowOf(back).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(uri));
		assertTrue(captured.exists());
		// The failed copy leaves the attachment list unchanged.
		assertEquals(paths, attachments(back));
	}

	@Test
	public void rowsBrowseOrDeleteTheirFile() throws Exception {
		RSSBean bean = new RSSBean();
		File picture = file(".png", Files.readAllBytes(PICTURE.toPath()));
		File video = file(".mp4", new byte[3 * 1024]);
		// The third path never exists, which drives the "file missing" branch.
		bean.setList(new ArrayList<>(Arrays.asList(picture.getPath(), video.getPath(), "/sdcard/DLTV/Video/gone.mp4")));
		Main_EReporterActicity reporter = reporter(new Intent().putExtra("bean", bean));
		ListView rows = reporter.getListView();
		// Makes the list create its row views so getChildAt returns them.
		shadowOf(rows).populateItems();
		String name = video.getName();
		// The row shows the file name without its extension.
		assertEquals(name.substring(0, name.lastIndexOf('.')), text(rows.getChildAt(1), R.id.startTime));
		// 3 * 1024 = 3072 bytes, shown as 3072 / 1024 = 3 KB.
		assertEquals("Size: 3 KB\t", text(rows.getChildAt(1), R.id.Reservation));

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Item 0 browses; for a picture that is a dialog titled 浏览 showing the image.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// 浏览
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("浏览", shadowOf(shown).getTitle());
		assertNotNull(((ImageView) shadowOf(shown).getView().findViewById(R.id.image2)).getDrawable());

		rows.performItemClick(rows.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Browsing a video starts a player with the file path as "playUrl".
		assertEquals(video.getPath(), PortalTest.nextActivity().getStringExtra("playUrl"));

		rows.performItemClick(rows.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Browsing a missing file shows a message instead.
		assertEquals("该文件不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		rows.performItemClick(rows.getChildAt(2), 2, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);// 删除
		// Item 1 deletes after the neutral button confirms, and only the missing file's row is
		// removed.
		choose(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList(picture.getPath(), video.getPath()), attachments(reporter));
	}

	/**
	 * Sets the network provider's last fix (null means none), opens the reporter and sets the
	 * geocoder result it will get. It then clicks the location button twice and returns the text
	 * body and the latest toast.
	 */
	static String[] locate(Location fix, String address) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Main_EReporterActicity reporter = openReporter();
		// Reaches the geocoder through the private field chain locationClient.geocoder.
		Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(reporter, "locationClient"), "geocoder");
		Address line = new Address(Locale.CHINA);
		line.setAddressLine(0, address);
		shadowOf(geocoder).setFromLocation(Arrays.asList(line));
		// Runs the main-looper tasks due within three seconds, so the location lookup finishes
		// before the clicks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		type(reporter, R.id.count, "正文");
		reporter.findViewById(R.id.location).performClick();
		// The second click checks that the tag is added only once.
		reporter.findViewById(R.id.location).performClick();
		return new String[] { text(reporter, R.id.count), ShadowToast.getTextOfLatestToast() };
	}

	@Test
	public void locationTagGoesBeforeTheTextOnceOrTheFailureIsToasted() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(38.91);
		fix.setLongitude(121.61);
		// The tag format is "# 地址:" plus the address, " #" and three spaces, placed before the
		// existing text.
		assertEquals("# 地址:人民路 1 号 #   正文", locate(fix, "人民路 1 号")[0]);
		// With no fix, the text is unchanged and the failure is toasted.
		String[] failed = locate(null, "人民路 1 号");
		assertEquals("正文", failed[0]);
		assertEquals("获取信息失败,请重新获", failed[1]);
	}

	@Test
	public void typeListsTheProgramsAndADraftReopensWithEveryField() throws Exception {
		// The program list file the reporter reads to fill the type spinner.
		File programs = new File("/mnt/sdcard/jwzt/program/programList.xml");
		programs.getParentFile().mkdirs();
		Files.copy(new File("stubs/station-server/programList.xml").toPath(), programs.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		RSSBean bean = new RSSBean();
		bean.setTitle(title);
		// Type id "103" must reopen with 体育 selected.
		bean.setType("103");
		bean.setAuthor("记者乙");
		bean.setContent("比赛结果");
		bean.setList(new ArrayList<>(Arrays.asList(PICTURE.getAbsolutePath())));
		Main_EReporterActicity reporter = reporter(new Intent().putExtra("bean", bean));
		Spinner type = reporter.findViewById(R.id.type);
		assertEquals(3, type.getAdapter().getCount());
		assertEquals("新闻", type.getAdapter().getItem(0).toString());
		assertEquals("体育", type.getSelectedItem().toString());
		assertEquals(Arrays.asList(title, "记者乙", "比赛结果"),
				Arrays.asList(text(reporter, R.id.title), text(reporter, R.id.author), text(reporter, R.id.count)));
		assertEquals(bean.getList(), attachments(reporter));
		// getValue()[1] is the id of the selected type.
		assertEquals("103", reporter.getValue()[1]);
		assertEquals("体育", CommonUtil.getNameById("103"));
	}

	/** 服务器与稿件的 xml 换行缩进、名称带实体时都完整读出 */
	@Test
	public void indentedOrEscapedXmlIsReadWhole() throws Exception {
		File programs = new File("/mnt/sdcard/jwzt/program/programList.xml");
		programs.getParentFile().mkdirs();
		// The entry named "null" is dropped, and the escaped &amp; must decode, leaving one type
		// "新闻&评论".
		Files.writeString(programs.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ProgramList>\n"
				+ "  <Program>\n    <Pname>null</Pname>\n    <Pid>100</Pid>\n  </Program>\n"
				+ "  <Program>\n    <Pname>新闻&amp;评论</Pname>\n    <Pid>101</Pid>\n  </Program>\n</ProgramList>\n");
		Main_EReporterActicity reporter = openReporter();
		Spinner type = reporter.findViewById(R.id.type);
		assertEquals(1, type.getAdapter().getCount());
		assertEquals("新闻&评论", type.getSelectedItem().toString());
		assertEquals("101", reporter.getValue()[1]);

		// An indented draft with CDATA fields and one picture path.
		File draft = file(".xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Mobile>\n  <body>\n"
				+ "    <title><![CDATA[" + title + "]]></title>\n    <content><![CDATA[正文]]></content>\n"
				+ "    <pics>\n      <file>\n        <path>/sdcard/DLTV/Photo/a.png</path>\n      </file>\n    </pics>\n"
				+ "  </body>\n</Mobile>\n").getBytes(StandardCharsets.UTF_8));
		RSSBean read = CommonActivity.getCaoGaoMsg(draft);
		assertEquals(Arrays.asList(title, "正文"), Arrays.asList(read.getTitle(), read.getContent()));
		assertEquals(Arrays.asList("/sdcard/DLTV/Photo/a.png"), read.getList());

		// RealBackHandler is used as the SAX handler; the value it reports must be 4096 without
		// the newlines and indentation around it.
		RealBackHandler point = new RealBackHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(
				"<Response>\n  <DistributionPoint>4096</DistributionPoint>\n</Response>\n".getBytes()), point);
		assertEquals("4096", point.getValue());
	}

	@Test
	public void backAsksOnlyWhenSomethingWasTyped() {
		Main_EReporterActicity empty = openReporter();
		// With nothing typed, back finishes at once.
		empty.findViewById(R.id.back).performClick();
		assertTrue(empty.isFinishing());

		Main_EReporterActicity typed = openReporter();
		type(typed, R.id.count, "未完成的稿件");
		typed.findViewById(R.id.back).performClick();
		assertEquals("您还没有发布该消息，退出数据将会被清空哦?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(typed.isFinishing());
		// The positive button confirms leaving, and the typed text is discarded.
		choose(DialogInterface.BUTTON_POSITIVE);
		assertTrue(typed.isFinishing());
	}
}
