/*
 * Runs the chat screen: open switches bodyFliper to it, refreshChat fills the list, the header and
 * the operator image, and send turns the typed text into an SMSItem that BramkaSMSActivity sends
 * and stores. The send button is bound both in this view and in the activity's simple screen, and
 * send reads the fields of whichever layout it got. A picture from the gallery or camera stays in
 * image until the next send from the chat itself.
 */
package fenratra.bramka.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.util.ArrayList;

import fenratra.bramka.sms.classes.SMSChatClass;

/**
 * The chat with one number (bodyFliper child 1). Its send code also serves the simple message
 * screen (child 6).
 */
public class SMSChat extends Fragment {
	private static final String LOG_TAG = "SMSChat";
	/**
	 * Request codes for startActivityForResult, so a result can tell a gallery pick from a camera
	 * shot.
	 */
	public static final int RESULT_LOAD_IMAGE = 1;
	public static final int CAMERA_REQUEST = 2;

	private View view;
	private Bitmap image;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.chat, container, false);
		SMSChatClass.init(this);
		bindSend(view);
		view.findViewById(R.id.mmsyButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosePicture();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The simple screen is part of the activity's layout, so its button can only be found once
		// the activity exists.
		bindSend(getActivity().findViewById(R.id.simple));
	}

	private void bindSend(final View root) {
		root.findViewById(R.id.sendsmsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(root);
			}
		});
	}

	/**
	 * Sends the text of root's trescsms to the number of its odbiorca; an empty field shows its
	 * alert and nothing is sent.
	 */
	private void send(View root) {
		EditText odbiorca = (EditText) root.findViewById(R.id.odbiorca);
		EditText tresc = (EditText) root.findViewById(R.id.trescsms);
		String numer = odbiorca.getText().toString().trim();
		String text = tresc.getText().toString();
		// Both alerts are set before returning, so an empty number and an empty text show
		// together; the number is trimmed but the text is not, so spaces alone are sent.
		root.findViewById(R.id.odbiorcaAlert).setVisibility(numer.length() == 0 ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.trescalert).setVisibility(text.length() == 0 ? View.VISIBLE : View.GONE);
		if (numer.length() == 0 || text.length() == 0) {
			return;
		}
		BramkaSMSActivity bs = (BramkaSMSActivity) getActivity();
		SMSItem sms = new SMSItem(numer, text, "");
		// Runs before setMd, whose key is the md5 of number, text and getDataczas2, so the same
		// text to the same number later gets another key.
		sms.dateFromTimestamp();
		sms.setMd(SystemTools.md5(numer + text + sms.getDataczas2()));
		// Only the chat itself attaches the picture; the simple screen sends text only.
		sms.setImage(root == view ? image : null);
		// sent first, then written: to the sent box, or on KitKat to the local outbox when the
		// settings ask for it and the app is not the default SMS app
		bs.storeMessage(sms, true, false);
		bs.storeMessage(sms, false, true);
		// The text and the picture are cleared after storing, so the next send starts empty.
		tresc.setText("");
		setImage(null);
		if (root == view) {
			// Passed with thread id "" so that refreshChat finds the thread from the number.
			refreshChat("", false, numer);
		}
	}

	/**
	 * Shows bodyFliper's chat with the thread of the number, and asks for delivery reports.
	 */
	public void open(String threadId, String number) {
		ViewAnimator bodyFliper = (ViewAnimator) getActivity().findViewById(R.id.bodyFliper);
		bodyFliper.setDisplayedChild(1);
		refreshChat(threadId, true, number);
		((BramkaSMSActivity) getActivity()).raportycheck();
	}

	public void refreshChat(String threadId, boolean markread, String number) {
		BramkaSMSActivity bs = (BramkaSMSActivity) getActivity();
		if (number == null) {
			number = "";
		}
		if (threadId == null || threadId.contentEquals("")) {
			// An empty thread id is resolved from the number, which is how a new message or a row
			// without a thread finds its history.
			threadId = bs.getThreadIdFromNumber(number);
		}
		Log.i(LOG_TAG, "refreshChat: " + threadId + " " + number);
		((EditText) view.findViewById(R.id.odbiorca)).setText(number);
		OperatorGSM.aktualnyNumer = number.contentEquals("") ? "" : number;

		ArrayList<SMSItem> items = new ArrayList<SMSItem>();
		if (!threadId.contentEquals("")) {
			// A known thread reads the phone's history; a number without a thread shows only the
			// local outbox, and with neither the list stays empty.
			items = bs.getSmsHistoryThread(threadId, markread, number);
		} else if (!number.contentEquals("")) {
			items = bs.mergeLocalOutbox(items, number);
		}
		ListView wiadomosci = (ListView) view.findViewById(R.id.wiadomosci);
		wiadomosci.setAdapter(new SMSAdapter(bs, R.layout.sms_itemlist, items));
		// Selects the last item so the end of the list shows.
		wiadomosci.setSelection(items.size() - 1);

		// the header shows the number, the inverse of what the back key restores
		String nazwa = number.contentEquals("") ? "" : bs.getContactDisplayNameByNumber(number);
		((TextView) bs.findViewById(R.id.numerHeaderText)).setText(nazwa);
		((LinearLayout) bs.findViewById(R.id.numerHeader)).setVisibility(View.VISIBLE);
		((ImageButton) bs.findViewById(R.id.callButton)).setVisibility(View.VISIBLE);
		((LinearLayout) bs.findViewById(R.id.titleHeader)).setVisibility(View.GONE);
		((ImageButton) bs.findViewById(R.id.newSMSheader)).setVisibility(View.GONE);
		getOperator(number);
	}

	/**
	 * Shows the image of the number's operator as DBOperatorzy keeps it, or none.
	 */
	public void getOperator(String number) {
		// A missing store or an unknown number gives "", and id 0 then clears the image.
		String operator = SystemTools.operatorzy == null ? "" : SystemTools.operatorzy.get(number);
		// The name becomes the drawable "operator_" + name; getIdentifier gives 0 when no such
		// drawable exists, which also clears the image.
		int id = operator.contentEquals("") ? 0
				: getResources().getIdentifier("operator_" + operator, "drawable", getActivity().getPackageName());
		((ImageView) view.findViewById(R.id.operatorImage)).setImageResource(id);
	}

	public void appendTrescText(String text) {
		((EditText) view.findViewById(R.id.trescsms)).append(text);
	}

	public void setTrescFocus() {
		view.findViewById(R.id.trescsms).requestFocus();
	}

	public void hideTrescKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.findViewById(R.id.trescsms).getWindowToken(), 0);
	}

	private void choosePicture() {
		final CharSequence[] items = { "Galeria", "Aparat" };
		new AlertDialog.Builder(getActivity()).setTitle("Zdjęcie:").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// The chosen picture comes back to this fragment's onActivityResult under
					// RESULT_LOAD_IMAGE.
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
							RESULT_LOAD_IMAGE);
				} else {
					Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes into the file of getOutputMediaFileUri instead of
					// returning the picture.
					camera.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri());
					startActivityForResult(camera, CAMERA_REQUEST);
				}
			}
		}).show();
	}

	/**
	 * Where the camera writes its picture.
	 */
	public static Uri getOutputMediaFileUri() {
		// Always the same file, so each photo overwrites the one before.
		return Uri.fromFile(new File(SystemTools.getImagesSDDir(SystemTools.bs), "camera.jpg"));
	}

	public void changeImageCameraButton(String path) {
		try {
			// Decodes with the bounds 800 and 600; when that throws, the error is logged and the
			// picture stays as it was.
			setImage(imageCamera.decodeSampledBitmapFromPath(path, 800, 600));
		} catch (Exception e) {
			Log.e(LOG_TAG, "changeImageCameraButton: " + e.toString());
		}
	}

	public void changeImageCameraButtonFoto(Bitmap photo) {
		setImage(photo);
	}

	/**
	 * Keeps the picture for the next message and shows it on the picture button.
	 */
	public void setImage(Bitmap bitmap) {
		image = bitmap;
		ImageButton button = (ImageButton) view.findViewById(R.id.mmsyButton);
		if (bitmap != null) {
			// A 96 by 72 thumbnail, the 4:3 shape of the 800 by 600 bound; the full bitmap stays
			// in image for sending.
			button.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 96, 72, true));
		} else {
			button.setImageResource(R.drawable.camera);
		}
	}
}
