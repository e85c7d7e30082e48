/*
 * Drives the options menu of BramkaSMSActivity through Robolectric. Each test seeds messages or
 * settings, starts the activity, clicks items with menu() and reads the outcome from dialogs,
 * toasts, the compose box or the first message row. Settings are changed on the settings screen
 * and checked by reopening a chat, so they must take effect without a restart. The GPS test needs
 * ServerStub running for the address and the map picture, and it first clears GPSListener's static
 * fix, because static state outlives a test. visible() checks which items onPrepareOptionsMenu
 * leaves shown on each screen.
 */
package fenratra.bramka.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fenratra.bramka.sms.stubs.ServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The options menu, settings, emoticons.
 */
public class MenuSettingsTest extends AppTestBase {

	/**
	 * Clicks the item as the menu would and runs pending work, then keeps idling in 50 ms steps
	 * while the activity's progress dialog is showing, at most 200 times (about 10 s), so slow
	 * menu actions finish before the test reads the screen.
	 */
	private void menu(int id) throws InterruptedException {
		shadowOf(activity).clickMenuItem(id);
		idle();
		for (int i = 0; i < 200 && activity.progressDialog != null && activity.progressDialog.isShowing(); i++) {
			idleAfter(50);
		}
	}

	private String tresc() {
		return ((TextView) view(R.id.trescsms)).getText().toString();
	}

	/**
	 * Asks the adapter for a new view of message 0 rather than a shown one, so the row reflects
	 * current settings such as the text size.
	 */
	private TextView row() {
		ListView list = view(R.id.wiadomosci);
		return (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.body);
	}

	private void openFirstChat() {
		shadowOf((ListView) view(R.id.konwersacje)).performItemClick(0);
		idle();
	}

	/**
	 * Back from the settings lands on the list; the header then opens the compose screen, which is
	 * where visible() is read.
	 */
	private void backToNewChat() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		click(R.id.newSMSheader);
	}

	/**
	 * onCreateOptionsMenu must run before onPrepareOptionsMenu, which sets visibility on the items
	 * just created; the result has one digit per item in menu order, so "11100001" means the first
	 * three and the last of eight items are shown.
	 */
	private String visible() {
		Menu m = new RoboMenu(activity);
		activity.onCreateOptionsMenu(m);
		activity.onPrepareOptionsMenu(m);
		String s = "";
		for (int i = 0; i < m.size(); i++) {
			s += m.getItem(i).isVisible() ? "1" : "0";
		}
		return s;
	}

	@Test
	public void settingsApplyAtOnceAndASavedTemplateIsAppendedFromTheMenu() throws Exception {
		sms("inbox", "601234567", "Hej", 5);
		start();
		openFirstChat();
		// 14 is the normal text size; after the duzaczcionka switch the same row is expected at
		// 20.
		assertEquals(14f, row().getTextSize(), 0.1);
		menu(R.id.menuSzablony);
		// With no template saved, the item only shows a dialog asking to add templates in the
		// settings.
		assertEquals("Dodaj szablony w Ustawieniach", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		menu(R.id.menuUstawienia);
		assertEquals(2, body().getDisplayedChild());
		// No save step follows these clicks: the asserts read the stored value and the SystemTools
		// flags right away.
		click(R.id.duzaczcionka);
		((EditText) view(R.id.qtext2)).setText("Do zobaczenia");
		click(R.id.radioButtonLocalDB);
		assertEquals("t", activity.getPersonalData("duzaczcionka"));
		assertEquals("n", SystemTools.kitkat_swapsmsapp);
		assertEquals("t", SystemTools.kitkat_selfdb);

		// Back leaves the settings for the list; reopening the chat builds the rows again with the
		// new size.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		openFirstChat();
		assertEquals(20f, row().getTextSize(), 0.1);
		menu(R.id.menuSzablony);
		AlertDialog templates = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Szablon:", shadowOf(templates).getTitle());
		// Item 0 is the text typed into qtext2 above, and it lands in the empty compose box.
		shadowOf(templates).clickOnItem(0);
		assertEquals("Do zobaczenia", tresc());
	}

	@Test
	public void emoticonFromTheDialogIsSentAndShownAsAnImage() throws Exception {
		start();
		menu(R.id.menuEmoty);
		assertEquals("Emotikony można wstawiać w trybie pisania wiadomości", ShadowToast.getTextOfLatestToast());

		click(R.id.newSMSheader);
		((EditText) view(R.id.odbiorca)).setText("601234567");
		((EditText) view(R.id.trescsms)).setText("Hej ");
		menu(R.id.menuEmoty);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Grid item 0 is ":)": picking it closes the dialog and appends it after the existing "Hej
		// ".
		shadowOf((GridView) dialog.findViewById(R.id.gridView1)).performItemClick(0);
		assertFalse(dialog.isShowing());
		assertEquals("Hej :)", tresc());

		click(R.id.sendsmsButton);
		Spanned shown = (Spanned) row().getText();
		assertEquals("Hej :)", shown.toString());
		ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// The image span starts at index 4, right after the four characters of "Hej ", so it
		// covers ":)" while the plain text is kept.
		assertEquals(4, shown.getSpanStart(spans[0]));
	}

	@Test
	public void gpsItemsAppendThePositionOfTheLastFix() throws Exception {
		ServerStub.start();
		store("gpsonoff", "t");
		start();
		// fix is static, so a value left by an earlier test in the same JVM would survive; it is
		// cleared by reflection, with null as the target because the field belongs to the class.
		java.lang.reflect.Field fix = GPSListener.class.getDeclaredField("fix");
		fix.setAccessible(true);
		fix.setBoolean(null, false);
		click(R.id.newSMSheader);
		menu(R.id.menuGPSLink);
		assertEquals(GPS.getBrakGPS(), ShadowToast.getTextOfLatestToast());

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.2297);
		location.setLongitude(21.0122);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle();
		menu(R.id.menuGPSText);
		// The address is ServerStub's geocode answer: the place in its data nearest to the
		// simulated fix.
		assertEquals("ul. Marszałkowska 100, 00-026 Warszawa, Polska", tresc());
		((EditText) view(R.id.trescsms)).setText("");
		menu(R.id.menuGPSInfo);
		// 52.2297 gives 52°, 0.2297 × 60 = 13.782 so 13', and 0.782 × 60 = 46.92 so 46.9"; 21.0122
		// gives 21°, 0.732' so 0', and 43.9".
		assertEquals("52°13'46.9\"N 21°0'43.9\"E", tresc());
		((EditText) view(R.id.trescsms)).setText("");
		menu(R.id.menuGPSLink);
		assertEquals("http://maps.google.com/maps?q=52.229700,21.012200", tresc());
		menu(R.id.menuGPSMap);
		ImageView picture = view(R.id.mmsyButton);
		assertEquals(72, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());

		location.setLatitude(-52.99999);
		location.setLongitude(-21.0122);
		// The second fix carries a later time than the first.
		location.setElapsedRealtimeNanos(20000000000L);
		shadowOf(lm).simulateLocation(location);
		idle();
		((EditText) view(R.id.trescsms)).setText("");
		menu(R.id.menuGPSInfo);
		// Negative values give S and W; 52.99999 gives 59' and 59.964", which rounds to 60.0 and
		// carries up to 53°0'0.0".
		assertEquals("53°0'0.0\"S 21°0'43.9\"W", tresc());
	}

	@Test
	public void operatorSetFromTheMenuIsShownInTheChat() throws Exception {
		sms("inbox", "601234567", "Hej", 5);
		start();
		menu(R.id.menuOperator);
		assertEquals("Wybierz wsześniej kontakt/numer", ShadowToast.getTextOfLatestToast());

		openFirstChat();
		ImageView image = view(R.id.operatorImage);
		assertEquals(null, image.getDrawable());
		menu(R.id.menuOperator);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ustaw operatora [601234567]:", shadowOf(dialog).getTitle());
		// Item 1 sets the operator_play logo; drawables are compared by constant state because
		// each getDrawable call may return a new object.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(activity.getResources().getDrawable(R.drawable.operator_play).getConstantState(),
				image.getDrawable().getConstantState());
	}

	@Test
	public void menuShowsItsItemsByScreenAndSettings() throws Exception {
		start();
		assertEquals("10000000", visible());
		click(R.id.newSMSheader);
		assertEquals("11100001", visible());
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		menu(R.id.menuUstawienia);
		click(R.id.gpsonoff);
		// Turning gpsonoff on registers one location listener at once, and four more items appear
		// on the compose screen.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		backToNewChat();
		assertEquals("11111111", visible());

		menu(R.id.menuUstawienia);
		click(R.id.gpsonoff);
		click(R.id.emoty);
		// Turning both switches off in one visit removes the listener and leaves only the first
		// item, even on the compose screen.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		backToNewChat();
		assertEquals("10000000", visible());
	}
}
