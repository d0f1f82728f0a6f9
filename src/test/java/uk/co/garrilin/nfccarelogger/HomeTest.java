package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

	static Home launch(android.content.Context context) {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(Home.class, launcher).setup().get();
	}

	@Test
	public void launcherOpensHomeWithItsButtons() {
		Home home = launch(context());
		int[] ids = { R.id.BtnLogin, R.id.BtnRelativeLogin, R.id.BtnRefresh, R.id.BtnSync, R.id.BtnAreas,
				R.id.BtnSettings, R.id.BtnDownloadSaveData, R.id.BtnOnLine, R.id.BtnExit };
		for (int id : ids) {
			View button = home.findViewById(id);
			assertNotNull(button);
			assertTrue(button instanceof Button);
		}
		assertEquals("Work Online", ((Button) home.findViewById(R.id.BtnOnLine)).getText().toString());
	}
}
