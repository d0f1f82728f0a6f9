/*
 * Holds one body-map cell's state between screens: its position, set once in the constructor, the
 * area id and name it maps to, an enabled flag that starts false, and the notes on that area.
 * Being Serializable, it can be put in an Intent or Bundle.
 */
package uk.co.garrilin.nfccarelogger.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One cell of the body map: the area it belongs to (-1 for none) and that area's notes.
 */
public class BodyMapObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int position;
	private int areaId = -1;
	private String areaName;
	private boolean enable = false;
	private List<NoteItem> noteItems;

	public BodyMapObject(int position)
	{
		this.position = position;
	}

	public int getAreaId()
	{
		return areaId;
	}

	public void setAreaId(int areaId)
	{
		this.areaId = areaId;
	}

	public String getAreaName()
	{
		return areaName;
	}

	public void setAreaName(String areaName)
	{
		this.areaName = areaName;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public List<NoteItem> getNoteItems()
	{
		return noteItems;
	}

	public void setNoteItems(List<NoteItem> noteItems)
	{
		this.noteItems = noteItems;
	}

	/**
	 * The list is created on the first note added, so getNoteItems returns null until then;
	 * hasNote treats null and empty alike.
	 */
	public void addNoteItem(NoteItem noteItem)
	{
		if (noteItems == null)
			noteItems = new ArrayList<NoteItem>();
		noteItems.add(noteItem);
	}

	public boolean hasNote()
	{
		return noteItems != null && !noteItems.isEmpty();
	}
}
