/*
 * Drives the options menu of the activity held in BramkaSMSClass.bs. onPrepareOptionsMenu shows or
 * hides items 1 to 7 from SystemTools flags and the displayed child of the body flipper, and
 * generateMenu dispatches a chosen item by its id. Most actions write into the chat reached
 * through SMSChatClass.chat, so SMSChatClass.init must have run before a template, GPS or operator
 * item is picked. Each GPS item starts a SimpleTask whose background() stores a value in a field
 * that result() then uses only if it isn't null.
 */
package fenratra.bramka.sms.classes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ViewAnimator;

import fenratra.bramka.sms.EmotyDialog;
import fenratra.bramka.sms.GPS;
import fenratra.bramka.sms.GPSListener;
import fenratra.bramka.sms.OperatorGSM;
import fenratra.bramka.sms.R;
import fenratra.bramka.sms.SimpleTask;
import fenratra.bramka.sms.SystemTools;

import java.util.ArrayList;
import java.util.List;

public class MenuClass extends ClassBase {
	
	static{
		MenuClass.setClassLog(MenuClass.class.getSimpleName());
	}

	/**
	 * Item 0 is never touched, so it keeps the visibility the menu gave it, and the menu must hold
	 * at least 8 items or getItem throws. Items 1, 2 and 7 show only when emoty isn't "n" and
	 * child 1 of bodyFliper is displayed; items 3 to 6 also need gpsonoff equal to "t". For
	 * example, emoty "t", child 1 and gpsonoff "n" show 1, 2 and 7 and hide 3 to 6.
	 */
	public static boolean onPrepareOptionsMenu(Menu menu, ViewAnimator bodyFliper) {
		if (!(SystemTools.emoty.contentEquals("n"))) {
			if (bodyFliper.getDisplayedChild() == 1) {
				menu.getItem(1).setVisible(true);
				menu.getItem(2).setVisible(true);
				if (SystemTools.gpsonoff.contentEquals("t")) {
					menu.getItem(3).setVisible(true);
					menu.getItem(4).setVisible(true);
					menu.getItem(5).setVisible(true);
					menu.getItem(6).setVisible(true);
				} else {
					menu.getItem(3).setVisible(false);
					menu.getItem(4).setVisible(false);
					menu.getItem(5).setVisible(false);
					menu.getItem(6).setVisible(false);
				}
				menu.getItem(7).setVisible(true);
			} else {
				menu.getItem(1).setVisible(false);
				menu.getItem(2).setVisible(false);
				menu.getItem(3).setVisible(false);
				menu.getItem(4).setVisible(false);
				menu.getItem(5).setVisible(false);
				menu.getItem(6).setVisible(false);
				menu.getItem(7).setVisible(false);
			}

		} else {
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
			menu.getItem(4).setVisible(false);
			menu.getItem(5).setVisible(false);
			menu.getItem(6).setVisible(false);
			menu.getItem(7).setVisible(false);
		}
		return true;
	}

	/**
	 * Returns true for every id, including ids with no case, which pass through the switch with no
	 * effect.
	 */
	public static boolean generateMenu(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menuUstawienia:
			// Opening settings simulates a click on settingsButton, so the menu entry and the
			// button share one handler.
			ImageButton settings = (ImageButton) BramkaSMSClass.bs
					.findViewById(R.id.settingsButton);
			settings.performClick();
			break;
		case R.id.menuSzablony:
			String[] listItems;

			List<String> l = new ArrayList<String>();
			// Only non-empty slots qtext1 to qtext5 are offered, in slot order. If just slots 2
			// and 4 are filled, the list has two entries, and a clicked index of 0 or 1 maps to
			// them through charSequenceItems, not to the slot numbers.
			if (!(BramkaSMSClass.bs.getPersonalData("qtext1").contentEquals(""))) {
				l.add(BramkaSMSClass.bs.getPersonalData("qtext1"));

			}
			if (!(BramkaSMSClass.bs.getPersonalData("qtext2").contentEquals(""))) {
				l.add(BramkaSMSClass.bs.getPersonalData("qtext2"));
			}
			if (!(BramkaSMSClass.bs.getPersonalData("qtext3").contentEquals(""))) {
				l.add(BramkaSMSClass.bs.getPersonalData("qtext3"));
			}
			if (!(BramkaSMSClass.bs.getPersonalData("qtext4").contentEquals(""))) {
				l.add(BramkaSMSClass.bs.getPersonalData("qtext4"));
			}
			if (!(BramkaSMSClass.bs.getPersonalData("qtext5").contentEquals(""))) {
				l.add(BramkaSMSClass.bs.getPersonalData("qtext5"));
			}

			listItems = l.toArray(new String[l.size()]);

			String title = "Szablon:";
			// With no filled slots the dialog still opens, with an empty list and a title pointing
			// to the settings.
			if (listItems.length == 0) {
				title = "Dodaj szablony w Ustawieniach";
			}

			// A final copy, so the listener can index it; the clicked entry is appended to the
			// chat text.
			final CharSequence[] charSequenceItems = listItems;
			AlertDialog.Builder builder = new AlertDialog.Builder(BramkaSMSClass.bs);
			builder.setTitle(title);
			builder.setItems(charSequenceItems,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							SMSChatClass.chat.appendTrescText("" + charSequenceItems[item]);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		case R.id.menuEmoty:

			ViewAnimator bodyFliper = (ViewAnimator) BramkaSMSClass.bs
					.findViewById(R.id.bodyFliper);
			Log.i(LOG_TAG, "ViewAnimator: "
					+ bodyFliper.getDisplayedChild());

			// Emoticons open only while child 1 is displayed, the same child index that
			// onPrepareOptionsMenu checks; otherwise an info box is shown.
			if (bodyFliper.getDisplayedChild() == 1) {

				EmotyDialog c = new EmotyDialog(BramkaSMSClass.bs);

				c.show();

			} else {
				BramkaSMSClass.bs.infobox("Emotikony można wstawiać w trybie pisania wiadomości");
			}

			break;

		case R.id.menuGPSText:
			Log.i(LOG_TAG, "latitude: " + GPSListener.latitude);
			Log.i(LOG_TAG, "longitude: " + GPSListener.longitude);

			// Each GPS case logs the coordinates, and when isGPS() is false it shows
			// GPS.getBrakGPS() instead of starting a task.
			if (!(GPSListener.isGPS())) {
				BramkaSMSClass.bs.infobox(GPS.getBrakGPS());
			} else {
				// The address lookup fills str in background(); result() appends it only if it
				// isn't null, so a failed lookup leaves the text unchanged.
				new SimpleTask(BramkaSMSClass.bs, "Pobieranie....") {

					String str;

					public void background() {
						Log.i(MenuClass.LOG_TAG, "run background");
						str = GPS.getGPSAddressURL(
								GPSListener.latitude, GPSListener.longitude);
					}

					public void result() {
						Log.i(MenuClass.LOG_TAG, "run result");
						if (str != null) {
							Log.i(MenuClass.LOG_TAG, "GPS adres: " + str);
							SMSChatClass.chat.appendTrescText(str);
						}
					}
				}.execute();
			}
			break;

		case R.id.menuGPSInfo:
			Log.i(LOG_TAG, "latitude: " + GPSListener.latitude);
			Log.i(LOG_TAG, "longitude: " + GPSListener.longitude);

			if (!(GPSListener.isGPS())) {
				BramkaSMSClass.bs.infobox(GPS.getBrakGPS());
			} else {

				new SimpleTask(BramkaSMSClass.bs, "Pobieranie....") {

					String str;

					public void background() {
						Log.i(MenuClass.LOG_TAG, "run background");
						// Latitude and longitude are formatted separately, each with its own
						// letter pair ("SN" and "WE"), and joined with one space.
						str = GPS.gpsToString(GPSListener.latitude,
								"SN")
								+ " "
								+ GPS.gpsToString(
										GPSListener.longitude, "WE");
					}

					public void result() {
						Log.i(MenuClass.LOG_TAG, "run result");
						if (str != null) {
							SMSChatClass.chat.appendTrescText(str);
							Log.i(MenuClass.LOG_TAG, "GPS pos: " + str);
						}
					}
				}.execute();

			}
			break;

		case R.id.menuGPSMap:
			Log.i(LOG_TAG, "latitude: " + GPSListener.latitude);
			Log.i(LOG_TAG, "longitude: " + GPSListener.longitude);

			if (!(GPSListener.isGPS())) {
				BramkaSMSClass.bs.infobox(GPS.getBrakGPS());
			} else {

				new SimpleTask(BramkaSMSClass.bs, "Pobieranie....") {

					Bitmap bmp;

					public void background() {
						Log.i(MenuClass.LOG_TAG, "run background");
						// This case yields a Bitmap that goes to chat.setImage rather than into
						// the message text.
						bmp = GPS.getGPSImageURL(GPSListener.latitude,
								GPSListener.longitude);
					}

					public void result() {
						Log.i(MenuClass.LOG_TAG, "run result");
						if (bmp != null) {
							SMSChatClass.chat.setImage(bmp);
						}
					}
				}.execute();

			}
			break;

		case R.id.menuGPSLink:
			Log.i(LOG_TAG, "latitude: " + GPSListener.latitude);
			Log.i(LOG_TAG, "longitude: " + GPSListener.longitude);

			if (!GPSListener.isGPS()) {
				BramkaSMSClass.bs.infobox(GPS.getBrakGPS());
			} else {

				new SimpleTask(BramkaSMSClass.bs, "Pobieranie....") {

					String str;

					public void background() {
						Log.i(MenuClass.LOG_TAG, "run background");
						// Same pattern as the address case, with the string from getGPSGoogleLing
						// appended.
						str = GPS.getGPSGoogleLing(GPSListener.latitude, GPSListener.longitude);
					}

					public void result() {
						Log.i(MenuClass.LOG_TAG, "run result");
						if (str != null) {
							SMSChatClass.chat.appendTrescText(str);
							Log.i(MenuClass.LOG_TAG, "GPS pos: " + str);
						}
					}
				}.execute();

			}
			break;
		case R.id.menuOperator:
			Log.i(LOG_TAG, "operator dla numeru: "
					+ OperatorGSM.aktualnyNumer);

			// Choosing an operator needs a current number in OperatorGSM.aktualnyNumer; without
			// one, an info box asks for a contact first.
			if (OperatorGSM.aktualnyNumer == "") {
				BramkaSMSClass.bs.infobox("Wybierz wsześniej kontakt/numer");
			} else {

				String operator_title = "Ustaw operatora ["
						+ OperatorGSM.aktualnyNumer
						+ "]:";

				// Labels come from favoriteOperatorsTexts, but the stored value comes from
				// favoriteOperatorsNames at the same index, so the two arrays must stay aligned.
				final CharSequence[] operator_charSequenceItems = SystemTools.favoriteOperatorsTexts;
				AlertDialog.Builder operator_builder = new AlertDialog.Builder(BramkaSMSClass.bs);
				operator_builder.setTitle(operator_title);
				operator_builder.setItems(operator_charSequenceItems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								// The bound uses the texts array, so favoriteOperatorsNames must
								// be at least as long. An out-of-range index is only logged;
								// otherwise changeOperatorByUser runs, then chat.getOperator for
								// the same number.
								if (item < SystemTools.favoriteOperatorsTexts.length) {

									Log.i(LOG_TAG, "wybrany operator dla numeru: "
											+ OperatorGSM.aktualnyNumer
											+ " operator: "
											+ SystemTools.favoriteOperatorsNames[item]);
									OperatorGSM.changeOperatorByUser(OperatorGSM.aktualnyNumer,
											SystemTools.favoriteOperatorsNames[item]);
									SMSChatClass.chat.getOperator(OperatorGSM.aktualnyNumer);

								} else {
									Log.i(LOG_TAG, "wybrany operator dla numeru: poza zakresem "
											+ item);
								}

							}
						}
				);
				AlertDialog operator_alert = operator_builder.create();
				operator_alert.show();
			}
			break;

		}

		return true;

	}
}
