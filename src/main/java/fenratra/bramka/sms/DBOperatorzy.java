/*
 * Keeps one operator name per phone number in operatorzy.db; numer is the primary key, so set
 * replaces an earlier entry and get reads it back under the same normalised key.
 */
package fenratra.bramka.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The operator (network) of each number, as the user or an operator's service SMS set it.
 */
public class DBOperatorzy extends DBBase {

	public DBOperatorzy(Context context) {
		super(context, "operatorzy.db", "CREATE TABLE operatorzy (numer TEXT PRIMARY KEY, operator TEXT)");
	}

	/**
	 * Numbers are kept by their last 9 digits.
	 */
	private static String klucz(String number) {
		// Drops everything but digits, then keeps the last 9: "+48 600-100-200" gives
		// "48600100200" and then "600100200"; shorter input stays as it is.
		String n = number.replaceAll("[^0-9]", "");
		return n.length() > 9 ? n.substring(n.length() - 9) : n;
	}

	public void set(String number, String operator) {
		ContentValues values = new ContentValues();
		values.put("numer", klucz(number));
		values.put("operator", operator);
		getWritableDatabase().insertWithOnConflict("operatorzy", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The operator's name, or "" when none is kept.
	 */
	public String get(String number) {
		Cursor c = getWritableDatabase().query("operatorzy", new String[] { "operator" }, "numer = ?",
				new String[] { klucz(number) }, null, null, null);
		String ret = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return ret;
	}
}
