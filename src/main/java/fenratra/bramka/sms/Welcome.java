/*
 * A fragment whose OK button stores the welcome flag as "t" and then clicks the activity's home
 * button, leaving navigation to that button's own handler. refresh fills its WebView with the
 * hello string as HTML.
 */
package fenratra.bramka.sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The welcome page (bodyFliper child 5), shown until its button is pressed once.
 */
public class Welcome extends Fragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.welcome, container, false);
		view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SystemTools.bs.setPersonalData("welcome", "t");
				getActivity().findViewById(R.id.homeButton).performClick();
			}
		});
		return view;
	}

	/**
	 * Needs onCreateView to have run first, because view is set only there.
	 */
	public void refresh() {
		WebView web = (WebView) view.findViewById(R.id.welcomeWebView);
		web.loadDataWithBaseURL(null, getString(R.string.hello), "text/html", "utf-8", null);
	}
}
