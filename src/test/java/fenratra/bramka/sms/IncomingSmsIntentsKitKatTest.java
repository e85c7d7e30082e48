/*
 * Feeds the app real SMS_RECEIVED broadcasts built from hand-made PDUs, plus launch intents, new
 * intents and lifecycle changes through Robolectric's activity controller. It then checks the
 * notifications, the stored messages, the operator table and what the chat shows. Each test seeds
 * preferences before the activity starts, since the app reads its flags when it starts.
 */
package fenratra.bramka.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Incoming SMS, intents, KitKat.
 */
public class IncomingSmsIntentsKitKatTest extends AppTestBase {
	/**
	 * Like start, but with a launch intent; null gives the default launch.
	 */
	private void run(Intent intent) {
		store("welcome", "t");
		controller = Robolectric.buildActivity(BramkaSMSActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	/** A GSM SMS-DELIVER PDU: no SMSC, a national or "+" international sender of digits, UCS-2 text. */
	private static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String d = from.replace("+", "");
		// The length byte counts the digits before any F padding, which is why it is written
		// before d is padded.
		o.write(new byte[] { 0, 4, (byte) d.length(), (byte) (from.startsWith("+") ? 0x91 : 0x81) });
		d = d.length() % 2 == 1 ? d + "F" : d;
		// Packs two digits per byte, with the second digit in the high nibble: 601234567 becomes
		// 601234567F and then the bytes 0x06, 0x21, 0x43, 0x65, 0xF7.
		for (int i = 0; i < d.length(); i += 2) {
			o.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
		}
		o.write(new byte[] { 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0 });
		byte[] ud = text.getBytes("UTF-16BE");
		// One length byte that counts bytes: Cześć has 5 characters, so 10.
		o.write(ud.length);
		o.write(ud);
		return o.toByteArray();
	}

	private void receive(String from, String text) throws Exception {
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
		i.putExtra("pdus", new Object[] { pdu(from, text) });
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		// idleFor moves the looper's fake clock 2 s ahead and runs the tasks posted with delays up
		// to that point, without really waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String body(ListView list, int position) {
		// Reads the adapter item rather than a row view.
		return ((SMSItem) list.getAdapter().getItem(position)).getBody();
	}

	@Test
	public void incomingSmsIsStoredNotifiedListedAndTheNotificationOpensItsChat() throws Exception {
		// The static text can survive from an earlier test, so it is cleared before notifications
		// are counted.
		SystemTools.notyfication_text = "";
		run(null);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		receive("601234567", "Cześć");
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("601234567", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Cześć", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Wall-clock time, measured against the 2 s of fake time that receive advances.
		long start = System.nanoTime();
		receive("601234567", "Jesteś?");
		// the list waits a second for the store, without holding the UI thread
		assertTrue(System.nanoTime() - start < 1000000000L);
		n = shadowOf(nm).getNotification(0);
		// The second message replaces notification 0 with a count and the last sender instead of
		// adding a new notification.
		assertEquals("Wiadomości: 2", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ostatnia od: 601234567", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		assertEquals(2, activity.ileAllSMSRead());
		ListView list = view(R.id.konwersacje);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Jesteś?", body(list, 0));

		// The notification's saved intent must resolve to an activity. Delivered as a new intent,
		// it must open the chat, clear the stored text and cancel the notification.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertNotNull(activity.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY));
		controller.newIntent(tap);
		idle();
		assertEquals(1, body().getDisplayedChild());
		assertEquals("601234567", text(R.id.odbiorca));
		assertEquals(2, ((ListView) view(R.id.wiadomosci)).getAdapter().getCount());
		assertEquals("", SystemTools.notyfication_text);
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void aMessageThatComesWhileTheAppIsInTheBackgroundRefreshesItsOpenChat() throws Exception {
		sms("inbox", "+48601234567", "Cześć", 5);
		run(null);
		shadowOf((ListView) view(R.id.konwersacje)).performItemClick(0);
		// The chat stays open while the activity is stopped, and the new message must still reach
		// it.
		controller.pause().stop();
		receive("+48601234567", "Jesteś?");
		assertEquals(2, ((ListView) view(R.id.wiadomosci)).getAdapter().getCount());
	}

	@Test
	public void onlyAnOperatorServiceAnswerSetsTheNumbersOperatorShownInItsChat() throws Exception {
		run(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:601234567")));
		// An ordinary sender that names the number and an operator, and sender 8080 without the
		// number: neither may set the operator.
		receive("600100200", "601234567 Play");
		receive("8080", "Witaj w sieci Play");
		// another app's broadcast with the app's in-app action and extras is no SMS
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(activity.getPackageManager()).installPackage(other);
		activity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(Intent.ACTION_MAIN)
				.putExtra("sms_from", "8080").putExtra("sms_body", "601234567 należy do sieci Play"));
		idle();
		// An unknown number reads as an empty string.
		assertEquals("", SystemTools.operatorzy.get("601234567"));
		assertNull(((ImageView) view(R.id.operatorImage)).getDrawable());

		// Only sender 8080 with both the number and the operator name in one message sets it,
		// stored as the lower-case key play.
		receive("8080", "601234567 należy do sieci Play");
		assertEquals("play", SystemTools.operatorzy.get("601234567"));
		ImageView image = view(R.id.operatorImage);
		assertEquals(R.drawable.operator_play, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sharedTextAndSmsLinksOpenTheChatOnce() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Zobacz to");
		Intent smsto = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:601234567"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+48 512 345 678?body=Kod%201234"));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Each intent must match a filter in the manifest, or the system would never route it to
		// the app.
		for (Intent i : new Intent[] { share, smsto, view }) {
			assertNotNull(pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY));
		}
		run(share);
		assertEquals(1, body().getDisplayedChild());
		assertEquals("", text(R.id.odbiorca));
		assertEquals("Zobacz to", text(R.id.trescsms));
		// The action was cleared after handling, so resuming does not append the shared text a
		// second time.
		controller.pause().resume();
		assertEquals("Zobacz to", text(R.id.trescsms));

		controller.newIntent(smsto);
		assertEquals("601234567", text(R.id.odbiorca));
		controller.newIntent(view);
		// Spaces and the ?body query are dropped from the link's number.
		assertEquals("+48512345678", text(R.id.odbiorca));
	}

	@Test
	public void onResumeAsksToBecomeTheDefaultSmsAppUnlessItIs() {
		// Another package is the default SMS app.
		ShadowSms.setDefaultSmsPackage("com.android.mms");
		store("kitkat_swapsmsapp", "t");
		run(null);
		Intent ask = shadowOf(activity).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
		assertEquals("fenratra.bramka.sms", ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

		ShadowSms.setDefaultSmsPackage("fenratra.bramka.sms");
		// Once the app is the default, resuming asks for nothing.
		controller.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withTheLocalOutboxASentMessageIsKeptByTheAppAndShownMerged() {
		sms("inbox", "601234567", "Pytanie", 5);
		// kitkat_selfdb on keeps sent messages in the app's own database.
		store("kitkat_selfdb", "t");
		run(null);
		ListView list = view(R.id.konwersacje);
		shadowOf(list).performItemClick(0);
		idle();
		((EditText) view(R.id.trescsms)).setText("Odpowiedź");
		click(R.id.sendsmsButton);

		assertEquals(1, SystemTools.wyslanedb.count());
		// The SMS store still holds just the inbox message.
		assertEquals(1, activity.ileAllSMS());
		ListView chat = view(R.id.wiadomosci);
		// The chat merges the store's message and the locally kept one, oldest first.
		assertEquals(2, chat.getAdapter().getCount());
		assertEquals("Pytanie", body(chat, 0));
		assertEquals("Odpowiedź", body(chat, 1));
		// Back shows the conversation list, whose row now carries the reply as its latest message.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Odpowiedź", body(list, 0));
	}
}
