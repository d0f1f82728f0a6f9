package uk.co.garrilin.nfccarelogger.model;

import java.io.Serializable;

/**
 * An observation on a body-map area; a note id of -1 marks a new note not saved yet.
 */
public class NoteItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int areaId;
	private String note;
	private int noteId;
	private String lastComment;

	public NoteItem(int areaId, String note, int noteId)
	{
		this.areaId = areaId;
		this.note = note;
		this.noteId = noteId;
	}

	public int getNoteId()
	{
		return noteId;
	}

	public void setNoteId(int noteId)
	{
		this.noteId = noteId;
	}

	public String getNote()
	{
		return note;
	}

	public String getLastComment()
	{
		return lastComment;
	}

	public void setLastComment(String lastComment)
	{
		this.lastComment = lastComment;
	}
}
