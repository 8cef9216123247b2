/*
 * Opens the setup screen from menu row 2 and checks that radio choices are saved and read back by
 * a fresh SetupActivity. It also checks that the program list update writes PROGRAMS only while
 * the server from Station.start is running, and that SendRequestManager's breakpoint and
 * confirmation requests report what that server holds. Each test stops the server in a finally
 * block, so a failing request cannot leave it running.
 */
package com.garvavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvavia.dltv.util.CommonUtil;
import com.garvavia.dltv.util.SendRequestManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** 设置界面、栏目列表与站点服务器的问答 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * The host and port given to every SendRequestManager call here.
	 */
	static final String SERVER = "203.0.113.10:8585";
	/**
	 * The same program list path that ReporterTest reads.
	 */
	static final File PROGRAMS = new File("/mnt/sdcard/jwzt/program/programList.xml");

	static SetupActivity openSetup() {
		ListView menu = PortalTest.tab(Station.launchMain(), 4).findViewById(R.id.mylistView);
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		return Robolectric.buildActivity(SetupActivity.class, PortalTest.nextActivity()).setup().get();
	}

	static String text(SetupActivity setup, int id) {
		return ((TextView) setup.findViewById(id)).getText().toString();
	}

	@Test
	public void choicesAreSavedAndRestored() {
		SetupActivity setup = openSetup();
		// High definition is the default before anything is chosen.
		assertEquals("高清", text(setup, R.id.ratioText));
		setup.findViewById(R.id.radio0).performClick();
		setup.findViewById(R.id.radio_rate_0).performClick();
		setup.findViewById(R.id.radio_pic_0).performClick();
		assertEquals("标清", text(setup, R.id.ratioText));
		assertEquals("300 K", text(setup, R.id.rateText));
		assertEquals("低清", text(setup, R.id.pictureText));
		setup.findViewById(R.id.send).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		// Built without an intent, so it can only show what the send button saved.
		SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals("标清", text(again, R.id.ratioText));
		assertEquals("300 K", text(again, R.id.rateText));
		assertEquals("低清", text(again, R.id.pictureText));
		assertTrue(((RadioButton) again.findViewById(R.id.radio0)).isChecked());
		assertFalse(((RadioButton) again.findViewById(R.id.radio1)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.radio_rate_0)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.radio_pic_0)).isChecked());
	}

	@Test
	public void updateFetchesTheProgramListOnlyWhileTheServerAnswers() throws Exception {
		// Removed first, so the file read after the update must come from the server.
		PROGRAMS.delete();
		SetupActivity setup = openSetup();
		StationServer server = Station.start();
		try {
			setup.findViewById(R.id.updateTime).performClick();
		} finally {
			server.stop();
		}
		assertEquals("栏目更新成功", ShadowToast.getTextOfLatestToast());
		// The time label wraps getModifiedTime in 【】.
		assertEquals("【" + setup.getModifiedTime() + "】", text(setup, R.id.timeText));
		assertArrayEquals(Files.readAllBytes(new File("stubs/station-server/programList.xml").toPath()),
				Files.readAllBytes(PROGRAMS.toPath()));
		// The parsed list keeps the file's order: 新闻, 民生, 体育.
		assertEquals("[新闻, 民生, 体育]", SendRequestManager.getProgramList().toString());
		assertEquals("民生", CommonUtil.getNameById("102"));

		SetupActivity offline = Robolectric.buildActivity(SetupActivity.class).setup().get();
		offline.findViewById(R.id.updateTime).performClick();
		// With the server stopped, the failure toast appears (in the app's own wording) and the
		// time label stays empty.
		assertEquals("栏目跟新失败", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(offline, R.id.timeText));
	}

	@Test
	public void serverAnswersBreakpointAndConfirmationFromWhatItHolds() throws Exception {
		File zip = File.createTempFile("task", ".zip");
		// The temp name is only reserved; the file is deleted so packageFile can create the zip
		// there.
		zip.delete();
		File part = File.createTempFile("part", ".txt");
		Files.writeString(part.toPath(), "稿件内容".repeat(500));
		// The zip name is passed without ".zip", along with its directory and the files to pack.
		com.garvavia.dltv.util.FileUtil.packageFile(zip.getName().replace(".zip", ""), zip.getParent(),
				Arrays.asList(part.getPath()));
		byte[] bytes = Files.readAllBytes(zip.toPath());
		String fileId = UUID.randomUUID() + ".zip";
		StationServer server = Station.start();
		try {
			// The file the server holds for this id; its size is what the breakpoint reports.
			File held = server.upload(fileId);
			// Half the bytes with integer division: a 1001-byte zip gives 500.
			Files.write(held.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
			assertEquals(String.valueOf(bytes.length / 2), SendRequestManager.sendUpRequest(SERVER, fileId).getBreakpoints());
			// "0" while the held file is incomplete; "1" once it matches the whole zip.
			assertEquals("0", SendRequestManager.sendUpOverRequest(SERVER, fileId));
			Files.write(held.toPath(), bytes);
			assertEquals(String.valueOf(bytes.length), SendRequestManager.sendUpRequest(SERVER, fileId).getBreakpoints());
			assertEquals("1", SendRequestManager.sendUpOverRequest(SERVER, fileId));
		} finally {
			server.stop();
		}
		// Both requests return null once the server is down.
		assertNull(SendRequestManager.sendUpRequest(SERVER, fileId));
		assertNull(SendRequestManager.sendUpOverRequest(SERVER, fileId));
	}
}
