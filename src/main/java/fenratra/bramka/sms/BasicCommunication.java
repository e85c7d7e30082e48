/*
 * Fetches one page on a new thread and posts its text back through a main-looper Handler, so
 * comunicationResult, which subclasses override, always runs on the UI thread.
 */
package fenratra.bramka.sms;

import android.os.Handler;
import android.os.Looper;

/**
 * One request to the app's web server (url is relative to SystemTools.webrootbase), started by
 * the constructor on a worker thread; comunicationResult gets the answer, or "" when the request
 * failed, on the UI thread.
 */
public class BasicCommunication {
	public BasicCommunication(final String url, String mode, String extra) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// url is final because the worker thread reads it after the constructor has
				// returned.
				final String result = getPageHTTP.getPage(SystemTools.webrootbase + url);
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
