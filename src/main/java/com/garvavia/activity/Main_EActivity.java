/*
 * Shows a menu screen with three parts: a list backed by MyAdapter whose taps open other screens
 * by position, an image that opens a web page in a browser, and a back-key dialog that can end the
 * process. The activity itself is the list's click listener, so all row handling is in
 * onItemClick. setListView has to run after setContentView because it finds its views in the
 * main_e layout.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvavia.dltv.adapter.MyAdapter;

public class Main_EActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private ListView MylistView;
	 private ImageView apptuijian;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_e);
		setListView();
	}
	
	public void setListView(){
		MylistView=(ListView)findViewById(R.id.mylistView);
		MyAdapter adapter=new MyAdapter(this);
		MylistView.setAdapter(adapter);
		// Registering this activity as the listener is what routes every row tap into onItemClick
		// below.
		MylistView.setOnItemClickListener(this);

		 apptuijian=(ImageView)findViewById(R.id.apptuijian);
	     apptuijian.setOnClickListener(new View.OnClickListener(){
	    	 @Override
	    	 public void onClick(View v){
	    		  Intent intent = new  Intent();      

	              intent.setAction("android.intent.action.VIEW");      

	              Uri content_url = Uri.parse("http://u.hyd.so/union.html");    

	              intent.setData(content_url);     

	              // This pins the intent to one browser component. If that component is not
	              // installed, the page goes to whichever browser the phone has.
	              intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");      

	              // startActivity throws ActivityNotFoundException when the pinned component
	              // cannot be resolved, and that is the only failure handled here.
	              try {
	                  startActivity(intent);
	              } catch (ActivityNotFoundException e) {
	                  // Clearing the component makes the retry an implicit VIEW intent with the
	                  // same URL, so the system chooses the handler.
	                  intent.setComponent(null);
	                  startActivity(intent);
	              }
	    	 }
	     });
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Build.VERSION.SDK is the API level as a string, so only API 7 devices take the first
		// branch, where position 0 opens the local-file screen and position 1 opens the web
		// screen. On every other level position 0 opens local files, 1 the reporter, 2 setup and 3
		// the web screen. Any other position does nothing.
		String ver=Build.VERSION.SDK;
		if("7".equals(ver)){
			switch (position) {
			case 0:
				Intent intentone=new Intent(Main_EActivity.this,Main_EOneActivity.class);
				startActivity(intentone);
				break;
			case 1:
				Intent intentroot=new Intent(Main_EActivity.this,Main_ETwoActivity.class);
				startActivity(intentroot);
				break;
				
			default:
				break;
			}
			
		}else{
		
		switch (position) {
		case 0:
			Intent intentone=new Intent(Main_EActivity.this,Main_EOneActivity.class);
			startActivity(intentone);
			break;
		case 1://上报
			Intent intent=new Intent(Main_EActivity.this,Main_EReporterActicity.class);
			startActivity(intent);
			break;
		case 2://打开工具栏
			Intent intenttool=new Intent(Main_EActivity.this,SetupActivity.class);
			startActivity(intenttool);
			break;
		case 3:
			Intent intentroot=new Intent(Main_EActivity.this,Main_ETwoActivity.class);
			startActivity(intentroot);
			break;
		default:
			break;
		}
		}
	}
	/**
	 * 按返回键时弹出退出确认对话框
	 */
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {

		// Only the first press (repeat count 0) opens the dialog, so holding the key does not
		// stack dialogs. Confirming calls System.exit(0), which ends the whole process, and cancel
		// only closes the dialog.
		if (keyCoder == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			new AlertDialog.Builder(this).setIcon(R.drawable.dlicon_57)// 设置图标
					.setTitle("提示").setMessage("是否退出大连手机台?")// 设置显示的内容
					.setNeutralButton("确认",
							new DialogInterface.OnClickListener() {// 添加确定按钮

								@Override
								public void onClick(DialogInterface dialog,
										int which) {// 确定按钮的响应事件

									System.exit(0);
								}

							}).setNegativeButton("取消", null)// 添加返回按钮
					.create().show();
		}
		// Every key, back included, is reported as not consumed, and super.onKeyDown is not
		// called.
		return false;

	}
}
