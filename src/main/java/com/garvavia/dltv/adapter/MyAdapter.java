/*
 * Builds the rows of a menu list from two parallel arrays, a name and an icon for each position.
 * On devices whose Build.VERSION.SDK string is "7", the constructor shrinks both arrays to their
 * first and last entries. Position 1 then means "更多", so click handling has to agree with that
 * shortened order.
 */
package com.garvavia.dltv.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavia.activity.R;

/**
 * “更多”菜单的列表适配器：每行一个图标和名称，顺序与 Main_EActivity.onItemClick 一致。
 * Build.VERSION.SDK 为 "7" 的设备只有第一项和最后一项。
 */
public class MyAdapter extends BaseAdapter {
	private String[] names = { "本地媒资", "上报", "设置", "更多" };
	private int[] icons = { R.drawable.offline, R.drawable.reporter, R.drawable.setting, R.drawable.other };
	private LayoutInflater inflater;

	public MyAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		if ("7".equals(Build.VERSION.SDK)) {
			// The new arrays are built from the old ones before the fields are reassigned, so
			// names[3] and icons[3] still exist when they are read.
			names = new String[] { names[0], names[3] };
			icons = new int[] { icons[0], icons[3] };
		}
	}

	public int getCount() {
		return names.length;
	}

	public Object getItem(int position) {
		return names[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only a missing one is inflated. Icon and text are set on
		// every call so a reused row never shows another entry.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.main_e_item, null);
		}
		((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(icons[position]);
		((TextView) convertView.findViewById(R.id.textView1)).setText(names[position]);
		return convertView;
	}
}
