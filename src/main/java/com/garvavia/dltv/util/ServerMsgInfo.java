/*
 * Holds four string fields, Success, FileID, Breakpoints and message, with plain getters and
 * setters and a toString that prints them all; every field is null until set.
 */
package com.garvavia.dltv.util;

public class ServerMsgInfo {
	private String Success;
	private String FileID;
	private String Breakpoints;
	private String message;
	public String getSuccess() {
		return Success;
	}
	public void setSuccess(String success) {
		Success = success;
	}
	public String getFileID() {
		return FileID;
	}
	public void setFileID(String fileID) {
		FileID = fileID;
	}
	public String getBreakpoints() {
		return Breakpoints;
	}
	public void setBreakpoints(String breakpoints) {
		Breakpoints = breakpoints;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	@Override
	public String toString() {
		// Null fields print as the text null.
		return "ServerMsgInfo [Success=" + Success + ", FileID=" + FileID
				+ ", Breakpoints=" + Breakpoints + ", message=" + message + "]";
	}
	
}
