package uk.co.garrilin.nfccarelogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TabHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.standin.CareService;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

/**
 * Shared by the Robolectric tests: starts the stand-in service on a free port with data the test
 * writes, points the app's saved web-service address at it, and waits for HttpThread's replies.
 */
public abstract class AppTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected CareService service;
	protected File data;

	@Before
	public void startService() throws IOException {
		data = folder.newFolder("data");
		service = CareService.start(0, data);
		SharedPreferencesHelper sph = new SharedPreferencesHelper(context());
		sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, "127.0.0.1:" + service.port());
		sph.putValue("productID", "1");
		sph.commit();
	}

	@After
	public void stopService() {
		if (LockingActivity.longTimer != null) {
			LockingActivity.longTimer.cancel();
			LockingActivity.longTimer = null;
		}
		LockingActivity.activityList.clear();
		service.stop();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes a data file the stand-in answers with; name is the cache name without nProject. */
	protected void reply(String name, String text) throws IOException {
		Files.write(new File(data, name + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Rows in the service's reply format. */
	protected static String rows(String[]... rows) {
		StringBuilder sb = new StringBuilder();
		for (String[] row : rows)
			sb.append(String.join(":::", row)).append(";;;");
		return sb.toString();
	}

	/** The calls the stand-in logged, one "Method name=value ..." line each. */
	protected List<String> calls() throws IOException {
		File log = new File(data, "calls.log");
		return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/** Starts a tab's content activity from the Intent the tab was given, as the TabHost would. */
	protected static <T extends Activity> T tab(TabHost host, String tag, Class<T> cls) {
		return Robolectric.buildActivity(cls, shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent()).setup().get();
	}

	/** Idles the main looper until every HttpThread has ended and its replies are handled. */
	protected void settle() throws Exception {
		// threads first: what an ended thread posted is then already queued
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof HttpThread && t.isAlive())
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper until the condition holds, as HttpThread's replies arrive. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
