/*
 * Blocking HTTP fetch, meant to be called off the UI thread. Every I/O failure is logged and
 * turned into an empty string.
 */
package fenratra.bramka.sms;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class getPageHTTP {

	/**
	 * The body of a GET of url, read as UTF-8, or "" when the request fails, so that the usage
	 * loop asks again 30 s later.
	 */
	public static String getPage(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds for connecting and ten for each read, so a silent server fails instead
			// of hanging.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// An HTTP error status makes getInputStream throw, so that case also ends as "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("getPageHTTP", url + ": " + e.toString());
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
