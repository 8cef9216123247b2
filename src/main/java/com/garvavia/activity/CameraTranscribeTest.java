/*
 * Records camera video with sound to a new MP4 under DLTV/Video on external storage, then returns
 * to the reporter screen with the draft that arrived as "bean". Start opens the camera and a
 * MediaRecorder only when no recorder exists. Stop finishes the file, appends its path to the
 * draft's list and goes back. Cancel goes back without adding anything. release() frees the
 * recorder and camera; it runs after stop, after a failed start and in onDestroy.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.garvavia.dltv.been.RSSBean;

import java.io.File;

/**
 * 应用拍摄：用摄像头录制视频到 DLTV/Video/<uuid>.mp4，完成后带着稿件（"bean"）回到上报界面
 */
public class CameraTranscribeTest extends Activity {
	private SurfaceView surfaceView;
	private TextView text;
	private Camera camera;
	private MediaRecorder recorder;
	private RSSBean bean;
	private String videoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		bean = (RSSBean) getIntent().getSerializableExtra("bean");
		surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		text = (TextView) findViewById(R.id.text);

		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While a recording runs, recorder is non-null, so a second press cannot open the
				// camera a second time.
				if (recorder == null) {
					startRecord();
				}
			}
		});
		findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing recording, stop adds no path and only returns to the reporter.
				if (recorder != null) {
					// stop() finishes the MP4 before release() frees the recorder, and only then
					// is the path added to the draft.
					recorder.stop();
					release();
					bean.getList().add(videoPath);
					text.setText("录制完成");
				}
				backToReporter();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToReporter();
			}
		});
	}

	private void startRecord() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/DLTV/Video/");
		dir.mkdirs();
		// Each recording gets a fresh UUID name, so earlier videos are not overwritten.
		videoPath = new File(dir, Main_EReporterActicity.getUUID() + ".mp4").getPath();
		try {
			camera = Camera.open();
			// The camera must be unlocked before MediaRecorder.setCamera so the recorder can take
			// it over.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			// MediaRecorder needs this order: sources, then output format, then encoders, file and
			// preview, then prepare and start. prepare() throws if the order is broken.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setOutputFile(videoPath);
			recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
			recorder.prepare();
			recorder.start();
			text.setText("正在录制...");
		} catch (Exception e) {
			// Any failure from open to start frees what was acquired and leaves recorder null, so
			// the next press of start can try again.
			e.printStackTrace();
			release();
			text.setText("录制失败");
		}
	}

	private void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private void backToReporter() {
		Intent intent = new Intent(this, Main_EReporterActicity.class);
		// The possibly updated draft goes back in a new intent, and finish() removes this screen.
		intent.putExtra("bean", bean);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}
}
