/*
 * Builds the header bar: home acts as the back key, settings shows bodyFliper child 2, new SMS
 * opens an empty chat and call dials the open chat's number. SMSChat.refreshChat switches the bar
 * between the title and the number.
 */
package fenratra.bramka.sms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

/**
 * The header: title and version, or the open chat's number, and the buttons beside them.
 */
public class Header extends Fragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.header, container, false);
		view.findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// back to the list (or the simple screen) as the back key does; there already, nothing
				int child = getBodyFliper().getDisplayedChild();
				if (child != 0 && child != 6) {
					getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}
			}
		});
		view.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Child 2 is the Settings fragment.
				getBodyFliper().setDisplayedChild(2);
			}
		});
		view.findViewById(R.id.newSMSheader).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((SMSChat) getFragmentManager().findFragmentById(R.id.chatFragment)).open("", "");
			}
		});
		view.findViewById(R.id.callButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no chat open aktualnyNumer is "", so the dialer opens without a number.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + OperatorGSM.aktualnyNumer)));
			}
		});
		// view must be set before this call, since updateAdsSMS reads it.
		updateAdsSMS();
		// the server's count of ad-SMS credits, shown here when it answers
		Ads.adsSMSThread();
		return view;
	}

	private ViewAnimator getBodyFliper() {
		// Looked up on each click, since the flipper belongs to the activity, not to this
		// fragment's view.
		return (ViewAnimator) getActivity().findViewById(R.id.bodyFliper);
	}

	/**
	 * Shows the SMS credits earned with ads.
	 */
	public void updateAdsSMS() {
		((TextView) view.findViewById(R.id.adssms)).setText(SystemTools.adssms > 0 ? "SMS: " + SystemTools.adssms : "");
	}
}
