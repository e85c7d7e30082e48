/*
 * Wraps SQLiteOpenHelper for the app's stores: each subclass passes its file name and its CREATE
 * statement, which runs once when the file is first made. open() keeps the writable handle in db
 * for subclasses that use that field instead of getWritableDatabase().
 */
package fenratra.bramka.sms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One of the app's own SQLite stores: a file with one table. The app closes it on pause; a store that
 * a message may reach then reads through getWritableDatabase(), which opens it again.
 */
public class DBBase extends SQLiteOpenHelper {
	protected SQLiteDatabase db;
	private final String createTable;

	public DBBase(Context context, String name, String createTable) {
		super(context, name, null, 1);
		this.createTable = createTable;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public DBBase open() {
		db = getWritableDatabase();
		return this;
	}
}
