/*
 * A mutable holder for one upload task: its title and name, the local XML path, the archive path,
 * sizes kept as decimal strings, numeric status codes and widget references a screen can attach.
 * FileUpAdapter reads task_title, task_length, task_upsize and task_statu to draw a row.
 * MainService fills task_path, task_length and length during an upload, reads taskStatus to detect
 * a pause, and sets taskstop. Every setter simply overwrites its field with the value given, with
 * no check or conversion.
 */
package com.garvavia.dltv.been;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TaskInfo {
	private int startClick = 0;
	private int taskStatus = 0;// 此状态为点击暂停后的状态回调值
	private int taskstop = 0;// 该状态用来判断任务是否是上传进行状态
	private String task_title;
	private String dataXmlPath;// 保存至本地的xml文件路径
	private String dataNum;
	/**
	 * MainService names the archive after this field: with the XML at /a/b/x.xml and a name of
	 * "t", the archive is /a/b/t.zip.
	 */
	private String task_name;
	/**
	 * MainService sets this to the archive's path once the archive exists.
	 */
	private String task_path;
	/**
	 * MainService sets this to the archive's byte count as a decimal string. FileUpAdapter uses it
	 * as the bar maximum, and the upload compares the bytes sent against it to decide whether the
	 * file was finished.
	 */
	private String task_length;
	/**
	 * FileUpAdapter parses this with Integer.parseInt and no empty check, so it must hold digits before
	 * a row is drawn.
	 */
	private String task_upsize;
	/**
	 * Bytes counted so far, including the resume offset the server returned: an offset of 2048
	 * plus one 1024-byte block gives 3072.
	 */
	private int length;
	/**
	 * FileUpAdapter maps the values -1, 1, 2, 3 and 4 to the status texts of a row.
	 */
	private int task_statu;
	private boolean task_isok;
	/**
	 * These widget fields only store the references handed in through the setters below. Nothing
	 * in this class creates them or reads from them.
	 */
	private ProgressBar progressBar;
	private LinearLayout layout;
	private LinearLayout myLayout;
	private LinearLayout imgLayout;
	private TextView textView;
	private Button button_start;
	private Button button_stop;
	private Button button_pre;

	

	public int getTaskstop() {
		return taskstop;
	}

	/**
	 * MainService sets this to 1 when its send loop stops for a pause, and back to 0 once the
	 * server confirms the reply.
	 */
	public void setTaskstop(int taskstop) {
		this.taskstop = taskstop;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	/**
	 * MainService's upload loop checks this after reading each block from the file. A value of 1
	 * stops the loop before that block is written.
	 */
	public void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public Button getButton_pre() {
		return button_pre;
	}

	public void setButton_pre(Button button_pre) {
		this.button_pre = button_pre;
	}

	public int getStartClick() {
		return startClick;
	}

	public void setStartClick(int startClick) {
		this.startClick = startClick;
	}

	
	public String getTask_title() {
		return task_title;
	}

	public void setTask_title(String task_title) {
		this.task_title = task_title;
	}

	public String getDataXmlPath() {
		return dataXmlPath;
	}

	public void setDataXmlPath(String dataXmlPath) {
		this.dataXmlPath = dataXmlPath;
	}

	public String getDataNum() {
		return dataNum;
	}

	public void setDataNum(String dataNum) {
		this.dataNum = dataNum;
	}

	public LinearLayout getLayout() {
		return layout;
	}

	public void setLayout(LinearLayout layout) {
		this.layout = layout;
	}

	public LinearLayout getMyLayout() {
		return myLayout;
	}

	public void setMyLayout(LinearLayout myLayout) {
		this.myLayout = myLayout;
	}

	public LinearLayout getImgLayout() {
		return imgLayout;
	}

	public void setImgLayout(LinearLayout imgLayout) {
		this.imgLayout = imgLayout;
	}

	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public String getTask_name() {
		return task_name;
	}

	public void setTask_name(String task_name) {
		this.task_name = task_name;
	}

	public String getTask_path() {
		return task_path;
	}

	public void setTask_path(String task_path) {
		this.task_path = task_path;
	}

	public String getTask_length() {
		return task_length;
	}

	public void setTask_length(String task_length) {
		this.task_length = task_length;
	}

	public String getTask_upsize() {
		return task_upsize;
	}

	public void setTask_upsize(String task_upsize) {
		this.task_upsize = task_upsize;
	}

	public boolean isTask_isok() {
		return task_isok;
	}

	public void setTask_isok(boolean task_isok) {
		this.task_isok = task_isok;
	}

	public int getTask_statu() {
		return task_statu;
	}

	public void setTask_statu(int task_statu) {
		this.task_statu = task_statu;
	}

	public Button getButton_start() {
		return button_start;
	}

	public void setButton_start(Button button_start) {
		this.button_start = button_start;
	}

	public Button getButton_stop() {
		return button_stop;
	}

	public void setButton_stop(Button button_stop) {
		this.button_stop = button_stop;
	}

}
