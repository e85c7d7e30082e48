// The start command: runs the app's activity under Robolectric (its host) with the SMS store
// stand-in filled from stubs/data/sms.csv and the web server stand-in, prints the texts of the
// visible screen and writes a picture of it to target/screen.png.
package fenratra.bramka.sms.stubs;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import fenratra.bramka.sms.BramkaSMSActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServerStub.start();
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		SmsProvider.load(RuntimeEnvironment.getApplication().getContentResolver(), new File("stubs/data/sms.csv"));
		// a returning user: the welcome page was seen before
		RuntimeEnvironment.getApplication().getSharedPreferences("bramkasms", 0).edit().putString("welcome", "t").commit();
		BramkaSMSActivity activity = Robolectric.buildActivity(BramkaSMSActivity.class).setup().get();
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// The screen is laid out and drawn at a fixed 480 by 800 pixels, not at the size of any
		// real device's display.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screen.png");
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
