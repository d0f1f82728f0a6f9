/*
 * A grid cell bound at construction to one BodyMapObject, whose area id it copies. It colours
 * cells of its area by scanning the static BodyMap.dotViews list that BodyMapFragment fills.
 */
package uk.co.garrilin.nfccarelogger.bodymap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.BodyMapObject;

/**
 * One grid cell. On press it highlights every registered cell of the same area, and on release or
 * cancel it restores the colour that shows whether the area has notes.
 */
public class DotView extends View{
	private int areaId;
	private BodyMapObject bodyMapObject;
	public DotView(Context context, BodyMapObject b) {
		super(context);
		bodyMapObject = b;
		// Copied once; a later change to the object's area id is not seen here unless setAreaId is
		// called.
		areaId = bodyMapObject.getAreaId();
	}

	public boolean onTouchEvent(MotionEvent event){
		super.onTouchEvent(event);
		// A cell with no area clears its own background and returns false, leaving the rest of the
		// gesture unhandled.
		if(!bodyMapObject.isEnable()){	
			setBackgroundDrawable(null);	
			return false;
		}
		
		int eventAction = event.getAction();     
        if (eventAction == android.view.MotionEvent.ACTION_DOWN) {
    		// Matching is by area id, so every registered cell of the area turns green, this one
    		// included.
    		for(DotView dotView:BodyMap.dotViews)
    		{
    			if(dotView.getAreaId() == areaId)
    			{
    				dotView.setBackgroundResource(R.color.translucent_green);
    			}
    		}
    		setBackgroundResource(R.color.translucent_green);            
        }
        if (eventAction == android.view.MotionEvent.ACTION_UP || eventAction == android.view.MotionEvent.ACTION_CANCEL) {
        	if(bodyMapObject.hasNote()){
        		for(DotView dotView:BodyMap.dotViews)
        		{
        			if(dotView.getAreaId() == areaId)
        			{
        				dotView.setBackgroundResource(R.color.translucent_red);
        			}
        		}
        		setBackgroundResource(R.color.translucent_red);
        	}
        	else{
	        	for(DotView dotView:BodyMap.dotViews)
	        	{
	        		if(dotView.getAreaId() == areaId)
	        		{
	        			dotView.setBackgroundDrawable(null);
	        		}
	        	}
	        	setBackgroundDrawable(null);
        	}
		}
      

		return true;
	}
	
	public int getAreaId(){
		return areaId;
	}
	
	public void setAreaId(int id){
		areaId = id;
	}
}
