/*
 * Starts Home the way the launcher would, after saving the web-service address from -Daddress,
 * then presses Refresh and writes a picture of the screen. It asserts nothing: it prints Home's
 * loading message and saves the drawing, so a service must be answering at that address for the
 * picture to show loaded data.
 */
package uk.co.garrilin.nfccarelogger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

/**
 * The README's start: opens Home from the launcher intent under Robolectric, with the app's saved
 * web-service address pointed at the stand-in (-Daddress, default 127.0.0.1:8383), presses Refresh,
 * and saves a picture of the screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
		sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, System.getProperty("address", "127.0.0.1:8383"));
		sph.putValue("productID", "1");
		sph.commit();

		// The package's launcher Intent is the one that resolves to Home.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Home home = Robolectric.buildActivity(Home.class, launcher).setup().visible().get();
		home.findViewById(R.id.BtnRefresh).performClick();
		TextView message = (TextView) home.findViewById(R.id.LableLoadingMessage);
		// Polls up to 500 times, 20 ms apart (about ten seconds), idling the main looper so that
		// posted results reach the view; it stops once the message has text and does not fail on a
		// timeout.
		for (int i = 0; i < 500 && message.getText().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("Home says: " + message.getText());

		// NATIVE graphics mode makes the canvas produce real pixels, and the decor view is drawn
		// at its laid-out size.
		View screen = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must exist there.
		FileOutputStream out = new FileOutputStream("target/home.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
