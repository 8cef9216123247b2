/*
 * Turns a string's UTF-8 bytes into a 32-character lowercase hex MD5.
 */
package com.garvavia.dltv.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 计算字符串的 MD5 摘要
 */
public class Md5 {
	/** 返回 s（UTF-8）的 MD5，32 位小写十六进制 */
	public String getMD5ofStr(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff maps a signed byte into 0..255, so -1 prints as "ff" rather than
				// "ffffffff". %02x pads 10 to "0a", keeping two characters per byte.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
