/*
 * Lists one row per conversation from getConwersationHistory; a tap opens that thread in SMSChat,
 * the new button opens an empty chat, and reload lists again without marking anything read.
 * refreshKonwersacja builds a new adapter each time, so a changed font setting shows on the next
 * refresh.
 */
package fenratra.bramka.sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The conversation list (bodyFliper child 0), newest first.
 */
public class Konwersacja extends Fragment {

	private ListView konwersacje;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list, container, false);
		konwersacje = (ListView) view.findViewById(R.id.konwersacje);
		konwersacje.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SMSItem sms = (SMSItem) parent.getItemAtPosition(position);
				// When the row's thread id is "", SMSChat.refreshChat looks the thread up from the
				// number.
				getChat().open(sms.getThreadid(), sms.getNumer());
			}
		});
		view.findViewById(R.id.newSMS).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getChat().open("", "");
			}
		});
		view.findViewById(R.id.konwersacjaReload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshKonwersacja(false);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaded once the activity is created, since the list comes from SystemTools.bs and the
		// adapter needs getActivity().
		refreshKonwersacja(false);
	}

	private SMSChat getChat() {
		return (SMSChat) getFragmentManager().findFragmentById(R.id.chatFragment);
	}

	public void refreshKonwersacja(boolean markread) {
		ArrayList<SMSItem> items = SystemTools.bs.getConwersationHistory(markread);
		// The layout is chosen once per refresh and used for every row, so recycled views always
		// match it.
		final int layout = SystemTools.duzaczcionka.contentEquals("t") ? R.layout.konwersacja_itemlist_big
				: R.layout.konwersacja_itemlist;
		konwersacje.setAdapter(new ArrayAdapter<SMSItem>(getActivity(), layout, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(layout, parent, false);
				SMSItem sms = getItem(position);
				// The contact name when there is one, else the number.
				String nazwa = sms.getNazwa() == null || sms.getNazwa().contentEquals("") ? sms.getNumer() : sms.getNazwa();
				String unread = sms.getUnreaded();
				// An unread count of 3 shows as "name (3)"; null, "" and "0" add nothing.
				if (unread != null && !unread.contentEquals("") && !unread.contentEquals("0")) {
					nazwa += " (" + unread + ")";
				}
				((TextView) v.findViewById(R.id.nazwa)).setText(nazwa);
				((TextView) v.findViewById(R.id.body)).setText(sms.getBody());
				((TextView) v.findViewById(R.id.data)).setText(sms.getDataczas());
				return v;
			}
		});
	}
}
