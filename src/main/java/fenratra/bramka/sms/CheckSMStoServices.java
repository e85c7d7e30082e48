/*
 * Reads an incoming SMS from an operator's service and, when its text names a known operator,
 * stores that operator through OperatorGSM for the number the text begins with.
 */
package fenratra.bramka.sms;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Recognises an operator service's answer about a number's network (number portability).
 */
public class CheckSMStoServices {
	private static final String LOG_TAG = "CheckSMStoServices";

	/**
	 * True when the SMS comes from a service (a name, or a short code of at most maxServiceDigits
	 * digits), starts with a 9-digit number and names one of the operators; that operator is then
	 * kept for the number.
	 */
	public boolean sprawdziprzenies(Context context, String from, String body, BramkaSMSActivity bs, int maxServiceDigits) {
		// A sender with any letter, or with 1 to maxServiceDigits digits only, counts as a
		// service; with 4, "8080" passes and "+48600100200" does not.
		boolean service = from.matches(".*[A-Za-z].*") || from.matches("\\d{1," + maxServiceDigits + "}");
		if (!service || body == null || !body.matches("(?s)\\d{9}\\D.*")) {
			return false;
		}
		String lower = body.toLowerCase(Locale.getDefault());
		// favoriteOperatorsTexts and favoriteOperatorsNames are read as parallel arrays; the first
		// text found, compared without case, wins.
		for (int i = 0; i < SystemTools.favoriteOperatorsTexts.length; i++) {
			if (lower.contains(SystemTools.favoriteOperatorsTexts[i].toLowerCase(Locale.getDefault()))) {
				Log.i(LOG_TAG, "operator " + SystemTools.favoriteOperatorsNames[i] + " dla " + body.substring(0, 9));
				OperatorGSM.changeOperatorByUser(body.substring(0, 9), SystemTools.favoriteOperatorsNames[i]);
				return true;
			}
		}
		return false;
	}
}
