/*
 * A serializable draft record passed between screens as the "bean" intent extra. It holds plain
 * string fields plus a list of image and video paths. All setters simply replace the field, and
 * getList hands out the stored list itself.
 */
package com.garvavia.dltv.been;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一条稿件：标题、栏目、作者、正文及其图片视频路径（作为 "bean" 在界面之间传递）
 */
public class RSSBean implements Serializable {
	/**
	 * A fixed stream id keeps serialized drafts matched to this class while its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String title;
	private String type;
	private String author;
	private String content;
	private String datetime;
	private String action;
	private String mode;
	private String dataXmlPath;// 稿件 xml 路径
	/**
	 * Null until setList is called, and CameraTranscribeTest adds to it through getList, so a
	 * draft needs a list set before recording.
	 */
	private ArrayList<String> list;// 图片、视频路径

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getDataXmlPath() {
		return dataXmlPath;
	}

	public void setDataXmlPath(String dataXmlPath) {
		this.dataXmlPath = dataXmlPath;
	}

	/**
	 * Returns the stored list, so adding through it changes this bean.
	 */
	public ArrayList<String> getList() {
		return list;
	}

	public void setList(ArrayList<String> list) {
		this.list = list;
	}
}
