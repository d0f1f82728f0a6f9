/*
 * Shows one client's name followed by rows fetched from the SymbianHomeCare web service call.
 * onCreate reads the client table, the chosen client index and the online flag from the intent
 * extras, tints the background by that flag, then calls getMedicationData. getMedicationData shows
 * a progress dialog and hands a one-call request to HttpThread, which reports back through
 * handler. The handler parses a reply into szMeds and renders it with setTextView, or offers a
 * retry on failure. szClientRows and clientIndex must be set before any fetch or render, because
 * both methods index into them.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class Contracts extends LockingActivity {

    private static final String TAG = "HomeCareLogger";

    /**
     * Client rows from the intent: column 0 is shown as the heading and column 1 is sent as the
     * nID parameter.
     */
    private String[][] szClientRows;

    /**
     * Rows parsed from the web service reply; stays null until a message 1 carries data, and
     * setTextView shows column 0 of each row.
     */
    private String[][] szMeds;

    private ProgressDialog progressDialog = null;

    private Spinner medicationSpinner;

    private Button backButton;

    private TextView medicationTextView;

    /**
     * Position of the selected row, restored from preferences and saved again on each selection.
     */
    private int index = 0;

    private int clientIndex = 0;

    private boolean bOnLine = false;

    private SharedPreferencesHelper sph;

    /**
     * Dispatches HttpThread results by msg.what: 1 carries the reply text, 2 an error, and 3 or
     * any other code just closes the progress dialog.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String SymbianHomeCare = msg.getData().getString("SymbianHomeCare"); //$NON-NLS-1$
                    if (null != SymbianHomeCare) {
                        szMeds = StringUtil.getReturnedRows(SymbianHomeCare);
                        Log.i(TAG, "Contracts: symbianHomeCare:" + SymbianHomeCare); //$NON-NLS-1$
                        setTextView();
                    }
                    break;
                case 2:
                    progressDialog.dismiss();
                    Log.d("Home", msg.getData().getString("error")); //$NON-NLS-1$ //$NON-NLS-2$
                    // Retry starts a fresh fetch with a new progress dialog; both buttons call
                    // setTimeOut.
                    new AlertDialog.Builder(Contracts.this)
                        .setTitle(getResources().getText(R.string.Error))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getResources().getText(R.string.loadingErrorMessage))
                        .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dlg, int which){
                                getMedicationData();
                                setTimeOut();
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dlg, int which){
                                setTimeOut();
                            }
                        })
                        .show();
                    break;
                case 3:
                    progressDialog.dismiss();
                    break;
                default:
                    progressDialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.medication);

        sph = new SharedPreferencesHelper(this);
        Bundle bundle = this.getIntent().getExtras();
        // The extras must hold a UserData under WindowsCEData and an Integer under clientIndex, or
        // these casts and unboxing fail at start.
        szClientRows = ((UserData) bundle.get("WindowsCEData")).getData();
        clientIndex = ((Integer) bundle.get("clientIndex")).intValue();
        bOnLine = bundle.getBoolean("bOnLine");

        View view = findViewById(R.id.medication);
        if (bOnLine) {
            view.setBackgroundResource(R.color.LightPinkBackground);
        } else {
            view.setBackgroundResource(R.color.LightBlueBackground);
        }

        medicationSpinner = (Spinner) findViewById(R.id.SpinnerClients);
        // The spinner starts hidden and is made visible only inside onItemSelected.
        medicationSpinner.setVisibility(View.GONE);

        backButton = (Button) findViewById(R.id.BtnBack);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Contracts.this.finish();
                setTimeOut();
            }

        });

        medicationTextView = (TextView) findViewById(R.id.TextViewClientsMedication);

        // The fetch starts at once; the text view is filled only when the handler gets message 1.
        getMedicationData();
    }

    private void initSpinnerMedications() {
        String[] users = new String[szMeds.length];
        for (int i = 0; i < szMeds.length; i++) {
            users[i] = szMeds[i][0];
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, users);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        medicationSpinner.setAdapter(adapter);

        int saveIndex = sph.getInt(SharedPreferencesHelper.MEDICATION_INDEX);

        // A saved index out of range falls back to 0, e.g. a saved 5 with three rows selects row
        // 0.
        if (saveIndex < 0 || saveIndex >= users.length) {
            medicationSpinner.setSelection(0, true);
            index = 0;
        } else {
            medicationSpinner.setSelection(saveIndex, true);
            index = saveIndex;
        }

        medicationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                setTimeOut();
                adapterView.setVisibility(View.VISIBLE);
                medicationTextView.setText("");
                index = position;
                // Committing right away lets the next opening restore this row.
                sph.putInt(SharedPreferencesHelper.MEDICATION_INDEX, index);
                sph.commit();
                setTextView();

            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                setTimeOut();
            }

        });
    }

    private void setTextView() {
        StringBuffer sb = new StringBuffer();
        // The first line is the client's name from column 0 of the selected client row.
        sb.append(szClientRows[clientIndex][0]);
        sb.append("<br />");

        if (null != szMeds && szMeds.length > 0) {
            for (int i = 0; i < szMeds.length; i++) {
                // A blank first column is shown as "-", so rows "A" and " " under client "Jo"
                // render "Jo<br />A<br />-", with no break after the last row.
                if (szMeds[i][0].trim().equals("")) {
                    sb.append("-");
                } else {
                    sb.append(szMeds[i][0]);
                }
                if (i != szMeds.length - 1) {
                    sb.append("<br />");
                }
            }
        }
        medicationTextView.setText(Html.fromHtml(sb.toString()));
    }

    private void getMedicationData() {
        initProgressDialog();
        HttpThread thread = new HttpThread(handler, this, bOnLine);
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        // LinkedHashMap keeps parameters in insertion order for the request.
        parameters.put("nID", szClientRows[clientIndex][1]);

        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
        WebServiceObject symbianHomeCareWebServiceObject = new WebServiceObject(StringUtil.getUrl(this), "SymbianHomeCare", //$NON-NLS-1$ //$NON-NLS-2$
                getResources().getText(R.string.NAME_SPACE).toString(), parameters);
        webServiceObjects.add(symbianHomeCareWebServiceObject);

        thread.doStart(webServiceObjects);
    }

    private void initProgressDialog() {
        // Each call builds a new dialog and overwrites the field, so the handler dismisses the
        // most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
        progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        progressDialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
