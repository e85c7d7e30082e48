/*
 * Formats a position for messages and fetches what a web map service gives for it, an address and
 * a map picture. Both fetches block on the network, so they belong on a worker thread.
 */
package fenratra.bramka.sms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * The position in a message: as text, as coordinates, as a link and as a map picture.
 */
public class GPS {
	private static final String LOG_TAG = "GPS";
	private static final String MAPS = "http://maps.googleapis.com/maps/api/";

	public static String getBrakGPS() {
		return "Brak pozycji GPS. Włącz GPS i poczekaj chwilę.";
	}

	/**
	 * Degrees, minutes and seconds; the first letter for a negative value, the second for a
	 * positive one.
	 */
	public static String gpsToString(double value, String letters) {
		// With letters "SN", 52.2297 gives 1880269 tenths: 52 degrees, 1880269 / 600 % 60 = 13
		// minutes and 469 / 10 = 46.9 seconds, so 52°13'46.9"N.
		char letter = value < 0 ? letters.charAt(0) : letters.charAt(1);
		// rounded once to tenths of a second, so that 59.95" carries into the minutes
		long tenths = Math.round(Math.abs(value) * 36000);
		return String.format(Locale.US, "%d°%d'%.1f\"%c", tenths / 36000, tenths / 600 % 60, tenths % 600 / 10.0, letter);
	}

	private static String latLng(double lat, double lon) {
		// Locale.US keeps the decimal point, because a decimal comma would clash with the comma
		// between the values: 52.2297 and 21.0122 give "52.229700,21.012200".
		return String.format(Locale.US, "%.6f,%.6f", lat, lon);
	}

	public static String getGPSGoogleLing(double lat, double lon) {
		return "http://maps.google.com/maps?q=" + latLng(lat, lon);
	}

	/**
	 * The address of the position from the reverse-geocoding service, or null.
	 */
	public static String getGPSAddressURL(double lat, double lon) {
		try {
			JSONObject json = new JSONObject(getPageHTTP.getPage(MAPS + "geocode/json?latlng=" + latLng(lat, lon) + "&sensor=true"));
			// An empty results array makes getJSONObject(0) throw, which ends in null like any
			// failed fetch.
			return json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
		} catch (Exception e) {
			Log.e(LOG_TAG, "getGPSAddressURL: " + e.toString());
			return null;
		}
	}

	/**
	 * A map picture of the position from the static-map service, or null.
	 */
	public static Bitmap getGPSImageURL(double lat, double lon) {
		try {
			InputStream in = new URL(MAPS + "staticmap?center=" + latLng(lat, lon) + "&zoom=15&size=400x300&markers="
					+ latLng(lat, lon) + "&sensor=true").openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data it cannot decode, and that null is passed on.
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.e(LOG_TAG, "getGPSImageURL: " + e.toString());
			return null;
		}
	}
}
