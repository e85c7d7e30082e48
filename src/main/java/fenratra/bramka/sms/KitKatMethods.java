/*
 * Adds the KitKat default-SMS checks to SMSHistory: isDefaultSMS compares this package with the
 * system's default, and kitkatSMS opens the system dialog that asks the user to switch.
 */
package fenratra.bramka.sms;

import android.content.Intent;
import android.provider.Telephony;

/**
 * Android 4.4 (KitKat) and later: only the default SMS app writes to the phone's SMS store.
 */
public class KitKatMethods extends SMSHistory {

	public boolean isDefaultSMS() {
		return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
	}

	/**
	 * Asks the system to make this app the default SMS app when ask is true, or when the settings
	 * want the swap and it is not the default yet.
	 */
	public void kitkatSMS(boolean ask) {
		// kitkat is tested first, so getDefaultSmsPackage is never reached here on an older
		// system.
		if (kitkat && !isDefaultSMS() && (ask || kitkat_swapsmsapp.contentEquals("t"))) {
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
			startActivity(intent);
		}
	}
}
