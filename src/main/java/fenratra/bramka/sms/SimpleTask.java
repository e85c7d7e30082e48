/*
 * Subclasses put blocking work in background() and UI work in result(). The dialog is kept in the
 * activity's progressDialog field, so onPostExecute can close it before result() runs.
 */
package fenratra.bramka.sms;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Runs background() on a worker thread behind a progress dialog, then result() on the UI thread.
 */
public abstract class SimpleTask extends AsyncTask<Void, Void, Void> {
	private final BramkaSMSActivity bs;
	private final String message;

	public SimpleTask(BramkaSMSActivity bs, String message) {
		this.bs = bs;
		this.message = message;
	}

	/**
	 * Runs on the worker thread, so it must not touch views.
	 */
	public abstract void background();

	public abstract void result();

	@Override
	protected void onPreExecute() {
		bs.progressDialog = ProgressDialog.show(bs, "", message);
	}

	@Override
	protected Void doInBackground(Void... params) {
		background();
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		if (bs.progressDialog != null) {
			bs.progressDialog.dismiss();
		}
		result();
	}
}
