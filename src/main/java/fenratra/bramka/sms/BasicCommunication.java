package fenratra.bramka.sms;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One request to the app's web server (url is relative to SystemTools.webrootbase), started by
 * the constructor on a worker thread; comunicationResult gets the answer, or "" when the request
 * failed, on the UI thread.
 */
public class BasicCommunication {
	private static final String LOG_TAG = "BasicCommunication";

	public BasicCommunication(final String url, String mode, String extra) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String ret = "";
				try {
					ret = getPageHTTP.getPage(SystemTools.webrootbase + url);
				} catch (Exception e) {
					Log.e(LOG_TAG, url + ": " + e.toString());
				}
				final String result = ret;
				handler.post(new Runnable() {
					public void run() {
						comunicationResult(result);
					}
				});
			}
		}, "BasicCommunication").start();
	}

	public void comunicationResult(String ret) {
	}
}
