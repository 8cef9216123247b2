/*
 * Plays one video full-screen from the "playUrl" extra in a VideoView with a standard
 * MediaController. onCreate sets the window flags and layout, findView reads the URL and views,
 * initView installs the listeners, and play starts playback. A placeholder image is hidden once
 * playback is prepared or fails. Completion closes the activity, and Back asks before pausing and
 * closing.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

public class RtspActivity extends Activity {

	private String rtspUrl;
	private VideoView videoView;
	private ProgressDialog dialog;
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RtspActivity.this.finish();
		}
	};
	private ImageView image, imageview;
	private Context mContenxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Hides the status bar for the whole time this activity is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play_move);

		mContenxt = this;
		findView();
		initView();
		play(rtspUrl);

	}

	private void findView() {
		// The caller must supply "playUrl": without it getStringExtra returns null and the chained
		// replaceAll throws. Carriage returns and newlines are removed so the path parses as a
		// single URI.
		rtspUrl = this.getIntent().getStringExtra("playUrl")
				.replaceAll("\r", "").replaceAll("\n", "");
		videoView = (VideoView) this.findViewById(R.id.rtsp_player);
		imageview = (ImageView) this.findViewById(R.id.videoimageview);

	}

	private void initView() {
		videoView.setMediaController(new MediaController(this) {

		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Clearing the background and hiding the placeholder leaves the video surface
				// visible.
				videoView.setBackgroundDrawable(null);
				imageview.setVisibility(View.GONE);
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				RtspActivity.this.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Returning false does not consume the touch, so VideoView's own touch handling
				// still runs.
				return false;
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoView.setBackgroundDrawable(null);
				imageview.setVisibility(View.GONE);
				// Returning false leaves VideoView's own error handling to run.
				return false;
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				RtspActivity.this.finish();
			}
		});
	}

	private void play(String rstpUrl) {
		// The URI comes from the rtspUrl field that findView set.
		videoView.setVideoURI(Uri.parse(rtspUrl));
		videoView.requestFocus();
		videoView.start();
		if (videoView.isPlaying()) {
			System.out.println(rtspUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// A repeat count of 0 means a held Back key opens only one dialog.
		if (keyCoder == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("是否退出播放");
			dialog.setNeutralButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							videoView.pause();
							RtspActivity.this.finish();
						}
					});
			// A null listener means "取消" just dismisses the dialog and playback continues.
			dialog.setNegativeButton("取消", null);
			dialog.show();
		}

		// super is not called, so Activity's default Back handling does not run here.
		return false;
	}

}
