/*
 * Shows the home web page in a WebView, with a loading spinner, a refresh button and a logo that
 * also works as a back button. Pages can call three native methods through the "demo" JavaScript
 * object to play a stream, play an MP4 or start a download. Link clicks go through openLink, so
 * only pages on the start page's host stay in this view. The static playMove, playMp4 and openLink
 * helpers take their context or view as a parameter so other pages can reuse them. onCreate builds
 * the progress dialog before setValues, because the WebView callbacks wired there show and dismiss
 * it.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.garvavia.dltv.service.UIDownloadService;
import com.garvavia.dltv.util.ISSustain;
import com.garvavia.dltv.util.SendRequestManager;

public class Main_AActivity extends Activity{
	
	private ProgressDialog loadingBar;
	private WebView myWebView;
	private ImageView refresh,logo;			 
	/**
	 * Start page. Its host also decides, in openLink, which links stay inside this WebView.
	 */
	String loadUrl = "http://www.mobiletv.example:82/index.shtml"; // 资讯、点播、直播页各自改为本栏目的地址
	UIDownloadService downloadService;	
	/**
	 * Hold the latest download request so the dialog's confirm button can read it.
	 */
	private String urlstr;
	private String titles;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_a);
		
		loadingBar = new ProgressDialog(this);
		loadingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingBar.setMessage("正在加载…");
		loadingBar.setIndeterminate(false);
		
		findViews();		
		setValues();	
		
		
	}
	
	/** find ui view */
	private void findViews(){
		myWebView = (WebView) findViewById(R.id.mywebview);
		refresh   = (ImageView) findViewById(R.id.refresh);
		logo      = (ImageView) findViewById(R.id.logo);				
		
		//向服务器发送请求
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread so the network request stays off the main thread.
				SendRequestManager.sendProgramRequest("203.0.113.10:8585");						
			}
		}).start();
	}
	
	/** set ui view property */
	@SuppressWarnings("deprecation")
	private void setValues(){
		
		refresh.setOnClickListener(refreshListener);
		logo.setOnClickListener(backListener);
		
		// 设置缓存模式
		myWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		// Zoom is allowed, and LOAD_NO_CACHE above makes every load go to the network.
		myWebView.getSettings().setSupportZoom(true);
		// A path under /data/data named after this class's package, handed to the WebView for its
		// database storage.
		String dbPath = "/data/data/" + getClass().getPackage().getName()+ "/app_database/";
		myWebView.getSettings().setDatabasePath(dbPath); // 设置数据库路径
		myWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				// Hides the spinner when a load fails.
				if (loadingBar.isShowing()) {
					loadingBar.dismiss();
				}

				super.onReceivedError(view, errorCode, description, failingUrl);

			}

			@Override
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				loadingBar.show();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (loadingBar.isShowing()) {
					loadingBar.dismiss();
				}
				// The logo shows the back icon only while the WebView has history to go back to.
				if (!myWebView.canGoBack()) {
					logo.setImageDrawable(getResources().getDrawable(R.drawable.ttt_logo));
				}else {
					logo.setImageDrawable(getResources().getDrawable(R.drawable.backre));
				}			
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The link is always compared with loadUrl, not with the current page, so its host
				// must match the start page's host to stay in view. Returning true stops the
				// WebView from loading the URL itself.
				openLink(view, loadUrl, url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
				// Cancelling aborts any page whose certificate check fails, so such a page never
				// loads.
				handler.cancel();
			}
	  	});
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
				// A native dialog replaces the page's alert. It cannot be cancelled, so the only
				// way out is OK, which calls result.confirm and lets the page's script continue.
				AlertDialog.Builder b2 = new AlertDialog.Builder(Main_AActivity.this).setTitle("").setMessage(message)
						.setPositiveButton("ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				b2.setCancelable(false);
				b2.create();
				b2.show();
				// Returning true tells the WebView that the alert was handled here.
				return true;
			}
		});
		myWebView.getSettings().setDomStorageEnabled(true);
		myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		myWebView.getSettings().setJavaScriptEnabled(true);		
		// 网页只能调用这三个方法；接口方法在网页的线程上执行，对话框要回到界面线程
		myWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void playMove(String path) {
				Main_AActivity.this.playMove(path);
			}

			@JavascriptInterface
			public void playMp4(String path) {
				Main_AActivity.this.playMp4(path);
			}

			@JavascriptInterface
			public void download(final String path, final String title) {
				// The dialog has to be built on the UI thread, so this call is posted there; the
				// two play methods only start activities.
				runOnUiThread(new Runnable() {
					public void run() {
						Main_AActivity.this.download(path, title);
					}
				});
			}
		}, "demo");
		// Loaded last, after the clients and the interface are attached, so the first page already
		// has them.
		myWebView.loadUrl(loadUrl);
	}
	
	
	/** HTML  播放流媒体 */
	public void playMove(String path){	
		playMove(this, path);
	}

	/** 按 CPU 选择播放器（更多页面的 playMove 也用） */
	static void playMove(Context context, String path){
		// When isHave finds ARMv7 or ARMv6 in the CPU info, VideoPlayerActivity gets the stream
		// under "path"; otherwise RtspActivity gets it under "playUrl".
		String [ ] cpuinfo = ISSustain.getCpuInfo();
		System.out.println("cpuinfo :"+ cpuinfo[0]);
		boolean state1 = ISSustain.isHave(cpuinfo,"ARMv7");	
		boolean state2 = ISSustain.isHave(cpuinfo,"ARMv6");														
		
		Intent intent = new Intent();
		if(state1 || state2){
			intent.putExtra("path", path);
			intent.setClass(context, VideoPlayerActivity.class);
			context.startActivity(intent);	
		}else{
			intent.putExtra("playUrl", path);
			intent.setClass(context, RtspActivity.class);
			context.startActivity(intent);
		}		
	}
	
	/** 站内链接在本页打开；站外网页交给浏览器，碰不到 "demo" 接口（更多页面也用） */
	static void openLink(WebView view, String site, String url){
		// Example: a link on the start page's host loads here. A link on another host, or a Uri
		// with no host (getHost returns null), fails equals and opens through ACTION_VIEW.
		if (Uri.parse(site).getHost().equals(Uri.parse(url).getHost())) {
			view.loadUrl(url);
		} else {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * HTML  播放  MP4
	 * @param path
	 */
	public void playMp4(String path){
		playMp4(this, path);
	}	

	/** RtspActivity 用 VideoView 播放 MP4 文件或流 */
	static void playMp4(Context context, String path){
		Intent intent = new Intent(context, RtspActivity.class);
		intent.putExtra("playUrl", path);
		context.startActivity(intent);
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {		
			// Switches to the back icon before checking history; the next onPageFinished resets
			// the icon to match canGoBack.
			logo.setImageDrawable(getResources().getDrawable(R.drawable.backre));
			if (myWebView.canGoBack()) {
				myWebView.goBack();				
			}
		}
	};
	

	private View.OnClickListener refreshListener = new View.OnClickListener() {		
		@Override
		public void onClick(View arg0) {
			myWebView.reload();
		}
	};
	
	
   /**
    * HTML5 客户端调用， 下载资源
    * @param path 下载地址
    * @param title 标题
    */ 
	public void download(String path, String title){	
			// A second call before the first dialog is confirmed overwrites these fields, so any
			// open dialog sends the latest path and title.
			urlstr = path;
			titles = title;
			new AlertDialog.Builder(Main_AActivity.this)
			.setIcon(R.drawable.dlicon_57)
			.setTitle("提示")
			.setMessage("是否进行下载?")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {							
						public void onClick(DialogInterface dialog, int which) {							
							// The service receives flag "startDown" plus the path and title
							// extras.
							Intent intentSer = new Intent(getApplicationContext(), UIDownloadService.class);
							intentSer.putExtra("flag", "startDown");	
							intentSer.putExtra("path", urlstr);			
							intentSer.putExtra("title", titles);			
							startService(intentSer);			
						}
			}).setNegativeButton("取消", null).show();
	}
	
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Back steps through the page history first, and only the first event of a held key
		// counts.
		if (keyCoder == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && myWebView.canGoBack()) {
			myWebView.goBack(); // goBack() 返回webview控件的上一个页面（平时上网，按下返回键，也是这个方法）
			return true;
		}		
		// With no history left, the key is not handled here.
		return false;
	}
	
}
