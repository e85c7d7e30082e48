/*
 * Turns emoticon codes in a text into inline images: KODY and OBRAZKI are parallel arrays, so a
 * code and its image share an index, and getSmiledText wraps the spanned text in a SpanableClass.
 */
package fenratra.bramka.sms;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

/**
 * The emoticons: each code and its image.
 */
public class Emoty {
	public static final String[] KODY = { ":)", ":(", ";)", ":D", ":P" };
	public static final int[] OBRAZKI = { R.drawable.emot_usmiech, R.drawable.emot_smutek, R.drawable.emot_oczko,
			R.drawable.emot_smiech, R.drawable.emot_jezyk };

	public static SpanableClass getSmiledText(Context context, String text) {
		Spannable spannable = new SpannableString(text);
		for (int i = 0; i < KODY.length; i++) {
			int start = text.indexOf(KODY[i]);
			while (start >= 0) {
				spannable.setSpan(new ImageSpan(context, OBRAZKI[i]), start, start + KODY[i].length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search goes on past each match, so ":):)" gets spans at 0 and 2; matching is
				// exact, so ":p" stays text.
				start = text.indexOf(KODY[i], start + KODY[i].length());
			}
		}
		SpanableClass sc = new SpanableClass();
		sc.tekst = spannable;
		return sc;
	}
}
