/*
 * Hosts a bottom tab bar whose tabs each embed a child activity inside a ViewFlipper, through the
 * ActivityGroup's local activity manager. onCreate picks the tab set by platform level: level 7
 * gets four tabs and every other level five, and the matching initRes and setListeners pair fills
 * the name and icon arrays. The BottomMenuGridView adapter and the click listener both index those
 * arrays by position. setValues must run after the arrays exist, because the adapter reads them
 * and the first tab is opened at once through switchActivity(0). A tap restyles every cell, then
 * goes through switchActivity or switchActivity1 to toActivity, which swaps the flipper's single
 * child.
 */
package com.garvavia.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class MainActivity extends ActivityGroup {
	final Activity activity = this;
	private ViewFlipper mViewFlipper;
	private GridView menuGridView;
	/**
	 * Parallel arrays indexed by tab position. All three must have the same length, because the
	 * adapter counts cells from the icon array while the click loop runs over the names.
	 */
	private String[] menuGridViewNames = null;
	private int[] menuGridViewUnSelectedImgs = null;
	private int[] menuGridViewSelectedImgs = null;
	String activityId = null;
	private int clickPosition; // 纪录当前点击grideview 位置.
	private int lastClickPosition; // 纪录上一次点击grideview 位置.
	
	int sum =0; //底部tab数目
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
		
		findViews();
		
		
		// Build.VERSION.SDK is the platform level as a string, so it is compared as text with "7"
		// here and parsed to an int further down.
		String ver = android.os.Build.VERSION.SDK;
		
		// Level 7 drops the fourth live tab. There, index 3 maps to the 'more' page, so initRes1,
		// setListeners1 and switchActivity1 have to stay in step.
		if("7".equals(ver)){
			
			initRes1();
			// sum later becomes the grid's column count, so it must equal the array length chosen
			// here, for example 4 columns for the four entries of initRes1.
			sum=4;
			setListeners1();
		}else{
			sum=5;
			initRes();
			setListeners();	
		}
		
		// StrictMode exists only from level 9, hence the > 8 guard. The thread policy only logs
		// disk and network use on the main thread, while the VM policy kills the process when a
		// leaked SQLite object is found.
		if(Integer.parseInt(ver.trim())>8){
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
		}
		
		// Called last because the adapter and switchActivity(0) depend on the arrays and listeners
		// set above.
		setValues();
	}
	
	/** find ui view */
	private void findViews(){
		mViewFlipper = (ViewFlipper) findViewById(R.id.content);
		menuGridView = (GridView) findViewById(R.id.gridview);					
	}
	
	
	/** set ui view property */
	private void setValues(){
		menuGridView.setAdapter(new BottomMenuGridView(this));
		System.out.println("MainActiviyt:"+sum);
		
		menuGridView.setNumColumns(sum);
		
		// A transparent selector keeps the grid's own press highlight from covering the per-tab
		// backgrounds that the click listener sets.
		menuGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		menuGridView.setGravity(Gravity.CENTER); // 加这个属性menuGridView没有右边和左边的空白.
		menuGridView.setBackgroundResource(R.drawable.bg_bottom);
		menuGridView.setOnTouchListener(new View.OnTouchListener() {
			// 不接受移动消息.在底部菜单添加这个属性,可以让gridview 的子view无法处于选取状态，就是无法获得焦点.
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true only for ACTION_MOVE consumes drags so the grid never scrolls,
				// while down and up events still pass through and produce item clicks.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});		
		
		// Opens the first tab at start without highlighting its cell; position 0 maps to the same
		// activity in both switch methods.
		switchActivity(0);
	}
	
	/**
	 * 初始化资源文件.
	 */
	private void initRes() {
		// Five entries whose indexes match cases 0 to 4 of switchActivity.
		menuGridViewNames = new String[5];
		menuGridViewNames[0] = getString(R.string.tab_index);
		menuGridViewNames[1] = getString(R.string.tab_zixun);
		menuGridViewNames[2] = getString(R.string.tab_dianbo);
		menuGridViewNames[3] = getString(R.string.tab_zhibo);
		menuGridViewNames[4] = getString(R.string.tab_more);

		
		menuGridViewUnSelectedImgs = new int[5];
		menuGridViewUnSelectedImgs[0] = R.drawable.bottom_aa;
		menuGridViewUnSelectedImgs[1] = R.drawable.bottom_bb;
		menuGridViewUnSelectedImgs[2] = R.drawable.bottom_cc;
		menuGridViewUnSelectedImgs[3] = R.drawable.bottom_dd;
		menuGridViewUnSelectedImgs[4] = R.drawable.bottom_ee;
		
		

		menuGridViewSelectedImgs = new int[5];
		menuGridViewSelectedImgs[0] = R.drawable.bottom_aa_select;
		menuGridViewSelectedImgs[1] = R.drawable.bottom_bb_select;
		menuGridViewSelectedImgs[2] = R.drawable.bottom_cc_select;
		menuGridViewSelectedImgs[3] = R.drawable.bottom_dd_select;
		menuGridViewSelectedImgs[4] = R.drawable.bottom_ee_select;
		
	}
	
	
	/**
	 * only for android 2.1 版本的设备
	 */
	private void initRes1() {
		// Four entries: position 3 takes the fifth tab's name and icons, matching case 3 of
		// switchActivity1.
		menuGridViewNames = new String[4];
		menuGridViewNames[0] = getString(R.string.tab_index);
		menuGridViewNames[1] = getString(R.string.tab_zixun);
		menuGridViewNames[2] = getString(R.string.tab_dianbo);
		menuGridViewNames[3] = getString(R.string.tab_more);

		
		menuGridViewUnSelectedImgs = new int[4];
		menuGridViewUnSelectedImgs[0] = R.drawable.bottom_aa;
		menuGridViewUnSelectedImgs[1] = R.drawable.bottom_bb;
		menuGridViewUnSelectedImgs[2] = R.drawable.bottom_cc;
		menuGridViewUnSelectedImgs[3] = R.drawable.bottom_ee;
		
		

		menuGridViewSelectedImgs = new int[4];
		menuGridViewSelectedImgs[0] = R.drawable.bottom_aa_select;
		menuGridViewSelectedImgs[1] = R.drawable.bottom_bb_select;
		menuGridViewSelectedImgs[2] = R.drawable.bottom_cc_select;
		menuGridViewSelectedImgs[3] = R.drawable.bottom_ee_select;
		
	}
	
	private void setListeners() {
		menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				System.out.println("position="+position+"; id="+id);
				// clickPosition starts at 0, so a first tap on tab 0 counts as a repeat of the tab
				// opened in setValues.
				lastClickPosition = clickPosition;
				clickPosition = position;
				// On a repeat tap of the current tab, switchActivity runs here as well as at the
				// end, so that tab's activity is requested twice.
				if (lastClickPosition == clickPosition) {

					switchActivity(position);

				}

				// getChildAt indexes the visible children. That index equals the adapter position
				// only while every tab cell is on screen, as in this single non-scrolling row.
				RelativeLayout selectedTab = (RelativeLayout) menuGridView
						.getChildAt(position);
				selectedTab.setBackgroundResource(R.drawable.bg_bottom);
				selectedTab.getChildAt(0).setBackgroundResource(
						menuGridViewSelectedImgs[position]);
				// Every other cell loses its background and goes back to its unselected icon, so
				// one tab looks selected after a tap.
				for (int i = 0; i < menuGridViewNames.length; i++) {
					if (i != position) {
						RelativeLayout otherTab = (RelativeLayout) menuGridView
								.getChildAt(i);
						otherTab.setBackgroundDrawable(null);
						otherTab.getChildAt(0).setBackgroundResource(
								menuGridViewUnSelectedImgs[i]);

					}
				}
				switchActivity(position);
			}
		});
	}
	
	
	/**
	 * only for android 2.1 版本的设备
	 */
	private void setListeners1() {
		System.out.println("setListeners1 -->  -->");
		// Same flow as setListeners, but it routes to switchActivity1, whose positions follow the
		// four-tab layout.
		menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				System.out.println("position="+position+"; id="+id);
				lastClickPosition = clickPosition;
				clickPosition = position;
				if (lastClickPosition == clickPosition) {

					switchActivity1(position);

				}

				RelativeLayout selectedTab = (RelativeLayout) menuGridView
						.getChildAt(position);
				selectedTab.setBackgroundResource(R.drawable.bg_bottom);
				selectedTab.getChildAt(0).setBackgroundResource(
						menuGridViewSelectedImgs[position]);
				for (int i = 0; i < menuGridViewNames.length; i++) {
					if (i != position) {
						RelativeLayout otherTab = (RelativeLayout) menuGridView
								.getChildAt(i);
						otherTab.setBackgroundDrawable(null);
						otherTab.getChildAt(0).setBackgroundResource(
								menuGridViewUnSelectedImgs[i]);

					}
				}
				switchActivity1(position);
			}
		});
	}
	
	/** gridview 上点击效果*/
	private class BottomMenuGridView extends BaseAdapter {
		/**
		 * Inflater taken from the activity context, used to build each tab cell from item_tab.
		 */
		private LayoutInflater mInflater;

		public BottomMenuGridView(Context ctx) {
			this.mInflater = LayoutInflater.from(ctx);
		}

		public int getCount() {
			// The cell count follows the icon array length, so whether there are 4 or 5 tabs is
			// decided only by which initRes ran.
			return menuGridViewUnSelectedImgs.length;
		}

		public Object getItem(int position) {
			// No item objects are needed, because cells are built straight from the arrays by
			// position.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MenuViewHolder viewHolder;
			// Recycled cells keep their holder in the tag, so findViewById runs only when a cell
			// is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_tab, null); // 制定特定xml为一个view.
				viewHolder = new MenuViewHolder();
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.image_item);
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.text_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MenuViewHolder) convertView.getTag();
			}

			// Every cell is drawn unselected. The selected look comes only from the click
			// listener, so a cell that gets re-created loses it.
			viewHolder.imageView
					.setBackgroundResource(menuGridViewUnSelectedImgs[position]);
			viewHolder.textView.setText(menuGridViewNames[position]);
			return convertView;
		}
	}
	
	 /**
	  * Caches a cell's icon and label views so getView can rebind them without searching the
	  * layout again.
	  */
	 private final class MenuViewHolder {
			public ImageView imageView;
			public TextView textView;
		}
	    /**
	     * 转换当前activity显示的webView内容
	     * @param position
	     */
	    private void switchActivity(int position) {
			Intent intent = null;
			// Each case pairs a child activity class with a fixed id string. The id is the key
			// that toActivity hands to the local activity manager, so two tabs must not share an
			// id.
			switch (position) {
			case 0:
				intent = new Intent(this,Main_AActivity.class);
				activityId = "INDEX_ACTIVITY";
				break;
			case 1:
				intent = new Intent(this, Main_BActivity.class);
				activityId = "TYPE_ACTIVITY";
				break;
			case 2:
				intent = new Intent(this, Main_CActivity.class);
				activityId = "RANK_ACTIVITY";
				break;
			case 3:
				intent = new Intent(this, Main_DActivity.class);
				activityId = "LOCAL_MANAGER_ACTIVITY";
				break;			
			case 4:
				intent = new Intent(this, Main_EActivity.class);
				activityId = "MORE_ACTIVITY";
				break;	
			default:
				break;
			}
			if (activityId != null) {
				toActivity(activityId, intent);
			}
		}
	    
	    
	    /**
	     *  only for android 2.1 版本的设备  转换当前activity显示的webView内容
	     * @param position
	     */
	    private void switchActivity1(int position) {
			Intent intent = null;
			System.out.println("switchActivity1 <-- <-- index:"+position);
			// Position 3 opens Main_EActivity here, because the four-tab layout has no
			// Main_DActivity tab.
			switch (position) {
			case 0:
				intent = new Intent(this,Main_AActivity.class);
				activityId = "INDEX_ACTIVITY";
				break;
			case 1:
				intent = new Intent(this, Main_BActivity.class);
				activityId = "TYPE_ACTIVITY";
				break;
			case 2:
				intent = new Intent(this, Main_CActivity.class);
				activityId = "RANK_ACTIVITY";
				break;
			case 3:
				intent = new Intent(this, Main_EActivity.class);
				activityId = "MORE_ACTIVITY";
				break;			
			default:
				break;
			}
			if (activityId != null) {
				toActivity(activityId, intent);
			}
		}
	    
	   
	    
		/**
	     * 转换页面
	     * @param tag 别名
	     * @param intent 意图
	     */

	    public void toActivity(String tag, Intent intent) {
	        // With FLAG_ACTIVITY_CLEAR_TOP, the local activity manager reuses the activity already
	        // running under this tag instead of stacking a new one.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The started activity's decor view is its whole window content, which is what gets
			// embedded in this activity's layout.
			View view = getLocalActivityManager().startActivity(tag, intent).getDecorView();
			// Clearing first keeps the flipper at one child, so showNext simply shows the view
			// just added.
			mViewFlipper.removeAllViews();
			mViewFlipper.addView(view);
			mViewFlipper.showNext();	
			System.out.println("开始 变换webView的内容"+ tag);
	    }
	    
	    /** Called when a key was pressed. */
		public boolean onKeyDown(int keyCoder, KeyEvent event) {
			// Returning false for the volume keys leaves them to default handling.
			if (keyCoder == KeyEvent.KEYCODE_VOLUME_DOWN||keyCoder == KeyEvent.KEYCODE_VOLUME_UP) {
				return false;
			}else if (keyCoder == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	
				// Only the first event of a held Back key opens the exit prompt. Confirming ends
				// the whole process with System.exit(0); cancelling just closes the dialog.
				new AlertDialog.Builder(this).setIcon(R.drawable.dlicon_57)
				.setTitle("提示")
				.setMessage("是否退出示例应用?")
	
				.setNeutralButton("确认", new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				})
				.setNegativeButton("取消", null).create().show();
			} 
			// Every branch returns false, so this method never marks a key as handled.
			return false;
		}
}
