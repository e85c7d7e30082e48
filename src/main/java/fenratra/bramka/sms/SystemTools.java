/*
 * Activity base that keeps app-wide state in static fields, so helper classes without a context
 * can reach it. initParameters stores the activity in bs and BramkaSMSClass.bs, loads every flag
 * from the preferences file and opens the local sent-message database. All preferences go through
 * the getPersonalData/setPersonalData pairs on one private file, so a value written by one screen
 * is seen by the next read anywhere. The static state outlives any single activity, so code that
 * reads bs, wyslanedb or the flags needs initParameters to have run first.
 */
package fenratra.bramka.sms;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;

import fenratra.bramka.sms.classes.BramkaSMSClass;

/**
 * Settings, stored personal data and the small tools that every screen of the app uses.
 */
public class SystemTools extends FragmentActivity {
	private static final String LOG_TAG = "SystemTools";
	private static final String PREFS = "bramkasms";

	public static BramkaSMSActivity bs;
	public static DBOperatorzy operatorzy;
	public static DBRaporty raportydb;
	public static DBWyslane wyslanedb;
	/**
	 * Computed once when the class loads; true on API 19 and above.
	 */
	public static boolean kitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	// flags: "t" on, "n" off; read from the stored data in readParameters
	public static String emoty = "t";
	public static String gpsonoff = "n";
	public static String duzaczcionka = "n";
	public static String raporty = "t";
	public static String notyfication = "t";
	public static String minimalizuj = "n";
	public static String reklama = "t";
	public static String simplechat = "n";
	public static String kitkat_swapsmsapp = "n";
	public static String kitkat_selfdb = "n";
	public static String pro = "n";

	public static String webrootbase = "http://sms-gateway.example/";

	public static String notyfication_text = "";
	public static String notyfication_title = "";
	public static String notyfication_from = "";
	public static int notyfication_ile = 0;

	public static long adstimeclick = 0;
	public static boolean adsclicked = false;
	public static int adssms = 0;

	/**
	 * Display names and lower-case keys are listed in the same order, so index i of one array
	 * matches index i of the other (Orange and orange).
	 */
	public static String[] favoriteOperatorsTexts = { "Orange", "Play", "Plus", "T-Mobile", "Heyah", "nju" };
	public static String[] favoriteOperatorsNames = { "orange", "play", "plus", "tmobile", "heyah", "nju" };

	public ProgressDialog progressDialog;
	public String ver = "";

	/**
	 * Start time for executionTimeMeter; it stays 0 until executionTimeMeter_zero runs.
	 */
	private static long executionTimeStart = 0;

	/**
	 * Must run before anything that uses the statics. ver stays empty if the package lookup
	 * throws. The sent database is opened last and kept open for later callers.
	 */
	public void initParameters(BramkaSMSActivity activity) {
		bs = activity;
		BramkaSMSClass.bs = activity;
		readParameters();
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(LOG_TAG, "initParameters ver: " + e.toString());
		}
		// getInt's default makes adssms 0 on first run.
		adssms = getPersonalDataInt("adssms");
		wyslanedb = new DBWyslane(this);
		wyslanedb.open();
	}

	/**
	 * Reads every flag from the stored data; an empty value keeps the default.
	 */
	public void readParameters() {
		emoty = getPersonalData("emoty", "t");
		gpsonoff = getPersonalData("gpsonoff", "n");
		duzaczcionka = getPersonalData("duzaczcionka", "n");
		raporty = getPersonalData("raporty", "t");
		notyfication = getPersonalData("notyfication", "t");
		minimalizuj = getPersonalData("minimalizuj", "n");
		reklama = getPersonalData("reklama", "t");
		simplechat = getPersonalData("simplechat", "n");
		kitkat_swapsmsapp = getPersonalData("kitkat_swapsmsapp", "n");
		kitkat_selfdb = getPersonalData("kitkat_selfdb", "n");
		pro = getPersonalData("pro", "n");
		GPSListener.update(this);
	}

	/**
	 * A stored empty string and a missing key both give def. For example, emoty that was never
	 * saved reads "" and becomes "t".
	 */
	private String getPersonalData(String key, String def) {
		String value = getPersonalData(key);
		return value.contentEquals("") ? def : value;
	}

	/**
	 * Missing keys read as "".
	 */
	public String getPersonalData(String key) {
		return getSharedPreferences(PREFS, MODE_PRIVATE).getString(key, "");
	}

	/**
	 * commit writes synchronously before it returns, so a following read, even from a new
	 * activity, sees the value.
	 */
	public void setPersonalData(String key, String val) {
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(key, val).commit();
	}

	/**
	 * The key must be stored as an int; a string under the same key makes getInt throw
	 * ClassCastException.
	 */
	public int getPersonalDataInt(String key) {
		return getSharedPreferences(PREFS, MODE_PRIVATE).getInt(key, 0);
	}

	public void setPersonalDataInt(String key, int val) {
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(key, val).commit();
	}

	/**
	 * Does nothing until initParameters has set bs, so a value saved before that is dropped.
	 */
	public static void setPersonalDataIntStatic(String key, int val) {
		if (bs != null) {
			bs.setPersonalDataInt(key, val);
		}
	}

	public void alertbox(String title, String msg) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("OK", null).show();
	}

	public void infobox(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * No active network gives null and so false; a network that exists but is not connected also
	 * gives false.
	 */
	public boolean isInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Gives lower-case hex with two digits per byte, even for small or negative bytes (0x0a gives
	 * "0a", -1 gives "ff"). The result is therefore 32 characters, unless hashing throws, in which
	 * case it is "".
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Sends one text part with no delivery report; the SMS_SENT broadcast carries the radio's send
	 * result to any receiver registered for that action.
	 */
	public void sendSMS(String number, String body) {
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), 0);
		SmsManager.getDefault().sendTextMessage(number, null, body, sentPI, null);
	}

	/**
	 * The folder that keeps the pictures sent with messages, named by their md5 key.
	 */
	public static String getImagesSDDir(Context context) {
		// The folder lives under the app's internal files folder. mkdirs runs on every call, and
		// its false result when the folder already exists is ignored.
		File dir = new File(context.getFilesDir(), "images");
		dir.mkdirs();
		// The trailing slash lets callers append a file name directly.
		return dir.getAbsolutePath() + "/";
	}

	public static void executionTimeMeter_zero() {
		executionTimeStart = System.currentTimeMillis();
	}

	/**
	 * Logs the milliseconds since the last executionTimeMeter_zero; without one the start is 0, so
	 * the figure is the time since the epoch.
	 */
	public static void executionTimeMeter(String info) {
		Log.i(LOG_TAG, (System.currentTimeMillis() - executionTimeStart) + " ms: " + info);
	}
}
