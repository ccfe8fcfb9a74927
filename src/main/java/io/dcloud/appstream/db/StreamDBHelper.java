/*
 * SQLite helper for stream_download.db: creates the streamDBHelper table with url, complete_size
 * and length per row.
 */
package io.dcloud.appstream.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载进度数据库：表 streamDBHelper，每个下载 url 一行（已下载字节数、总长度）
 */
public class StreamDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "stream_download.db";
	private static final int DB_VERSION = 1;

	public StreamDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists streamDBHelper (_id integer primary key autoincrement, url text, complete_size integer, length integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table and every saved progress row, then recreates it empty.
		db.execSQL("drop table if exists streamDBHelper");
		onCreate(db);
	}
}
