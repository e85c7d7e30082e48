/*
 * Runs the activity against ServerStub, the local HTTP server that answers the app's usage, ads,
 * click and delivery-report requests, and waits with waitFor for answers that worker threads
 * deliver. Each test starts from reset server state: the credit count from the data file and no
 * report asks. The com.google.ads.AdView under stubs always reports no ad, so the ad rotation
 * falls through to the next configured type. Threads the activity leaves running are interrupted
 * after each test so they cannot act during the next one.
 */
package fenratra.bramka.sms;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import fenratra.bramka.sms.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The usage bar, ads, delivery reports: the app against the web server stand-in.
 */
public class ServerAdsReportsTest extends AppTestBase {

	/**
	 * start() does nothing if the server already runs, so reset() is what gives each test fresh
	 * credits from server.properties and no earlier report asks.
	 */
	@Before
	public void server() {
		ServerStub.start();
		ServerStub.reset();
	}

	/** Ends the usage loop and the ads reload threads, which would outlive the test. */
	@After
	public void stopThreads() {
		if (activity != null) {
			activity.appStatus = "pause";
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Ads's own thread classes are matched by name prefix, since nested and anonymous
			// classes of Ads are named like Ads$1.
			if (t.getName().equals("usageUpdate") || t.getClass().getName().startsWith(Ads.class.getName())) {
				t.interrupt();
			}
		}
	}

	/** Waits up to 5 s for the worker threads' answers. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Returns as soon as done holds or after 50 rounds of 100 ms; callers assert again
		// afterwards, so a timeout shows as a failed assertion.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			idleAfter(100);
		}
	}

	/** The ads' reload threads that are alive. */
	private static long reloadThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(Ads.class.getName())).count();
	}

	private Ads ads() {
		return (Ads) activity.getSupportFragmentManager().findFragmentById(R.id.adsFragment);
	}

	@Test
	public void usageBarShowsTheServersFigure() throws Exception {
		start();
		ProgressBar bar = view(R.id.progressbar);
		// 37 is the figure ServerStub serves for /ilesms.txt.
		waitFor(() -> bar.getProgress() == 37);
		assertEquals(37, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void adsFollowTheServersConfigurationAndAClickEarnsACredit() throws Exception {
		start();
		Ads ads = ads();
		waitFor(() -> "html".equals(ads.lastAdsResult));
		// The three types come from ServerStub's answer built from ads.txt, one record per line
		// joined with _split_.
		assertEquals(Arrays.asList("admob", "html", "mobfox"), Arrays.asList(ads.adsconfs_type));
		assertEquals("a14f3c2b9d8e7a6", ads.admobid);
		assertTrue(ads.htmladsid.startsWith("<a href=\"http://ads-host.example/promo\">"));
		// the ad network answered "no ad", so the rotation moved on to the html ad
		assertEquals("html", ads.lastAdsResult);
		// Every load answers no ad, so the rotation moves from admob at index 0 to html at index
		// 1.
		assertEquals(1, ads.aktualnieProbowanaReklamaIdZRet);
		assertEquals(View.VISIBLE, view(R.id.ViewAnimator01).getVisibility());
		// one reload timer, though the failed ad rotated once more
		idleAfter(500);
		assertEquals(1, reloadThreads());
		// an answer whose reload time ends in a line break still reloads
		ads.comunicationResult("html_split2_<b>Promocja</b>_split2_30\n");
		idleAfter(500);
		assertEquals(1, reloadThreads());

		// An ACTION_UP on the ad view counts as a click; ServerStub raises its credits from the
		// reset value and answers "1__split__" plus its click text, which feeds the label, the
		// toast and the stored adssms.
		view(R.id.adView2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		TextView credits = view(R.id.adssms);
		waitFor(() -> credits.getText().length() > 0);
		assertEquals("SMS: 1", credits.getText().toString());
		assertEquals("Dziękujemy! Masz już 1 SMS za reklamy", ShadowToast.getTextOfLatestToast());
		assertEquals(1, activity.getPersonalDataInt("adssms"));
		controller.pause().stop().destroy();
		idleAfter(500);
		// Destroying the activity must leave no reload thread alive.
		assertEquals(0, reloadThreads());
	}

	@Test
	public void noAdsWhenReklamaIsOff() throws Exception {
		store("reklama", "n");
		start();
		idleAfter(500);
		assertEquals(View.GONE, view(R.id.ViewAnimator01).getVisibility());
		// With reklama set to n the configuration is never loaded, so adsconfs_type stays null.
		assertNull(ads().adsconfs_type);
	}

	@Test
	public void aSentMessageShowsItsDeliveryState() throws Exception {
		store("raporty", "t");
		// the same text sent before: the report belongs to the newest message
		sms("sent", "601234567", "Raport?", 10);
		start();
		click(R.id.newSMSheader);
		((EditText) view(R.id.odbiorca)).setText("601234567");
		((EditText) view(R.id.trescsms)).setText("Raport?");
		// ServerStub answers the first report ask for a message with wysłano and later asks with
		// dostarczono; the row shows them as [WYSŁA] and [DOSTA].
		click(R.id.sendsmsButton);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);

		shadowOf((ListView) view(R.id.konwersacje)).performItemClick(0);
		// Right after opening, before any answer has come, the row shows no state in brackets.
		assertFalse(state().contains("["));
		waitFor(() -> state().contains(" [WYSŁA] "));
		assertTrue(state(), state().contains(" [WYSŁA] "));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Reopening the chat asks again, which is the second ask for this message and so gets
		// dostarczono.
		shadowOf((ListView) view(R.id.konwersacje)).performItemClick(0);
		waitFor(() -> state().contains(" [DOSTA] "));
		assertTrue(state(), state().contains(" [DOSTA] "));
	}

	private String state() {
		ListView list = view(R.id.wiadomosci);
		// The newest message is the last row of the chat, so its date line carries the state.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return ((TextView) row.findViewById(R.id.data)).getText().toString();
	}
}
