/*
 * Binds a list of TaskInfo upload tasks to rows showing a title, a progress bar and a status text.
 * getView inflates filemanager_item only when no recycled row is offered, and caches its three
 * child views in a ViewHolder stored as the row's tag so later calls reuse them. getCount, getItem
 * and getView all read whichever list the adapter currently holds, so setList changes what every
 * later call sees.
 */
package com.garvavia.dltv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvavia.activity.R;
import com.garvavia.dltv.been.TaskInfo;

import java.util.List;

public class FileUpAdapter extends BaseAdapter {

	private List<TaskInfo> list = null;
	private LayoutInflater inflater = null;

	public FileUpAdapter(Context context, List<TaskInfo> list) {
		this.list = list;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	 * Each call rebinds every field of the row from the task at position, because a recycled row
	 * still carries the values of the task it showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.filemanager_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.titleTv);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
			holder.state = (TextView) convertView.findViewById(R.id.stateTv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 初始化
		TaskInfo taskInfo = list.get(position);
		holder.title.setText(taskInfo.getTask_title());

		// task_length and task_upsize are decimal strings. An empty or missing length sets the
		// maximum to 0, so a recycled row does not keep another task's.
		String length = taskInfo.getTask_length();
		holder.progressBar.setMax(length == null || "".equals(length) ? 0 : Integer.parseInt(length));
		// task_upsize is read against the maximum set just above; for example, "2048" uploaded of
		// a length of "4096" fills half the bar.
		holder.progressBar.setProgress(Integer.parseInt(taskInfo.getTask_upsize()));
		// -1：创建时 ，1：文件上传中，2：文件上传暂停，3：文件上传完成，4：文件上传失败
		if (taskInfo.getTask_statu() == -1) {
			holder.state.setText("正在创建...");
		}
		if (taskInfo.getTask_statu() == 1) {
			holder.state.setText("正在上传...");
		}
		if (taskInfo.getTask_statu() == 2) {
			holder.state.setText("暂停");
		}
		if (taskInfo.getTask_statu() == 3) {
			holder.state.setText("上传完成");
		}
		if (taskInfo.getTask_statu() == 4) {
			holder.state.setText("上传失败，请重新上传");
		}

		return convertView;
	}

	/**
	 * Holds the three child views so findViewById runs only once per inflated row, not on every
	 * bind.
	 */
	public class ViewHolder {
		private TextView title;
		private ProgressBar progressBar;
		private TextView state;
		
	}

	public List<TaskInfo> getList() {
		return list;
	}

	/**
	 * Only the reference is replaced. The new list is read the next time getCount or getView is
	 * called.
	 */
	public void setList(List<TaskInfo> list) {
		this.list = list;
	}
}
