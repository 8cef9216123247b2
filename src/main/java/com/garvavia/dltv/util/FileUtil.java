/*
 * File helpers: delFile1 forwards to the reporter screen's static method, and packageFile writes
 * the listed files into one flat zip. The zip is named after name and placed in dir.
 */
package com.garvavia.dltv.util;

import com.garvavia.activity.Main_EReporterActicity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件操作：删除、打包
 */
public class FileUtil {

	/** 删除单个文件，同上报界面的 delFile1 */
	public static boolean delFile1(String filePath) {
		return Main_EReporterActicity.delFile1(filePath);
	}

	/**
	 * 把 files 中的每个文件按其文件名打进 dir/name.zip。
	 * 有文件不存在或打包出错时不留压缩包，返回的 File 不存在。
	 */
	public static File packageFile(String name, String dir, List<String> files) {
		File zip = new File(dir, name + ".zip");
		// try-with-resources closes the zip stream before the catch runs, so the delete below
		// works on a closed file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			byte[] buffer = new byte[8192];
			for (String path : files) {
				File file = new File(path);
				// A missing file throws FileNotFoundException here, which drops the whole archive.
				try (FileInputStream in = new FileInputStream(file)) {
					// Entries use only the file's name. Two paths ending in the same name make
					// putNextEntry throw a duplicate-entry ZipException, and the zip is deleted.
					out.putNextEntry(new ZipEntry(file.getName()));
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.closeEntry();
				}
			}
		} catch (IOException e) {
			System.out.println("打包文件出错：" + e.getMessage());
			zip.delete();
		}
		// Returned in every case, so callers must check exists() to tell success from failure.
		return zip;
	}
}
