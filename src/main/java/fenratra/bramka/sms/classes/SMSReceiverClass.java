/*
 * Registers two receivers on the main activity. mReceiver passes broadcasts to
 * BroadcastReceiverSMS, which after a delay refreshes the view for the sender, and
 * mReceiverSendSMS turns the result code of an "SMS_SENT" broadcast into a toast. Every register
 * and unregister call swallows its exceptions, and unregister removes both receivers.
 */
package fenratra.bramka.sms.classes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import fenratra.bramka.sms.CheckSMStoServices;

public class SMSReceiverClass extends ClassBase {
	
	static{
		SMSReceiverClass.setClassLog(SMSReceiverClass.class.getSimpleName());
	}
	
	public static BroadcastReceiver mReceiver;
	public static BroadcastReceiver mReceiverSendSMS;

	/**
	 * One checker instance is shared by every incoming message.
	 */
	public static final CheckSMStoServices checkSMStoServices = new CheckSMStoServices();
	
	public static void initSMSReceiver() {

		

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				BroadcastReceiverSMS(context, intent);
			}
		};
		try {
			BramkaSMSClass.bs.unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
		try {
			// only senders that hold the app's own signature permission reach it
			BramkaSMSClass.bs.registerReceiver(mReceiver, intentFilter, "fenratra.bramka.sms.permission.SMS_RECEIVED", null);
		} catch (Exception e) {

		}

		// ---when the SMS has been sent---
		final String sent = "SMS_SENT";
		mReceiverSendSMS = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the five listed result codes raise a toast; any other code is ignored.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(BramkaSMSClass.bs.getBaseContext(), "SMS sent",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(BramkaSMSClass.bs.getBaseContext(), "Generic failure",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(BramkaSMSClass.bs.getBaseContext(), "No service",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(BramkaSMSClass.bs.getBaseContext(), "Null PDU",
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(BramkaSMSClass.bs.getBaseContext(), "Radio off",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		try {
			BramkaSMSClass.bs.unregisterReceiver(mReceiverSendSMS);
		} catch (Exception e) {

		}

		try {
			BramkaSMSClass.bs.registerReceiver(mReceiverSendSMS, new IntentFilter(sent));
		} catch (Exception e) {

		}

	}
	
	/**
	 * The null checks cover a call made before initSMSReceiver, and exceptions, such as for a
	 * receiver already removed, are swallowed.
	 */
	public static void unregister(){
		try{
			if(mReceiver!=null)BramkaSMSClass.bs.unregisterReceiver(mReceiver);	
		} catch(Exception e){
			
		}
		try{
			if(mReceiverSendSMS!=null)BramkaSMSClass.bs.unregisterReceiver(mReceiverSendSMS);
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Sender and body are read from the sms_from and sms_body extras; a broadcast without sms_from
	 * is logged and otherwise ignored.
	 */
	public static void BroadcastReceiverSMS(final Context context, Intent intent) {
		final String from = intent.getStringExtra("sms_from");
		final String body = intent.getStringExtra("sms_body");

		Log.i("BroadcastReceiver", "" + from + ":" + body);

		// a second later, without holding the UI thread
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (from != null) {					
					boolean r = checkSMStoServices.sprawdziprzenies(context, from, body, BramkaSMSClass.bs, 5);
					// When sprawdziprzenies returns true and body is longer than 10 chars, the
					// view refreshes with subSequence(0, 9), so a 12-char body gives its
					// characters 0 to 8. Otherwise the view refreshes with the sender.
					if (r && body.length() > 10) {
						BramkaSMSClass.bs.odswiezwidok(body.subSequence(0, 9).toString());
					} else {
						BramkaSMSClass.bs.odswiezwidok(from);
					}
				}
			}
		}, 1000);

	}
	
}
