/*
 * Keeps every sent message with an md key and the state the web server reports for it.
 * czyJestCosDoSprawdzenia lists the keys whose state is not DOSTARCZONO, szprawdzMd asks the
 * server about them in one request and writes each answer back by md, and status lets the chat
 * read a message's state by number, text and time. The activity set with setBs is refreshed after
 * each answer.
 */
package fenratra.bramka.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Delivery reports: each stored message with its md key and the two status fields that the
 * app's web server reports for it (the state and its time).
 */
public class DBRaporty extends DBBase {
	private static final String LOG_TAG = "DBRaporty";
	private static final String DOSTARCZONO = "dostarczono";
	/**
	 * Shared by all instances; it stays null until setBs runs, and then szprawdzMd refreshes
	 * nothing.
	 */
	private static BramkaSMSActivity bs;

	public DBRaporty(Context context) {
		super(context, "raporty.db", "CREATE TABLE raporty (_id INTEGER PRIMARY KEY AUTOINCREMENT, numer TEXT, tresc TEXT, dataczas TEXT, md TEXT, status TEXT, status2 TEXT)");
	}

	public static void setBs(BramkaSMSActivity bs) {
		DBRaporty.bs = bs;
	}

	public void add(String number, String body, String date, String md) {
		ContentValues values = new ContentValues();
		values.put("numer", number);
		values.put("tresc", body);
		values.put("dataczas", date);
		values.put("md", md);
		getWritableDatabase().insert("raporty", null, values);
	}

	public boolean isMD(String md) {
		Cursor c = getWritableDatabase().query("raporty", new String[] { "_id" }, "md = ?", new String[] { md }, null, null,
				null);
		boolean ret = c.getCount() > 0;
		c.close();
		return ret;
	}

	/**
	 * The state and its time for the message, or null when it is not kept.
	 */
	public String[] status(String number, String orgbody, String dataczas2) {
		Cursor c = getWritableDatabase().query("raporty", new String[] { "status", "status2" },
				"numer = ? AND tresc = ? AND dataczas = ?", new String[] { number, orgbody, dataczas2 }, null, null, null);
		// When several rows share number, text and time, only the first one is read.
		String[] ret = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		c.close();
		return ret;
	}

	/**
	 * The md keys whose state is not final yet; [0] is "" when there are none.
	 */
	public String[] czyJestCosDoSprawdzenia() {
		Cursor c = getWritableDatabase().query("raporty", new String[] { "md" },
				"md IS NOT NULL AND md <> '' AND (status IS NULL OR status <> ?)", new String[] { DOSTARCZONO }, null, null, null);
		ArrayList<String> mds = new ArrayList<String>();
		while (c.moveToNext()) {
			mds.add(c.getString(0));
		}
		c.close();
		return mds.isEmpty() ? new String[] { "" } : mds.toArray(new String[mds.size()]);
	}

	/**
	 * Asks the server for the states of the md keys and keeps its answers (lines md;state;time),
	 * then refreshes the open chat.
	 */
	public void szprawdzMd(String[] mds) {
		StringBuilder list = new StringBuilder();
		for (String md : mds) {
			// Joins the keys with commas: {"a1","b2"} gives "a1,b2", which is sent encoded as
			// "a1%2Cb2".
			list.append(list.length() > 0 ? "," : "").append(md);
		}
		try {
			new BasicCommunication("android_raporty.php?md=" + URLEncoder.encode(list.toString(), "UTF-8"), "urlsign", "") {
				@Override
				public void comunicationResult(String ret) {
					// Runs on the UI thread; each line md;state;time updates the rows with that
					// md, a line with fewer than three parts is skipped, and an md with no row
					// changes nothing.
					for (String line : ret.split("\n")) {
						String[] part = line.split(";");
						if (part.length >= 3) {
							ContentValues values = new ContentValues();
							values.put("status", part[1]);
							values.put("status2", part[2]);
							getWritableDatabase().update("raporty", values, "md = ?", new String[] { part[0] });
						}
					}
					if (bs != null) {
						bs.odswiezwidok(OperatorGSM.aktualnyNumer);
					}
				}
			};
		} catch (Exception e) {
			// Any exception while building or starting the request is only logged, and no row is
			// changed.
			Log.e(LOG_TAG, "szprawdzMd: " + e.toString());
		}
	}
}
