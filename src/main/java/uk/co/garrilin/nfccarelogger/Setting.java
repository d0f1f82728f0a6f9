/*
 * Edits four stored settings through SharedPreferencesHelper: a timeout, a product ID, a web
 * service address and an AD permission flag. onCreate reads each one in its own try block, so a
 * read that fails falls back to a default without affecting the others. Each save button reads
 * only its own field, writes only its own key with a new helper and commits at once. On success it
 * shows a toast.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

public class Setting extends Activity {
	
	/**
	 * These are the defaults used when a read throws; time also keeps the last valid value for the
	 * save button's error path.
	 */
	long time = 30;
	String product = "1";
	/**
	 * onCreate always overwrites web, with either the stored address or an empty string, so this
	 * initial value is never shown.
	 */
	String web = "203.0.113.10";
	boolean ad = false;
	EditText etp = null;
	EditText prod = null;
	EditText et = null;
	CheckBox cb = null;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferencesHelper sph = new SharedPreferencesHelper(getApplicationContext());
        setContentView(R.xml.setting);
        etp = ((EditText)findViewById(R.id.TimeOut));   
        prod = ((EditText)findViewById(R.id.Product));  
        et = ((EditText)findViewById(R.id.WebAddress));
        cb = ((CheckBox) findViewById(R.id.cbAD));
        // Any exception from the read or from setText lands in the catch, which shows 30.
        try
        {
        	time = sph.getLong("timeOut");
        	etp.setText(Long.toString(time));
        }
        catch(Exception ex)
        {
        	time = 30;
        	etp.setText(Long.toString(time));
        }
        try
        {
        	product = sph.getValue("productID");
        	prod.setText(product);
        }
        catch(Exception ex)
        {
        	product = "1";
        	prod.setText(product);
        }
        try
        {
        	web = sph.getValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS);
        	et.setText(web);
        }
        catch(Exception ex)
        {
        	web = "";
        	et.setText(web);
        }
        
        try
        {
        	ad = sph.getBoolean(SharedPreferencesHelper.AD_PERMISSIONS);
        	cb.setChecked(ad);
        }
        catch(Exception ex)
        {
        	ad = false;
        	cb.setChecked(ad);
        }
                
        Button btnSaveBP = ((Button)findViewById(R.id.BtnSaveBP));        
        btnSaveBP.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				SharedPreferencesHelper sph = new SharedPreferencesHelper(getApplicationContext());
				// Text that is not a whole number in int range is not stored, and the field shows
				// the kept value again. The int is widened to long for storage.
				try
				{
					time = Integer.parseInt(etp.getText().toString());
				}
				catch(NumberFormatException ex)
				{
					etp.setText(Long.toString(time));
					return;
				}
				sph.putLong("timeOut",time);
				sph.commit();	
				Toast.makeText(getApplicationContext(), "Value Saved", Toast.LENGTH_LONG).show();
				
			}
		});
        
        Button btnSaveProd = ((Button)findViewById(R.id.BtnSaveProd));        
        btnSaveProd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				SharedPreferencesHelper sph = new SharedPreferencesHelper(getApplicationContext());
				// The text is stored as typed, including an empty string.
				product = prod.getText().toString();
				sph.putValue("productID",product);
				sph.commit();
				
				Toast.makeText(getApplicationContext(), "Value Saved", Toast.LENGTH_LONG).show();
			}
		});
        
        Button btnSaveBS = ((Button)findViewById(R.id.BtnSaveBS));        
        btnSaveBS.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				SharedPreferencesHelper sph = new SharedPreferencesHelper(getApplicationContext());
				web = et.getText().toString();
				sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, web);
				sph.commit();
	        	
				Toast.makeText(getApplicationContext(), "Value Saved", Toast.LENGTH_LONG).show();
			}
		});
        
        Button btnSaveAD = ((Button) findViewById(R.id.BtnSaveAD));
        btnSaveAD.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferencesHelper sph = new SharedPreferencesHelper(getApplicationContext());
				// Stores the box's current state, not the value loaded at start-up.
				ad = cb.isChecked();
				sph.putBoolean(SharedPreferencesHelper.AD_PERMISSIONS, ad);
				sph.commit();
				
				Toast.makeText(getApplicationContext(), "Value Saved", Toast.LENGTH_LONG).show();
			}
		});
    }
}
