/*
 * Drives the relative sign-in flow under Robolectric, from Home through the login screen to the
 * arrival and departure screens. openRelativeLogin sets up Home's data and a canned
 * AndroidRelativeLogin reply, refreshes Home and presses Relative Login. login then picks the
 * second relative, types a password and presses a button, giving the Intent that was started. Each
 * test builds the next screen from that Intent, presses Save, and checks the toast and the last
 * entry in calls(). A reply must be registered before the screen that fetches it is built.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.garrilin.nfccarelogger.MessagesTest.cells;
import static uk.co.garrilin.nfccarelogger.MessagesTest.press;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.util.DES;

@RunWith(RobolectricTestRunner.class)
public class RelativesTest extends AppTestSupport {

	/**
	 * Hex text given as the photo field of the first on-site staff row; the rota shows that cell
	 * as "*", while the blank photo of the second row gives no cell at all.
	 */
	static final String PNG = "89504E470D0A1A0A0000000D4948445200000002000000020802000000FDD49A730000001149444154789C63F8CFC000440C60F23F001BF203FDF3E74BB10000000049454E44AE426082";

	/**
	 * Gives DES.encrypt's output without its last character, the form placed in the password
	 * column of the relatives rows; the login screen is expected to accept the plain password
	 * against it.
	 */
	static String stored(String password) {
		String des = DES.encrypt(password);
		return des.substring(0, des.length() - 1);
	}

	/** Home's Refresh loads the relatives; its Relative Login button opens RelativeLogin. */
	RelativeLogin openRelativeLogin() throws Exception {
		MessagesTest.homeData(this, true);
		// Each row carries the stored password in its fifth field; the second row's nID 12 and
		// client ID 102 reappear in the Enter and Exit calls checked below.
		reply("AndroidRelativeLogin", rows(new String[] { "Mary Smith", "11", "Jane Smith", "", stored("jane"), "101" },
				new String[] { "John Brown", "12", "Tom Brown", "", stored("tom1"), "102" }));
		Home home = HomeTest.launch(context());
		home.findViewById(R.id.BtnRefresh).performClick();
		final View button = home.findViewById(R.id.BtnRelativeLogin);
		// The Relative Login button is not visible until the refresh has loaded, so pressing it
		// earlier would do nothing.
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		return press(home, button, RelativeLogin.class);
	}

	/** Picks Tom Brown, types the password and presses the button; gives the Intent it started. */
	static Intent login(RelativeLogin login, String password, int button) {
		((Spinner) login.findViewById(R.id.SpinnerUser)).setSelection(1);
		// Idling the main looper delivers the selection change before the password is typed and
		// the button pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.EditTextPassWord)).setText(password);
		login.findViewById(button).performClick();
		// Null when the press started nothing, as after a wrong password.
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void relativeLoginChecksThePasswordThenOpensArrivingOrLeaving() throws Exception {
		RelativeLogin login = openRelativeLogin();
		Spinner names = (Spinner) login.findViewById(R.id.SpinnerUser);
		// The spinner keeps the reply's row order, so index 1 is the second relative.
		assertEquals("Jane Smith,Tom Brown", names.getItemAtPosition(0) + "," + names.getItemAtPosition(1));

		// The first relative's password tried against the second relative starts nothing and shows
		// the IncorrectPassword dialog.
		assertNull(login(login, "jane", R.id.BtnLogin));
		assertEquals(context().getText(R.string.IncorrectPassword),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The same correct password goes to the arrival screen via Login and to the notes screen
		// via Logout, both carrying relativeIndex 1.
		Intent arrive = login(login, "tom1", R.id.BtnLogin);
		assertEquals(RelativeOnSite.class.getName(), arrive.getComponent().getClassName());
		assertEquals("Tom Brown", arrive.getStringExtra("user"));
		assertEquals(1, arrive.getIntExtra("relativeIndex", -1));
		Intent leave = login(login, "tom1", R.id.BtnLogout);
		assertEquals(RelativeNotes.class.getName(), leave.getComponent().getClassName());
		assertEquals(1, leave.getIntExtra("relativeIndex", -1));
	}

	@Test
	public void arrivingShowsTheStaffOnSiteAndRecordsTheArrival() throws Exception {
		// Registered before RelativeOnSite is built because the screen fetches its staff list on
		// creation.
		reply("AndroidOnSiteStaffWithPhoto", rows(new String[] { "Nurse Jones", "Nurse", PNG, "07:00-19:00" },
				new String[] { "Zoe Adams", "Carer", " ", "08:00-20:00" }));
		final RelativeOnSite onSite = Robolectric.buildActivity(RelativeOnSite.class,
				login(openRelativeLogin(), "tom1", R.id.BtnLogin)).setup().get();
		// The table fills asynchronously, so it waits for both rows before reading the cells.
		waitFor(() -> cells(onSite.findViewById(R.id.TableLayoutRota)).size() == 2);
		assertEquals("[Nurse Jones|Nurse|*|07:00-19:00, Zoe Adams|Carer|08:00-20:00]",
				cells(onSite.findViewById(R.id.TableLayoutRota)).toString());
		onSite.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> onSite.isFinishing());
		assertEquals("Information Saved", ShadowToast.getTextOfLatestToast());
		// dt comes from the clock, so it is matched only as two non-blank words.
		assertTrue(calls().get(calls().size() - 1).matches(
				"AndroidRelativeEnter nID=12 dt=\\S+ \\S+ relative=Tom Brown nClientID=102 client=John Brown nProject=1"));
	}

	@Test
	public void leavingRecordsTheDepartureWithTheNotes() throws Exception {
		final RelativeNotes notes = Robolectric.buildActivity(RelativeNotes.class,
				login(openRelativeLogin(), "tom1", R.id.BtnLogout)).setup().get();
		((TextView) notes.findViewById(R.id.TextViewClientsMedication)).setText("  Lovely visit ");
		notes.findViewById(R.id.BtnSave).performClick();
		// Finishing is the sign that the save has completed, so the toast and call are checked
		// only afterwards.
		waitFor(() -> notes.isFinishing());
		assertEquals("Information Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(calls().get(calls().size() - 1).matches(
				"AndroidRelativeExit nID=12 dt=\\S+ \\S+ relative=Tom Brown nClientID=102 client=John Brown Notes=Lovely visit nProject=1"));
	}
}
