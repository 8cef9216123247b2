/*
 * Runs a report editor screen: a title, a program type picked from a spinner, an author, a body
 * text and a list of attached picture and video file paths. Media paths reach the shared list
 * through onActivityResult after the gallery, camera, video capture or crop activities return, and
 * PacketAdapater renders that same list as rows. A location client keeps locationText current, and
 * the location button inserts it into the body. Publishing validates the fields, checks free
 * storage against the video sizes, calls CommonUtil.addCaoGao and hands an RSSBean to
 * Main_FileManagerActivity. The static IMG_SAVE_NAME must be set before the camera starts and is
 * read back when the result arrives.
 */
package com.garvavia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.garvavia.dltv.been.ProgramInfo;
import com.garvavia.dltv.been.RSSBean;
import com.garvavia.dltv.util.CommonUtil;
import com.garvavia.dltv.util.SendRequestManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Main_EReporterActicity extends ListActivity{
	
	private EditText titleEdi;
	private EditText authorEdi;
	private EditText countEdi;
	private ImageButton backBut;
	private ImageButton editerBut;
	private ImageButton managerBut;
	private ImageView publish;
	private ImageView selectPic;
	private ImageView selectVid;
	private ImageView location;
	private Animation myAnimation;
	/**
	 * Attached file paths in display order. The adapter reads this field directly, so any add or
	 * remove must be followed by notifyDataSetChanged. Only the gallery branch checks for
	 * duplicates before adding.
	 */
	private ArrayList<String> list=new ArrayList<String>();
	private RSSBean bean;
	/**
	 * Set by the gallery result branch. listPath keeps its last value between results and gates
	 * the add that follows.
	 */
	private String listValue="";
	private String listPath="";
	/**
	 * Holds the pId of the selected ProgramInfo, starting at "0". getValue returns it as entry 1,
	 * and sendData rejects the report when it is null or empty.
	 */
	private String Level="0";//program.pID
	private InputMethodManager imm ;
	private PacketAdapater adapater;//list适配器
	private Spinner typeFile; 
	private StringBuffer buffer ; 
	private LocationClient locationClient ;
	/**
	 * Stays null until the first location fix, then is rebuilt on every fix. It is "" whenever a
	 * fix has no usable address.
	 */
	private String locationText=null;
	private Bundle bundle ;
	String address; 
	private Bitmap srcBitmap;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private String imageReName="";
	/**
	 * Path of the draft this screen was opened from, taken from the "caoGaoPath" extra. sendData
	 * deletes that file after saving the new copies.
	 */
	private String caoGaoPath="";
	
	public static final String PREFERENCES_NAME = "JWZTZZTV_Config";
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int VIDEORESOULT = 3;// 结果
	public static final int PHOTORESOULT = 4;// 结果
	public static final int CHOICEPIC= 5;	//选择图片
	public static final int SECOND_PIC=1;
	/**
	 * Static, so the camera launch and onActivityResult rebuild the same file name. It gets a new
	 * value before every capture and every crop save, and is kept in the saved instance state in
	 * case the process is killed while the camera is open.
	 */
	public static String IMG_SAVE_NAME =getUUID()+".bmp";
	/**
	 * Static position of the last tapped list row. The row dialog's listener reads it when an
	 * option is chosen rather than capturing the position itself.
	 */
	public static int delNum=0;
	/**
	 * Target bounds used by getSrcImage to pick a sampling factor for image thumbnails.
	 */
	public static final int MAX_WIDTH = 240;
	public static final int MAX_HEIGHT = 180;

	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			showDialog(0);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate (Bundle savedInstanceState){
		// Restores the camera file name before anything else runs, so a result delivered after the
		// process was recreated still points at the file the camera wrote.
		super.onCreate (savedInstanceState);
		if (savedInstanceState != null) {
			IMG_SAVE_NAME = savedInstanceState.getString("IMG_SAVE_NAME");
		}
		setContentView (R.layout.reporter);
		findView();
		// baiDuApi creates locationClient, so it has to run before the start call below.
		baiDuApi();
		imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		locationClient.start();
		
		//添加type数据
		List proList=SendRequestManager.getProgramList();
		if(proList==null||proList.size()==0){
			proList=new ArrayList<ProgramInfo>();
		}
		typeFile=(Spinner)findViewById(R.id.type);
		// ArrayAdapter shows each item's toString(), and the listener below casts the selected
		// item back to ProgramInfo.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,proList);
		//为适配器设置下拉列表下拉时的菜单样式。   
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//将适配器添加到下拉列表上   
		typeFile.setAdapter(adapter);
		//为下拉列表设置各种事件的响应，这个事响应菜单被选中
		typeFile.setOnItemSelectedListener(new OnItemSelectedListener(){
 

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Level follows the spinner, so whatever program is shown is what getValue and the
				// video-capture hand-off use.
				Level=((ProgramInfo)typeFile.getSelectedItem()).getpId();
			}
 

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		Intent intent =this.getIntent();
		bundle = intent.getExtras();
		// When a bean is passed in, the screen is refilled from it: title, author, body,
		// attachments and the draft path.
		if(bundle!=null){
			bean=(RSSBean)bundle.get("bean");
			if(bean!=null){
				titleEdi.setText(bean.getTitle());
				// Linear search for the program whose pId equals the bean's type. On a match it
				// selects that row and copies the id into Level; with no match Level stays "0".
				for(int i=0;i<proList.size();i++){
					ProgramInfo pInfo=(ProgramInfo)proList.get(i);
					System.out.println(i+" name="+pInfo.getpName()+" id="+pInfo.getpId()+" bean.getType()="+bean.getType());
					if(bean.getType()!=null&&pInfo.getpId().equals(bean.getType())){
						typeFile.setSelection(i, true);
						Level=bean.getType();
						break;
					}
				}
				authorEdi.setText(bean.getAuthor());
				countEdi.setText(bean.getContent());
				if(bean.getList()!=null){
					list=bean.getList();
				}
				caoGaoPath=intent.getStringExtra("caoGaoPath");
			}
		}
		
		// The adapter is created after list may have been replaced by the bean's list, and it
		// reads the field on every call.
		adapater = new PacketAdapater();
		setListAdapter(adapater);
		registerForContextMenu(getListView());
		adapater.notifyDataSetChanged();

	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so the pending camera file name survives a recreation
		// of the activity.
		outState.putString("IMG_SAVE_NAME", IMG_SAVE_NAME);
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 

	// On any touch down that reaches the activity, the soft keyboard is hidden if a focused view
	// holds a window token. The event still goes on to the default handling.
	if (event.getAction() == MotionEvent.ACTION_DOWN) { 

	if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) { 
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        } 
	        }

	        return super.onTouchEvent(event);
	        }
	
	public void findView(){
		backBut=(ImageButton)findViewById(R.id.back);
		backBut.setOnClickListener(backListener);
		
		editerBut=(ImageButton)findViewById(R.id.edit);
		// The edit button gets no listener and is set not clickable, while back, manager, picture,
		// video, location and publish each get one below.
		editerBut.setClickable(false);
		
		managerBut=(ImageButton)findViewById(R.id.manager);
		managerBut.setOnClickListener(managerListener);
		
		titleEdi=(EditText)findViewById(R.id.title);
		authorEdi=(EditText)findViewById(R.id.author);
		countEdi =(EditText)findViewById(R.id.count);		
		
		selectPic=(ImageView)findViewById(R.id.selectpic);
		selectPic.setOnClickListener(selectPicListener);
		
		selectVid=(ImageView)findViewById(R.id.selectvid);
		selectVid.setOnClickListener(selectVidListener);
		
		location=(ImageView)findViewById(R.id.location);
		location.setOnClickListener(locationListener);
		
		publish=(ImageView)findViewById(R.id.publish);
		publish.setOnClickListener(publishListener);
	}

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick (View v){
			final String[] val=getValue();
			// Leaving without a prompt happens only when both title (entry 0) and body (entry 3)
			// are empty. Author and type are ignored by this check.
			boolean state=(val[0]==null||"".equals(val[0]))&&(val[3]==null||"".equals(val[3]));
			if(state){
				// The location client is stopped on every exit path so its 3 s polling does not
				// outlive the screen.
				locationClient.stop();
				Main_EReporterActicity.this.finish ();
			}else{
				new AlertDialog.Builder(Main_EReporterActicity.this)
				.setTitle("您还没有发布该消息，退出数据将会被清空哦?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						locationClient.stop();
						Main_EReporterActicity.this.finish ();
					}
				})
				.setNegativeButton("取消", null).show();
			}
		}
	};
	
	private OnClickListener managerListener = new OnClickListener() {
		@Override
		public void onClick (View v){
			// Plays the scale animation, then opens the file manager and closes this screen.
			// Unsaved fields are dropped without a prompt.
			myAnimation = AnimationUtils.loadAnimation(Main_EReporterActicity.this, R.anim.my_scale_action);
			managerBut.setAnimation(myAnimation);
			Intent intent = new Intent (Main_EReporterActicity.this, Main_FileManagerActivity.class);
			startActivity(intent);
			locationClient.stop();
			finish();
		}
	};
	
	private OnClickListener selectPicListener = new OnClickListener() {
		@Override
		public void onClick (View v){	
			new AlertDialog.Builder(Main_EReporterActicity.this)
			.setTitle("获取图片")
			.setPositiveButton("相册", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.fromFile(new File(""));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
					
					// A gallery pick comes back under CHOICEPIC and is turned into a file path in
					// onActivityResult.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, CHOICEPIC);
				}
			})
			.setNegativeButton("拍照", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// A fresh name is made for each capture, and the camera is told to write the
					// full image to that file in the Photo folder. PHOTOHRAPH and SECOND_PIC are
					// both 1, so the result is handled in the SECOND_PIC branch.
					IMG_SAVE_NAME = getUUID()+".bmp";
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getFolderPath(), IMG_SAVE_NAME)));
	                startActivityForResult(intent, PHOTOHRAPH);

				}
			}).show();
		}
	};
	
	private OnClickListener selectVidListener = new OnClickListener() {
		@Override
		public void onClick (View v){	
			new AlertDialog.Builder(Main_EReporterActicity.this)
			.setTitle("获取视频")
			.setMessage("请尽量使用应用拍摄，效果更佳")
			.setPositiveButton("本地视频", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.fromFile(new File(""));
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("video/*");
					// Local videos use the same CHOICEPIC request as pictures, so they go through
					// the same path lookup and duplicate check.
					startActivityForResult(intent, CHOICEPIC);
				}
			})
			.setNeutralButton("应用拍摄", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The client is stopped and cleared before leaving, because this path hands
					// the draft to CameraTranscribeTest and finishes instead of returning here.
					if(locationClient!=null && locationClient.isStarted()){
						locationClient.stop();
						locationClient = null;
					}
					// The current fields and attachments are packed into a bean so the capture
					// screen can carry the draft along.
					RSSBean valBean=new RSSBean();
					valBean.setTitle(titleEdi.getText().toString());
					valBean.setAuthor(authorEdi.getText().toString());
					valBean.setType(Level);
					valBean.setContent(countEdi.getText().toString());
					valBean.setList(list);
							
					Bundle bundle =new Bundle();
					Intent intent=new Intent(getApplicationContext(),CameraTranscribeTest.class);
					bundle.putSerializable("bean", valBean);
					intent.putExtras(bundle);
					startActivity(intent);
					Main_EReporterActicity.this.finish();
				}
			})
			.setNegativeButton("系统拍摄", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
								// 768*1000 = 768,000 bytes. The duration limit is read in
								// seconds: 15*30 = 450 s. Quality 1 asks for high quality.
								intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 768*1000);
							    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15*30);
								intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
								startActivityForResult(intent, VIDEORESOULT);
							}
			}).show();
		}
	};
	
	boolean state=false;
	private OnClickListener locationListener = new OnClickListener() {
		@Override
		public void onClick (View v){
			// The address is inserted at most once. Once state is true, further taps do nothing.
			// For example, with locationText "地址:X" and body "hello", the body becomes "# 地址:X #
			// hello".
			if(!state){
				if(locationText!=null&&!"".equals(locationText)){
					String countText=countEdi.getText().toString();
					countEdi.setText("# "+locationText+" #   "+countText);
					state=true;
				}else{
					// With no address yet, the toast asks the user to try again and state stays
					// false, so a later tap can still insert.
					Toast.makeText (Main_EReporterActicity.this, "获取信息失败,请重新获", Toast.LENGTH_SHORT).show ();
					state=false;
				}
			}
		}
	};
	
	private OnClickListener publishListener = new OnClickListener() {
		@Override
		public void onClick (View v){
			sendData();
		}
	};
	
	/**
	 * The back key runs the same exit check as the back button; other keys get the default
	 * handling. Returning false leaves the event unconsumed.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event){
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Same empty check as backListener: title and body both empty lets the key close the
		// screen directly.
		final String[] val=getValue();
		boolean state=(val[0]==null||"".equals(val[0]))&&(val[3]==null||"".equals(val[3]));
		if(state){
			locationClient.stop();
			finish();
		}else{
			new AlertDialog.Builder(Main_EReporterActicity.this)
					.setTitle("您还没有发布该消息，退出数据将会被清空哦?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							locationClient.stop();
							Main_EReporterActicity.this.finish();
						} 
					})
					.setNegativeButton("取消", null)
					.show();
		}
		return false;
	}
	
	private void baiDuApi(){
//------------------ 百度API定位 设置 start ------------------------------					
			locationClient = new LocationClient(this);//声明LocationClient类
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);// 打开GPS
			option.setCoorType("bd09ll"); // 设置返回经纬度坐标类型
			// Priority 2 and product name "DLTV" are passed to the Baidu SDK as they are.
			option.setPriority(2); // 设置定位优先级
			option.setProdName("DLTV"); // 设置产品线名称
			// A fix every 3000 ms; each one rebuilds locationText from scratch.
			option.setScanSpan(3000); // 定时定位，每3000ms请求一次定位
			locationClient.setLocOption(option);
			
			locationClient.registerLocationListener(new BDLocationListener() {
				
				@Override
				public void onReceivePoi(BDLocation location) {
					
				}

				@Override
				public void onReceiveLocation(BDLocation location) {
					// A null fix is ignored and keeps the previous locationText. Any non-null fix
					// replaces it.
					if (location == null){
						return ;
					}
					buffer = new StringBuffer(256);
					int locType = location.getLocType();
					// Only network fixes with a non-empty address produce text. Any other fix sets
					// locationText to "", so the location button shows the failure toast.
					if (locType == BDLocation.TypeNetWorkLocation) {	
						if(location.getAddrStr()!=null&&!"".equals(location.getAddrStr())){
							buffer.append("地址:");
							buffer.append(location.getAddrStr());
						}
					}
					
					locationText=buffer.toString();
				}
			});
//------------------ 百度API定位 end ------------------------------		
		}
	
	/**
	 * Fixed order title, type, author, text. backListener, onKeyDown and sendData all index into
	 * this array by position.
	 */
	public String[] getValue(){
		String title	=titleEdi.getText().toString();
		String type		=Level;
		String author	=authorEdi.getText().toString();
		String text		=countEdi.getText().toString();
		String[] values ={title,type,author,text};
		return values;
	}
	
	public void alert(String message){
		// Neutral and negative buttons both only dismiss. The dialog just reports a message.
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
		dialog2.setTitle(message);
		dialog2.setIcon(android.R.drawable.ic_dialog_info);
		dialog2.setNeutralButton("确定", null);
		dialog2.setNegativeButton("取消", null);
		dialog2.show();
	}
	
	private void sendData(){
		final String[] val=getValue();
		// Fields are checked in array order and only the first empty one is reported. For example,
		// with both title and author empty, only the title message is shown.
		for(int i=0;i<val.length;i++){
			String value=val[i];
			if(value==null||"".equals(value)){
				if(i==0){
					alert("标题不能为空");
					return;
				}else if(i==1){
					alert("栏目不能为空");
					return;
				}else if(i==2){
					alert("作者不能为空");
					return;
				}else if(i==3){
					alert("正文不能为空");
					return;
				}
			}
		}

		final String[] value=getValue(); 
		// Two addCaoGao calls run with the same field values: the first result becomes the bean's
		// data XML path, and the "copy" result is passed as "filePath" to the file manager.
		String result = CommonUtil.addCaoGao("","/mnt/sdcard/DLTV/uploading/",value[0], value[1], value[2], value[3], list);
		final String copyresult=CommonUtil.addCaoGao("copy","/mnt/sdcard/DLTV/uploading/",value[0], value[1], value[2], value[3], list);
		// Once the new draft has been written, the draft the screen was opened from is deleted.
		if(caoGaoPath!=null&&!"".equals(caoGaoPath)){
			File file =new File(caoGaoPath);
			file.delete();
		}
		//判断存储列表中视频文件大小（MB）
		int totalSize=0;
		// Only .3gp and .mp4 attachments count toward the space check, and pictures are ignored.
		for(int i=0;i<list.size();i++){
			String path=list.get(i); 
			if(path.endsWith(".3gp") || path.endsWith(".mp4")){
				int fileSize=(int) new File(path).length();
				totalSize+=fileSize;
			}
		}
		// Integer division truncates to whole MB before comparing. For example, 1,572,864 bytes
		// (1.5 MB) counts as 1, so the check passes whenever free space is at least 1 MB.
		int state=totalSize/1024/1024;
		if(state>getAvailaleSize()){
			//提示空间不够
			Toast.makeText(Main_EReporterActicity.this, "剩余空间不足，打包失败", Toast.LENGTH_LONG).show();
			return;
		}
		RSSBean bean=new RSSBean();
		bean.setTitle(value[0]);
		bean.setType(value[1]);
		bean.setAuthor(value[2]);
		bean.setContent(value[3]);
		bean.setList(list);
		bean.setDataXmlPath(result);
		// The location client is stopped before handing off, because the screen finishes right
		// after starting the file manager.
		locationClient.stop();
		Bundle bundle =new Bundle();
		Intent intent=new Intent(getApplicationContext(),Main_FileManagerActivity.class);
		bundle.putSerializable("bean", bean);
		intent.putExtras(bundle);
		intent.putExtra("filePath", copyresult);
		startActivity(intent);
		finish();
	}
	/**
	 * Free external storage in whole MB. For example, 262,144 available blocks of 4096 bytes give
	 * 1,073,741,824 bytes, which is 1024 MB.
	 */
	public long getAvailaleSize(){
		File path = Environment.getExternalStorageDirectory(); 
		    StatFs stat = new StatFs(path.getPath()); 
		    long blockSize = stat.getBlockSize(); 
		    long availableBlocks = stat.getAvailableBlocks(); 
		    long freeSpace =availableBlocks*blockSize/1024/1024; 
		    return freeSpace;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode==CHOICEPIC){
			if (data != null) {
				Uri originalUri = data.getData();
				String[] proj = {MediaStore.Images.Media.DATA};

				Cursor cursor = managedQuery( originalUri, proj, null, null, null); 
				// A content URI is resolved to a file path through the media DATA column. A
				// missing cursor, missing column or empty cursor all yield a null path.
				int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA); 
				String path = column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index); 
				if (path == null) {
					path = ""; // 没有文件路径可读的条目不加入列表
				}
				
				// Everything after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg".
				String picName = path.substring(path.lastIndexOf("/") + 1);
				listValue=picName;
				listPath=path;
			}

			// The path is appended only when this result carried data, the path is non-empty and
			// the list does not already hold it. The last row is then selected.
			if (data != null&&!"".equals(listPath)&&listPath!=null&&listPath!=""&&list.indexOf(listPath)<0) {
				list.add(listPath);
				setSelection(list.size()-1);
				adapater.notifyDataSetChanged();
			}
		}
		
		if (requestCode == SECOND_PIC) {//拍照返回
			// resultCode is not checked. A cancelled capture leaves no file at the expected name,
			// so the exists() test below is what keeps it out of the list.
			File picture = new File(getFolderPath(), IMG_SAVE_NAME);

			Uri uri = Uri.fromFile(picture);
			// The media scanner broadcast makes the new file visible to other apps.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			if (picture.exists()) {
				list.add(getFolderPath() + "/" + IMG_SAVE_NAME);
				setSelection(list.size()-1);
				adapater.notifyDataSetChanged();
			} else {
				System.out.println("-----------------    not exists ------------");
			}
		}
		
		if (requestCode == VIDEORESOULT) {
			if(data != null ) {
                Uri originalUri = data.getData();
                if (originalUri!= null) {
                    String[] proj = { MediaStore.Video.Media.DATA };
                    System.out.println("originalUri:"+originalUri+",proj:"+proj);
                    Cursor cursor = managedQuery(originalUri, proj, null, null,  null);       
                    int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Video.Media.DATA);       
                    // Without a file path the copy below fails and nothing is added.
                    String path = column_index < 0 || !cursor.moveToFirst() ? null : cursor.getString(column_index);  
                    System.out.println("path :  "+path);
                    
                    // A captured video is moved into DLTV/Video under a fresh 32-character name.
                    // The original is deleted only after the copy succeeded, and the list gets the
                    // new path only if both copy and delete report true.
                    String VID_SAVE_NAME =getUUID()+".mp4";
                    String newPath=getFlVideoPath()+"/"+VID_SAVE_NAME;
                    boolean copycond=copyFile(path,newPath);
                    boolean delcond=copycond&&delFile1(path);
                    System.out.println("copycond:  "+copycond+"   delcond:  "+delcond);
                    if(copycond&&delcond){
                        File videoture = new File(newPath);

            			Uri videoUri = Uri.fromFile(videoture);
            			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, videoUri));

            			if (videoture.exists()) {
            				list.add(newPath);
            				setSelection(list.size()-1);
            				adapater.notifyDataSetChanged();
            			} else {
            				System.out.println("该文件不存在");
            			}
                    }
                }
			}
		}
		
		// Handles the crop result, which startPhotoZoom requests with return-data, so the cropped
		// bitmap arrives in the "data" extra.
		if (requestCode == PHOTORESOULT && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				try{
					// The crop is saved under a new name so it does not overwrite the source
					// picture. The new path is added to the list as a separate entry.
					IMG_SAVE_NAME =getUUID()+".bmp";
					saveMyBitmap(IMG_SAVE_NAME,getFolderPath(), 1, photo);
				}catch (IOException e) {
					e.printStackTrace();
				}
				Uri uri = Uri.fromFile(new File (getFolderPath()+IMG_SAVE_NAME));
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
				
				list.add(getFolderPath()+IMG_SAVE_NAME);
				setSelection(list.size()-1);
				adapater.notifyDataSetChanged();
				
				final File oldFile =new File(getFolderPath()+IMG_SAVE_NAME);
				// After saving, the user may enter a new base name. A non-empty name renames the
				// file with ".bmp", swaps the list entry and moves it to the end.
				final EditText input = new EditText(this);
				new AlertDialog.Builder(this)
                .setTitle("是否完成")                                        //设置对话框的标题
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    //设置确定按钮响应事件
                    public void onClick(DialogInterface dialog, int which) {
                    	imageReName=input.getText().toString();
						if(!"".equals(imageReName)){
							imageReName+=".bmp";
							oldFile.renameTo(new File (getFolderPath()+imageReName));
							list.remove(getFolderPath()+IMG_SAVE_NAME);
							list.add(getFolderPath()+imageReName);
							adapater.notifyDataSetChanged();
						}
                    }
                })
                .setNegativeButton("取消", null) //设置取消按钮响应事件
                .create().show();	
				
			}
		}
	}
	
	 /**
	  * Static results of the last copy and delete. copyFile and delFile1 set them and return them.
	  */
	 static boolean copyfilestate;//复制操作结果
	 static boolean delfiletate;//删除操作结果
    /**
     * Returns true only when the source exists and every read and write finished without an
     * exception. A missing source or any failure returns false.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        copyfilestate=false;// 源文件不存在时也是 false
        try {
            int byteread = 0;
            System.out.println("===============进行复制操作的文件路径为===============");
            System.out.println("oldPath:"+oldPath);
            System.out.println("newPath:"+newPath);
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
                        FileOutputStream outStream = new FileOutputStream(newPath)) {
                // The copy runs in 1 KB chunks until read returns -1; both streams are closed even
                // when it fails. The result lives in a static field and is returned as is.
                byte[] buffer = new byte[1024];
    
                while ( (byteread = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, byteread);
                }
                }
                copyfilestate=true;
            }
          } 
          catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            copyfilestate=false;
            
          }
       return copyfilestate;
       
      }
      /**
	     * 删除单个文件
	     * @param filePath    被删除文件的文件名
	     * @return 删除时未出现异常返回true，否则返回false
	     */
	   public static boolean delFile1(String filePath) {
	     
	   try {
	     File myDelFile = new File(filePath);
	       myDelFile.delete();
	       delfiletate=true;
	   }
	   catch (Exception e) {
	     System.out.println("删除文件操作出错");
	     e.printStackTrace();
	     delfiletate=false;
	   }
	   return delfiletate;
	   } 
	    

	 /**
	  * Creates <external storage>/DLTV/Photo when missing and returns it. File.getPath drops the
	  * trailing slash, so the result ends in "Photo".
	  */
	 public String getFolderPath() {
	   	String path = Environment.getExternalStorageDirectory()+"/DLTV/Photo/";
	   	File filePath = new File(path);
	   	if(!filePath.exists()){
	   		filePath.mkdirs();
	   	}
	   	return filePath.getPath();
	   }

	 /**
	  * Same as getFolderPath for the DLTV/Video folder, also returned without a trailing slash.
	  */
	 public String getFlVideoPath() {
	   	String path = Environment.getExternalStorageDirectory()+"/DLTV/Video/";
	   	File filePath = new File(path);
	   	if(!filePath.exists()){
	   		filePath.mkdirs();
	   	}
	   	return filePath.getPath();
	   }
	 
	/**
	 * Strips the four hyphens from a random UUID, giving 32 hex characters. For example,
	 * "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567e89b12d3a456426614174000".
	 */
	public static String getUUID(){
		String s = UUID.randomUUID().toString(); 
		return s.substring(0,8)+s.substring(9,13)+s.substring(14,18)+s.substring(19,23)+s.substring(24); 
	}
	
	/**
	 * Holds the views of one row. getView builds a new one for every row instead of caching it on
	 * the view.
	 */
	public class ListViewInfo {
		public ImageView extern;
		public TextView name;
		public TextView time;
		public Button reservation;
	}
	
	@SuppressLint("NewApi")
	public class PacketAdapater extends BaseAdapter {
		
		private int MICRO_KIND = MediaStore.Images.Thumbnails.MICRO_KIND;
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused, so each row is
			// rebuilt and its thumbnail decoded again.
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.reporter_item, null);
			ListViewInfo holder = new ListViewInfo();
			holder.extern = (ImageView) view.findViewById(R.id.extern);
			holder.time = (TextView) view.findViewById(R.id.startTime);
			holder.name = (TextView) view.findViewById(R.id.Name);
			TextView size = (TextView) view.findViewById(R.id.Reservation);
			String filePath=list.get(position);
			if(filePath!=null){
				File file=new File(filePath);
				String fileName =file.getName();
			
				view.setTag(position);
				String endName="";
				// Videos are recognised by extension. Their frame thumbnail is scaled to 125x100,
				// while any other file is decoded as an image through getSrcImage.
				if(fileName.endsWith(".3gp") || fileName.endsWith(".mp4") || fileName.endsWith(".wmv")){
					Uri uri = Uri.fromFile(file);//本地视频
					srcBitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(),MICRO_KIND); 

					srcBitmap = ThumbnailUtils.extractThumbnail(srcBitmap, 125, 100); 
					holder.extern.setImageBitmap(srcBitmap);
				}else{//本地图片
						Uri uri = Uri.fromFile(file);
						srcBitmap=getSrcImage(uri);
						holder.extern.setImageBitmap(srcBitmap);
				}
				// The first text view shows the file name without its extension, e.g. "a1b2.mp4"
				// shows "a1b2". A name without a dot would make substring throw.
				holder.time.setText(fileName.substring(0, fileName.lastIndexOf(".")), TextView.BufferType.SPANNABLE);
				Date date=new Date(file.lastModified());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
				String dtStr = sdf.format(date);
				System.out.println(dtStr);
				holder.name.setText(endName);
				// Size in whole KB by integer division, e.g. 2,500,000 bytes shows "Size: 2441
				// KB".
				size.setText("Size: "+file.length()/1024+" KB\t");
			}
			return view;
		}
	}
	
	@Override
	 public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);  
	 }
	
	public void startPhotoZoom(Uri uri) {
		// Asks an external crop activity for a result with height 96, kept in proportion, and
		// returned as data. The result comes back under PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// outputY 是裁剪图片高
		 intent.putExtra("outputY", 96);
			//是否保留比例
			intent.putExtra("scale", true); 
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	
	protected void onListItemClick(ListView l, final View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position is stored in the static delNum, and the listener below reads the list at
		// that index when an option is picked.
		delNum=position;
		DialogInterface.OnClickListener listener=new  DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					//浏览
					final String listValue=list.get(delNum);
					// Videos are detected by the extension appearing anywhere in the path and are
					// played in RtspActivity. Everything else is shown in an image dialog.
					if(listValue.indexOf(".3gp") > -1 || listValue.indexOf(".mp4") > -1 || listValue.indexOf(".wmv") > -1){
						String sdcardPath="";
						// If "/mnt" occurs anywhere, the first four characters are dropped, e.g.
						// "/mnt/sdcard/a.mp4" becomes "/sdcard/a.mp4".
						if(listValue.indexOf("/mnt")> -1){
							sdcardPath=listValue.substring(4);
						}else{
							sdcardPath=listValue;
						}
						File file=new File(sdcardPath);
						if(!file.exists()){
							AlertDialog.Builder builder=new AlertDialog.Builder(Main_EReporterActicity.this);
							builder.setTitle("提示");
							builder.setMessage("该文件不存在");
							builder.setNegativeButton("取消", null);
							builder.create();
							builder.show();
						}else{
												
							Intent intent = new Intent(Main_EReporterActicity.this, RtspActivity.class);
							intent.putExtra("playUrl", sdcardPath);
							startActivity(intent);
						}
					}else{
						LayoutInflater inflater = getLayoutInflater(); 
						 View layout = inflater.inflate(R.layout.custom_dialog3, 
						                               (ViewGroup) findViewById(R.id.layout_root2)); 
						 ImageView image2=(ImageView) layout.findViewById(R.id.image2); 
						String sdcardPath="";
						if(listValue.indexOf("/mnt")> -1){
							sdcardPath=listValue.substring(4);
						}else{
							sdcardPath=listValue;
						}
						File file=new File(sdcardPath);
						// The image dialog opens only for an existing file. Otherwise a "file does
						// not exist" notice is shown.
						if(!file.exists()){
							AlertDialog.Builder builder=new AlertDialog.Builder(Main_EReporterActicity.this);
							builder.setTitle("提示");
							builder.setMessage("该文件不存在");
							builder.setNegativeButton("取消", null);
							builder.create();
							builder.show();
						}else{
							Uri uri = Uri.fromFile(file);
							image2.setImageURI(uri);
							image2.setPadding(0, 0, 0, 0);
							
							AlertDialog.Builder builder=new AlertDialog.Builder(Main_EReporterActicity.this);
							builder.setTitle("浏览");
							builder.setView(layout);
							builder.setNegativeButton("取消", null);
							builder.create();
							builder.show();
						}
					}
				} else if (which == 1) {
					//删除  
					AlertDialog.Builder dialog2 = new AlertDialog.Builder(Main_EReporterActicity.this);
					dialog2.setTitle("确定删除?");
					dialog2.setNeutralButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String listValue=list.get(delNum);
							System.out.println(listValue);
							// Removes only the list entry. This code leaves the file on disk in
							// place.
							list.remove(delNum);
							adapater.notifyDataSetChanged();
						}
					});
					dialog2.setNegativeButton("取消", null);
					dialog2.show();
				} else if (which == 2) {
					//修改名字
					final String listValue=list.get(delNum);
					// Keeps the extension including its dot, e.g. ".bmp", so a rename in
					// alert(filePath, endName) keeps the file type.
					final String endName=listValue.substring(listValue.lastIndexOf("."));
					
					File file =new File(listValue);
					if(file.exists()){
						alert(listValue,endName);
					}else{
						AlertDialog.Builder builder=new AlertDialog.Builder(Main_EReporterActicity.this);
						builder.setTitle("提示");
						builder.setMessage("");
						builder.setNegativeButton("取消", null);
						builder.create();
						builder.show();
					}
					
				}else if(which==3){
				   //裁剪本地图片
					final String listValue=list.get(delNum);
					File file =new File(listValue);
					if(file.exists()){
						startPhotoZoom(Uri.fromFile(file));
					}else{
						AlertDialog.Builder builder=new AlertDialog.Builder(Main_EReporterActicity.this);
						builder.setTitle("提示");
						builder.setMessage("该文件不存在");
						builder.setNegativeButton("取消", null);
						builder.create();
						builder.show();
					}
				}
			}
		};
		String type =list.get(delNum);
		// Both branches build the same two-item menu (browse, delete), so the listener receives 0
		// or 1.
		if(type.indexOf(".3gp") > -1 || type.indexOf(".mp4") > -1){
			String[] menu ={"浏览","删除"};
			new AlertDialog.Builder(this)
			.setTitle("操作")
			.setItems(menu, listener)
			.show();
		}else{
			String[] menu ={"浏览","删除"};
			new AlertDialog.Builder(this)
			.setTitle("操作")
			.setItems(menu, listener)
			.show();
		}
	}
	
	/**
	 * Renames a file while keeping its folder and extension. For example, "/x/Photo/abc.bmp" with
	 * input "trip" and ".bmp" becomes "/x/Photo/trip.bmp". The old list entry is removed and the
	 * new path is appended at the end.
	 */
	public void alert(final String filePath,final String endName){
		final EditText input = new EditText(this);
		final AlertDialog alert=new AlertDialog.Builder(this)
				.setTitle("修改文件")                                        //设置对话框的标题
				.setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					//设置确定按钮响应事件
					public void onClick(DialogInterface arg0, int arg1) {
						imageReName=input.getText().toString();
						if(!"".equals(imageReName)){
							File oldFile =new File(filePath);
							String newFile=filePath.substring(0,filePath.lastIndexOf("/")+1)+imageReName+endName;
							oldFile.renameTo(new File(newFile));
							list.remove(filePath);
							list.add(newFile);
							adapater.notifyDataSetChanged();
						}
						 // Hides the keyboard opened for the rename field once the positive button
						 // is handled.
						 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				         imm.hideSoftInputFromWindow(Main_EReporterActicity.this.getCurrentFocus().getWindowToken(),
				                 InputMethodManager.HIDE_NOT_ALWAYS);                               
					}
				})
				.setNegativeButton("取消", null) //设置取消按钮响应事件
				.create();
				alert.show();
	}
	
    public void saveMyBitmap(String bitName,String newPath , int percent, Bitmap bmp ) throws IOException{ 
    	// The folder and name are joined with no separator added, so newPath has to end with one
    	// to land inside the folder.
    	File file =  new File(newPath+bitName);
    	file.createNewFile();
    	FileOutputStream fOut = null;
    	try{ 
    		fOut = new FileOutputStream(file);
    	}catch (FileNotFoundException e) { 
    		e.printStackTrace(); 
    	}
		// Written as PNG, and Android ignores the quality argument for PNG, so percent has no
		// effect here.
		bmp.compress(Bitmap.CompressFormat.PNG, percent, fOut);
    	try { 
    		fOut.flush();
    		fOut.close(); 
    	} catch (IOException e) { 
    		e.printStackTrace(); 
    	}
    } 
    
    private Bitmap getSrcImage(Uri imageUri){  
		Bitmap srcBitmap=null;  
  
		try {  
		      
		    BitmapFactory.Options options = new BitmapFactory.Options();  
		    // The first pass reads only the image size. The stream is then reopened, because the
		    // bounds decode consumes it.
		    options.inJustDecodeBounds = true;  
		      
		    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
		        BitmapFactory.decodeStream(in, null, options);  
		    }
		      
		    // Sampling factor from half the target size. For example, 1920x1080 gives wRatio
		    // ceil(1920/240/2)=4 and hRatio ceil(1080/180/2)=3, and the larger value, 4, is used.
		    // If either ratio is 1 or less, the image is decoded at full size.
		    int wRatio = (int) Math.ceil(options.outWidth/(float)MAX_WIDTH/2);          
		    int hRatio = (int) Math.ceil(options.outHeight/(float)MAX_HEIGHT/2);  
		      
		    if (wRatio > 1 && hRatio > 1) {  
		        if (wRatio > hRatio) {  
		            options.inSampleSize = wRatio;  
		        }else{  
		            options.inSampleSize = hRatio;  
		        }  
		    }  
		      
		    options.inJustDecodeBounds = false;  
  
		    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
		        srcBitmap =  BitmapFactory.decodeStream(in, null, options);  
		    }
		      
		} catch (IOException e) {  
		    e.printStackTrace();  
		    // On an I/O failure the method logs the error and returns null, and the row shows no
		    // image.
		    Log.e(getClass().getName(), e.getMessage());  
		}  
		  
		return srcBitmap;  
    }  

}
