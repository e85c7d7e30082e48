/*
 * Drives the chat through its views. Messages are seeded into the SMS store, the first
 * conversation is opened, and text is typed and sent. Results are checked in three places:
 * SmsManager's last sent message, the sent box rows and the chat adapter. Picture tests write a
 * real JPEG at the camera's output path and feed activity results back, and menu tests long-press
 * a row and pick from the dialog.
 */
package fenratra.bramka.sms;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat, pictures, the message context menu, the simple message screen.
 */
public class ChatTest extends AppTestBase {

	/** Opens the chat of the list's first row. */
	private ListView openChat() {
		// Opening a conversation sets OperatorGSM.aktualnyNumer and brings up the wiadomosci list,
		// which is then returned.
		shadowOf((ListView) view(R.id.konwersacje)).performItemClick(0);
		idle();
		return view(R.id.wiadomosci);
	}

	private TextView row(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter, so the check does not depend on which rows are
		// laid out.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	/**
	 * Takes a root view, so the same steps drive both the chat fragment and the simple screen,
	 * which share the field and button ids.
	 */
	private void type(View root, String number, String text) {
		((EditText) root.findViewById(R.id.odbiorca)).setText(number);
		((EditText) root.findViewById(R.id.trescsms)).setText(text);
		root.findViewById(R.id.sendsmsButton).performClick();
		idle();
	}

	private ShadowSmsManager.TextSmsParams lastSent() {
		// Null when nothing was sent during the test.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The sent box's rows as "address|body|date", oldest first. */
	private String sentBox() {
		// Sorted by _id, so rows come in insertion order.
		Cursor c = activity.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, "_id");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(c.getString(c.getColumnIndex("address"))).append('|').append(c.getString(c.getColumnIndex("body")))
					.append('|').append(c.getString(c.getColumnIndex("date"))).append('\n');
		}
		c.close();
		return s.toString();
	}

	@Test
	public void chatShowsTheThreadAndSendsTheMessage() {
		// The inbox message is older, so it becomes row 0 and the sent one row 1.
		sms("inbox", "601234567", "Cześć", 10);
		sms("sent", "601234567", "Hej", 5);
		start();
		ListView list = openChat();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Cześć", row(list, 0, R.id.body).getText().toString());
		assertEquals("Hej", row(list, 1, R.id.body).getText().toString());
		assertEquals("601234567", OperatorGSM.aktualnyNumer);
		assertEquals("601234567", ((TextView) view(R.id.numerHeaderText)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.callButton).getVisibility());
		assertEquals(View.GONE, view(R.id.titleHeader).getVisibility());
		assertEquals(View.GONE, view(R.id.newSMSheader).getVisibility());

		type(view(R.id.chatFragment), "601234567", "Co słychać?");
		assertEquals("601234567", lastSent().getDestinationAddress());
		assertEquals("Co słychać?", lastSent().getText());
		// The second row is the new message, since the first is the seeded Hej; field 2 is its
		// stored date.
		String[] sent = sentBox().split("\n")[1].split("\\|");
		assertEquals("Co słychać?", sent[1]);
		// The app keys a message by the md5 of number, body and date joined together.
		assertTrue(activity.isMessageMD(SystemTools.md5("601234567Co słychać?" + sent[2])));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Co słychać?", row(list, 2, R.id.body).getText().toString());
		assertEquals("", ((EditText) view(R.id.trescsms)).getText().toString());
		// A body with a percent sign must be shown exactly as typed.
		type(view(R.id.chatFragment), "601234567", "Rabat 50%");
		assertEquals("Rabat 50%", row(list, 3, R.id.body).getText().toString());

		// The call button opens the dialer with the open chat's number rather than placing the
		// call.
		click(R.id.callButton);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:601234567", dial.getDataString());
	}

	@Test
	public void emptyNumberOrTextShowsItsAlertAndSendsNothing() {
		start();
		// newSMSheader opens an empty chat.
		click(R.id.newSMSheader);
		View chat = view(R.id.chatFragment);
		// Each alert shows exactly when its own field is empty; the three sends cover both fields
		// empty, only the text empty and only the number empty.
		type(chat, "", "");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.odbiorcaAlert).getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.trescalert).getVisibility());

		type(chat, "601234567", "");
		assertEquals(View.GONE, chat.findViewById(R.id.odbiorcaAlert).getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.trescalert).getVisibility());

		type(chat, "", "Tekst");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.odbiorcaAlert).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.trescalert).getVisibility());
		assertNull(lastSent());
		assertEquals("", sentBox());
	}

	/** The phone's media store, as far as Intent asks it: a scanned file's uri. */
	public static class Media extends ContentProvider {
		/**
		 * Answers any call with the file at path arg as a file: uri under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The resource the picture button shows, -1 for a picture. */
	private int button() {
		return shadowOf(((ImageButton) view(R.id.mmsyButton)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Item 0 is the gallery and item 1 the camera, as the actions asserted below show.
	 */
	private ShadowActivity.IntentForResult choose(int item) {
		click(R.id.mmsyButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void pictureFromGalleryOrCameraIsSentAndShownInItsRow() throws Exception {
		// Registered under the media authority for this test only.
		Robolectric.setupContentProvider(Media.class, "media");
		sms("inbox", "601234567", "Cześć", 10);
		start();
		ListView list = openChat();
		// This is the file the camera is told to write to, so it serves both as the gallery pick
		// and as the camera result.
		File jpg = new File(SMSChat.getOutputMediaFileUri().getPath());
		// 1600 pixels wide, twice the 800 the chat row shows, so the later width check proves the
		// picture was scaled down.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", jpg);

		ShadowActivity.IntentForResult pick = choose(0);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A file: uri, so the path is taken from the uri without querying the media store.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		assertEquals(-1, button());

		type(view(R.id.chatFragment), "601234567", "Zdjęcie");
		String body = sentBox().split("\\|")[1];
		// The picture's 32-character md5 key sits between two ims markers, ahead of the text.
		assertTrue(body, body.matches("ims[0-9a-f]{32}imsZdjęcie"));
		// Characters 3 to 34 are the key, after the three-letter prefix.
		assertTrue(new File(SystemTools.getImagesSDDir(activity), body.substring(3, 35) + ".jpg").exists());
		View sent = list.getAdapter().getView(1, null, list);
		assertEquals("Zdjęcie", ((TextView) sent.findViewById(R.id.body)).getText().toString());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) sent.findViewById(R.id.image)).getDrawable();
		assertEquals(800, shown.getBitmap().getWidth());
		// Sending clears the chosen picture, and the button goes back to the camera icon.
		assertEquals(R.drawable.camera, button());

		ShadowActivity.IntentForResult camera = choose(1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(Uri.fromFile(jpg), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A null result intent still counts, because the photo is already in the EXTRA_OUTPUT
		// file.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(-1, button());
		// a camera that answers with an intent but no extras: the written file is taken
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(-1, button());
	}

	private void contextMenu(ListView list, int position, int item) {
		// getChildAt needs the rows laid out, which openChat's idle has done; the menu is then
		// read back as the latest alert dialog.
		list.getChildAt(position).findViewById(R.id.body).performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void contextMenuCopiesAndDeletesAMessage() {
		sms("inbox", "601234567", "Pierwsza", 10);
		sms("inbox", "601234567", "Druga", 5);
		start();
		ListView list = openChat();

		// Item 0 copies the long-pressed message, here the later one.
		contextMenu(list, 1, 0);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Druga", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Item 1 deletes the older message from both the list and the store.
		contextMenu(list, 0, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Druga", row(list, 0, R.id.body).getText().toString());
		assertEquals(1, activity.ileAllSMS());
	}

	@Test
	public void simpleScreenSendsAsTheChatDoes() {
		// With simplechat on, the app opens on bodyFliper child 6.
		store("simplechat", "t");
		start();
		assertEquals(6, body().getDisplayedChild());
		View simple = view(R.id.simple);
		type(simple, "512345678", "Prosto");
		assertEquals("512345678", lastSent().getDestinationAddress());
		assertEquals("Prosto", lastSent().getText());
		assertTrue(sentBox().startsWith("512345678|Prosto|"));
		assertEquals("", ((EditText) simple.findViewById(R.id.trescsms)).getText().toString());
	}
}
