/*
 * Reads /proc/cpuinfo and returns, as the single element of an array, the text after the first
 * "Processor" or "model name" key. isHave then does a substring test on such arrays.
 */
package com.garvavia.dltv.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 判断本机 CPU 是否支持某种播放器
 */
public class ISSustain {
	static String cpuInfoFile = "/proc/cpuinfo";

	/**
	 * 读取 CPU 信息，元素 0 为处理器描述（如 "ARMv7 Processor rev 0 (v7l)"），读不到时为空串
	 */
	public static String[] getCpuInfo() {
		String[] cpuInfo = { "" };
		try {
			BufferedReader reader = new BufferedReader(new FileReader(cpuInfoFile));
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				// Lines without a colon get an empty key and are skipped. For "model name\t: X"
				// the key is "model name" and the stored value is "X".
				String key = colon < 0 ? "" : line.substring(0, colon).trim();
				if (key.equals("Processor") || key.equals("model name")) {
					cpuInfo[0] = line.substring(colon + 1).trim();
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cpuInfo;
	}

	/** info 中是否有元素包含 s */
	public static boolean isHave(String[] info, String s) {
		for (String item : info) {
			// Null elements are skipped. An empty s matches any non-null element, because
			// contains("") is true.
			if (item != null && item.contains(s)) {
				return true;
			}
		}
		return false;
	}
}
