/*
 * Holds the state of one item in an options list: its name, its option labels, whether it is
 * expanded, the selected option, extra text, and a linked ItemsView. The two constructors set up
 * two modes. One is an option choice with extra texts, where inputValue is false. The other is a
 * free-text input, where inputValue is true and inputString holds the text. Each field is read and
 * written only through its own getter and setter.
 */
package uk.co.garrilin.nfccarelogger.model;

import uk.co.garrilin.nfccarelogger.component.ItemsView;

public class ItemOptsObject
{
	private String name;
	private String[] opts = null;
	private String inputString;
	private boolean inputValue = false;
	private boolean expanded = false;
	/**
	 * Kept separately from selectedOpt. Changing one does not update the other.
	 */
	private int selectedOptindex = 0;
	/**
	 * Stays null for items made by the input constructor.
	 */
	private String[] extraText = null;
	/**
	 * Read and written through getSelectedExtra and setSelectedExtra, not through a matching field
	 * name.
	 */
	private String extraTextValue = "";
	private String selectedOpt = null;
	private ItemsView inspectionsItemsView = null;
	
	public ItemOptsObject(String name,String[] opts,boolean expanded,int selectedOptindex,
			String[] extraText)
	{
		this.name = name;
		this.opts = opts;
		this.expanded = expanded;
		this.selectedOptindex = selectedOptindex;
		this.inputValue = false;
		// extraText is set only in this mode. inputString stays null here.
		this.extraText = extraText;
	}
	
	public ItemOptsObject(String name,String[] opts,boolean expanded,String inputString)
	{
		this.name = name;
		this.opts = opts;
		this.expanded = expanded;
		// Input items always start at index 0 and are not given extra texts.
		this.selectedOptindex = 0;
		this.inputValue = true;
		this.inputString = inputString;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getOpts() 
	{
		// Returns the stored array itself, so changes to its elements show up in this object.
		return opts;
	}

	public String[] getExtras() 
	{
		return extraText;
	}
	
	public void setOpts(String[] opts) 
	{
		this.opts = opts;
	}

	public boolean isExpanded() 
	{
		return expanded;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	public int getSelectedOptindex() 
	{
		return selectedOptindex;
	}

	public void setSelectedOptindex(int selectedOptindex) 
	{
		this.selectedOptindex = selectedOptindex;
	}

	public String getSelectedOpt() 
	{
		return selectedOpt;
	}

	public void setSelectedOpt(String selectedOpt)
	{
		this.selectedOpt = selectedOpt;
	}
	
	public ItemsView getInspectionsItemsView() 
	{
		return inspectionsItemsView;
	}

	public void setInspectionsItemsView(ItemsView inspectionsItemsView) {
		this.inspectionsItemsView = inspectionsItemsView;
	}
	
	public String getSelectedExtra() 
	{
		return extraTextValue;
	}
	
	public void setSelectedExtra(String selectedExtra) 
	{
		this.extraTextValue = selectedExtra;
	}

	public boolean isInputValue() 
	{
		return inputValue;
	}

	public void setInputValue(boolean inputValue) 
	{
		this.inputValue = inputValue;
	}

	public String getInputString() 
	{
		return inputString;
	}

	public void setInputString(String inputString) 
	{
		this.inputString = inputString;
	}
}
