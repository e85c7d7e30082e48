/*
 * Keeps the last GPS position in static fields for the whole app; update must run again after the
 * gpsonoff setting changes, since it registers a listener only while that setting is "t".
 */
package fenratra.bramka.sms;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The last GPS fix; it listens while the gpsonoff setting is on.
 */
public class GPSListener implements LocationListener {
	public static double latitude;
	public static double longitude;
	private static boolean fix = false;
	private static GPSListener listener;

	public static boolean isGPS() {
		return fix;
	}

	public static void update(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The old listener is removed first, so repeated calls never leave two registrations.
		if (listener != null) {
			lm.removeUpdates(listener);
			listener = null;
		}
		if (SystemTools.gpsonoff.contentEquals("t")) {
			listener = new GPSListener();
			try {
				// At most every 10000 ms or 10 m; if the request throws, no listener is kept.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, listener);
			} catch (Exception e) {
				listener = null;
			}
		}
	}

	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// fix stays true and the values stay after listening stops, so isGPS reports the last
		// known position.
		fix = true;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
