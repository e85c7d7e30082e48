/*
 * Builds a request path as name + ".php?" + coumunicationAdditionalInfo, so "news" with "a=1"
 * gives "news.php?a=1", and forwards the answer to this fragment's comunicationResult, which
 * subclasses override.
 */
package fenratra.bramka.sms;

import android.support.v4.app.Fragment;

/**
 * A fragment that asks the app's web server and gets the answer back on the UI thread.
 */
public class FragmentCommunication extends Fragment {

	public String coumunicationAdditionalInfo = "";

	public void getServerData(String comunication) {
		new BasicCommunication(comunication + ".php?" + coumunicationAdditionalInfo, comunication, "") {
			@Override
			public void comunicationResult(String ret) {
				FragmentCommunication.this.comunicationResult(ret);
			}
		};
	}

	public void comunicationResult(String ret) {
	}
}
