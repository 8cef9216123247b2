/*
 * Keeps the download list in the SQLite table filestate, one row per task, through an inline
 * SQLiteOpenHelper at version 1. Each method opens the database, runs its statements and closes
 * it, so no connection is held between calls. Updates and deletes match rows by url, isHasFile
 * matches by title, and getFileState returns rows in insertion order by _id.
 */
package com.garvavia.dltv.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvavia.dltv.been.FileState;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载列表的数据库操作：每个下载任务一行（FileState）
 */
public class DBUtil {
	private SQLiteOpenHelper helper;

	public DBUtil(Context context) {
		helper = new SQLiteOpenHelper(context, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The columns mirror FileState's fields. _id only fixes the row order.
				db.execSQL("create table filestate(_id integer primary key autoincrement, title text, url text,"
						+ " completeSize integer, fileSize integer, state integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** 全部下载任务 */
	public List<FileState> getFileState() {
		List<FileState> list = new ArrayList<FileState>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// The column order matches the FileState constructor's arguments, read by index below.
		Cursor cursor = db.rawQuery("select title, url, completeSize, fileSize, state from filestate order by _id", null);
		while (cursor.moveToNext()) {
			list.add(new FileState(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
					cursor.getInt(3), cursor.getInt(4)));
		}
		cursor.close();
		db.close();
		return list;
	}

	public void insertFileState(FileState fileState, Context context) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Values are bound to the placeholders, so titles with quotes need no escaping.
		db.execSQL("insert into filestate(title, url, completeSize, fileSize, state) values (?, ?, ?, ?, ?)",
				new Object[] { fileState.getTitle(), fileState.getUrl(), fileState.getCompleteSize(),
						fileState.getFileSize(), fileState.getState() });
		db.close();
	}

	/** 列表中没有该标题时为 true */
	public boolean isHasFile(String title) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select _id from filestate where title = ?", new String[] { title });
		// moveToFirst is true when any row has the title, and the method returns the opposite. A
		// title already in the list gives false, a new one gives true.
		boolean has = cursor.moveToFirst();
		cursor.close();
		db.close();
		return !has;
	}

	/** 下载完成 */
	public void updateFileState(String url) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// completeSize is copied from the row's own fileSize, so the caller only needs the url.
		db.execSQL("update filestate set completeSize = fileSize, state = 0 where url = ?", new Object[] { url });
		db.close();
	}

	/** 保存每项的下载进度 */
	public void updateFileDownState(List<FileState> list) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (FileState fileState : list) {
			// Each item updates every row with its url. A url with no row changes nothing.
			db.execSQL("update filestate set completeSize = ?, state = ? where url = ?",
					new Object[] { fileState.getCompleteSize(), fileState.getState(), fileState.getUrl() });
		}
		db.close();
	}

	public void downDelete(String url) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from filestate where url = ?", new Object[] { url });
		db.close();
	}
}
