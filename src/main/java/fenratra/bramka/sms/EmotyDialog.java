/*
 * Shows every emoticon image in a grid dialog; a tap appends the matching code from Emoty.KODY to
 * the message of SMSChatClass.chat and closes the dialog.
 */
package fenratra.bramka.sms;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import fenratra.bramka.sms.classes.SMSChatClass;

/**
 * A grid of the emoticons; a tap puts its code into the message.
 */
public class EmotyDialog extends Dialog {

	public EmotyDialog(BramkaSMSActivity bs) {
		super(bs);
		setTitle("Emotikony");
		setContentView(R.layout.emoty);
		GridView grid = (GridView) findViewById(R.id.gridView1);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				// Counted from OBRAZKI while getItem reads KODY, so both arrays must keep the same
				// length.
				return Emoty.OBRAZKI.length;
			}

			public Object getItem(int position) {
				return Emoty.KODY[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused as it is; its image is set again for every position.
				ImageView image = (ImageView) (convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.emotitemlist, parent, false));
				image.setImageResource(Emoty.OBRAZKI[position]);
				return image;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes KODY directly, the same index the grid showed as an image.
				SMSChatClass.chat.appendTrescText(Emoty.KODY[position]);
				dismiss();
			}
		});
	}
}
