/*
 * Lists downloads kept by DBUtil and keeps their progress current. onResume reloads the list from
 * the database and builds a new adapter. A receiver registered in onCreate writes progress
 * broadcasts into the matching entry, and onDestroy saves the list back and unregisters that
 * receiver. Tapping a row either plays a finished file from the offline folder on external storage
 * or hands the entry to UIDownloadService to change its state. A long press offers deletion, which
 * tells the service, removes the local file and drops the row. The receiver, the handlers and
 * onDestroy all work on the same list field.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvavia.dltv.adapter.ManagerDownloadAdapter;
import com.garvavia.dltv.been.FileState;
import com.garvavia.dltv.service.UIDownloadService;
import com.garvavia.dltv.util.DBUtil;
import com.garvavia.dltv.util.ISSustain;

import java.io.File;
import java.util.List;

/**
 * 本地媒资管理界面
 */
public class Main_EOneActivity extends Activity {
	private DBUtil dbUtil = null;
	private DownInfoReceiver downInfoReceiver;
	private ListView listView = null;
	/**
	 * Null until the first onResume, which replaces it with a new list from the database each
	 * time.
	 */
	public List<FileState> list = null; // 下载状态集合
	public ManagerDownloadAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_eone);

		// 注册广播
		downInfoReceiver = new DownInfoReceiver();
		// Only broadcasts carrying exactly this action string reach DownInfoReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garvavia.dltv.act.DownInfoReceiver");
		registerReceiver(downInfoReceiver, filter);

		dbUtil = new DBUtil(Main_EOneActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means the rows show the database state whenever the screen
		// comes back to the front. The adapter is then rebuilt on that fresh list.
		list = dbUtil.getFileState();
		initUi();
	}

	private void initUi() {
		listView = (ListView) findViewById(R.id.downLV);
		adapter = new ManagerDownloadAdapter(Main_EOneActivity.this, list,
				dbUtil);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// An entry counts as finished only when completeSize equals fileSize and the size
				// is not zero. For example, 5000 of 5000 plays, 0 of 0 does not, and 4000 of 5000
				// goes to the service instead.
				if (list.get(position).getCompleteSize() == list.get(position)
						.getFileSize()
						&& list.get(position).getFileSize() != 0) {

					File sdcardDir = Environment.getExternalStorageDirectory();
					String savePath = sdcardDir.getPath()
							+ "/DLTV/OffLine/";
					// The local file is named by the entry's title under the offline folder, and
					// delete builds the same path, so the title has to stay stable.
					String path = savePath + list.get(position).getTitle();

					// ARMv7 or ARMv6 CPUs get the local path as "path" to VideoPlayerActivity, and
					// any other CPU gets it as "playUrl" to RtspActivity. Either way this screen
					// then finishes.
					String[] cpuinfo = ISSustain.getCpuInfo();
					System.out.println("cpuinfo :" + cpuinfo[0]);
					boolean isV7 = ISSustain.isHave(cpuinfo, "ARMv7");
					boolean isV6 = ISSustain.isHave(cpuinfo, "ARMv6");
					Intent intent = new Intent();
					if (isV7 || isV6) {// ARMv7、ARMv6 设备
						intent.putExtra("path", path);
						intent.setClass(Main_EOneActivity.this,
								VideoPlayerActivity.class);
						Main_EOneActivity.this.startActivity(intent);
					} else {// 其它 CPU
						intent.putExtra("playUrl", path);
						intent.setClass(Main_EOneActivity.this,
								RtspActivity.class);
						Main_EOneActivity.this.startActivity(intent);
					}
					Main_EOneActivity.this.finish();

				} else {
					// In this case "path" carries the download URL rather than a local file path.
					// The whole FileState goes along with the flag "setState".
					FileState fileState = list.get(position);
					Intent intent = new Intent(Main_EOneActivity.this,
							UIDownloadService.class);
					intent.putExtra("title", fileState.getTitle());
					intent.putExtra("path", fileState.getUrl());
					intent.putExtra("flag", "setState");
					intent.putExtra("fileState", fileState);

					startService(intent);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new AlertDialog.Builder(Main_EOneActivity.this).setTitle("操作选项")
						.setItems(new CharSequence[] { "删除", "取消" },
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Index 0 is delete. Index 1 (cancel) matches no case, so
										// the dialog just closes.
										switch (which) {
										case 0:
											FileState fileState = list
													.get(position);
											Intent intent = new Intent(
													Main_EOneActivity.this,
													UIDownloadService.class);
											intent.putExtra("path", fileState
													.getUrl());
											intent.putExtra("flag", "delete");

											// The service gets flag "delete" with the URL, while
											// the local file is removed here. The row is then
											// taken out of the shared list, and
											// notifyDataSetChanged redraws without it.
											startService(intent);

											// 删除本地文件
											File sdcardDir = Environment
													.getExternalStorageDirectory();
											String savePath = sdcardDir
													.getPath()
													+ "/DLTV/OffLine/";
											String path = savePath
													+ list.get(position)
															.getTitle();

											File file = new File(path);
											if (file.exists()) {
												file.delete();
											}
											list.remove(position);
											adapter.notifyDataSetChanged();
											break;
										}
									}
								}).show();

				// Returning true consumes the long press, so the tap handler does not also fire
				// for it.
				return true; 
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main_EOneActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Progress the receiver wrote into the list is saved through DBUtil before the receiver is
		// removed.
		dbUtil.updateFileDownState(list);
		unregisterReceiver(downInfoReceiver);
	}

	public class DownInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first entry whose URL equals the broadcast "url" gets the new completeSize,
			// which is 0 if the extra is missing. If no entry matches, the list is unchanged, but
			// the adapter is still given the list and redrawn.
			String url = intent.getStringExtra("url");
			int completeSize = intent.getIntExtra("completeSize", 0);

			for (int i = 0; i < list.size(); i++) {
				FileState fileState = list.get(i);
				if (fileState.getUrl().equals(url)) {
					fileState.setCompleteSize(completeSize);
					list.set(i, fileState);
					break;
				}
			}

			adapter.setList(list);
			adapter.notifyDataSetChanged();
		}
	}
}
