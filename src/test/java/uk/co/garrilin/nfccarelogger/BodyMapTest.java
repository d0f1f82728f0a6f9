/*
 * Robolectric tests of the body map opened from the assessments menu. openMap writes the area and
 * note replies and waits for the BodyMap grid to be laid out. A long-press on a cell opens
 * BodyMapComment for that cell's area, which loads the area's notes and each note's comments. The
 * tests check the colouring of cells whose area has notes, the newest comment shown for each note,
 * new notes being resent after a refused save until ids come back, and the comment save call. The
 * screens are opened with AssessmentsTest's helpers.
 */
package uk.co.garrilin.nfccarelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.garrilin.nfccarelogger.AssessmentsTest.all;
import static uk.co.garrilin.nfccarelogger.AssessmentsTest.next;
import static uk.co.garrilin.nfccarelogger.AssessmentsTest.text;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.garrilin.nfccarelogger.assessments.AssessmentMain;
import uk.co.garrilin.nfccarelogger.bodymap.BodyMap;
import uk.co.garrilin.nfccarelogger.bodymap.BodyMapComment;

@RunWith(RobolectricTestRunner.class)
public class BodyMapTest extends AppTestSupport {

	/**
	 * Each note row holds the note text, the area id 100 (Head), a column the tests never read,
	 * and the note id. The ids 501 and 502 key the comment replies.
	 */
	static final String NOTES = rows(new String[] { "Bruise", "100", "x", "501" }, new String[] { "Scratch", "100", "x", "502" });

	/**
	 * The body map as AssessmentMain's button opens it, with areas Head (first in the list, so cells
	 * 3, 4, 19, 20), Elbow (81, 82) and Chest; only Head has notes.
	 */
	GridView openMap() throws Exception {
		// Area rows are the name and the area id. The class comment maps Head to cells 3, 4, 19
		// and 20, and Elbow to cells 81 and 82.
		reply("AndroidBodyMapAreas", rows(new String[] { "Head", "100" }, new String[] { "Elbow", "101" }, new String[] { "Chest", "102" }));
		// The notes reply is keyed by client 101. Its rows are split between areas by their second
		// column.
		reply("AndroidBodyMapNotes_nID_101", NOTES);
		AssessmentMain main = AssessmentsTest.openMain(context(), true);
		main.findViewById(R.id.BtnBodyMap).performClick();
		final GridView grid = (GridView) next(main, BodyMap.class).findViewById(R.id.bdGrid);
		// The grid adds its cells after the replies are handled. Waiting for more than 84 children
		// makes sure every cell index the tests touch exists.
		waitFor(() -> grid.getChildCount() > 84);
		return grid;
	}

	/** Long-presses a cell, and opens the area's notes from the Intent it starts. */
	BodyMapComment open(GridView grid, int cell) {
		grid.getChildAt(cell).performLongClick();
		// A grid cell's context is the BodyMap activity, so that activity's started Intent is
		// read.
		return next((BodyMap) grid.getContext(), BodyMapComment.class);
	}

	@Test
	public void areasWithNotesAreMarkedAndLongPressShowsLatestComments() throws Exception {
		// Of these three rows, the second has the latest timestamp. It is the comment the screen
		// must show, not the last row.
		reply("AndroidBodyMapComments_nNoteID_501", rows(new String[] { "Dark", "Nurse", "2024-03-01 09:00:00" },
				new String[] { "Fading", "Carer", "2024-03-02 09:00:00" }, new String[] { "New", "Nurse", "2024-02-01 09:00:00" }));
		reply("AndroidBodyMapComments_nNoteID_502", rows(new String[] { "Clean", "Carer", "2024-03-03 08:00:00" }));
		GridView grid = openMap();
		int red = context().getResources().getColor(R.color.translucent_red);
		for (int cell : new int[] { 3, 4, 19, 20 })
			assertEquals(red, ((ColorDrawable) grid.getChildAt(cell).getBackground()).getColor());
		// Elbow has no notes, so its cells get no background. They stay enabled so that notes can
		// still be added.
		assertNull(grid.getChildAt(81).getBackground());
		assertTrue(grid.getChildAt(81).isEnabled());
		assertFalse(grid.getChildAt(0).isEnabled());
		final BodyMapComment head = open(grid, 19);
		// One EditText per note appears only after both notes' comment replies have arrived.
		waitFor(() -> all(head.getWindow().getDecorView(), EditText.class).size() == 2);
		text(head, "Bruise");
		// The shown comment joins its text, author and timestamp with newlines.
		text(head, "Fading\nCarer\n2024-03-02 09:00:00");
		text(head, "Scratch");
		text(head, "Clean\nCarer\n2024-03-03 08:00:00");
	}

	@Test
	public void newObservationIsAddedAndCommentsSaved() throws Exception {
		GridView grid = openMap();
		// The new reply lists notes 503 and 504 for area 101, so once the saves succeed the screen
		// can pick up their ids.
		reply("AndroidBodyMapNotes_nID_101", NOTES + rows(new String[] { "Rash", "101", "x", "503" }, new String[] { "Sore", "101", "x", "504" }));
		final BodyMapComment elbow = open(grid, 81);
		// the first save is refused, so Rash is sent again with Sore and both wait for their ids
		reply("AndroidBodyMapSaveNotes", "Error");
		for (String note : new String[] { "Rash", "Sore" }) {
			elbow.findViewById(R.id.BtnAdd).performClick();
			Dialog input = ShadowDialog.getLatestDialog();
			((EditText) input.findViewById(R.id.EditTextInputValue)).setText(note);
			input.findViewById(R.id.button_save).performClick();
			// The dialog only closes once its save has been handled. Deleting the reply file after
			// that makes only the first save refused.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			new File(data, "AndroidBodyMapSaveNotes.txt").delete();
		}
		// -1 is the id a note carries until a save returns its real id.
		waitFor(() -> elbow.bodyMapObject.getNoteItems().get(1).getNoteId() != -1);
		assertEquals(503, elbow.bodyMapObject.getNoteItems().get(0).getNoteId());
		assertEquals(504, elbow.bodyMapObject.getNoteItems().get(1).getNoteId());
		assertTrue(calls().contains("AndroidBodyMapSaveNotes nID=101 szNotes=Rash:::101:::1;;; nProject=1"));
		// The notes are sent as text:::area:::position, numbered 1 and 2 in the order they were
		// added.
		assertTrue(calls().contains("AndroidBodyMapSaveNotes nID=101 szNotes=Rash:::101:::1;;;Sore:::101:::2;;; nProject=1"));
		assertEquals("Body Map Saved", ShadowToast.getTextOfLatestToast());
		text(elbow, "Rash");
		all(elbow.getWindow().getDecorView(), EditText.class).get(0).setText("Itchy");
		elbow.findViewById(R.id.BtnSave).performClick();
		waitFor(() -> calls().get(calls().size() - 1).startsWith("AndroidBodyMapSaveComments"));
		String save = calls().get(calls().size() - 1);
		// The comment save is keyed by the note id 503, not by the client. Each comment is sent as
		// text:::user:::timestamp.
		assertTrue(save, save.startsWith("AndroidBodyMapSaveComments nID=503 szComments=Itchy:::Carer:::"));
	}
}
