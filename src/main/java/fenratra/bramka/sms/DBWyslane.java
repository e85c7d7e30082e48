/*
 * Stores messages in wyslane.db and returns them as SMSItem lists for the chat and the
 * conversation list. Every query goes through the db field, so open() must have run on this
 * instance first. A number matches stored rows by their end, so "600100200" also finds
 * "+48600100200".
 */
package fenratra.bramka.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The local outbox: messages kept by the app itself on KitKat when it is not the default SMS app.
 * dataczas2 is the time in milliseconds; rows come sorted by it.
 */
public class DBWyslane extends DBBase {

	public DBWyslane(Context context) {
		super(context, "wyslane.db", "CREATE TABLE wyslane (_id INTEGER PRIMARY KEY AUTOINCREMENT, numer TEXT, tresc TEXT, dataczas TEXT, dataczas2 INTEGER)");
	}

	public void add(String number, String orgbody, String dataczas, long dataczas2) {
		ContentValues values = new ContentValues();
		values.put("numer", number);
		values.put("tresc", orgbody);
		values.put("dataczas", dataczas);
		values.put("dataczas2", dataczas2);
		db.insert("wyslane", null, values);
	}

	/**
	 * The messages to the number (matched by its end), oldest first.
	 */
	public ArrayList<SMSItem> getSmsHistoryNumber(String number) {
		return items(db.query("wyslane", null, "numer LIKE ?", new String[] { "%" + number }, null, null, "dataczas2"));
	}

	/**
	 * The newest message to each number, newest first when reverse is true.
	 */
	public ArrayList<SMSItem> getSmsHistoryThreads(boolean reverse) {
		// Keeps each number's rows whose dataczas2 equals that number's newest; GROUP BY numer
		// then leaves a single row per number when two share that time.
		return items(db.rawQuery("SELECT * FROM wyslane w WHERE dataczas2 = (SELECT max(dataczas2) FROM wyslane x WHERE x.numer = w.numer) GROUP BY numer ORDER BY dataczas2"
				+ (reverse ? " DESC" : ""), null));
	}

	/**
	 * The newest message of the number's thread.
	 */
	public ArrayList<SMSItem> getSmsHistoryThreadsNumber(String number, boolean reverse) {
		return items(db.query("wyslane", null, "numer LIKE ?", new String[] { "%" + number }, null, null,
				"dataczas2 DESC", "1"));
	}

	public void truncateNumber(String number) {
		// Deletes with the same end match, so every stored form of the number goes.
		db.delete("wyslane", "numer LIKE ?", new String[] { "%" + number });
	}

	public int count() {
		// queryNumEntries returns a long, narrowed here to int.
		return (int) android.database.DatabaseUtils.queryNumEntries(db, "wyslane");
	}

	private ArrayList<SMSItem> items(Cursor c) {
		ArrayList<SMSItem> items = new ArrayList<SMSItem>();
		while (c.moveToNext()) {
			SMSItem sms = new SMSItem(c.getString(c.getColumnIndex("numer")), c.getString(c.getColumnIndex("tresc")),
					c.getString(c.getColumnIndex("dataczas")));
			// Every row gets typ "2", read "1" and empty smsid and threadid, the same for all
			// messages of this outbox; dataczas2 becomes its decimal text.
			sms.setDataczas2("" + c.getLong(c.getColumnIndex("dataczas2")));
			sms.setTyp("2");
			sms.setRead("1");
			sms.setSmsid("");
			sms.setThreadid("");
			items.add(sms);
		}
		c.close();
		return items;
	}
}
