/*
 * Shows a fixed portal page in a WebView, with a loading spinner, back and refresh buttons, and a
 * JavaScript bridge named "demo" that lets the page start playback. onCreate builds the spinner
 * before findViews and setValues because the WebViewClient shows and dismisses it as soon as
 * loading begins. Clicked links go through Main_AActivity.openLink, and both bridge methods
 * forward to Main_AActivity's play helpers. Back, whether the key or the on-screen button, first
 * walks the WebView history and leaves the screen only when none is left.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

public class Main_ETwoActivity extends Activity {
	private WebView morewebView;
	/**
	 * The start page, which is also handed to openLink with every clicked URL.
	 */
	final String loadUrl = "http://www.tv-portal.example:82/more/index.shtml";
	private ImageButton back;
	private ImageView refresh;
	private ProgressDialog loadingBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_etwo);
		loadingBar = new ProgressDialog(this);
		loadingBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingBar.setMessage("正在加载…");
		loadingBar.setIndeterminate(false);
		findViews();
		setValues();
	}

	private void findViews() {
		morewebView = (WebView) findViewById(R.id.webview);
		back = (ImageButton) findViewById(R.id.back);
		refresh = (ImageView) findViewById(R.id.refresh);
	}

	private void setValues() {
		back.setOnClickListener(backListener);
		refresh.setOnClickListener(refreshListener);
		// With this cache mode, cached copies are used whenever present, even if expired, and the
		// network is used only when nothing is cached.
		morewebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		morewebView.getSettings().setAllowFileAccess(true);
		morewebView.getSettings().setAppCacheEnabled(true);
		morewebView.getSettings().setDatabaseEnabled(true);
		morewebView.getSettings().setDomStorageEnabled(true);
		morewebView.getSettings().setDatabasePath(
				"/data/data/" + getClass().getPackage().getName()
						+ "/app_database/");
		morewebView.getSettings().setSupportZoom(true);
		morewebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The spinner is dismissed on error as well as on finish, so a failed load does
				// not leave it on screen.
				if (loadingBar.isShowing()) {
					loadingBar.dismiss();
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingBar.show();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (loadingBar.isShowing()) {
					loadingBar.dismiss();
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links on this site open inside this WebView; other sites go to the browser, out of
				// reach of the "demo" bridge. True is returned because the load was handled here.
				Main_AActivity.openLink(view, loadUrl, url);
				return true;
			}

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// 证书无效时不继续加载
				handler.cancel();
			}
		});
		morewebView.setWebChromeClient(new WebChromeClient() {
			// Page alerts become a native dialog that cannot be cancelled, so the script stays
			// blocked until OK calls result.confirm(). Returning true tells the WebView the alert
			// was handled here.
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder b2 = new AlertDialog.Builder(
						Main_ETwoActivity.this)
						.setTitle("")
						.setMessage(message)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();

									}
								});
				b2.setCancelable(false);
				b2.create();
				b2.show();
				return true;
			};
		});

		morewebView
				.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		morewebView.getSettings().setJavaScriptEnabled(true);
		// The bridge is added only on API 17 and later, where the page can see only methods marked
		// @JavascriptInterface. On older devices the page gets no "demo" object at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			morewebView.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void playMove(String path) {
					Main_ETwoActivity.this.playMove(path);
				}

				@JavascriptInterface
				public void playMp4(String path) {
					Main_ETwoActivity.this.playMp4(path);
				}
			}, "demo");
		}
		// Loading starts last, after the clients and bridge are set, so the first page already
		// gets the spinner, the link handling and the bridge.
		morewebView.loadUrl(loadUrl);
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		public void onClick(View view) {
			// Mirrors the back key: step back in page history if there is any, otherwise close the
			// screen.
			if (morewebView.canGoBack()) {
				morewebView.goBack();
			} else {
				finish();
			}

		}
	};
	private View.OnClickListener refreshListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			morewebView.reload();
		}
	};

	// 供网页脚本通过 "demo" 接口调用，同首页
	public void playMove(String path) {
		Main_AActivity.playMove(this, path);
	}

	// 供网页脚本通过 "demo" 接口调用，同首页
	public void playMp4(String path) {
		Main_AActivity.playMp4(this, path);
	}

	/**
	 * 按返回键时网页可后退则后退
	 */
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		boolean goBack = false;
		// Only a first, non-repeated back press with history left is handled here. Held keys and
		// empty history fall through.
		if (keyCoder == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& morewebView.canGoBack()) {
			goBack = true;
			morewebView.goBack();
		}

		// True when the key moved back in page history. Otherwise the default handling runs, so
		// back closes the page.
		return goBack || super.onKeyDown(keyCoder, event);

	}

}
