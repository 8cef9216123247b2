/*
 * Plays the URI from the "path" extra in a full-screen VideoView with standard media controls. The
 * completion listener closes the screen when playback ends.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 全屏播放 "path"，播放完毕后关闭
 */
public class VideoPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏，全屏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Both window settings above have to come before setContentView, because window features
		// cannot be requested after the content is set.
		setContentView(R.layout.videoview);

		VideoView videoView = (VideoView) findViewById(R.id.surface_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("path")));
		videoView.requestFocus();
		// start() may run before the video is prepared, and VideoView then begins playback once
		// preparation finishes.
		videoView.start();
	}
}
