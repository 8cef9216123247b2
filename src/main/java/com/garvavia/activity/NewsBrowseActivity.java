/*
 * Shows one news item that arrives as an RSSBean in the launching intent's "bean" extra. Its
 * title, time, author and text fill the text views, and each path in the bean's list becomes a row
 * in a linear container: a tappable video thumbnail for paths ending in .3gp or .mp4, or an image
 * decoded from the file. onCreate reads the bundle, findView binds and fills the views, then
 * showElement builds the rows, which needs linearLayout from findView. Video paths are stored in
 * playSDList in the same order as their thumbnail ids, so a tap turns the id back into a path and
 * opens RtspActivity with it.
 */
package com.garvavia.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.dltv.been.RSSBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewsBrowseActivity extends Activity implements View.OnClickListener {
	/**
	 * These default to "" and an empty list, so that findView can trim them and showElement has
	 * nothing to show when no bundle or bean arrives.
	 */
	private String title = "", type = "", author = "", text = "", datetime = "";
	/**
	 * Each entry is cast to String in showElement, so a list holding anything else throws
	 * ClassCastException there.
	 */
	private List<?> list = new ArrayList<String>();
	private List<String> playSDList;
	private String getlong = "";
	private TextView titleTv, timeTv, authorTv, textTv;
	private LinearLayout linearLayout;
	private ImageButton back;
	// XML文件地址
	private String XmlPath = "";
	private Bitmap srcBitmap;
	private int MICRO_KIND = MediaStore.Images.Thumbnails.MICRO_KIND;
	String state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newest);
		// This must exist before showElement, whose thumbnail click handlers read it by index.
		playSDList = new ArrayList<String>();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			RSSBean bean = (RSSBean) bundle.get("bean");
			if (bean != null) {
				title = bean.getTitle();
				type = bean.getType();
				author = bean.getAuthor();
				text = bean.getContent();
				datetime = bean.getDatetime();
				list = bean.getList();
				// XmlPath is only read when a bean is present, so otherwise it stays "".
				XmlPath = intent.getStringExtra("XmlPath");
			}
		}
		findView();
		showElement();
	}

	/**
	 * 初始化控件
	 */
	public void findView() {
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.newsTitle);
		timeTv = (TextView) findViewById(R.id.newsTime);
		authorTv = (TextView) findViewById(R.id.newsAuthor);
		textTv = (TextView) findViewById(R.id.newsText);
		titleTv.setText(title.trim());
		timeTv.setText(datetime.trim());
		authorTv.setText(author.trim());
		// The five spaces indent the body's first line after trimming.
		textTv.setText("     " + text.trim());
		linearLayout = (LinearLayout) findViewById(R.id.linear);
	}
//返回图片和视频
	@TargetApi(8)
	@SuppressLint("NewApi")
	public void showElement() {
		// 视频缩略图的 id 即其在 playSDList 中的下标
		int videoIndex = 0;
		// Rows are appended in list order, so the screen order matches the bean's list order.
		for (int i = 0; i < list.size(); i++) {

			String SD = (String) list.get(i);
			//3gp/mp4视频
			if (SD.endsWith(".3gp") || SD.endsWith(".mp4")) {
				{
					String SDurl = SD.trim();
					playSDList.add(SDurl);

					// 显示视频缩略图
					srcBitmap = ThumbnailUtils.createVideoThumbnail(SDurl,
							MICRO_KIND);
					// The frame is scaled and cropped to 420x300, while the view below is 420x340.
					srcBitmap = ThumbnailUtils.extractThumbnail(srcBitmap, 420,
							300);

					RelativeLayout relativeLayout = new RelativeLayout(this);
					relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					ImageView imageview = new ImageView(this);
					// The id is the path's index in playSDList, and images do not advance
					// videoIndex; for [a.jpg, b.mp4, c.3gp], b gets id 0 and c gets id 1.
					imageview.setId(videoIndex);
					// 缩略图
					imageview
							.setLayoutParams(new LinearLayout.LayoutParams(420,
									340));
					imageview.setImageBitmap(srcBitmap);
					relativeLayout.addView(imageview);

					imageview.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int index = v.getId();
							System.out.println("--- a --- :" + index);
							// The view id, set from videoIndex above, picks the matching path.
							String playPath = playSDList.get(index);
							File f = new File(playPath);
							// A missing file only shows a toast and does not open the player.
							if (!f.exists()) {
								Toast.makeText(NewsBrowseActivity.this.getApplicationContext(), "该视频不存在", Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(
										NewsBrowseActivity.this,
										RtspActivity.class);
								System.out.println("playPath: " + playPath);
								intent.putExtra("playUrl", playPath);
								NewsBrowseActivity.this.startActivity(intent);
							}
						}
					});

					videoIndex++;

					// 设置ImageView
					ImageView imageView = new ImageView(this);
					// An 80x80 overlay with the show_bc background, centred over the thumbnail in
					// the shared RelativeLayout.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							80, 80);
					param.addRule(RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.TRUE);
					param.addRule(RelativeLayout.CENTER_VERTICAL,
							RelativeLayout.TRUE);
					imageView.setLayoutParams(param);
					imageView.setBackgroundResource(R.drawable.show_bc);
					relativeLayout.addView(imageView);
					linearLayout.addView(relativeLayout);

				}
			} 
			//图片
			else {
				{
					String SDurl = SD.trim();
					System.out.println("NewsBrowseActivity SDurl: " + SDurl);

					LinearLayout ll = new LinearLayout(this);
					ll.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					ImageView imageView = new ImageView(this);
					imageView.setLayoutParams(new LinearLayout.LayoutParams(
							420, 340));
					// This is null when the file cannot be opened or decoded, and the view then
					// shows no image.
					Bitmap bitmap = getLoacalBitmap(SDurl);

					imageView.setImageBitmap(bitmap);

					ll.addView(imageView);
					linearLayout.addView(ll);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		// This listener is only registered on the back button.
		finish();
	}

	// 返回图片
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		// The stream is closed by try-with-resources. A missing path raises FileNotFoundException,
		// which is printed, and null is returned; decodeStream also returns null for data it
		// cannot decode.
		try (FileInputStream fis = new FileInputStream(url)) {

			bitmap = BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

}
