// Stand-in for the phone's SMS store (authority `sms`): Robolectric has none.
// A ContentProvider over one SQLite table that serves what the app asks.
package fenratra.bramka.sms.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProvider extends ContentProvider {

	/**
	 * Only these uri forms are served, while the platform's store also has boxes such as outbox,
	 * draft and queued; any other uri reaches the default cases and throws
	 * IllegalArgumentException.
	 */
	private static final int ALL = 1, INBOX = 2, SENT = 3, ID = 4, CONVERSATIONS = 5, THREAD = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, ALL);
		MATCHER.addURI("sms", "inbox", INBOX);
		MATCHER.addURI("sms", "sent", SENT);
		MATCHER.addURI("sms", "#", ID);
		MATCHER.addURI("sms", "conversations", CONVERSATIONS);
		MATCHER.addURI("sms", "conversations/#", THREAD);
	}

	// One row per thread; the bare columns come from the row holding max(date) (SQLite rule).
	private static final String CONVERSATIONS_TABLE = "(SELECT thread_id, count(_id) AS msg_count,"
			+ " address, body, max(date) AS date FROM sms GROUP BY thread_id)";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null database name gives an in-memory SQLite database, so messages last only as long
		// as this provider instance, unlike the phone's store, which keeps them on disk.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
						+ " address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Every uri gives null here, unlike the platform's SMS provider, which reports a MIME type for
	 * its uris.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initial) {
		ContentValues values = numbers(initial);
		switch (MATCHER.match(uri)) {
		case SENT:
			values.put("type", 2);
			values.put("read", 1);
			break;
		case INBOX:
			values.put("type", 1);
			if (!values.containsKey("read")) values.put("read", 0);
			break;
		case ALL:
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri: " + uri);
		}
		if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
		SQLiteDatabase db = helper.getWritableDatabase();
		// The platform takes thread ids from its own threads table, but this stub derives them
		// from the address tail; e.g. +261 34 12 345 67 and 0341234567 both end in 341234567 and
		// share a thread.
		if (!values.containsKey("thread_id")) values.put("thread_id", threadFor(db, values.getAsString("address")));
		long id = db.insert("sms", null, values);
		if (id < 0) return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = "sms";
		switch (MATCHER.match(uri)) {
		case ALL:
			break;
		case INBOX:
			selection = and("type = 1", selection);
			break;
		case SENT:
			selection = and("type = 2", selection);
			break;
		case ID:
			selection = and("_id = ?", selection);
			selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
			break;
		case CONVERSATIONS:
			// These rows carry the newest message's address, body and date rather than the snippet
			// column named by the platform's Sms.Conversations contract.
			table = CONVERSATIONS_TABLE;
			break;
		case THREAD:
			selection = and("thread_id = ?", selection);
			selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri: " + uri);
		}
		// as the phone's store: messages newest first unless the caller sorts them
		if (table.equals("sms") && TextUtils.isEmpty(sortOrder)) sortOrder = "date DESC";
		// sortOrder goes straight into ORDER BY, so "date desc limit 20" works.
		Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return change(uri, numbers(values), selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return change(uri, null, selection, selectionArgs);
	}

	/** Updates with values, or deletes without, the rows of content://sms, /<id> or /conversations/<thread_id>. */
	private int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		switch (MATCHER.match(uri)) {
		case ALL:
			break;
		case ID:
			selection = and("_id = ?", selection);
			selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
			break;
		case THREAD:
			selection = and("thread_id = ?", selection);
			selectionArgs = args(uri.getLastPathSegment(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri: " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = values == null ? db.delete("sms", selection, selectionArgs) : db.update("sms", values, selection, selectionArgs);
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/** Reads "box;address;minutesAgo;body" lines (UTF-8, # starts a comment) into content://sms/box. */
	public static void load(ContentResolver cr, File csv) {
		long now = System.currentTimeMillis();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(csv), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split(";", 4);
				if (f.length < 4) throw new IllegalArgumentException("Bad line in " + csv + ": " + line);
				String box = f[0].trim();
				long minutes = Long.parseLong(f[2].trim());
				ContentValues values = new ContentValues();
				values.put("address", f[1].trim());
				values.put("body", f[3]);
				values.put("date", now - minutes * 60000L);
				if ("inbox".equals(box)) values.put("read", minutes > 60 ? 1 : 0);
				cr.insert(Uri.parse("content://sms/" + box), values);
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + csv, e);
		}
	}

	private static String and(String clause, String selection) {
		return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
	}

	private static String[] args(String first, String[] rest) {
		int n = rest == null ? 0 : rest.length;
		String[] all = new String[n + 1];
		all[0] = first;
		if (n > 0) System.arraycopy(rest, 0, all, 1, n);
		return all;
	}

	// Copy of the values with booleans as 1/0 (the app does values.put("read", true)).
	private static ContentValues numbers(ContentValues in) {
		if (in == null) return new ContentValues();
		ContentValues out = new ContentValues(in);
		for (String key : in.keySet()) {
			Object v = in.get(key);
			if (v instanceof Boolean) out.put(key, ((Boolean) v) ? 1 : 0);
		}
		return out;
	}

	// Thread of a row whose address ends in the same 9 digits, else max(thread_id)+1.
	private static long threadFor(SQLiteDatabase db, String address) {
		String key = tail(address);
		Cursor c = db.query(true, "sms", new String[] { "thread_id", "address" }, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				if (key.equals(tail(c.getString(1)))) return c.getLong(0);
			}
		} finally {
			c.close();
		}
		return DatabaseUtils.longForQuery(db, "SELECT ifnull(max(thread_id), 0) + 1 FROM sms", null);
	}

	private static String tail(String address) {
		if (address == null) return "";
		String digits = address.replaceAll("[^0-9]", "");
		if (digits.isEmpty()) return address;
		return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
	}
}
