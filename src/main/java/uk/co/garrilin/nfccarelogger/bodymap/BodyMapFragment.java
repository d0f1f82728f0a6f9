/*
 * Shows a client's body map as a grid of square cells over a background image, and lets the carer
 * long-press a cell to open the note screen for that body area. On every resume, getBodyMapData
 * shows a progress dialog and asks HttpThread for two web-service results: the area list and the
 * client's notes. handler receives them and calls initGrid, which binds each area row to
 * hard-coded cell indexes and installs DotsAdapter. DotsAdapter builds one DotView per cell and
 * registers the area cells in the activity's dotViews list, which DotView and the long-click
 * handler scan to colour all cells of one area together. onCreateView must run first, because it
 * reads the intent extras and fixes the cell size and count.
 */
package uk.co.garrilin.nfccarelogger.bodymap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.BodyMapObject;
import uk.co.garrilin.nfccarelogger.model.NoteItem;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class BodyMapFragment extends Fragment{
	/**
	 * Host activity, taken in onCreateView; its bOnLine flag, dotViews list and setTimeOut are
	 * used throughout.
	 */
	BodyMap mParent;
	private GridView gridView;
	private String clientUser;
	private int clientId;
	private int dotCount;
	/**
	 * Default sizes, replaced in onCreateView by values taken from the screen; heigh is the grid
	 * height.
	 */
	private int width = 320, heigh = 480;
	/**
	 * Static, so one value is shared by every instance, and each onCreateView overwrites it with
	 * width / countPerRow.
	 */
	private static int DOT_WIDTH = 20;
	private List<BodyMapObject> dots = new ArrayList();
    private ProgressDialog progressDialog = null;
	/**
	 * Rows parsed from the AndroidBodyMapAreas result: column 0 is the area name and column 1 its
	 * numeric id; a row's position decides which cells initGrid gives it.
	 */
	private String[][] szBodyMapAreas;
	/**
	 * Rows parsed from the AndroidBodyMapNotes result: column 1 holds the area id they are matched
	 * on, and columns 0 and 3 go into each NoteItem.
	 */
	private String[][] szBodyMapNotes;
	/**
	 * Cells per grid row; the cell size is derived from it, and every offset in initGrid adds or
	 * subtracts multiples of it to move between rows.
	 */
	private int countPerRow = 16;
	
	/**
	 * Replaced by the bBM extra in onCreateView (0 when the extra is absent, as Bundle.getInt
	 * defaults) and passed on to BodyMapComment.
	 */
	int bBM = 2; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mParent= (BodyMap)super.getActivity();
        View dataView = inflater.inflate(R.layout.bodymap, container, false);
        
        
		Bundle bundle = mParent.getIntent().getExtras();
		clientUser = (String)bundle.get("clientUser");
		clientId = bundle.getInt("clientId");
		bBM = bundle.getInt("bBM");
		String title = getResources().getText(R.string.BodyMap_title).toString();
		title = title + "(" + clientUser +")";
		mParent.setTitle(title);

		// Stored on the activity so that HttpThread and the comment screen receive the same online
		// flag.
		mParent.bOnLine = bundle.getBoolean("bOnLine");
	 	
        View rl = dataView.findViewById(R.id.bodymap);
        // The background image depends on connection mode: pink when online, blue otherwise.
        if(mParent.bOnLine)
        	rl.setBackgroundResource(R.drawable.nursehatpink);
        else
        	rl.setBackgroundResource(R.drawable.nursehatblue);
		
		Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				// Calls setTimeOut, as every handled user action in this screen does, before
				// finishing the activity.
				mParent.setTimeOut();
				mParent.finish();
			}
		});
		
		gridView = (GridView)dataView.findViewById(R.id.bdGrid);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Width is four fifths of the smaller screen side; on a 1080x1920 portrait screen the
		// check below picks 1080 * 4/5 = 864.
		width = dm.heightPixels * 4/5; 
		if(dm.widthPixels < dm.heightPixels)
			width = dm.widthPixels * 4/5; 

		// Height is slightly larger than width; for width 864 it is 864*40/39 = 886 with integer
		// division.
		heigh = width*40/39;

    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,heigh);
        gridView.setLayoutParams(layoutParams);
        gridView.setEnabled(false);
        
        gridView.setDrawSelectorOnTop(true);
        
        // For width 864 each cell is 864/16 = 54 pixels, and the column count is 864/54 = 16. The
        // count equals countPerRow, which initGrid's offsets rely on, as long as width mod 16 is
        // smaller than the cell size.
        DOT_WIDTH = width / countPerRow;
		gridView.setColumnWidth(DOT_WIDTH);
        gridView.setNumColumns(width/DOT_WIDTH);
       
        // Number of cells that fill the grid area: for 864x886 with 54-pixel cells, 765504/2916 =
        // 262, so the highest index initGrid uses (16*5+139 = 219) fits.
        dotCount = (width*heigh)/(DOT_WIDTH * DOT_WIDTH);
        
        return dataView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reloads areas and notes on each resume, so returning from BodyMapComment redraws the
		// grid with the latest notes.
		getBodyMapData();
	}
	
	/**
	 * Rebuilds the cell list from scratch. It needs dotCount and both parsed tables, and it ends
	 * by installing a new adapter and dismissing the progress dialog that getBodyMapData opened.
	 */
	private void initGrid(){		
		dots.clear();
		for(int i=0; i<dotCount; i++){
			// Every cell starts as its own BodyMapObject keyed by its index; only cells later
			// passed to setBodyMapObject get an area.
			BodyMapObject bodyMapObject = new BodyMapObject(i);
			dots.add(bodyMapObject);
		}

		// Each returned area (by its position in the list) is bound to fixed cells of the grid
		for(int i = 0; i < szBodyMapAreas.length; i++){
			// Null when the notes table has no rows at all; otherwise the same list object is
			// shared by every cell of this area.
			List<NoteItem> notes = getNotes(szBodyMapAreas[i][1]);
			
			// Throws NumberFormatException if the id column is not an integer.
			int areaId = Integer.parseInt(szBodyMapAreas[i][1]);
			String areaName = szBodyMapAreas[i][0];
			
			// Area row positions map to fixed cell blocks. With 16 cells per row, position 0 gets
			// cells 3, 4, 19 and 20, a two-by-two block in columns 3 and 4 of rows 0 and 1. A
			// position with no branch below gets no cells, so its area cannot be selected.
			if(i == 0)
			{
				setBodyMapObject(dots.get(19-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(20-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(19), areaId, notes,areaName);
				setBodyMapObject(dots.get(20), areaId, notes,areaName);
			}
			else if(i == 2)
			{
				// Cells 51, 52, 67, 68, 83 and 84: columns 3 and 4 of rows 3 to 5.
				setBodyMapObject(dots.get(67-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(68-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(67), areaId, notes,areaName);
				setBodyMapObject(dots.get(68), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow+67), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow+68), areaId, notes,areaName);
			}
			else if(i == 5)
			{
				// Continues below position 2's block: cells 99, 100, 115 and 116, in rows 6 and 7.
				setBodyMapObject(dots.get(countPerRow*2+67), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*2+68), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*3+67), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*3+68), areaId, notes,areaName);				
			}
			else if(i == 11)
			{
				// Same shape as position 0 shifted seven columns right: cells 10, 11, 26 and 27.
				setBodyMapObject(dots.get(26-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(27-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(26), areaId, notes,areaName);
				setBodyMapObject(dots.get(27), areaId, notes,areaName);	
			}
			else if(i == 13)
			{
				// Position 2's block shifted seven columns right: columns 10 and 11 of rows 3 to
				// 5.
				setBodyMapObject(dots.get(74-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(75-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(74), areaId, notes,areaName);
				setBodyMapObject(dots.get(75), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow+74), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow+75), areaId, notes,areaName);
				
			}
			else if(i == 16)
			{
				setBodyMapObject(dots.get(countPerRow *2 +74), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow *2+75), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow *3 +74), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow *3+75), areaId, notes,areaName);
			}
			
			else if(i == 22)
			{
				// The row above position 2's block: cells 35 and 36.
				setBodyMapObject(dots.get(67-countPerRow*2), areaId, notes,areaName);
				setBodyMapObject(dots.get(68-countPerRow*2), areaId, notes,areaName);
			}
			
			else if(i == 31)
			{
				setBodyMapObject(dots.get(74-countPerRow *2), areaId, notes,areaName);
				setBodyMapObject(dots.get(75-countPerRow *2), areaId, notes,areaName);
			}
			else if(i == 1)
			{
				setBodyMapObject(dots.get(countPerRow + 66), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow + 65), areaId, notes,areaName);
			}
			else if(i == 23)
			{
				setBodyMapObject(dots.get(66-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(66), areaId, notes,areaName);
			}
			else if(i == 24)
			{
				setBodyMapObject(dots.get(countPerRow*2 + 66), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*2 + 65), areaId, notes,areaName);
			}
			
			else if(i == 3)
			{
				setBodyMapObject(dots.get(countPerRow + 69), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow + 70), areaId, notes,areaName);
			}
			else if(i == 25)
			{
				setBodyMapObject(dots.get(69-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(69), areaId, notes,areaName);
			}
			else if(i == 26)
			{
				setBodyMapObject(dots.get(countPerRow*2 + 69), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*2 + 70), areaId, notes,areaName);
			}
			else if(i == 14)
			{
				// Cells 88 and 89, columns 8 and 9 of row 5.
				setBodyMapObject(dots.get(89), areaId, notes,areaName);
				setBodyMapObject(dots.get(88), areaId, notes,areaName);
			}
			else if(i == 34)
			{
				setBodyMapObject(dots.get(89-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(89-countPerRow*2), areaId, notes,areaName);
			}
			else if(i == 35)
			{
				setBodyMapObject(dots.get(countPerRow+89), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow+88), areaId, notes,areaName);
			}
			else if(i == 12)
			{
				setBodyMapObject(dots.get(92), areaId, notes,areaName);
				setBodyMapObject(dots.get(93), areaId, notes,areaName);
			}
			else if(i == 32)
			{
				setBodyMapObject(dots.get(92-countPerRow), areaId, notes,areaName);
				setBodyMapObject(dots.get(92-countPerRow*2), areaId, notes,areaName);
			}
			else if(i == 33)
			{
				setBodyMapObject(dots.get(countPerRow+92), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow+93), areaId, notes,areaName);
			}
			else if(i == 4)
			{
				setBodyMapObject(dots.get(countPerRow*3 + 65), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*3 + 66), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*4 + 65), areaId, notes,areaName);
				
			}
			else if(i == 6)
			{
				setBodyMapObject(dots.get(countPerRow*3 + 69), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*3 + 70), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*4+ 70), areaId, notes,areaName);	
			}
			else if(i == 15)
			{
				setBodyMapObject(dots.get(countPerRow*2+ 92), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*2+ 93), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow*3+ 93), areaId, notes,areaName);		
			}
			else if(i == 17)
			{
				setBodyMapObject(dots.get(countPerRow*2+ 89), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*2+ 88), areaId, notes,areaName);
				
				setBodyMapObject(dots.get(countPerRow*3+ 88), areaId, notes,areaName);
			}
			else if(i == 9)
			{
				// Index 131 is row 8, column 3 (8*16 + 3), so this cell is 80 + 131 = 211, row 13,
				// column 3.
				setBodyMapObject(dots.get(countPerRow*5+ 131), areaId, notes,areaName);	
			}
			else if(i == 10)
			{
				setBodyMapObject(dots.get(countPerRow*5+ 132), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*5+ 133), areaId, notes,areaName);
			}
			else if(i == 20)
			{
				setBodyMapObject(dots.get(countPerRow*5+ 139), areaId, notes,areaName);	
			}
			else if(i == 21)
			{
				setBodyMapObject(dots.get(countPerRow*5+ 138), areaId, notes,areaName);
			}
			else if(i == 7)
			{
				setBodyMapObject(dots.get(countPerRow*2+ 131), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow*3+ 131), areaId, notes,areaName);	
			}
			else if(i == 27)
			{
				setBodyMapObject(dots.get(131), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow+131), areaId, notes,areaName);	
			}
			else if(i == 28)
			{
				setBodyMapObject(dots.get(countPerRow*4 + 131), areaId, notes,areaName);	
			}
			else if(i == 8)
			{
				setBodyMapObject(dots.get(countPerRow*2+132), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow*3+132), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow*2+133), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*3+133), areaId, notes,areaName);	
			}
			else if(i == 29)
			{
				setBodyMapObject(dots.get(132), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow+132), areaId, notes,areaName);	
				setBodyMapObject(dots.get(133), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow+133), areaId, notes,areaName);
			}
			else if(i == 30)
			{
				setBodyMapObject(dots.get(countPerRow*4+132), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow*4+133), areaId, notes,areaName);
			}
			else if(i == 19)
			{
				setBodyMapObject(dots.get(countPerRow*2+138), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow*3+138), areaId, notes,areaName);
			}
			else if(i == 38)
			{
				setBodyMapObject(dots.get(138), areaId, notes,areaName);	
				setBodyMapObject(dots.get(countPerRow+138), areaId, notes,areaName);
			}
			else if(i == 39)
			{
				setBodyMapObject(dots.get(countPerRow*4+138), areaId, notes,areaName);		
			}
			else if(i == 18)
			{
				setBodyMapObject(dots.get(countPerRow*2+139), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow*3+139), areaId, notes,areaName);
			}
			else if(i == 36)
			{
				setBodyMapObject(dots.get(139), areaId, notes,areaName);
				setBodyMapObject(dots.get(countPerRow+139), areaId, notes,areaName);
			}
			else if(i == 37)
			{
				setBodyMapObject(dots.get(countPerRow*4+139), areaId, notes,areaName);
			}
			
		}	
		
		// A new adapter makes the GridView create fresh DotViews, which register themselves in
		// dotViews again.
		gridView.setAdapter(new DotsAdapter());
    	// The dialog stays up until the cells are bound.
    	progressDialog.dismiss();
	}
	
	/**
	 * Collects the note rows whose column 1 equals areaId by exact string match. Returns null, not
	 * an empty list, when there are no note rows at all, and an empty list when only this area has
	 * none.
	 */
	private List<NoteItem> getNotes(String areaId){
			
		List<NoteItem> noteItems = new ArrayList<NoteItem>();
		if(szBodyMapNotes.length == 0)
			return null;
		for(int i = 0; i < szBodyMapNotes.length; i++)
		{
			if(areaId.equals(szBodyMapNotes[i][1])){
				// Columns 1 and 3 must parse as integers; otherwise parseInt throws and initGrid
				// stops.
				noteItems.add(new NoteItem(Integer.parseInt(szBodyMapNotes[i][1]), szBodyMapNotes[i][0],Integer.parseInt(szBodyMapNotes[i][3])));
			}
		}
		return noteItems;
	}
	/**
	 * Serves one DotView per entry of dots; an item's id is its position.
	 */
	public class DotsAdapter extends BaseAdapter{
		public DotsAdapter(){
		}
		
        public View getView(int position, View convertView, ViewGroup parent){
            View vi=convertView;
            DotView DotView;
            BodyMapObject bodyMapObject;
            
            // Views are built only when the GridView has none to reuse; a recycled convertView is
            // returned unchanged, still wired to the BodyMapObject it was built for.
            if(convertView==null){
                DotView = new DotView(mParent, bodyMapObject = dots.get(position));
                DotView.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true stops Android calling onTouchEvent itself, so it is
						// called here by hand. DotView passes the event on to View.onTouchEvent,
						// which is what detects the long press.
						v.onTouchEvent(event);
						mParent.setTimeOut();
						
						return true;
					}
                });
                // Cells whose area id is -1 are disabled and never added to dotViews, so they get
                // no long click and are never coloured by area.
                DotView.setEnabled(bodyMapObject.getAreaId() == -1? false: true);
	            if(DotView.isEnabled()){
	            	// dotViews is only appended to here; DotView and the long-click handler scan
	            	// it by area id.
	            	mParent.dotViews.add(DotView);
		            DotView.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
	
							Intent in = new Intent(mParent, BodyMapComment.class);
							in.putExtra("bOnLine", mParent.bOnLine);
							in.putExtra("BodyMapObject", bodyMapObject);
							in.putExtra("areaName", bodyMapObject.getAreaName());
							in.putExtra("clientUser", clientUser);
							in.putExtra("clientId", clientId);
							in.putExtra("bBM", bBM);
							// Before the note screen opens, every cell of the area is reset to its
							// resting colour: red when the area has notes, none otherwise. This
							// clears the green press highlight.
							if(bodyMapObject.hasNote()){
								for(DotView dotView:mParent.dotViews)
								{
									if(dotView.getAreaId() == bodyMapObject.getAreaId())
									{
										dotView.setBackgroundResource(R.color.translucent_red);
									}
								}
								v.setBackgroundResource(R.color.translucent_red);
							}
							else{
								for(DotView dotView:mParent.dotViews)
								{
									if(dotView.getAreaId() == bodyMapObject.getAreaId())
									{
										dotView.setBackgroundDrawable(null);
									}
								}
								v.setBackgroundDrawable(null);
							}
							mParent.startActivity(in);
							mParent.setTimeOut();
							return true;
						}
		            	
		            });
	            } // end if(DotView.isEnabled())
                
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                // These TableRow parameters are replaced below by AbsListView.LayoutParams, the
                // type GridView children use, which makes each cell DOT_WIDTH square.
                params.weight = -1;
                params.height = TableRow.LayoutParams.MATCH_PARENT;
                DotView.setLayoutParams(params);
                
                // Starting colour for cells of an area that already has notes.
                if(bodyMapObject.hasNote()){
					DotView.setBackgroundResource(R.color.translucent_red);
                }
                DotView.setLayoutParams(new AbsListView.LayoutParams(DOT_WIDTH, DOT_WIDTH));
                if(bodyMapObject.hasNote())
                {
	                
                }
                
                vi=DotView;
            }
            else
            {
		         vi = convertView;
            }
            
            return vi;
        }
        
        public final int getCount(){
            return dots.size();
        }
        
        public final Object getItem(int position){
            return dots.get(position);
        }
        
        public final long getItemId(int position){
            return position;
        }

    }

    /**
     * Binds one cell to an area; all cells of an area get the same id, name and notes list, and
     * are enabled.
     */
    private void setBodyMapObject(BodyMapObject bmo, int id, List<NoteItem> note, String areaName){
    	bmo.setAreaId(id);
    	bmo.setNoteItems(note);
    	bmo.setEnable(true);
    	bmo.setAreaName(areaName);
    }
    
	/**
	 * Starts the load: opens the progress dialog, then queues two requests on HttpThread, whose
	 * replies arrive on handler.
	 */
	private void getBodyMapData() {
        initProgressDialog(false);
        
		HttpThread httpThread = new HttpThread(handler, mParent, mParent.bOnLine);
		
		List<WebServiceObject> webObjs = new ArrayList<WebServiceObject>();
		
		// The area list request sends no parameters.
		webObjs.add(new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidBodyMapAreas", this.getResources().getText(R.string.NAME_SPACE).toString(), null));
		
		// LinkedHashMap keeps parameters in insertion order; the notes request sends the client id
		// as nID.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("nID", clientId);
		webObjs.add(new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidBodyMapNotes", this.getResources().getText(R.string.NAME_SPACE).toString(), params));
		httpThread.doStart(webObjs);
	}
	
    /**
     * bSave picks the save title, but this screen only passes false. Each call replaces
     * progressDialog, which stays shown until handler or initGrid dismisses it.
     */
    private void initProgressDialog(boolean bSave){
        progressDialog = new ProgressDialog(mParent);
        if(bSave)
        	progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
        else
        	progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
        progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        progressDialog.show();    
	}

 	/**
 	 * Built without a Looper argument, so it runs on the thread that created the fragment. what 1
 	 * carries both results keyed by method name, 2 carries an error text, and 3 or any other code
 	 * only ends the wait.
 	 */
 	Handler handler = new Handler(){
		 public void handleMessage(Message msg){
        	switch(msg.what){
        	case 1:
        		String resultAreas = (msg.getData().getString("AndroidBodyMapAreas"));
        		// A missing areas result keeps the previous table.
        		if(resultAreas != null)
        			szBodyMapAreas = StringUtil.getReturnedRows(resultAreas);        		
        		
        		String resultNotes = (msg.getData().getString("AndroidBodyMapNotes"));
        		// The grid is built, and the progress dialog dismissed, only when the notes result
        		// is present.
        		if(resultNotes != null){
        			
        			szBodyMapNotes = StringUtil.getReturnedRows(resultNotes);
        			initGrid();
        		}
        		
        		break;
        	case 2:      
        		progressDialog.dismiss();
        		String error =  msg.getData().getString("error");
        		Log.d("BodyMap",  error);
        				
        		// Retry reruns getBodyMapData, which opens a new progress dialog; No leaves the
        		// screen as it is.
        		new AlertDialog.Builder(mParent)
    								.setTitle(getResources().getText(R.string.Error))
    								.setIcon(android.R.drawable.ic_dialog_alert)
    								.setMessage(getResources().getText(R.string.loadingErrorMessage))
    					            .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
    					            	@Override
    					                public void onClick(DialogInterface dlg, int sumthin) {
    					                	getBodyMapData();
    					                	mParent.setTimeOut();
    					                }
    					            })
    					            .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
    					            	@Override
    					                public void onClick(DialogInterface dlg, int sumthin) {
    					            		mParent.setTimeOut();
    					                }
    					            })
    								.show();
        		break;
        	case 3:
        		progressDialog.dismiss();
        		break;
        	default:
            	progressDialog.dismiss();
                break;
        	}
		 }
    };
    
	/**
	 * Only defers to the superclass; no layout is recalculated.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
