/*
 * Settings screen where the user picks video size, bit rate and picture quality, and those picks
 * are kept in a private SharedPreferences file. onCreate loads the layout and wires the listeners
 * in findView. It then reads the stored strings into the label TextViews and checks the matching
 * radio buttons in JudgeRadio. The labels are the shared state: listeners copy a button's text
 * into them, and saveData writes whatever the labels show back to preferences. A separate button
 * asks SendRequestManager to refresh the program list and then shows the list file's modification
 * time.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.dltv.util.SendRequestManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SetupActivity extends Activity {
	/**
	 * Name of the preferences file that onCreate reads and saveData rewrites.
	 */
	public static final String PREFERENCES_NAME = "JWZT_Configuration";

	public static final int MAX_HEIGHT = 180;
	public static final int MAX_WIDTH = 240;

	public static final int FIRST_PIC = 0;
	public static final int SECOND_PIC = 1;

	public static int delNum = 0;

	private ImageButton back, send;
	private RadioButton radioButton0, radioButton1;
	private RadioButton radioButton_rate_0, radioButton_rate_1, radioButton_rate_2;
	private RadioButton radioButton_pic_0,radioButton_pic_1,radioButton_pic_2;
	private RadioGroup radioGroup_ratio, radioGroup_rate,radioGroup_pic;
	private TextView ratioTextView, rateTextView,picTextView,timeTextView;
	
	private Button timeButton;
	/** 保存SharedPreferences值 **/
	private SharedPreferences MyPreferences;
	private String videoSize;
	private String videoCode;
	private String savepic;

	/**
	 * radio0 and radio1 are handled by click rather than by a group listener, so this unchecks the
	 * other button by hand to keep one selected and copies the label. Calls to setChecked in
	 * JudgeRadio never reach this listener, so they leave the ratio label unchanged.
	 */
	private View.OnClickListener ratioClikListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.radio0:
				radioButton0.setChecked(true);
				ratioTextView.setText(radioButton0.getText());
				radioButton1.setChecked(false);
				break;

			case R.id.radio1:
				radioButton1.setChecked(true);
				ratioTextView.setText(radioButton1.getText());
				radioButton0.setChecked(false);
				break;
			default:
				break;
			}
		}
	};

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener sendListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// saveData returns the result of commit, so the toast tells whether the write to
			// storage succeeded.
			boolean result = saveData();
			if (result) {
				DisplayToast("保存成功");
			} else {
				DisplayToast("保存失败");
			}
		}
	};

	private OnCheckedChangeListener rateListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Group listeners fire on user taps and also on setChecked calls from JudgeRadio, so
			// at startup a label can be replaced by the checked button's text.
			if (checkedId == R.id.radio_rate_0) {
				rateTextView.setText(radioButton_rate_0.getText());
			}
			if (checkedId == R.id.radio_rate_1) {
				rateTextView.setText(radioButton_rate_1.getText());
			}
			if (checkedId == R.id.radio_rate_2) {
				rateTextView.setText(radioButton_rate_2.getText());
			}
		}
	};
	
	private OnCheckedChangeListener picListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.radio_pic_0) {
				picTextView.setText(radioButton_pic_0.getText());
			}
			if (checkedId == R.id.radio_pic_1) {
				picTextView.setText(radioButton_pic_1.getText());
			}
			if (checkedId == R.id.radio_pic_2) {
				picTextView.setText(radioButton_pic_2.getText());
			}
		}
	};
	
	private OnClickListener updateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The time label changes only on success, and it is not stored until the save button
			// runs saveData.
			boolean result = SendRequestManager.sendProgramRequest("203.0.113.10:8585");
			if (result) {
				timeTextView.setText("【"+getModifiedTime()+"】");
				DisplayToast("栏目更新成功");
			} else {
				DisplayToast("栏目跟新失败");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		findView();

		MyPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// Missing keys default to an empty string. On first launch the labels are empty, except
		// the ratio label, which falls back to a fixed text.
		videoSize = MyPreferences.getString("videoSize", "");
		videoCode = MyPreferences.getString("videoCode", "");
		savepic = MyPreferences.getString("savepic", "");
		
		if (videoSize.equals("")) {
			ratioTextView.setText("高清");
		}else {
			ratioTextView.setText(videoSize);
		}
		rateTextView.setText(videoCode);
		picTextView.setText(savepic);
		timeTextView.setText(MyPreferences.getString("time", ""));
		// Must run after the labels are set, because checking a rate or picture button overwrites
		// that label with the button's text. For example, an empty stored rate checks
		// radio_rate_2, and that button's text becomes the rate label.
		JudgeRadio();
	}

	private void findView() {
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(backListener);

		send = (ImageButton) findViewById(R.id.send);
		send.setOnClickListener(sendListener);

		ratioTextView = (TextView) findViewById(R.id.ratioText);
		radioButton0 = (RadioButton) findViewById(R.id.radio0);
		radioButton1 = (RadioButton) findViewById(R.id.radio1);

		 radioButton0.setOnClickListener(ratioClikListener);
		 radioButton1.setOnClickListener(ratioClikListener);

		rateTextView = (TextView) findViewById(R.id.rateText);

		radioGroup_rate = (RadioGroup) findViewById(R.id.radioGroup2);
		radioGroup_rate.setOnCheckedChangeListener(rateListener);
		radioButton_rate_0 = (RadioButton) findViewById(R.id.radio_rate_0);
		radioButton_rate_1 = (RadioButton) findViewById(R.id.radio_rate_1);
		radioButton_rate_2 = (RadioButton) findViewById(R.id.radio_rate_2);
		
		picTextView = (TextView) findViewById(R.id.pictureText);
		
		radioGroup_pic = (RadioGroup) findViewById(R.id.radioGroup3);
		radioGroup_pic.setOnCheckedChangeListener(picListener);
		radioButton_pic_0 = (RadioButton) findViewById(R.id.radio_pic_0);
		radioButton_pic_1 = (RadioButton) findViewById(R.id.radio_pic_1);
		radioButton_pic_2 = (RadioButton) findViewById(R.id.radio_pic_2);
		
		timeTextView = (TextView) findViewById(R.id.timeText);
		timeButton = (Button)findViewById(R.id.updateTime);
		timeButton.setOnClickListener(updateListener);
	}

	public String getModifiedTime(){
		String time = "";
		// When the file does not exist, the method returns an empty string, and saveData stores
		// that as the time.
		File files = new File("/mnt/sdcard/jwzt/program/programList.xml");
		if (files.exists()) {
			Calendar cal = Calendar.getInstance();
			// Formats the last-modified millis as year-month-day hour:minute:second in the
			// device's default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			cal.setTimeInMillis(files.lastModified());
			time = formatter.format(cal.getTime());
		}	
		return time;
	}
	public void DisplayToast(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		// The toast appears near the top of the screen, 220 pixels below the top edge.
		toast.setGravity(Gravity.TOP, 0, 220);
		toast.show();
	}

	public boolean saveData() {
		SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		// clear wipes every key in the file first, so only the five keys written below remain
		// after the commit.
		editor.clear();
		editor.putString("mobileServerIpAddress", "203.0.113.10:8585");
		// The stored values are label texts, not button ids. JudgeRadio later matches these exact
		// strings, so changing a button's text stops that choice from being restored.
		editor.putString("videoSize", "" + ratioTextView.getText());
		editor.putString("videoCode", "" + rateTextView.getText());
		editor.putString("savepic", "" + picTextView.getText());
		editor.putString("time", getModifiedTime());
		return editor.commit();
	}
	
	/**
	 * 判断哪个RadioButton能被选中
	 **/
	private void JudgeRadio() {
		// If videoSize matches neither literal, neither ratio button is checked.
		if ("标清".equals(videoSize)) {
			radioButton0.setChecked(true);
			radioButton1.setChecked(false);
		} else if ("高清".equals(videoSize)) {
			radioButton0.setChecked(false);
			radioButton1.setChecked(true);
		}
		
		// Any other rate, including an empty one, falls to the third button. Picture quality
		// likewise defaults to the middle button.
		if ("300 K".equals(videoCode)) {
			radioButton_rate_0.setChecked(true);
		} else if ("500 K".equals(videoCode)) {
			radioButton_rate_1.setChecked(true);
		}else {
			radioButton_rate_2.setChecked(true);
		}
		
		if ("低清".equals(savepic)) {
			radioButton_pic_0.setChecked(true);
		} else if ("高清".equals(savepic)) {
			radioButton_pic_2.setChecked(true);
		}else {
			radioButton_pic_1.setChecked(true);
		}
	}

}
