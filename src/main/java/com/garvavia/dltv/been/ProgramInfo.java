/*
 * Mutable name-and-id holder for a section. Both fields start null, and toString returns null
 * until setpName runs.
 */
package com.garvavia.dltv.been;

/**
 * 栏目信息：名称与编号（来自服务器的栏目列表 programList.xml）
 */
public class ProgramInfo {
	private String pName;
	private String pId;

	public String getpName() {
		return pName;
	}

	public void setpName(String pName) {
		this.pName = pName;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	// 上报界面的栏目下拉框显示 toString()，即栏目名称
	@Override
	public String toString() {
		return pName;
	}
}
