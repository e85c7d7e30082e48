/*
 * Covers the activity's lifecycle and list screen: the welcome page on first start, the offline
 * alert, closing and reopening the databases on pause and resume, the merged conversation list,
 * back navigation and the SMS-store calls. Tests seed the SMS store with sms() and settings with
 * store() before start(), and they read rows by asking the adapter for new views. body()'s
 * displayed child tells which screen is shown: 0 is the conversation list, 1 the chat or compose
 * screen, 5 the welcome page.
 */
package fenratra.bramka.sms;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, the conversation list, back, SMSHistory on the SMS store, welcome.
 */
public class StartAndListTest extends AppTestBase {

	/**
	 * Builds a new row view for the position and reads the text of the given child.
	 */
	private String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartShowsWelcomeAndItsButtonGoesToTheList() {
		// Built directly rather than with start(); the first screen must be the welcome page,
		// child 5, showing the app version.
		activity = Robolectric.buildActivity(BramkaSMSActivity.class).setup().get();
		assertEquals(5, body().getDisplayedChild());
		assertEquals("1.0", ((TextView) view(R.id.version)).getText().toString());

		// OK stores welcome as t and switches to the list.
		click(R.id.okButton);
		assertEquals(0, body().getDisplayedChild());
		assertEquals("t", activity.getPersonalData("welcome"));
	}

	@Test
	public void offlineStartShowsTheAlert() {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline at start.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Brak połączenia z internetem!", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void databasesCloseOnPauseAndOpenOnResume() {
		start();
		assertTrue(SystemTools.raportydb.db.isOpen());
		controller.pause();
		// Pausing closes both raportydb and operatorzy; resuming reopens raportydb.
		assertFalse(SystemTools.raportydb.db.isOpen());
		assertFalse(SystemTools.operatorzy.db.isOpen());
		controller.resume();
		assertTrue(SystemTools.raportydb.db.isOpen());
	}

	@Test
	public void listMergesTheStoreAndTheLocalOutboxNewestFirstAndATapOpensTheChat() {
		sms("inbox", "601234567", "Stara wiadomość", 120);
		sms("inbox", "512345678", "Nowsza", 30);
		store("duzaczcionka", "t");
		start();
		// Added after start, so the list shows it only after the reload click.
		SystemTools.wyslanedb.add("789123456", "Z lokalnej bazy", "dziś", System.currentTimeMillis() - 60 * 60000);
		click(R.id.konwersacjaReload);

		ListView list = view(R.id.konwersacje);
		// Rows come newest first: 512345678 (30), then the outbox entry an hour old, then
		// 601234567 (120); "(1)" follows the number of a store thread, while the outbox row shows
		// the number alone.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("512345678 (1)", rowText(list, 0, R.id.nazwa));
		assertEquals("789123456", rowText(list, 1, R.id.nazwa));
		assertEquals("Z lokalnej bazy", rowText(list, 1, R.id.body));
		assertEquals("Stara wiadomość", rowText(list, 2, R.id.body));

		// Tapping position 2 opens the chat with 601234567 on screen 1, with the number header
		// shown.
		shadowOf(list).performItemClick(2);
		idle();
		assertEquals(1, body().getDisplayedChild());
		assertEquals("601234567", ((TextView) view(R.id.odbiorca)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.numerHeader).getVisibility());
	}

	@Test
	public void backFromTheChatRestoresTheListAndItsHeader() {
		start();
		click(R.id.newSMSheader);
		assertEquals(1, body().getDisplayedChild());
		assertEquals(View.GONE, view(R.id.titleHeader).getVisibility());

		// The first back returns from compose to the list and restores its headers; a second back
		// on the list finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, body().getDisplayedChild());
		assertEquals(View.VISIBLE, view(R.id.titleHeader).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.newSMSheader).getVisibility());
		assertEquals(View.GONE, view(R.id.callButton).getVisibility());
		assertEquals(View.GONE, view(R.id.numerHeader).getVisibility());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void smsHistoryCallsWorkOnTheSmsStore() {
		sms("inbox", "+48601234567", "Pierwsza", 10);
		String id = sms("inbox", "601234567", "Druga", 5).getLastPathSegment();
		sms("sent", "512345678", "Trzecia", 1);
		start();

		String thread = activity.getThreadIdFromNumber("601234567");
		// The +48 form and the bare number resolve to the same thread.
		assertEquals(thread, activity.getThreadIdFromNumber("+48601234567"));
		assertEquals(3, activity.ileAllSMS());
		// Two of the three messages are counted here, and none after getSmsHistory is called with
		// true for their number.
		assertEquals(2, activity.ileAllSMSRead());
		ArrayList<SMSItem> history = activity.getSmsHistory("601234567", true);
		assertEquals(2, history.size());
		assertEquals(0, activity.ileAllSMSRead());
		// A change is reported once, then false until the count changes again.
		assertTrue(activity.zmienilaSieIloscSMS());
		assertFalse(activity.zmienilaSieIloscSMS());

		// Deleting by id returns the message's thread; deleting the same id again fails because it
		// is gone.
		assertEquals(thread, activity.delSMSidreturnThread(id));
		assertEquals(2, activity.ileAllSMS());
		assertFalse(activity.delSMSid(id));
		assertTrue(activity.delSMSThread(thread, "601234567"));
		// After the thread is deleted, only the sent message is left and the number no longer
		// finds a thread.
		assertEquals(1, activity.ileAllSMS());
		assertEquals("", activity.getThreadIdFromNumber("601234567"));
	}
}
