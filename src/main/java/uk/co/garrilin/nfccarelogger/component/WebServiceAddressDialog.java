/*
 * Lets the user view and change the stored web service address: on create the field is filled from
 * the preference helper, Save writes the field back and commits, and Cancel only closes.
 */
package uk.co.garrilin.nfccarelogger.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;

public class WebServiceAddressDialog extends Dialog {
	private Context context;
	private SharedPreferencesHelper sph;
	
	public WebServiceAddressDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webserviceaddress);
		// The helper is made here, so it exists only once the dialog has been shown.
		sph = new SharedPreferencesHelper(this.context.getApplicationContext());
		this.setTitle("Web Service Address");
		
		final EditText editText = (EditText)findViewById(R.id.EditTextServerIP);
		editText.setText(sph.getValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS));

		Button buttonYes = (Button)findViewById(R.id.button_save);
		buttonYes.setHeight(5);
		buttonYes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The dialog closes first; the text is still read from the field afterwards and
				// saved untrimmed, so surrounding spaces are kept.
				WebServiceAddressDialog.this.dismiss();
				String ip = editText.getText().toString();
				if (ip != null) {
					sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS, ip);
				}
	           
				// Commit follows the put, so the new address is written before the handler ends.
				sph.commit();
			}
		});

		Button buttonNo = (Button)findViewById(R.id.button_cancel);
		buttonNo.setSingleLine(true);
		buttonNo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				WebServiceAddressDialog.this.dismiss();
			}
		});

	}

	@Override
	protected void onStop() {
		// Stopping only writes a marker line to the log.
		Log.d("TAG", "+++++++++++++++++++++++++++");
	}

}
