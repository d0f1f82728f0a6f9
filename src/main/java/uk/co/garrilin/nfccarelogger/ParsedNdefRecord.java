package uk.co.garrilin.nfccarelogger;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An interface implemented by objects that can extract a payload from an NdefRecord.
 */
public interface ParsedNdefRecord {

    /**
     * Returns a view showing the payload.
     * 
     * @param activity the activity context
     * @param inflater the layout inflater
     * @param parent the parent container
     * @param offset the offset
     * @return View
     */    
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
    
    /**
     * Returns the text payload.
     * 
     * @return the text
     */    
    public String getText();
}
