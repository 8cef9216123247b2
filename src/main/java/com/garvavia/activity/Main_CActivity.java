/*
 * Same page as its parent, with loadUrl set to the on-demand section.
 */
package com.garvavia.activity;

/**
 * 点播页：门户的 /vod/ 栏目，其余同首页
 */
public class Main_CActivity extends Main_AActivity {
	{
		loadUrl = "http://www.mobiletv.example:82/vod/index.shtml";
	}
}
