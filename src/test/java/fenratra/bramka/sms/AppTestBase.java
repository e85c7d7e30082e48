/*
 * Each test registers SmsProvider under the sms authority, seeds preferences and messages,
 * launches BramkaSMSActivity through Robolectric, and drives it by clicking views and draining the
 * main looper.
 */
package fenratra.bramka.sms;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fenratra.bramka.sms.stubs.SmsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the SMS store stand-in registered, the activity set up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BramkaSMSActivity activity;
	protected ActivityController<BramkaSMSActivity> controller;

	@Before
	public void registerSmsStore() {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		// The number is static, so it is cleared before each test to keep one test's chat from
		// leaking into the next.
		OperatorGSM.aktualnyNumer = "";
	}

	protected void store(String key, String value) {
		// Uses the same file name as SystemTools' preferences, so the app reads these values; mode
		// 0 is MODE_PRIVATE.
		RuntimeEnvironment.getApplication().getSharedPreferences("bramkasms", 0).edit().putString(key, value).commit();
	}

	/** Starts the app for a user who has seen the welcome page. */
	protected BramkaSMSActivity start() {
		// Stored before launch, so the run does not stop on the welcome page.
		store("welcome", "t");
		controller = Robolectric.buildActivity(BramkaSMSActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle() {
		// Runs every task already posted to the UI thread, including work queued by clicks and
		// lifecycle calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's worker threads' answers, then runs them on the UI thread. */
	protected static void idleAfter(long millis) throws InterruptedException {
		Thread.sleep(millis);
		idle();
	}

	protected static Uri sms(String box, String address, String body, long minutesAgo) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		// Example: minutesAgo 10 stamps the message 600000 ms before now.
		values.put("date", System.currentTimeMillis() - minutesAgo * 60000);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		// Unchecked cast: the caller's type must match the view with that id.
		return (T) activity.findViewById(id);
	}

	protected ViewAnimator body() {
		return view(R.id.bodyFliper);
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}
}
