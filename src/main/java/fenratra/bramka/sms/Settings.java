/*
 * Binds each control of the settings screen to one stored value under its key: check boxes hold
 * "t" or "n", the five text fields hold free text, and the radio group holds two flags. Flag
 * changes are written through setPersonalData and then applied with readParameters, while text
 * fields are only written.
 */
package fenratra.bramka.sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Settings (bodyFliper child 2): every change is stored and applied at once.
 */
public class Settings extends Fragment {

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings, container, false);
		bindFlag(R.id.reklama, "reklama", SystemTools.reklama);
		bindFlag(R.id.emoty, "emoty", SystemTools.emoty);
		bindFlag(R.id.gpsonoff, "gpsonoff", SystemTools.gpsonoff);
		bindFlag(R.id.duzaczcionka, "duzaczcionka", SystemTools.duzaczcionka);
		bindFlag(R.id.raporty, "raporty", SystemTools.raporty);
		bindFlag(R.id.notyfication, "notyfication", SystemTools.notyfication);
		bindFlag(R.id.minimalizuj, "minimalizuj", SystemTools.minimalizuj);
		bindFlag(R.id.simplechat, "simplechat", SystemTools.simplechat);
		bindText(R.id.qtext1, "qtext1");
		bindText(R.id.qtext2, "qtext2");
		bindText(R.id.qtext3, "qtext3");
		bindText(R.id.qtext4, "qtext4");
		bindText(R.id.qtext5, "qtext5");

		// the kitkat choice is kept as the two flags kitkat_swapsmsapp and kitkat_selfdb
		RadioGroup radiokitkat = (RadioGroup) view.findViewById(R.id.radiokitkat);
		boolean swap = SystemTools.kitkat_swapsmsapp.contentEquals("t");
		boolean selfdb = SystemTools.kitkat_selfdb.contentEquals("t");
		// The four buttons map to the two flags: radioButtonDefaultBramkaSMS is swap only,
		// radioButtonSMSSwap both, radioButtonLocalDB selfdb only and radioButtonBrakObslugi
		// neither.
		radiokitkat.check(swap ? (selfdb ? R.id.radioButtonSMSSwap : R.id.radioButtonDefaultBramkaSMS)
				: (selfdb ? R.id.radioButtonLocalDB : R.id.radioButtonBrakObslugi));
		radiokitkat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				boolean swap = checkedId == R.id.radioButtonDefaultBramkaSMS || checkedId == R.id.radioButtonSMSSwap;
				boolean selfdb = checkedId == R.id.radioButtonSMSSwap || checkedId == R.id.radioButtonLocalDB;
				// The swap flag is written without readParameters, so the single readParameters in
				// save sees both new flags.
				SystemTools.bs.setPersonalData("kitkat_swapsmsapp", swap ? "t" : "n");
				save("kitkat_selfdb", selfdb ? "t" : "n");
			}
		});
		return view;
	}

	private void bindFlag(int id, final String key, String value) {
		CheckBox box = (CheckBox) view.findViewById(id);
		// Set before the listener is added, so this initial state is not saved again.
		box.setChecked(value.contentEquals("t"));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Every flag change is saved and applied; reklama also shows or hides the Ads
				// fragment at once.
				save(key, isChecked ? "t" : "n");
				if (key.contentEquals("reklama")) {
					Ads ads = (Ads) getFragmentManager().findFragmentById(R.id.adsFragment);
					if (isChecked) {
						ads.show();
					} else {
						ads.hide();
					}
				}
			}
		});
	}

	private void bindText(int id, final String key) {
		EditText text = (EditText) view.findViewById(id);
		// Filled before the watcher is added, so the stored text is not written back.
		text.setText(SystemTools.bs.getPersonalData(key));
		text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Saved on every keystroke, without readParameters.
				SystemTools.bs.setPersonalData(key, s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private void save(String key, String value) {
		SystemTools.bs.setPersonalData(key, value);
		// Called after setPersonalData, so it reads the value just written.
		SystemTools.bs.readParameters();
	}
}
