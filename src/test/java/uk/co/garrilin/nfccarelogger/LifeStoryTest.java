/*
 * Robolectric tests of the life-story screens reached from AssessmentMain: the client's item list,
 * an item's section tabs with their question tables, and its photo-memories tab. openItems and
 * openEarlyLife reuse AssessmentsTest's helpers to walk the screens in the order a user would,
 * registering each reply before the step that loads it. Each test then waits for the loading to
 * finish and checks the shown views and the calls the service recorded.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.garrilin.nfccarelogger.AssessmentsTest.all;
import static uk.co.garrilin.nfccarelogger.AssessmentsTest.next;
import static uk.co.garrilin.nfccarelogger.AssessmentsTest.text;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableRow;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.garrilin.nfccarelogger.assessments.AssessmentMain;
import uk.co.garrilin.nfccarelogger.socialcare.SocialCareList;
import uk.co.garrilin.nfccarelogger.socialcare.SocialCareTable;
import uk.co.garrilin.nfccarelogger.socialcare.SocialCareTabs;
import uk.co.garrilin.nfccarelogger.util.ASE;

@RunWith(RobolectricTestRunner.class)
public class LifeStoryTest extends AppTestSupport {

	/** A 2x2 PNG, as upper-case hex. */
	static final String PNG = "89504E470D0A1A0A0000000D4948445200000002000000020802000000FDD49A730000001049444154789C63F8CFC000440C100A001FEE03FD8B5F14D40000000049454E44AE426082";

	/** The client's life-story items, as AssessmentMain's Life Story button opens them. */
	SocialCareList openItems() throws Exception {
		// Item rows are name then ID; "Early life" has ID 5, which keys the sections reply below.
		reply("AndroidSocialCareItems_nItemID_101", rows(new String[] { "Early life", "5" }, new String[] { "Work", "6" }));
		AssessmentMain main = AssessmentsTest.openMain(context(), true);
		main.findViewById(R.id.BtnSocialCare).performClick();
		SocialCareList list = next(main, SocialCareList.class);
		final ListView view = (ListView) list.findViewById(R.id.ListViewSocialList);
		// The adapter is set only once the items have loaded, so its presence marks the list as
		// ready.
		waitFor(() -> view.getAdapter() != null);
		return list;
	}

	/** Item Early life opened from the list, its section tabs loaded. */
	TabHost openEarlyLife() throws Exception {
		// Sections are name then ID: "About me" is 3 and "Family" 4, which key the question
		// replies.
		reply("AndroidSocialCareSections_nItemID_5", rows(new String[] { "About me", "3" }, new String[] { "Family", "4" }));
		SocialCareList list = openItems();
		((ListView) list.findViewById(R.id.ListViewSocialList)).performItemClick(null, 0, 0);
		SocialCareTabs tabs = next(list, SocialCareTabs.class);
		final TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// The "Photo Memories" tab's presence is taken as the sign that the tab set has been
		// built.
		waitFor(() -> shadowOf(host).getSpecByTag("Photo Memories") != null);
		return host;
	}

	@Test
	public void lifeStoryItemsAreListedForTheClient() throws Exception {
		ListView view = (ListView) openItems().findViewById(R.id.ListViewSocialList);
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("Work", view.getAdapter().getItem(1));
		assertTrue(calls().contains("AndroidSocialCareItems nItemID=101 nProject=1"));
	}

	@Test
	public void sectionQuestionsShowAnswersAndSave() throws Exception {
		reply("AndroidSocialCareQuestions_nSectionID_3", rows(new String[] { "Where were you born?", "31" }, new String[] { "Favourite food?", "32" }));
		reply("AndroidSocialCareQuestions_nSectionID_4", rows(new String[] { "Children?", "41" }));
		// Client answers for client 101 and item 5, each row being question ID, answer, who
		// answered, when; question 32 has none.
		reply("AndroidSocialCareClientQuestions_nID_101_nItemID_5", rows(new String[] { "31", "Leeds", "Carer", "2024-01-01 10:00:00" },
				new String[] { "41", "Two sons", "Carer", "2024-01-01 10:00:00" }));
		TabHost host = openEarlyLife();
		final SocialCareTable about = tab(host, "About me", SocialCareTable.class);
		final SocialCareTable family = tab(host, "Family", SocialCareTable.class);
		// The tabs are waited on together: two answer fields in "About me" and one in "Family".
		waitFor(() -> all(about.getWindow().getDecorView(), EditText.class).size() == 2
				&& all(family.getWindow().getDecorView(), EditText.class).size() == 1);
		text(about, "Where were you born?");
		List<EditText> answers = all(about.getWindow().getDecorView(), EditText.class);
		assertEquals("Leeds", answers.get(0).getText().toString());
		assertEquals("", answers.get(1).getText().toString());
		answers.get(1).setText("Fish");
		text(about, context().getString(R.string.SaveButtonText)).performClick();
		waitFor(() -> calls().toString().contains("AndroidSocialCareSave"));
		String save = calls().get(calls().size() - 1);
		// Each answer is sent as question ID, answer and user joined by ":::"; the single save
		// carries the "Family" answer 41 too, though only "About me"'s Save was pressed.
		assertTrue(save, save.startsWith("AndroidSocialCareSave nID=101 szAnswers="));
		assertTrue(save, save.contains("31:::Leeds:::Carer:::"));
		assertTrue(save, save.contains("32:::Fish:::Carer:::"));
		assertTrue(save, save.contains("41:::Two sons:::Carer:::"));
	}

	@Test
	public void photoMemoriesShowPicturesAndDescriptions() throws Exception {
		reply("AndroidSocialCarePhotoMemories_nID_101_nItemID_5", rows(new String[] { "1", "p1.jpg", "Wedding day", "x" }));
		// The photo reply brackets the picture's hex between "PicturePath:::" markers, followed by
		// its path.
		reply("AndroidSocialCarePhotos_szPath_p1.jpg", "PicturePath:::" + PNG + "PicturePath:::p1.jpg;;;");
		// the picture's reply can't be cached (a folder has its name), so its request fails till it goes
		File cache = new File(context().getFilesDir(), "AndroidSocialCarePhotos_szPath_" + ASE.encrypt("p1.jpg") + "_nProject_1.txt");
		cache.mkdirs();
		final SocialCareTable photos = tab(openEarlyLife(), "Photo Memories", SocialCareTable.class);
		final String failed = context().getString(R.string.loadingErrorMessage);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Once the folder is gone the reply can be cached, so pressing the dialog's neutral button
		// reloads and now succeeds.
		cache.delete();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> !all(photos.getWindow().getDecorView(), ImageView.class).isEmpty());
		// Exactly one row is tagged with the picture's path, so the reload added no duplicate row.
		assertEquals(1, all(photos.getWindow().getDecorView(), TableRow.class).stream()
				.filter(r -> "p1.jpg".equals(r.getTag())).count());
		TableRow row = (TableRow) text(photos, "Wedding day").getParent();
		assertEquals("p1.jpg", row.getTag());
		// Column 1 of the memory's row holds the decoded picture.
		ImageView picture = (ImageView) row.getChildAt(1);
		assertNotNull(picture.getDrawable());
		assertTrue(calls().contains("AndroidSocialCarePhotos szPath=p1.jpg nProject=1"));
	}
}
