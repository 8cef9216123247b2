/*
 * Same page as its parent, with loadUrl set to the live section.
 */
package com.garvavia.activity;

/**
 * 直播页：门户的 /live/ 栏目，其余同首页
 */
public class Main_DActivity extends Main_AActivity {
	{
		loadUrl = "http://www.mobiletv.example:82/live/index.shtml";
	}
}
