/*
 * Handles incoming SMS broadcasts. Each PDU in the intent is parsed and its sender is resolved to
 * a contact name. Depending on SystemTools flags, the message is written to the SMS inbox provider
 * and a notification is posted. The notification title and text build up in static SystemTools
 * fields, so later messages update the same notification with a running count. Every message is
 * also rebroadcast within the app's own package with its sender and body. Any exception is caught
 * and printed.
 */
package fenratra.bramka.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver {
	 private static final String LOG_TAG = "SMSReceiver";

	@Override
	    public void onReceive(Context con, Intent intent) { 
	       try{
	    	   // Other actions are ignored; a null action throws here and ends in the catch below.
	    	   if(intent.getAction().contentEquals("android.provider.Telephony.SMS_RECEIVED"))
	    	   {
	        Bundle bundle = intent.getExtras();
	        Object messages[] = (Object[]) bundle.get("pdus");
	        SmsMessage smsMessage[] = new SmsMessage[messages.length];
	        Log.i("SMSReceiver", "onReceive");
	        // Each PDU is handled on its own, so a message that arrives as several PDUs yields
	        // several inserts, notifications and broadcasts.
	        for(int n = 0; n < messages.length; n++)
	         {
	         // Parse the sms bytes into sms messages
	         smsMessage[n] = SmsMessage.createFromPdu((byte[])messages[n]);
	         String from = smsMessage[n].getDisplayOriginatingAddress();
	         String body = smsMessage[n].getMessageBody(); 
	         String name = SMSHistory.getContactDisplayNameByNumberStatic(from, con);
	         if(SystemTools.kitkat)
             {
	            ContentValues cv = new ContentValues();
	            cv.put("address", from);
	            cv.put("body", body);
	            con.getContentResolver().insert(Uri.parse("content://sms/inbox"), cv);
             }
	         if(SystemTools.notyfication.contentEquals("t"))
	         {
	         String notTitle = name;
	         // While notyfication_text is empty, the notification shows this body under the
	         // sender's name. Later messages make the title a count and the text name the latest
	         // sender; a third message, for example, gives "Wiadomości: 3".
	         if(SystemTools.notyfication_text=="")
	            		   {
	            			   SystemTools.notyfication_text = body;
	            			   SystemTools.notyfication_title = name;
	            			   SystemTools.notyfication_ile = 1;
	            		   }
	            		   else
	            		   {
	            			   SystemTools.notyfication_ile++;
	            			   notTitle = "Wiadomości: " + SystemTools.notyfication_ile;
	            			   SystemTools.notyfication_title = "Ostatnia od: " + name;
	            			   SystemTools.notyfication_text = SystemTools.notyfication_title;
	            		   }
	         NotificationManager notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
	         Notification myNotification = new Notification(R.drawable.icon,notTitle,System.currentTimeMillis());
	         myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	         myNotification.defaults = Notification.DEFAULT_ALL;
	         // The pattern alternates off and on durations in milliseconds: off 100, on 200, off
	         // 100, on 500.
	         myNotification.vibrate = new long[]{100, 200, 100, 500};
	         myNotification.defaults |= Notification.DEFAULT_VIBRATE;

	     	// With a fixed id of 0, each notify replaces the previous notification instead of
	     	// adding another.
	     	int notificationId = 0;
            Intent ni = new Intent();
        	ni.setAction("fenratra.bramka.sms.NOTYFIACTION");
        	ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	ni.putExtra("from",from);
        	ni.putExtra("number",from);
        	ni.putExtra("notyficationid",notificationId);
        	// Shared state: the latest sender is kept here, overwritten by each message.
        	SystemTools.notyfication_from = from;
            // Request code 0 with no flags means an existing PendingIntent for an equal intent is
            // returned as it is, since extras do not count toward intent equality.
            PendingIntent contentIntent = PendingIntent.getActivity(con, 0, ni, 0);

            myNotification.contentIntent = contentIntent;
	         myNotification.setLatestEventInfo(con, notTitle, SystemTools.notyfication_text, contentIntent);

	         notificationManager.notify(notificationId, myNotification);
	         }
	         // Send the broadcast with the message sender and body
	         Intent sms = new Intent(Intent.ACTION_MAIN);
	         sms.putExtra("sms_from", from);
	         sms.putExtra("sms_body", body);
	         // Limits delivery of the rebroadcast to receivers in this app's package.
	         sms.setPackage(con.getPackageName());
	         con.sendBroadcast(sms);
	        }
	         }
	        } catch(Exception e) { e.printStackTrace(); }
	    }


}
