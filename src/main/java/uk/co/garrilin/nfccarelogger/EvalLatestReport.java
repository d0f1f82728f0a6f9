package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class EvalLatestReport extends LockingActivity {

	private static final String	TAG = "HomeCareLogger";

	private Button backButton;
	private Button createButton;
	private WebView reportView;

	private ProgressDialog progressDialog					= null;

	// Data returned from WindowsCEData dataset
	private String[][] szClientRows;
  	// Save the current clients index
  	private int clientIndex 	= 0;
  	// Connection type boolean
	private boolean bOnLine 	 	= false;

	private SharedPreferencesHelper sph;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evallatestreport);

		sph=new SharedPreferencesHelper(this);

		// Load bundle from intent
		Bundle bundle = getIntent().getExtras();

		// The client rows, clientIndex and bOnLine all come from the intent extras. clientIndex is
		// unboxed from an Integer.
		UserData hsUserData = (UserData)bundle.get("WindowsCEData");

		// Initialise szClientRows with the user data that was returned from the previous screen.
		szClientRows = hsUserData.getData();

		// Save current home page client
		clientIndex = (Integer) bundle.get("clientIndex");

		// Connection type boolean
		bOnLine = bundle.getBoolean("bOnLine");

		// Root view of the layout
		View rootView = findViewById(R.id.evallatestreport);

		// Set the background depending on the connection
		if(bOnLine) {
			rootView.setBackgroundResource(R.color.LightPinkBackground);
		} else {
			rootView.setBackgroundResource(R.color.LightBlueBackground);
		}

		this.backButton = (Button)findViewById(R.id.BtnBack);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				// Reset the timeout
				setTimeOut();
			}
		});

		createButton = (Button) findViewById(R.id.BtnCreate);
		createButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Call the function to get the care plan report
				GetCarePlanReport();

				// Reset the timeout
				setTimeOut();
			}
		});

		reportView = (WebView) findViewById(R.id.reportView);
    }

	 private void setTextView(String txt) {
		 // The report text is loaded into the WebView as UTF-8 HTML, taken as it is, so '#' and
		 // '%' in it stay.
		 reportView.loadDataWithBaseURL(null, txt, "text/html; charset=utf-8", "UTF-8", null);
	 }

	private void GetCarePlanReport() {

		initProgressDialog();

		HttpThread httpThread = new HttpThread(handler, this, bOnLine);

        Map<String, Object> parameters = new LinkedHashMap<String, Object>();

        // Get the current system date and time in Milliseconds
        long dtMili = System.currentTimeMillis();

        // Get the current system Date and Time
   		Date dt = new Date(dtMili);

   		// Format the current system Date and Time.
		String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);

        // dateFrom and dateTo both get the same current timestamp in yyyy-MM-dd HH:mm:ss form, so
        // 2:05:09 pm is written as 14:05:09.
        try {
        	// Convert to Encrypted value
            parameters.put("dateFrom", ASE.encrypt(currentDateTimeString));
        }
        catch(Exception e) {
        	// Append empty string to parameters
        	parameters.put("dateFrom", "");
        	// If encryption fails, an empty string is sent in place of the value. The failure is
        	// logged and the request still goes ahead.
        	Log.d("encrypt", e.getMessage());
        }

        try {
        	// Convert to Encrypted value
            parameters.put("dateTo", ASE.encrypt(currentDateTimeString));
        }
        catch(Exception e) {
        	// Append empty string to parameters
        	parameters.put("dateTo", "");
        	Log.d("encrypt", e.getMessage());
        }

        // Column 1 of the client row at clientIndex is encrypted and sent as clientID.
        try {
        	// Convert to Encrypted value
            parameters.put("clientID", ASE.encrypt(szClientRows[clientIndex][1]));
        }
        catch(Exception e) {
        	// Append empty string to parameters
        	parameters.put("clientID", "");
        	Log.d("encrypt", e.getMessage());
        }

        // The type value is sent as plain text, not encrypted.
        parameters.put("type", "1");

        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

        WebServiceObject symbianHomeCareWebServiceObject = new WebServiceObject(
        		StringUtil.getUrl(this),
        		"GetCarePlanReport",
        		getResources().getText(R.string.NAME_SPACE).toString(),
                parameters);

        webServiceObjects.add(symbianHomeCareWebServiceObject);

        httpThread.doStart(webServiceObjects);
	}

	// SOAP Handler
	 Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case 1:

	            	// When the call succeeds but no report comes back, the dialog closes and the
	            	// WebView keeps whatever it showed before.
	            	progressDialog.dismiss();

	            	// Get the returned report
	            	String szCarePlanReport = msg.getData().getString("GetCarePlanReport");

	            	// Log the results
		    		if (szCarePlanReport != null) {
		    			Log.i(TAG, "Report:"	+ szCarePlanReport);

		    			setTextView(szCarePlanReport);
		    		}

    				break;
            	case 2:

            		// If any of the SOAP functions fail
					progressDialog.dismiss();

					// Print the error to the log
					Log.d("Home", msg.getData().getString("error"));

					// Show a message dialog
					new AlertDialog.Builder(EvalLatestReport.this)
		            .setTitle(getResources().getText(R.string.Error))
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setMessage(getResources().getText(R.string.loadingErrorMessage))
		            .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
						// Each retry runs GetCarePlanReport again with a new timestamp, so the
						// date parameters can differ from the first try.
						public void onClick(DialogInterface dlg, int sumthin) {

							// Try getting the server data again until the user quits
							GetCarePlanReport();

							// Reset the timeout
							setTimeOut();

						}
					})
					 .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {

								// Reset the timeout
								setTimeOut();

							}
					 })
					.show();
	                break;

            	default:
	                progressDialog.dismiss();
            }
        }
    };

    /**
     * Method to initialise the progress dialog
     */
    private void initProgressDialog() {
		// A new dialog is built for every request, and the handler dismisses it when the result
		// arrives.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		progressDialog.show();

	}

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }


} // EvalLatestReport
