/*
 * Binds FileState download entries to main_eone_item rows, each with a title, a progress bar and
 * the completed and total sizes in megabytes. Rows are recycled through a ViewHolder kept in each
 * view's tag, so the child lookups run once per inflated row. getView also writes back into the
 * list: an entry in state 1 whose completed size equals its file size is switched to state 0 in
 * place. setList swaps the backing list that getCount, getItem and getView read.
 */
package com.garvavia.dltv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvavia.activity.R;
import com.garvavia.dltv.been.FileState;
import com.garvavia.dltv.util.DBUtil;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 本类是下载界面的列表适配器
 * 
 * */

public class ManagerDownloadAdapter extends BaseAdapter {

	private List<FileState> list = null;

	private LayoutInflater inflater = null;
	private DBUtil dbUtil = null;
	private Context context;

	public ManagerDownloadAdapter(Context context, List<FileState> list, DBUtil dbUtil) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.dbUtil = dbUtil;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);

	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only entries in state 0 or 1 have their fields bound. Both states set the same title, bar
	 * and size texts, and state 1 may then move to state 0.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.main_eone_item, null);
			holder = new ViewHolder();
			holder.stateImageView = (ImageView) convertView.findViewById(R.id.icoimage);
			// The background is set only at inflation and no later bind changes it, so every row
			// shows this icon.
			holder.stateImageView.setBackgroundResource(R.drawable.downloadbut);// 初始化为下载图标
			holder.titleTextViewView = (TextView) convertView.findViewById(R.id.downName);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.downloadBar);
			holder.scaleTextView = (TextView) convertView.findViewById(R.id.scalesize);
			holder.totleTextView = (TextView) convertView.findViewById(R.id.totalsize);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 初始化FileState
		FileState fileState = list.get(position);

		String name = fileState.getTitle();
		int completeSize = fileState.getCompleteSize();
		int fileSize = fileState.getFileSize();

		// Sizes are bytes shown as megabytes with two decimals: 1572864 gives "1.50" and 524288
		// gives "0.50".
		DecimalFormat df = new DecimalFormat("0.00");
		// The megabyte strings are computed for every entry, but they are shown only for states 0
		// and 1.
		String sca = df.format(completeSize / 1024.0 / 1024.0);
		String tot = df.format(fileSize / 1024.0 / 1024.0);

		if (fileState.getState() == 0) {
			holder.titleTextViewView.setText(name);
			// The bar counts raw bytes, so its fill is completeSize divided by fileSize; for
			// example, 524288 of 1048576 shows half.
			holder.progressBar.setMax(fileSize);
			holder.progressBar.setProgress(completeSize);
			holder.scaleTextView.setText(sca);
			holder.totleTextView.setText(tot);
		}

		if (fileState.getState() == 1) {

			holder.titleTextViewView.setText(name);
			holder.progressBar.setMax(fileSize);
			holder.progressBar.setProgress(completeSize);
			holder.scaleTextView.setText(sca);
			holder.totleTextView.setText(tot);

			// A state-1 entry with, say, 1048576 of 1048576 bytes becomes state 0. Because both
			// states draw the same way, the switch shows only to code that reads getState.
			if (fileState.getCompleteSize() == fileState.getFileSize()) {
				fileState.setState(0);
				list.set(position, fileState);
			}
		}

		return convertView;
	}

	public List<FileState> getList() {
		return list;
	}

	public void setList(List<FileState> list) {
		this.list = list;
	}

	/**
	 * Cached child views of one row, filled once when the row is inflated.
	 */
	class ViewHolder {
		public ProgressBar progressBar;
		public TextView titleTextViewView;
		public TextView scaleTextView;
		public TextView totleTextView;
		public ImageView stateImageView;
	}
}
