/*
 * Gives singleton access to a SQLite table named streamDBHelper, which records for each URL how
 * much of a download is complete and its total length. Callers call openDateBase before the data
 * methods, because those use the shared db field, and balance each open with closeDatabase. A
 * shared counter opens the writable database on the first open and closes it when the count
 * returns to zero. Each data method skips its work when the database is closed and swallows SQL
 * exceptions.
 */
package io.dcloud.appstream.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class StreamDao {
	private final String TAG = "StreamDao";
	/**
	 * Counts the nested opens that are not yet closed; it is guarded by the synchronized open and
	 * close methods.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
	private SQLiteDatabase db;
	private static StreamDao mDao;
	private StreamDBHelper mOpenHelper;
	public static final String STREAM_DB_SQL_INSTER = "insert into streamDBHelper ( ";

	private StreamDao(Context mContext) {
		super();
		if (mOpenHelper == null)
			mOpenHelper = new StreamDBHelper(mContext);
	}

	/**
	 * Only the context of the first call builds the helper; contexts passed in later are ignored.
	 */
	public static synchronized StreamDao getInstance(Context mContext) {
		if (mDao == null) {
			mDao = new StreamDao(mContext);
		}
		return mDao;
	}

	public synchronized SQLiteDatabase openDateBase() {
		// Only the first of nested opens fetches the database. For example, open, open, close
		// leaves the count at 1 and the connection open.
		if (mOpenCounter.incrementAndGet() == 1) {
			db = mOpenHelper.getWritableDatabase();
		}
		return db;
	}

	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			db.close();
		}
	}
	/**
	 * Runs "insert into streamDBHelper ( url,complete_size,length) values (?,?,?)" with bound
	 * arguments, passing both sizes as strings. Returns false only when execSQL throws, and true
	 * when the database is closed because nothing is attempted.
	 */
	public boolean insert(StreamDownloadModel model) {
		boolean result = true;
		if (db.isOpen()) {
			StringBuilder insertSql = new StringBuilder();
			insertSql.append(STREAM_DB_SQL_INSTER );
			insertSql.append("url,complete_size,length) values (");

			insertSql.append("?,?,?");
			insertSql.append(")");

			try {
				db.execSQL(insertSql.toString(), new Object[]{model.getUrl(),
						String.valueOf(model.getCompleteSize()),
						String.valueOf(model.getLength())});
			} catch (Exception e) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns a model built from the last matching row, or null when there is no match or an error
	 * occurs.
	 */
	public StreamDownloadModel isExist(String url) {
		StreamDownloadModel model = null;
		if (db.isOpen()) {
			Cursor c = null;
			try {
				c = db.query("streamDBHelper", new String[]{"url",
								"complete_size",
								"length"}, "url=?",
						new String[]{url}, null, null, null);
				while (c.moveToNext()) {
					String path = c.getString(c.getColumnIndex("url"));
					int completeSize = c.getInt(c.getColumnIndex("complete_size"));
					int length = c.getInt(c.getColumnIndex("length"));
					model = new StreamDownloadModel(path, completeSize, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(c != null){
				c.close();
			}

		}
		return model;
	}

	/**
	 * Runs the same lookup as isExist and gives the same result: the last matching row, or null.
	 */
	public StreamDownloadModel query(String url) {
		StreamDownloadModel model = null;
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.query("streamDBHelper",
						new String[]{"url",
								"complete_size",
								"length"}, "url=?",
						new String[]{url}, null, null, null);
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex("url"));
					int completeSize = cursor.getInt(cursor.getColumnIndex("complete_size"));

					int length = cursor.getInt(cursor.getColumnIndex("length"));

					model = new StreamDownloadModel(path, completeSize, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}

		}
		return model;
	}

	/**
	 * Sets complete_size on every row with this url; when no row matches, nothing changes.
	 */
	public void update(String url,int completedSize) {
		if (db.isOpen()) {
			try {
				ContentValues values = new ContentValues();
				values.put("complete_size", completedSize);
				db.update("streamDBHelper", values, " url = ? ",
						new String[]{ url});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Removes every row whose url equals the model's url.
	 */
	public void delete(StreamDownloadModel model) {
		if (db.isOpen()) {
			try {
				db.delete("streamDBHelper", "url = ?", new String[]{model.getUrl()});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
