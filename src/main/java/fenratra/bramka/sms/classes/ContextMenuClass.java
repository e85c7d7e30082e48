/*
 * Two static fields carry the pressed message from onCreateContextMenu to onContextItemSelected,
 * so the menu must be created before an item is chosen. Each new menu overwrites both fields.
 */
package fenratra.bramka.sms.classes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import fenratra.bramka.sms.OperatorGSM;
import fenratra.bramka.sms.R;

/**
 * The menu of a message in the chat: SMSAdapter registers each message body for it and keeps
 * the message id in the body's content description.
 */
public class ContextMenuClass extends ClassBase {

	static {
		ContextMenuClass.setClassLog(ContextMenuClass.class.getSimpleName());
	}

	private static String smsid = "";
	private static CharSequence tekst = "";

	public static void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// A view without a content description gives the text "null".
		smsid = "" + v.getContentDescription();
		tekst = ((TextView) v).getText();
		BramkaSMSClass.bs.getMenuInflater().inflate(R.menu.context, menu);
	}

	public static boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contextKopuj:
			ClipboardManager clipboard = (ClipboardManager) BramkaSMSClass.bs.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("sms", tekst.toString()));
			break;
		case R.id.contextUsun:
			// The returned thread id and the current number are passed to refreshChat, so the open
			// chat reloads after the deletion.
			String thread = BramkaSMSClass.bs.delSMSidreturnThread(smsid);
			Log.i(LOG_TAG, "usunieto " + smsid + " z watku " + thread);
			SMSChatClass.chat.refreshChat(thread, false, OperatorGSM.aktualnyNumer);
			break;
		case R.id.contextAnuluj:
			break;
		}
		// Always true, so the event counts as handled for every item, cancel included.
		return true;
	}
}
