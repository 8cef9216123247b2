/*
 * Starts the server, launches the main screen and checks the five tab labels and that the index
 * page is the flipper's current view. Along the way it prints the labels and page name, writes a
 * screenshot to target/start.png, and checks that back asks before exiting. The server is stopped
 * in finally.
 */
package com.garvavia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** 程序的启动：README 的启动命令运行的就是它 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsFiveNamedTabsWithTheIndexOpen() throws Exception {
		station.StationServer server = Station.start();
		try {
			MainActivity main = Station.launchMain();
			GridView tabs = main.findViewById(R.id.gridview);
			// One label per grid child, read from each cell's text_item.
			String[] names = new String[tabs.getChildCount()];
			for (int i = 0; i < names.length; i++) {
				RelativeLayout tab = (RelativeLayout) tabs.getChildAt(i);
				names[i] = ((TextView) tab.findViewById(R.id.text_item)).getText().toString();
			}
			assertArrayEquals(new String[] { "首页", "资讯", "点播", "直播", "更多" }, names);
			Activity shown = main.getLocalActivityManager().getCurrentActivity();
			assertTrue(shown instanceof Main_AActivity);
			ViewFlipper screen = main.findViewById(R.id.content);
			// The flipper shows the hosted page's decor view.
			assertSame(shown.getWindow().getDecorView(), screen.getCurrentView());
			System.out.println("底部菜单：" + String.join(" ", names));
			System.out.println("当前画面：" + shown.getClass().getSimpleName());

			View window = main.getWindow().getDecorView();
			// Sized to the laid-out window, so drawing into it captures the whole screen as
			// rendered.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			// Relative to the working directory; the target folder must already exist for the
			// stream to open.
			File png = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("截图：" + png.getAbsolutePath());

			// Back asks for confirmation instead of closing the app.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, PortalTest.BACK);
			assertEquals("是否退出示例应用?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		} finally {
			server.stop();
		}
	}
}
