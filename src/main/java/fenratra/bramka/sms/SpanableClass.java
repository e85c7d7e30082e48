/*
 * A plain holder whose single public field callers set and read directly.
 */
package fenratra.bramka.sms;

import android.text.Spannable;

/**
 * A message text with its emoticon codes shown as images.
 */
public class SpanableClass {
	public Spannable tekst;
}
