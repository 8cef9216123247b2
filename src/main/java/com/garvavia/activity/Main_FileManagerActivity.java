/*
 * Shows and controls the upload task list. onCreate registers a new task from the "bean" extra
 * through addTasks. It then rebuilds the rows from the "JWZT_Tasks" index preferences and the
 * per-task preference files named by UUID, starting MainService and queueing unfinished tasks
 * through init. Row clicks change each task's display status and the taskStatus flag of its entry
 * in MainService.allTask, and a long press deletes the task. refresh receives one of the int codes
 * with a TaskInfo and updates preferences and rows; the list field is shared with FileUpAdapter.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.garvavia.dltv.adapter.FileUpAdapter;
import com.garvavia.dltv.been.RSSBean;
import com.garvavia.dltv.been.TaskInfo;
import com.garvavia.dltv.service.MainService;
import com.garvavia.dltv.util.CommonUtil;
import com.garvavia.dltv.util.FileUtil;
import com.garvavia.dltv.util.SendRequestManager;
import com.garvavia.dltv.web.IWeiboActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Main_FileManagerActivity extends Activity implements IWeiboActivity {
	
	/**
	 * Codes passed as the first element of refresh's parameters; each selects one case there.
	 */
	public static final int CREATE_OVER = 0;
	public static final int UI_REFRESH_STATUS = 1;
	public static final int ERROR_CONNECTION = 2;
	public static final int NO_FILE = 3;
	public static final int FILE_UP_OVER = 4;
	public static final int FILE_UP_SIZE = 5;
	
	private RSSBean xmlMsgBean;
	private ImageButton back;
	private ImageView editer;
	private ListView listView;
	public FileUpAdapter adapter;
	private ImageView manager;
	/**
	 * The same list object is handed to FileUpAdapter, so changes here appear once
	 * notifyDataSetChanged is called.
	 */
	private List<TaskInfo> list = new ArrayList<TaskInfo>();
	private String serverAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager);
		
		findView();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The new task is written to preferences by addTasks before the loop below reads them
			// back, so it appears and is queued in this same pass.
			xmlMsgBean = (RSSBean) bundle.get("bean");
			if (xmlMsgBean != null) {
				String FileID = CommonUtil.getUUID(); 					// 压缩包文件名
				String dataXmlPath = xmlMsgBean.getDataXmlPath();  		// 稿件 xml 路径
				System.out.println("=============== 开始 添加任务 =============== ");
				addTasks(FileID, null, dataXmlPath);
			}
		}
		serverAddress = "203.0.113.10:8585";
		// The address is shared with MainService through its static field; refresh also sends the
		// completion request to it.
		MainService.serverAddress = serverAddress;
		
		final String PREFERENCES_NAME = "JWZT_Tasks";
		MyPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		String data = MyPreferences.getString("dataNum", "");
		System.out.println("_____________dataNum为：" + data);
		// dataNum holds the highest slot number, and slots "data1" to "dataN" each hold a task
		// UUID. A deleted task leaves its slot empty, hence the continue: with dataNum "3" and
		// data2 removed, data1 and data3 are read. parseInt throws if dataNum is not numeric.
		if (data != null && !"".equals(data)) {
			int num = Integer.parseInt(data);
			for (int i = 1; i < num+1; i++) {
				String uuidName = MyPreferences.getString("data" + i, "");
				if (uuidName == null || "".equals(uuidName)) {
					continue;
				} else  {
					SharedPreferences preferences = getSharedPreferences(uuidName, MODE_PRIVATE);
					String task_name = preferences.getString("task_name", "");
					String task_path = preferences.getString("task_path", "");
					String task_length = preferences.getString("task_length", "");
					String task_upsize = preferences.getString("task_upsize", "");
					boolean task_isok = preferences.getBoolean("task_isok", false);
					String dataXmlPath = preferences.getString("data_xml_path", "");
					// Tasks without a name or draft path, or whose draft no longer parses into a
					// bean, get no row, but their preferences stay.
					if (!"".equals(task_name) && !"".equals(dataXmlPath)) {
						RSSBean bean = CommonActivity.getCaoGaoMsg(new File(dataXmlPath));
						if (bean != null) {
							TaskInfo taskInfo = new TaskInfo();
							taskInfo.setTask_title(bean.getTitle());
							taskInfo.setTask_name(task_name);
							taskInfo.setTask_path(task_path);
							taskInfo.setTask_length(task_length);
							taskInfo.setTask_upsize(task_upsize);
							taskInfo.setTask_isok(task_isok);
							taskInfo.setDataXmlPath(dataXmlPath);
							taskInfo.setDataNum("data" + i);
							// Status comes from the byte counts: equal length and uploaded size
							// mean finished (3), an empty uploaded size gives -1, and anything
							// else is uploading (1). A fresh task from addTasks has length "" and
							// upsize "0", so it gets 1 and is queued; length "2048" with upsize
							// "512" also gives 1.
							if (taskInfo.getTask_length().equals(taskInfo.getTask_upsize())) {
								taskInfo.setTask_statu(3);
								list.add(taskInfo);
							} else {
								if ("".equals(taskInfo.getTask_upsize()) || taskInfo.getTask_upsize() == null) {
									taskInfo.setTask_statu(-1);
								} else {
									taskInfo.setTask_statu(1);
								}
								list.add(taskInfo);
								// Every unfinished task starts the service and is queued through
								// init, unless an earlier opening of this screen already queued it.
								if (!MainService.allActivity.contains(this)) {
									MainService.allActivity.add(this);
								}
								Intent it = new Intent(this, MainService.class);
								startService(it);
								// Matching by task_name, a task already in allTask gets taskStatus
								// 0 instead of a second entry; otherwise init starts the worker
								// and appends it.
								boolean queued = false;
								for (int j = 0; j < MainService.allTask.size(); j++) {
									TaskInfo inQueue = MainService.allTask.get(j);
									if (inQueue.getTask_name().equals(task_name)) {
										inQueue.setTaskStatus(0); // 仍在队列中：接着上传，不再重复加入
										queued = true;
									}
								}
								if (!queued) {
									init(taskInfo);
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void findView() {
		back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(backListener);
		
		editer = (ImageView)findViewById(R.id.edit);
		editer.setOnClickListener(editerListener);
		
		manager = (ImageView) findViewById(R.id.manager);
		manager.setClickable(false);
		
		listView = (ListView)findViewById(R.id.lv);
		adapter = new FileUpAdapter(Main_FileManagerActivity.this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				TaskInfo taskInfos = list.get(position);
				// Display statuses: 1 uploading, 2 paused, 3 finished, 4 failed.
				switch (taskInfos.getTask_statu()) {

				case 1: // 正在上传 （ 点击-> 暂停 ）
					taskInfos.setTask_statu(2);
					list.set(position, taskInfos);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					// The row object and the queued object can be different instances, so the
					// queued entry is found by name.
					for (int i = 0; i < MainService.allTask.size(); i++) {
						TaskInfo taskInList = MainService.allTask.get(i);
						if (taskInList.getTask_name().equals(taskInfos.getTask_name())) {
							taskInList.setTaskStatus(1); // 通知后台任务暂停，并没有立即停止
						}
					}
					break;

				case 2: // 任务暂停 （ 点击-> 重新上传）（需要判断全部任务中是否包含当前任务）
					// Resume happens only when getTaskstop is 0. If indexOf finds no equal entry
					// in allTask, the task is reset to taskStatus 0 and queued again through init.
					if (taskInfos.getTaskstop() == 0) {
						taskInfos.setTask_statu(1);
						list.set(position, taskInfos);
						adapter.setList(list);
						adapter.notifyDataSetChanged();
						int a = MainService.allTask.indexOf(taskInfos);
						if (a > -1) {
							// nothing to do .
						} else {
							taskInfos.setTaskStatus(0);
							init(taskInfos);
						}
					}
					break;

				case 3: // 上传完毕 （ 点击-> 编辑查看）
					
					// The finished draft is reparsed and passed to NewsBrowseActivity both as a
					// bean and as its XML path.
					String Xmlpath = taskInfos.getDataXmlPath();
					File file = new File(Xmlpath);
					String FilePath = file.getPath();
					RSSBean bean = CommonActivity.getCaoGaoMsg(file);
					Bundle bundle = new Bundle();
					
					Intent intent = new Intent(getApplicationContext(), NewsBrowseActivity.class);
					bundle.putSerializable("bean", bean);
					intent.putExtras(bundle);
					intent.putExtra("XmlPath", FilePath);
					startActivity(intent);
					break;

				case 4: // 上传失败 （ 点击-> 重新上传 ）（需要判断全部任务中是否包含当前任务）
					// This is the same requeue as resume, without the getTaskstop check.
					// ERROR_CONNECTION and a "0" result in FILE_UP_OVER remove the task from
					// allTask by name, which lets the check below requeue it.
					taskInfos.setTask_statu(1);
					list.set(position, taskInfos);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
					System.out.println(taskInfos.getTask_name() + "   ," + taskInfos.getTask_length());
					int b = MainService.allTask.indexOf(taskInfos);
					if (b > -1) {
						// nothing to do .
					} else {
						taskInfos.setTaskStatus(0);
						init(taskInfos);
					}
					break;
				default:
					break;
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				new AlertDialog.Builder(Main_FileManagerActivity.this).setTitle("操作选项")
			    .setItems(new CharSequence[] {"删除","取消"},new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog, int which) {
			            switch(which) {
			            	case 0: // 删除
				            	// Deletion removes the zip and, only if the draft XML exists, that
				            	// XML, its "-copy.xml" sibling and the same path with "uploading"
				            	// replaced by "caogao". For example, .../uploading/a.xml also
				            	// removes .../uploading/a-copy.xml and .../caogao/a.xml. It then
				            	// clears the index slot, the task's own preference file, the queue
				            	// entry and the row.
				            	TaskInfo taskInfo = list.get(position);
				            	
				            	// 删除压缩包
								File file = new File(taskInfo.getTask_path());
								file.delete();
								System.out.println("删除 zip 包:" + file.exists());
								
								
								// 副本 以及 xml文件 删除
								String dataXmlPath = taskInfo.getDataXmlPath();
								File xmlFile = new File(dataXmlPath);
								String copyFile = dataXmlPath.replace(".xml", "-copy.xml");
								System.out.println("任务中的 xml路径为：" + dataXmlPath + ",存在:" + xmlFile.exists());
								if(xmlFile.exists()){
									FileUtil.delFile1(dataXmlPath);
									FileUtil.delFile1(copyFile);
									FileUtil.delFile1(dataXmlPath.replace("uploading", "caogao"));
								}else{
									System.out.println("%%%%%%%%%%%%  *任务对应的 稿件xml 不存在*  %%%%%%% %%%%%");
								}
								System.out.println("删除 稿件xml 包:" + xmlFile.exists());
								
								SharedPreferences preferences = getSharedPreferences("JWZT_Tasks", MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								// Only the slot key is removed and dataNum keeps its value, so
								// onCreate's loop skips the gap.
								editor.remove(taskInfo.getDataNum());
								editor.commit();
								
								String uuidName = taskInfo.getTask_name();
								SharedPreferences pferences = getSharedPreferences(uuidName, MODE_PRIVATE);
								SharedPreferences.Editor edit = pferences.edit();
								edit.clear();
								edit.commit();
								
								MainService.allTask.remove(taskInfo);
								list.remove(position);
								adapter.notifyDataSetChanged();
								Toast.makeText(getApplicationContext(), "已删除", Toast.LENGTH_SHORT).show();
								break;
							case 1: // 取消
								
								break;
							default:
								break;
			            }
			        }
			    }).show();
				return true;
			}
		});
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener editerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening the editor sets taskStatus 1 on every queued task before this screen
			// finishes.
			Intent intent = new Intent(Main_FileManagerActivity.this, Main_EReporterActicity.class);
			startActivity(intent);
			for (int i = 0; i < MainService.allTask.size(); i++) {
				MainService.allTask.get(i).setTaskStatus(1);
			}
			finish();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and returns false; other keys get the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		finish();
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainService.allActivity.remove(this); // 关闭后不再收上传的消息，重新打开时再加入
	}
	
	/**
	 * The index preference file, opened in onCreate; addTasks opens its own local copy of the same
	 * file.
	 */
	SharedPreferences MyPreferences;
	
	/**
	 * Appends uuid to the index: an existing dataNum N becomes N+1 with slot "data(N+1)", and an
	 * absent one starts at "1" with "data1". It then writes the task's own file with upsize "0"
	 * and isok false; task_path and task_length are added later by CREATE_OVER.
	 */
	private void addTasks(String uuid, File zipfile, String dataXmlPath) {
		final String PREFERENCES_NAME = "JWZT_Tasks";
		final SharedPreferences MyPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = MyPreferences.edit();
		String data = MyPreferences.getString("dataNum", "");
		if (data != null && !"".equals(data)) {
			int num = Integer.parseInt(data);
			editor.remove("dataNum");
			editor.putString("dataNum", (num+1) + "");
			editor.putString("data" + (num+1), uuid);
			editor.commit();
			
			SharedPreferences preferences = getSharedPreferences(uuid, MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("task_name", uuid);
			ed.putString("task_upsize", "0");
			ed.putBoolean("task_isok", false);
			ed.putString("data_xml_path", dataXmlPath);
			ed.commit();
		} else {
			editor.putString("dataNum", "1");
			editor.putString("data1", uuid);
			editor.commit();
			
			SharedPreferences preferences = getSharedPreferences(uuid, MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("task_name", uuid);
			ed.putString("task_upsize", "0");
			ed.putBoolean("task_isok", false);
			ed.putString("data_xml_path", dataXmlPath);
			ed.commit();
		}
	}
	
	@Override
	public void init(TaskInfo taskInfo) {
		MainService.startThread();
		MainService.allTask.add(taskInfo);
	}
	
	@Override
	public void refresh(Object... param) {
		// param[0] is the code, and param[1] the TaskInfo in every case except NO_FILE.
		switch ((Integer) param[0]) {

		case CREATE_OVER:// zip包创建操作完毕后触发的事件
			int i;
			TaskInfo tinfo = (TaskInfo) param[1];
			String uuid = tinfo.getTask_name();
			System.out.println("zip包文件创建完毕后返回的值：");
			System.out.println("UUID = " + uuid);
			System.out.println("zip-path = " + tinfo.getTask_path());
			System.out.println("zip-length = " + tinfo.getTask_length());
			
			// Saving path and length lets a later onCreate compare length with upsize to restore
			// the status.
			SharedPreferences preferences1 = getSharedPreferences(uuid, MODE_PRIVATE);
			SharedPreferences.Editor ed = preferences1.edit();
			ed.putString("task_path", tinfo.getTask_path());
			ed.putString("task_length", tinfo.getTask_length());
			ed.commit();
			
			for (i = 0; i < list.size(); i++) {
				TaskInfo infos1 = list.get(i);
				if (tinfo.getTask_name().equals(infos1.getTask_name())) {
					infos1.setTask_statu(1);
					list.set(i, infos1);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
			}
			
			break;
			
		case UI_REFRESH_STATUS:// 后台正在上传压缩包，UI上同步刷新任务列表中的信息
			TaskInfo taskInfo = (TaskInfo) param[1];
			// A matching row gets the new length and uploaded size (from getLength), then its slot
			// is replaced by the incoming object.
			for (i = 0; i < list.size(); i++) {
				TaskInfo infos2 = list.get(i);
				if (taskInfo.getTask_name().equals(infos2.getTask_name())) {
					infos2.setTask_length(taskInfo.getTask_length());
					infos2.setTask_upsize(taskInfo.getLength() + "");
					
					list.set(i, taskInfo);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
			}
			break;

		case ERROR_CONNECTION:  // 服务器连接错误
			
			TaskInfo errorTask = (TaskInfo) param[1];
			// The bytes sent so far are saved as upsize, so a reopened screen finds them different
			// from the length and shows status 1.
			if (errorTask != null) {
				SharedPreferences preferences = getSharedPreferences(errorTask.getTask_name(), MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("task_upsize");
				editor.putString("task_upsize", errorTask.getLength() + ""); // 这句可以保存中断时上传字节数
				editor.commit();
			}
			Toast.makeText(getApplicationContext(), "网络连接异常，请稍后再试...", Toast.LENGTH_LONG).show();
			// Queued entries with the same name are dropped so a later click on the failed row can
			// requeue it through init.
			for (i = 0; i < MainService.allTask.size(); i++) {
				TaskInfo taskInList = MainService.allTask.get(i);
				if (taskInList.getTask_name().equals(errorTask.getTask_name())) {
					MainService.allTask.remove(taskInList);
				}
			}
			for (i = 0; i < list.size(); i++) {
				TaskInfo errorinfo = list.get(i);
				if (errorinfo.getTask_name().equals(errorTask.getTask_name())) {
					errorTask.setTask_statu(4);
					list.set(i, errorinfo);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
			}
			break;

		case NO_FILE:  // 所要上传的文件不存在（路径更改 或者 已经删除）
			
			Toast.makeText(getApplicationContext(), "所要上传的文件不存在（路径更改 或者 已经删除）...", Toast.LENGTH_LONG).show();
			break;

		case FILE_UP_OVER:  // 文件上传完成后向服务器发送请求，"1"：上传成功；"0"：上传失败
			
			TaskInfo overTask = (TaskInfo) param[1];
			// The request names the "<uuid>.zip" file. A result of "1" persists task_isok and
			// shows status 3, "0" drops the task from the queue, and any other result changes
			// nothing.
			String result = SendRequestManager.sendUpOverRequest(serverAddress, overTask.getTask_name() + ".zip");
			if ("1".equals(result)) {
				// 标记为 任务已成功上传至服务器
				SharedPreferences preferences = getSharedPreferences(overTask.getTask_name(), MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("task_isok", true);
				editor.remove("task_statu");
				editor.commit();
				overTask.setTask_isok(true);
				for (i = 0; i < list.size(); i++) {
					TaskInfo info = list.get(i);
					if (info.getTask_name().equals(overTask.getTask_name())) {
						info.setTask_statu(3);
						list.set(i, info);
						adapter.setList(list);
						adapter.notifyDataSetChanged();
					}
				}
			}
			if ("0".equals(result)) {
				Toast.makeText(Main_FileManagerActivity.this, "上传失败，请重试.", Toast.LENGTH_SHORT).show();
				
				for (i = 0; i < MainService.allTask.size(); i++) {
					TaskInfo taskInList = MainService.allTask.get(i);
					if (taskInList.getTask_name().equals(overTask.getTask_name())) {
						MainService.allTask.remove(taskInList);
					}
				}
				for (i = 0; i < list.size(); i++) {
					TaskInfo info = list.get(i);
					if (info.getTask_name().equals(overTask.getTask_name())) {
						overTask.setTask_statu(4);
						list.set(i, info);
						adapter.setList(list);
						adapter.notifyDataSetChanged();
					}
				}
			}
			
			break;
			
		case FILE_UP_SIZE:  // 文件上传过程中保存已上传的字节数
			// Only the byte count is persisted here; the rows are not touched.
			TaskInfo taskInfo5 = (TaskInfo) param[1];
			SharedPreferences reSizePre = getSharedPreferences(taskInfo5.getTask_name(), MODE_PRIVATE);
			SharedPreferences.Editor editor = reSizePre.edit();
			editor.remove("task_upsize");
			editor.putString("task_upsize", taskInfo5.getLength() + ""); // 这句可以保存中断时上传字节数
			editor.commit();
			break;

		}
	}
}
