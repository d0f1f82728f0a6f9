/*
 * Shows the client screen reached from an NFC tag scan, or an error dialog when no session data or
 * user name is loaded. onCreateView reads the scanned tag through resolveIntent and buildTagViews,
 * then fills a client spinner from HomeFragment.szFilteredClientRows, preferring the row whose
 * column 8 equals the tag text. Choosing a client stores its row in index, which every button
 * listener reads, and calls getClientsData; the handler then fills the general and medical text,
 * the photo and the accident list. A visit with tag text also posts a location record, and a reply
 * of "OK" starts draining the queued transactions file one entry at a time through SendSavedData
 * and handlerTransactions.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.assessments.AssessmentMain;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class ClientsFragment extends Fragment {
	private Spinner clientsSpinner;
	private ImageView iv;
	/**
	 * Owning activity, cast from getActivity() in onCreateView; every dialog, intent, timeout
	 * reset and finish call goes through it.
	 */
	Clients mParent;
	private SharedPreferencesHelper sph;
	private Button assessmentsButton;
	private Button backButton;
	private Button contractsButton;
	private Button evaluationsButton;
	private TextView generalTextView;
	private TextView medicalTextView;
	private Button medicationButton;
	private Button readingsChecksButton;
	/**
	 * Rebuilt by initProgressDialog before each getClientsData request, so handler cases 2, 3 and
	 * default always have an object to dismiss.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Row of HomeFragment.szFilteredClientRows for the selected client; set from the tag match,
	 * the saved preference or the spinner, and read by every button and by getClientsData.
	 */
	private int index = 0;

	/**
	 * Last intent whose action was ACTION_NDEF_DISCOVERED; resetTag takes the tag to overwrite
	 * from it and refuses to write while it is null.
	 */
	Intent m_intent = null;
	/**
	 * Text of the last non-URI record on the scanned tag; it is cleared at the start of each
	 * resolveIntent and stays empty when the intent was not an NDEF scan.
	 */
	String TagData = "";
	/**
	 * Queue entries from Transactions.txt split on "@@@"; SendSavedData fills it and
	 * handlerTransactions reads it back, so entry 0 is the request in flight.
	 */
	String[] stringArray = null;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast throws ClassCastException if this fragment is hosted by any activity other than
		// Clients.
		mParent = (Clients) super.getActivity();

		View dataView = null;

		// Both error branches leave dataView null, so the fragment shows no view of its own and
		// the dialog is the only UI.
		if (Locate.m_hm==null) {	
			// Lock the screen to its current rotation while the dialog is shown
			getActivity().getRequestedOrientation();
        	int orientation;
        	// Maps the current display rotation to the matching fixed orientation; ROTATION_270
        	// falls to the default case and locks reverse landscape.
        	switch (((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
    		    case Surface.ROTATION_0:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		    	break;
    		    case Surface.ROTATION_90:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    		    	break;
    		    case Surface.ROTATION_180:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    		    	break;
    		    default:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    		}
			getActivity().setRequestedOrientation(orientation);
			
			// Each button resets the activity timeout and then closes the activity, so the user
			// cannot stay on this screen without data.
			new AlertDialog.Builder(
					mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("No data - Login and proceed to care page or reset tag for future use")
					.setNeutralButton(
							getResources().getText(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {
									mParent.setTimeOut();
									mParent.finish();
								}
							}).setNegativeButton(
						"Reset Tag",
							new DialogInterface.OnClickListener() {
								// resetTag runs before finish, so the result toast is queued while
								// the activity is still alive.
								public void onClick(DialogInterface dlg, int sumthin) {
									mParent.setTimeOut();
									try {
										resetTag();
										Toast.makeText(mParent, "Tag successfully written",Toast.LENGTH_SHORT).show();
									} catch (IOException e) {
										Toast.makeText(mParent, "Tag write failed",Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									} catch (FormatException e) {
										Toast.makeText(mParent, "Tag write incorrect format",Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}
									mParent.finish();
								}
							}).show();
		} else if (HomeFragment.userName.equals("")) {
			// Lock the screen to its current rotation while the dialog is shown
			getActivity().getRequestedOrientation();
        	int orientation;
        	switch (((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
    		    case Surface.ROTATION_0:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		    	break;
    		    case Surface.ROTATION_90:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    		    	break;
    		    case Surface.ROTATION_180:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    		    	break;
    		    default:
    		    	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    		}
			getActivity().setRequestedOrientation(orientation);
			
			new AlertDialog.Builder(
					mParent)
					.setTitle(getResources().getText(R.string.Error))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("No user - Login and proceed to care page or reset tag for future use")
					.setNeutralButton(
							getResources().getText(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {
									mParent.setTimeOut();
									mParent.finish();
								}
							}).setNegativeButton(
						"Reset Tag",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int sumthin) {
									mParent.setTimeOut();
									try {
										resetTag();
										Toast.makeText(mParent, "Tag successfully written",Toast.LENGTH_SHORT).show();
									} catch (IOException e) {
										Toast.makeText(mParent, "Tag write failed",Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									} catch (FormatException e) {
										Toast.makeText(mParent, "Tag write incorrect format",Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}
									mParent.finish();
								}
							}).show();
		} else {		
			// Normal path: build the layout, read the tag, fill the spinner, wire the buttons and
			// load the selected client.
			dataView = inflater
	                .inflate(R.layout.clients, container, false);
			sph = new SharedPreferencesHelper(mParent.getApplicationContext());
	
			// Get the message from the intent
			Intent intent = mParent.getIntent();
			Bundle extras = intent.getExtras();
			// The activity title is set here and then changed again by resolveIntent when the
			// intent is an NDEF scan, so the scan title wins.
			mParent.setTitle("Clients - logged in as " + HomeFragment.userName);
			
			View rootView = dataView.findViewById(R.id.clients);
			if (HomeFragment.bOnLine)
				rootView.setBackgroundResource(R.drawable.holdinghandpink);
			else
				rootView.setBackgroundResource(R.drawable.holdinghandblue);
				
			// Must run before initSpinnerClients, because it sets the TagData that the spinner
			// compares with column 8 of each client row.
			resolveIntent(mParent.getIntent());				
	
			clientsSpinner = (Spinner) dataView.findViewById(R.id.SpinnerClients);
			initSpinnerClients(TagData);// Intializing the Client Spinner
			
			iv = (ImageView) dataView
					.findViewById(R.id.ImageViewClient);
	
			medicationButton = (Button) dataView
					.findViewById(R.id.BtnMedication);
			// With no client rows loaded, the data-driven buttons are disabled, since their
			// handlers build UserData from those rows.
			if (HomeFragment.szFilteredClientRows==null)
				medicationButton.setEnabled(false);
			medicationButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mParent.setTimeOut();
	
					// ///
					// Start Medication activity here
					// ///
					Intent in = new Intent(mParent, Medication.class);
					// The client table and the selected row go to the next activity together, so
					// it works on the same row chosen here.
					in.putExtra("WindowsCEData", new UserData(
							HomeFragment.szFilteredClientRows));
					in.putExtra("clientIndex", index);
					in.putExtra("bOnLine", HomeFragment.bOnLine);
					mParent.startActivity(in);
				}
			});
	
			evaluationsButton = (Button) dataView
					.findViewById(R.id.BtnEvaluations);
			if (HomeFragment.szFilteredClientRows==null)
				evaluationsButton.setEnabled(false);
			// bEV and bRD are read as feature switches: 0 hides the Evaluations and Readings
			// buttons, but they keep their space in the layout.
			if (HomeFragment.bEV==0)
				evaluationsButton.setVisibility(View.INVISIBLE);
			evaluationsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mParent.setTimeOut();
	
					// ///
					// Start Evaluations activity here
					// ///
					Intent in = new Intent(mParent, EvalMain.class);
					// If index lies past the end of the rows, clientId falls back to 0 rather than
					// reading outside the array.
					if (HomeFragment.szFilteredClientRows.length > index)
						in.putExtra("clientId", Integer
								.parseInt(HomeFragment.szFilteredClientRows[index][1]));
					else
						in.putExtra("clientId", 0);
					in.putExtra("bOnLine", HomeFragment.bOnLine);
					in.putExtra("user", HomeFragment.userName);
					in.putExtra("clientIndex", index);
					in.putExtra("WindowsCEData", new UserData(
							HomeFragment.szFilteredClientRows));
					in.putExtra("bEV", HomeFragment.bEV);
					in.putExtra("bCP", HomeFragment.bCP);
					mParent.startActivity(in);
				}
			});
	
			assessmentsButton = (Button) dataView
					.findViewById(R.id.BtnAssessments);
			if (HomeFragment.szFilteredClientRows==null)
				assessmentsButton.setEnabled(false);
			assessmentsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mParent.setTimeOut();
	
					// ///
					// Start Client Asssessments activity here
					// ///
					Intent in = new Intent(mParent, AssessmentMain.class);
					in.putExtra("WindowsCEData", new UserData(
							HomeFragment.szFilteredClientRows));
					in.putExtra("clientIndex", index);
					in.putExtra("bOnLine", HomeFragment.bOnLine);
					in.putExtra("user", HomeFragment.userName);
					in.putExtra("bRA", HomeFragment.bRA);
					in.putExtra("bHA", HomeFragment.bHA);
					in.putExtra("bBM",HomeFragment.bBM);
					in.putExtra("bSC", HomeFragment.bSC);
					mParent.startActivity(in);
				}
			});
	
			readingsChecksButton = (Button) dataView
					.findViewById(R.id.BtnReadingsChecks);
			if (HomeFragment.szFilteredClientRows==null)
				readingsChecksButton.setEnabled(false);
			if (HomeFragment.bRD==0)
				readingsChecksButton.setVisibility(View.INVISIBLE);
			readingsChecksButton
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							mParent.setTimeOut();
							
							// ///
							// START READINGSANDCHECKS
							// ///
							Intent in = new Intent(mParent, TasksReading.class);
							in.putExtra("bOnLine", HomeFragment.bOnLine);
							in.putExtra("clientIndex", index);
							in.putExtra("WindowsCEData", new UserData(
									HomeFragment.szFilteredClientRows));
							// szAccidents is filled only when the WindowsCEAccidentDescriptions
							// reply arrives in handler, so it can be null if the button is pressed
							// before then.
							in.putExtra("WindowsCEAccidentDescriptions", new UserData(
									szAccidents));
							in.putExtra("user",HomeFragment.userName);
							in.putExtra("bRD", HomeFragment.bRD);
							mParent.startActivity(in);
						}
					});
	
			contractsButton = (Button) dataView
					.findViewById(R.id.BtnContracts);
			contractsButton.setText("Contracts");
			contractsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mParent.setTimeOut();
	
					Intent in = new Intent(mParent, Contracts.class);
					in.putExtra("WindowsCEData", new UserData(
							HomeFragment.szFilteredClientRows));
					in.putExtra("clientIndex", index);
					in.putExtra("bOnLine", HomeFragment.bOnLine);
					mParent.startActivity(in);
				}
			});
			// The Contracts button shares the bEV switch with Evaluations, and one customer value
			// hides it entirely.
			if (HomeFragment.bEV==0)
				contractsButton.setEnabled(false);
			if (HomeFragment.customer.equals("Sample Homes"))
				contractsButton.setVisibility(View.INVISIBLE);
	
			backButton = (Button) dataView
					.findViewById(R.id.BtnBack);
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					mParent.setTimeOut();
					mParent.finish();
				}
			});
			generalTextView = (TextView) dataView
					.findViewById(R.id.TextViewGeneral);
			medicalTextView = (TextView) dataView
					.findViewById(R.id.TextViewMedical);
	
			// Sizes the buttons for the current orientation and starts the first client data
			// request for index.
			setButtonsSizeAndLoadData();
			
			// A location record is posted only when the tag carried text, and always with bOnLine
			// false.
			if (!TagData.equals("")) {
				saveLocation(HomeFragment.EmployeeID, TagData, "Client Visit", false);
			}			
		}
	
		return dataView;
	}

	/**
	 * Remember this location
	 */
	private void saveLocation(String user, String buttonID, String direction, boolean bOnLine) {
		// Builds one AndroidNFCClient request that records this scan; its reply goes to
		// handlerSave, which starts the queue drain when the reply is "OK".
		SharedPreferencesHelper sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();		
		long dtMili=System.currentTimeMillis();
		java.util.Date dt=new java.util.Date(dtMili);
		// Timestamp in local time as "yyyy-MM-dd HH:mm:ss", e.g. 2 p.m. on the 5th of a month
		// gives "...-05 14:00:00" before encryption.
		String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
		
		try {
			// All text fields pass through ASE.encrypt; nProject is sent as stored in preferences
			// without encryption.
			parameters.put("wandtime", ASE.encrypt(currentDateTimeString));
			parameters.put("User", ASE.encrypt(user));
			parameters.put("buttonID", ASE.encrypt(buttonID));
			parameters.put("phoneID", ASE.encrypt(sph.getValue("phoneID")));
			parameters.put("direction", ASE.encrypt(direction));
			parameters.put("nProject", sph.getValue("productID"));
		} catch (Exception e) {
			// If any encryption throws, every field is blanked and nProject set to 0, and the
			// request is still sent with those values.
			parameters.put("wandtime", "");
			parameters.put("User", "");
			parameters.put("buttonID", "");
			parameters.put("phoneID", "");
			parameters.put("direction", "");
			parameters.put("nProject", 0);
			Log.d("encrypt", e.getMessage());
		}
		
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();	
		WebServiceObject webServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
				"AndroidNFCClient", getResources().getText(R.string.NAME_SPACE).toString(),parameters);		
		webServiceObjects.add(webServiceObject);
		thread.doStart(webServiceObjects);
	}
	
	private void SendSavedData() {
		try {
			String szSend = "";
			String content = FileUtil.readFromFile(mParent, "Transactions.txt");
	
			// A file read that returns "Error", or an empty or blank file, ends the drain with
			// nothing sent.
			if (content.equalsIgnoreCase("Error") || content==null  || content.trim().equals(""))
				return;
			else {
				stringArray = content.split("@@@");
				List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
	
				if (stringArray.length > 0) {
					// An entry of "Error" at the head is dropped and the rest written back, then
					// the method recurses; "Error@@@A" becomes "A" and A is sent.
					if (stringArray[0].equalsIgnoreCase("Error"))
					{
						for (int i=1; i<stringArray.length; i++)
							if (i==1)
								szSend += stringArray[i];
							else
								szSend += "@@@" + stringArray[i];
						
						FileUtil.writeToFile(mParent,
								"Transactions.txt", szSend);
						SendSavedData();
						return;
					}
					
					// WebServiceObject is rebuilt from the stored text of the entry, which holds
					// the whole request.
					webServiceObjects.add(new WebServiceObject(stringArray[0]));
				}
	
				HttpThread thread = new HttpThread(handlerTransactions,
						mParent, true, true);
				// Any exception in reading, splitting or sending is caught and ignored, so a
				// failure leaves the file unchanged for the next drain.
				thread.doStart(webServiceObjects);			}
		} catch (Exception e) {
		}
	}	
		
	/**
	 * Payload is one byte from langBytes followed by the text bytes in the platform default
	 * charset; text "ab" with langBytes {7} gives {7,'a','b'}.
	 */
	private NdefRecord createUriRecord(String text, byte[] type, byte[] langBytes) throws UnsupportedEncodingException {
	    // Create a record with the first byte of langBytes prepended to the text
		byte[] textBytes = text.getBytes();		
	    byte[] payload = new byte[1 + textBytes.length];
	    System.arraycopy(langBytes, 0, payload, 0, 1);
	    System.arraycopy(textBytes, 0, payload, 1, textBytes.length);
	    // The record has an empty ID, and TNF_WELL_KNOWN with the given type.
	    NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, type, new byte[0], payload);
	    return record;
	}
	

	void resetTag() throws IOException, FormatException {
		// Requires the current intent to be an NDEF_DISCOVERED scan, since m_intent and the tag
		// come from it; without one the write fails. The tag must also support NDEF, or Ndef.get
		// gives null.
		resolveIntent(mParent.getIntent());
		if (m_intent == null)
			throw new IOException("No tag scanned");
		Tag tag = m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);		
		// Only the first byte of this array is copied into the record payload by createUriRecord.
		byte[] UriMap = {0x03};
		NdefRecord uriRecord = createUriRecord("www.tag-portal.example", NdefRecord.RTD_URI, UriMap);

		NdefRecord[] recordsToAttach = {uriRecord};
		NdefMessage message = new NdefMessage(recordsToAttach);

		// Connects, writes the one-record message and closes in the finally block, so the
		// connection is released even when the write throws.
		Ndef ndef = Ndef.get(tag);
		ndef.connect();
		try {
			ndef.writeNdefMessage(message);
		} finally {
			ndef.close();
		}
	}
	
    void resolveIntent(Intent intent) {
        // Cleared first so a non-NDEF intent leaves TagData empty rather than holding text from an
        // earlier scan.
        TagData = "";
    	// 1) Parse the intent and get the action that triggered this intent
    	String action = intent.getAction();
    	// 2) Check if it was triggered by a tag discovered interruption.
    	if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
    		// Stored so resetTag can later reach the same tag object through this intent.
    		m_intent = intent;
    		// 3) Get the NDEF messages carried by the intent
    		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    		// 4) If there are no NDEF messages this is an unknown tag type.
    		NdefMessage[] msgs = null;
    		String szText = "";
    		// Each message is cast and its toString appended to szText, which nothing later reads.
    		if (rawMsgs != null) {
    			msgs = new NdefMessage[rawMsgs.length];
    			for (int i = 0; i < rawMsgs.length; i++) {
    				msgs[i] = (NdefMessage) rawMsgs[i];
    				szText = szText.concat(", " + msgs[i].toString()); 
    			}
    		} else {
    			// 5) Unknown tag type
    			byte[] empty = new byte[] {};
    			// A tag with no NDEF messages is given one empty TNF_UNKNOWN record, so
    			// buildTagViews still receives a non-empty array.
    			NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
    			NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
    			msgs = new NdefMessage[] { msg };
    		}
    		// 6) This is an NFC tag data reply
    		mParent.setTitle(R.string.title_scanned_tag); 
    		// Read from m_intent, which was just set to this same intent.
    		Tag tag = m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    		// 7) Read the tag data from the messages
    		buildTagViews(msgs, tag); 
    	}
    }
    
    /**
     * Stores the text of the last non-URI record in TagData.
     *
     * @return -1 if there are no messages, 2 for a master tag, 0 for an invalid tag, 1 otherwise
     */
    int buildTagViews(NdefMessage[] msgs, Tag tag) {
    	// Stays 0 when every record is a URI record, so that case reports an invalid tag.
    	int ret = 0;
    	// 1)Check for empty messages
    	if (msgs == null || msgs.length == 0) 
    		return -1; 
    	// 2)Parse the first message to records
    	List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0], tag); 
    	// Only msgs[0] is parsed; later messages are ignored.
    	final int size = records.size();
    	// 3)For each record in the message
    	for (int i = 0; i < size; i++) {
    		// 4)Get the record response description
    		ParsedNdefRecord record = records.get(i);
    		// 5)Skip the URI record, it does not hold tag data
    		if (!record.getText().equals("URIRECORD")) {
    			// 6) Get the tag data from the record
    			TagData = record.getText();
    			// Each qualifying record overwrites both TagData and ret, so the last record
    			// decides; "MASTER" gives 2, "Invalid Tag" 0, any other text 1.
    			if (record.getText().equals("MASTER"))
    				ret = 2;
    			else if (!record.getText().equals("Invalid Tag"))
    				ret = 1;
    			else
    				ret = 0;
    		}
    	}
    	return ret;
    }
    

	/**
	 * Column 0 of each row is the name shown in the spinner; column 8, when present, is matched
	 * against szTag.
	 */
	private void initSpinnerClients(String szTag) {

		// Apply the Spinner Title
		clientsSpinner.setPrompt(getResources().getText(
				R.string.spinnerClientTitle));

		if (HomeFragment.szFilteredClientRows!=null) {
			String[] users = new String[HomeFragment.szFilteredClientRows.length];

			int nTagIndex=-1;
			// Populate the clients
			for (int i = 0; i < HomeFragment.szFilteredClientRows.length; i++) {
				// Rows with 8 or fewer columns cannot match; with duplicate tag values the last
				// matching row wins.
				if (HomeFragment.szFilteredClientRows[i].length>8 && !szTag.equals("") && szTag.equals(HomeFragment.szFilteredClientRows[i][8]))
					nTagIndex=i;
				users[i] = HomeFragment.szFilteredClientRows[i][0];
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mParent,
					android.R.layout.simple_spinner_item, users);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			clientsSpinner.setAdapter(adapter);
			// No tag match: restore the saved index if it fits the list, else fall back to row 0
			// and leave the spinner free to change.
			if (nTagIndex==-1) {
				int saveIndex = sph
						.getInt(SharedPreferencesHelper.CLIENT_INDEX);
				if (saveIndex >= 0 && saveIndex < users.length) {
					clientsSpinner.setSelection(saveIndex, true);
				} else {
					clientsSpinner.setSelection(0, true);
					saveIndex = 0;
				}
				
				clientsSpinner.setEnabled(true);
				index = saveIndex;
			}
			else {
				// A tag match fixes the client: the spinner is disabled so the user cannot switch
				// away from the tagged client.
				clientsSpinner.setSelection(nTagIndex, true);
				clientsSpinner.setEnabled(false);
				index = nTagIndex;
			}
			clientsSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(
								AdapterView<?> parent, View view,
								int position, long id) {
							mParent.setTimeOut();
							readingsChecksButton.setEnabled(false);
							parent.setVisibility(View.VISIBLE);
							// The new position is saved to preferences and committed, so the next
							// visit without a tag match reopens this client.
							index = position;
							sph.putInt(
									SharedPreferencesHelper.CLIENT_INDEX,
									index);
							sph.commit();
							generalTextView.setText("");
							medicalTextView.setText("");
							readingsChecksButton.setEnabled(true);
							iv.setImageResource(R.drawable.emptyclientimage);
							// The old text and image are cleared first, so stale data is not shown
							// while the new request is out.
							getClientsData();
						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {

						}
					});
		}
	}

	/**
	 * Rows print in order, using only column 0 of each; e.g. "a\r\n\r\nb" becomes "a<br />-<br
	 * />b<br />".
	 */
	private void setTextView(String[][] szInfoRows, TextView tv) {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < szInfoRows.length; i++) {
			// Splits on the two-character "\r\n" only; a bare "\n" stays inside one line and HTML
			// rendering then shows it as a space.
			String szSplits[] = szInfoRows[i][0].split("\r\n");
			for (int j = 0; j < szSplits.length; j++) {
				if (szSplits[j].trim().equals(""))
					sb.append("-");
				else
					sb.append(szSplits[j]);
				sb.append("<br />");
			}
		}
		// The buffer is parsed as HTML, so markup inside the returned text is rendered rather than
		// shown literally.
		tv.setText(Html.fromHtml(sb.toString()));
	}

	/**
	 * Sends four requests in one thread: accident descriptions with no parameters, then general,
	 * medical and image requests that share one nID map.
	 */
	private void getClientsData() {
		
		if (HomeFragment.szFilteredClientRows!=null) {
			initProgressDialog();
			HttpThread thread = new HttpThread(handler, mParent, HomeFragment.bOnLine);
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			// Column 1 of the selected row is the client ID; an index past the end falls back to
			// row 0.
			if (HomeFragment.szFilteredClientRows.length>index)
				parameters.put("nID", HomeFragment.szFilteredClientRows[index][1]);
			else
				parameters.put("nID", HomeFragment.szFilteredClientRows[0][1]);		
	
			List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
			String url = StringUtil.getUrl(mParent.getApplicationContext());
			String nameSpace = getResources().getText(R.string.NAME_SPACE).toString();
			WebServiceObject windowsCEGeneralWebServiceObject = new WebServiceObject(
					url, "WindowsCEGeneral", nameSpace,
					parameters);
			WebServiceObject windowsCEMedicalWebServiceObject = new WebServiceObject(
					url, "WindowsCEMedical", nameSpace,
					parameters);
			WebServiceObject windowsCEClientImageFileWebServiceObject = new WebServiceObject(
					url, "WindowsCEClientImageFile", nameSpace,
					parameters);
			WebServiceObject windowsCEAccidentDescriptions = new WebServiceObject(
					url, "WindowsCEAccidentDescriptions", nameSpace,
					null);
			webServiceObjects.add(windowsCEAccidentDescriptions);
			webServiceObjects.add(windowsCEGeneralWebServiceObject);
			webServiceObjects.add(windowsCEMedicalWebServiceObject);
			webServiceObjects
					.add(windowsCEClientImageFileWebServiceObject);
			// Requires at least one client row; an empty non-null array makes the row 0 fallback
			// throw ArrayIndexOutOfBoundsException.
			thread.doStart(webServiceObjects);
		}
	}

	/**
	 * Handles the location-record reply; only "OK" under the AndroidNFCClient key starts the queue
	 * drain.
	 */
	Handler handlerSave = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String data = msg.getData().getString("AndroidNFCClient");							
				if (data!=null) {
					if (data.equals("OK"))					
						SendSavedData();
				} break;
			}
		}
	};
	
	
	/**
	 * Handles the reply to the queue entry sent by SendSavedData, looking up its result under that
	 * entry's stripped method name.
	 */
	Handler handlerTransactions = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String error = msg.getData().getString(new WebServiceObject(stringArray[0]).getStrippedMethod());
				// A missing result counts as success too; only the exact string "Error" keeps the
				// entry in the file for a later attempt.
				if (error==null || !error.equals("Error")) {
					String szSend = "";
					try {
						// Rebuilds the file from entries 1 onward; e.g. "A@@@B" is written back as
						// "B".
						for (int i=1; i<stringArray.length; i++)
							if (i==1)
								szSend += stringArray[i];
							else
								szSend += "@@@" + stringArray[i];
						
						FileUtil.writeToFile(mParent,
								"Transactions.txt", szSend);
						// Recurses into SendSavedData while entries remain, so the queue drains
						// one reply at a time.
						if (szSend!="")
							SendSavedData();
					} catch (Exception e) {
					}
				} break;
			}
		}
	};


	/**
	 * Receives the four replies from getClientsData; msg.what 1 carries the data, 2 a connection
	 * error, and 3 and any other code only close the progress dialog.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String windowsCEGeneral = msg.getData().getString(
						"WindowsCEGeneral");
				String windowsCEMedical = msg.getData().getString(
						"WindowsCEMedical");
				String windowsCEClientImageFile = msg.getData().getString(
						"WindowsCEClientImageFile");

				if (windowsCEGeneral != null) {
					szInfoGeneralRows = StringUtil
							.getReturnedRows(windowsCEGeneral);
					setTextView(szInfoGeneralRows, generalTextView);
				}
				if (windowsCEMedical != null) {
					szInfoMedicalRows = StringUtil
							.getReturnedRows(windowsCEMedical);
					setTextView(szInfoMedicalRows, medicalTextView);
				}
				if (windowsCEClientImageFile != null) {
					// The image reply is taken as a 14-character "PicturePath:::" prefix, then hex
					// text, then 17 trailing characters, which are cut off before decoding.
					if (windowsCEClientImageFile.indexOf("PicturePath:::") > -1) {
						windowsCEClientImageFile = windowsCEClientImageFile
								.substring(14, windowsCEClientImageFile
										.length() - 17);
						setImage(windowsCEClientImageFile);
					}
				}
				String windowsCEAccidentDescriptions = msg.getData().getString("WindowsCEAccidentDescriptions");
				if (windowsCEAccidentDescriptions != null) {
					// An "Error" reply disables Readings and Checks and keeps any accident list
					// loaded for an earlier client.
					if (windowsCEAccidentDescriptions.equalsIgnoreCase("Error")) {
						readingsChecksButton.setEnabled(false);
					} else {
						szAccidents = StringUtil.getReturnedRows(windowsCEAccidentDescriptions);
					}
				}
				
				break;
			// Retry repeats getClientsData for the current index; No only resets the timeout and
			// leaves the fields empty.
			case 2: // connection error
				progressDialog.dismiss();

				Log.d("Home", msg.getData().getString("error"));
				new AlertDialog.Builder(
						mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getResources().getText(
										R.string.loadingErrorMessage))
						.setNeutralButton(
								getResources().getText(R.string.Retry),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int sumthin) {
										getClientsData();
										mParent.setTimeOut();
									}
								})
						.setNegativeButton(
								getResources().getText(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int sumthin) {
										mParent.setTimeOut();
									}
								}).show();
				break;
			case 3:
				progressDialog.dismiss();
				break;
			default:
				progressDialog.dismiss();
			}
		}

	};
	/**
	 * Results of the last general, medical and accident replies, parsed by
	 * StringUtil.getReturnedRows; szAccidents is passed to TasksReading.
	 */
	private String[][] szInfoGeneralRows;
	private String[][] szInfoMedicalRows;
	private String[][] szAccidents;

	/**
	 * The dialog is created, titled and made indeterminate but not shown here; the cancel listener
	 * does nothing.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(mParent);
		progressDialog.setTitle(getResources().getText(
				R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(
				R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			};
		});

	}

	/**
	 * @param imageHex
	 *            hex-encoded client image
	 */
	private void setImage(String imageHex) {	
		// The handler can deliver after the fragment is detached, and getResources would then
		// throw, so the image is dropped.
		if (!isAdded())
			return;
	
		ByteArrayInputStream bais = new ByteArrayInputStream(convertStringToByte(imageHex));

		int ivWidth=0;
		int ivHeight=0;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The target box matches the ImageView size set by setLandButtonSize or setPortButtonSize;
		// any other orientation value leaves the image unchanged.
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			ivWidth = dm.widthPixels / 3;
			ivHeight = dm.heightPixels / 3;
	
			Drawable drawItem = Drawable.createFromStream(bais, "client_image");
			Bitmap bitmap = drawableToBitmap(drawItem);
	
			Bitmap resized = resizeImage(bitmap, ivWidth, ivHeight);
	
			iv.setImageBitmap(resized);
		}
		else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			// Portrait box is half the screen width by a quarter of its height, e.g. 720x1280
			// gives 360x320.
			ivWidth = dm.widthPixels / 2;
			ivHeight = dm.heightPixels / 4;
	
			Drawable drawItem = Drawable.createFromStream(bais, "client_image");
			Bitmap bitmap = drawableToBitmap(drawItem);
	
			Bitmap resized = resizeImage(bitmap, ivWidth, ivHeight);
	
			iv.setImageBitmap(resized);
		}
	}

	/**
	 * Resize / Resample given image, keeping its aspect ratio
	 * 
	 * @param bitmap
	 *            image to resize
	 * @param w
	 *            maximum image width
	 * @param h
	 *            maximum image height
	 * @return resized image
	 */
	private Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		// Fits inside w by h with the aspect ratio kept: a 400x200 image into 300x300 gives scales
		// 0.75 and 1.5, so h becomes 150 and the result is 300x150.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) w) / width;
		float scaleHeight = ((float) h) / height;
		// When both scales are equal, w and h are used as given, which already keeps the ratio.
		if (scaleWidth > scaleHeight) {
			w = (int) (width * scaleHeight);
		} else if (scaleWidth < scaleHeight) {
			h = (int) (height * scaleWidth);
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, false);
	}

	/**
	 * Converts a given drawable into a standard bitmap
	 * 
	 * @param drawable
	 *            drawable to convert
	 * @return drawable in bitmap format
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		// Renders the drawable at its intrinsic size onto a new bitmap.
		Bitmap bitmap;
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables that are not opaque get ARGB_8888 to keep transparency; opaque ones use the
		// smaller RGB_565 format.
		bitmap = Bitmap.createBitmap(width, height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Decodes an upper-case hex string; a byte with an invalid low digit becomes 0.
	 */
	private byte[] convertStringToByte(String szInput) {
		// Two hex characters make one byte, so an odd-length input drops its last character.
		byte[] szOut = new byte[szInput.length() / 2];
		for (int i = 0; i < szInput.length() / 2; i++) {
			int ch1 = szInput.charAt(i * 2);
			int ch2 = szInput.charAt(i * 2 + 1);
			int nOut;
			// Only upper-case A to F and 0 to 9 are read; e.g. "1F" gives 1*16 + 15 = 31, while a
			// lower-case or other high digit contributes 0.
			if (ch1 >= 'A' && ch1 <= 'F')
				nOut = (ch1 - 'A' + 10) * 16;
			else if (ch1 >= '0' && ch1 <= '9')
				nOut = (ch1 - '0') * 16;
			else
				nOut = 0;
			if (ch2 >= 'A' && ch2 <= 'F')
				nOut += ch2 - 'A' + 10;
			else if (ch2 >= '0' && ch2 <= '9')
				nOut += ch2 - '0';
			else
				nOut = 0;
			szOut[i] = (byte) nOut;
		}
		return szOut;
	}

	private void setPortButtonSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Two buttons per row with 6 pixels kept for margins; a 720-pixel-wide screen gives (720 -
		// 6) / 2 = 357.
		int nWidth = (dm.widthPixels - 6) / 2;
		contractsButton.setWidth(nWidth);
		medicationButton.setWidth(nWidth);
		evaluationsButton.setWidth(nWidth);
		assessmentsButton.setWidth(nWidth);
		readingsChecksButton.setWidth(nWidth);
		backButton.setWidth(nWidth);
		// A height of 12 pixels acts as a minimum; the button still grows to fit its text.
		contractsButton.setHeight(12);
		medicationButton.setHeight(12);
		evaluationsButton.setHeight(12);
		assessmentsButton.setHeight(12);
		readingsChecksButton.setHeight(12);
		backButton.setHeight(12);

		int ivWidth = dm.widthPixels / 2;
		int ivHeight = dm.heightPixels / 4;		
		iv.setMaxWidth(ivWidth);
		iv.setMinimumWidth(ivWidth);
		iv.setMaxHeight(ivHeight);
		iv.setMinimumHeight(ivHeight);
	}
	
	private void setLandButtonSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Three buttons per row in landscape; a 1280-pixel-wide screen gives (1280 - 6) / 3 = 424.
		int nWidth = (dm.widthPixels - 6) / 3;
		contractsButton.setWidth(nWidth);
		medicationButton.setWidth(nWidth);
		evaluationsButton.setWidth(nWidth);
		assessmentsButton.setWidth(nWidth);
		readingsChecksButton.setWidth(nWidth);
		backButton.setWidth(nWidth);
		contractsButton.setHeight(12);
		medicationButton.setHeight(12);
		evaluationsButton.setHeight(12);
		assessmentsButton.setHeight(12);
		readingsChecksButton.setHeight(12);
		backButton.setHeight(12);

		int ivWidth = dm.widthPixels / 3;
		int ivHeight = dm.heightPixels / 3;		
		iv.setMaxWidth(ivWidth);
		iv.setMinimumWidth(ivWidth);
		iv.setMaxHeight(ivHeight);
		iv.setMinimumHeight(ivHeight);
	}
	
	/**
	 * Resizing happens before the data request, so setImage later scales the photo to the same box
	 * set on the ImageView.
	 */
	private void setButtonsSizeAndLoadData() {
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			setLandButtonSize();
		}
		else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			setPortButtonSize();
		}
		getClientsData();
	}
	
	/**
	 * Only the sizes are recomputed here; the client data is not fetched again after a rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			setLandButtonSize();
		}
		else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			setPortButtonSize();
		}
	}
}
