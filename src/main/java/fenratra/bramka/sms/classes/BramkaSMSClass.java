/*
 * Routes intents that open the app into the chat fragment: a notification tap, shared plain text
 * or an sms/smsto link each open a chat and fill in its number or text. bs must be set, through
 * init or SystemTools.initParameters, before any call, since the intent, the fragment and the
 * notification service all come from it.
 */
package fenratra.bramka.sms.classes;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import fenratra.bramka.sms.BramkaSMSActivity;
import fenratra.bramka.sms.R;
import fenratra.bramka.sms.SMSChat;
import fenratra.bramka.sms.SystemTools;

public class BramkaSMSClass extends ClassBase {

	static {
		BramkaSMSClass.setClassLog(BramkaSMSClass.class.getSimpleName());
	}

	public static BramkaSMSActivity bs;

	public static void init(BramkaSMSActivity bs) {
		BramkaSMSClass.bs = bs;
	}

	public static void getintentShare() {
		getintentShare(bs.getIntent());
	}

	/**
	 * Handles the notification's tap, a shared text and an sms:/smsto: link. A handled intent
	 * loses its action, so the next resume does not handle it again.
	 */
	public static void getintentShare(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		Log.i(LOG_TAG, "getintentShare: " + action);
		// The chat fragment must already exist in the layout, and the cast assumes it is an
		// SMSChat.
		SMSChat chat = (SMSChat) bs.getSupportFragmentManager().findFragmentById(R.id.chatFragment);
		Uri data = intent.getData();

		if (action.contentEquals("fenratra.bramka.sms.NOTYFIACTION")) {
			SystemTools.notyfication_text = "";
			NotificationManager nm = (NotificationManager) bs.getSystemService(Context.NOTIFICATION_SERVICE);
			// A missing id extra cancels notification 0.
			nm.cancel(intent.getIntExtra("notyficationid", 0));
			chat.open("", intent.getStringExtra("number"));
		} else if (action.contentEquals(Intent.ACTION_SEND) && "text/plain".equals(intent.getType())) {
			chat.open("", "");
			chat.appendTrescText(intent.getStringExtra(Intent.EXTRA_TEXT));
		} else if ((action.contentEquals(Intent.ACTION_SENDTO) || action.contentEquals(Intent.ACTION_VIEW))
				&& data != null && ("sms".equals(data.getScheme()) || "smsto".equals(data.getScheme()))) {
			// Example: sms:+48 512 345 678?body=Kod%201234 gives the decoded part +48 512 345
			// 678?body=Kod 1234. The piece before ? is +48 512 345 678, and dropping everything
			// but digits and + gives +48512345678.
			chat.open("", data.getSchemeSpecificPart().split("\\?")[0].replaceAll("[^0-9+]", ""));
		} else {
			// Other intents keep their action untouched.
			return;
		}
		intent.setAction(null);
	}
}
