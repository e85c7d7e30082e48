/*
 * Polls a usage figure over HTTP every 30 seconds on its own thread and shows it on the activity's
 * progress bar. usageUpdate runs the loop, checkProgres hands each fetched string to the UI
 * thread, and progresBarUpdate parses it as an int. The loop stops once appStatus equals "pause",
 * and only a new usageUpdate call polls again.
 */
package fenratra.bramka.sms.classes;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import fenratra.bramka.sms.R;
import fenratra.bramka.sms.getPageHTTP;

public class ProgressBarClass extends ClassBase {
	
	static{
		ProgressBarClass.setClassLog(ProgressBarClass.class.getSimpleName());
	}
	
	public String usageUpdateString;
	
	public static void progresBarUpdate(String status) {
		ProgressBar pb = (ProgressBar) BramkaSMSClass.bs.findViewById(R.id.progressbar);
		
		// Without internet the bar is hidden. A reply that doesn't parse as an int, such as null
		// or "12%", also hides it and is logged.
		if(!BramkaSMSClass.bs.isInternetConnection()){
			pb.setVisibility(View.INVISIBLE);
		} else {

			try {
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(Integer.parseInt(status));
			} catch (Exception e) {

				pb.setVisibility(View.INVISIBLE);

				Log.i(LOG_TAG, "progresBarUpdate: error convert: "
						+ status);
			}
		}
		
		

	}

	public static void checkProgres(final String ret) {

		// progresBarUpdate touches views, so it is posted to the UI thread from the polling
		// thread.
		BramkaSMSClass.bs.runOnUiThread(new Runnable() {
			public void run() {
				progresBarUpdate(ret);
			}
		});

	}

	public static void usageUpdate() {

		
		Log.i(LOG_TAG, "usageUpdate start");

		final Runnable runnable = new Runnable() {
			public void run() {
				try {

					// The pause check runs once per pass, so after "pause" is set the thread can
					// still sleep up to 30 seconds before it stops. An interrupt only cuts the
					// current sleep short, while any other exception ends the loop and is logged.
					for (;;) {
						if (BramkaSMSClass.bs.appStatus.contentEquals("pause")) {
							break;
						}
						try {

							String url = "http://sms-gateway.example/ilesms.txt";

							String ret = getPageHTTP.getPage(url);
							checkProgres(ret);
							Thread.sleep(30000);
						} catch (InterruptedException e) {

						}
					}

				} catch (final Exception e) {
					Log.i("ponownienie", "" + e.toString());
				}
			}
		};

		Thread thread = new Thread(null, runnable, "usageUpdate");
		thread.start();

	}
	
}
