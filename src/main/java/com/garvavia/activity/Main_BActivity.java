/*
 * Same page as its parent, with loadUrl set to the news section.
 */
package com.garvavia.activity;

/**
 * 资讯页：门户的 /news/ 栏目，其余同首页
 */
public class Main_BActivity extends Main_AActivity {
	{
		loadUrl = "http://www.mobiletv.example:82/news/index.shtml";
	}
}
