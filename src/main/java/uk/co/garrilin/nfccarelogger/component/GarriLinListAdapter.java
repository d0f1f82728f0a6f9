/*
 * Feeds a list of ItemOptsObject entries to a list view, building a fresh ItemsView for each row
 * and storing it on its item. Rows are drawn from the items' own state, so toggle and the row
 * dialogs change an item and then ask the adapter to redraw.
 */
package uk.co.garrilin.nfccarelogger.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.garrilin.nfccarelogger.Evaluations;
import uk.co.garrilin.nfccarelogger.model.ItemOptsObject;

public class GarriLinListAdapter  extends BaseAdapter{

	private Evaluations mContext;
	private List<ItemOptsObject> inspectionsItems;
	
	public GarriLinListAdapter(Evaluations c, List<ItemOptsObject> inspectionsItems){
		mContext = c;
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		if(inspectionsItems==null){
			this.inspectionsItems=new ArrayList<ItemOptsObject>();
		}else{
			this.inspectionsItems= inspectionsItems;
		}
	}
	@Override
	public int getCount() {
		
		return  inspectionsItems.size();
	}



	@Override
	public Object getItem(int position) {
		
		return position;
	}



	@Override
	public long getItemId(int position) {
		
		return position;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mContext.setTimeOut();
ItemsView sv = new ItemsView(mContext, inspectionsItems.get(position), this);//设置Item Title和隐藏部分的视图
inspectionsItems.get(position).setInspectionsItemsView(sv);
// A chosen option turns the title red; ItemsView has already written the choice into the name,
// e.g. Mobility-Good.
if(inspectionsItems.get(position).getSelectedOpt() != null){

	sv.setTitle("<font color=\"red\">" + inspectionsItems.get(position).getName()+ "</font>");
}
return sv;
		

		
		
	}


	public void toggle(int position) {
		boolean expend=inspectionsItems.get(position).isExpanded();
		// Only the item's flag is flipped; the redraw rebuilds the row, and the new ItemsView
		// reads the flag to show or hide its options.
		inspectionsItems.get(position).setExpanded(!expend);
		notifyDataSetChanged();
		
	}

	public List<ItemOptsObject> getInspectionsItems() {
		return inspectionsItems;
	}
	
}
