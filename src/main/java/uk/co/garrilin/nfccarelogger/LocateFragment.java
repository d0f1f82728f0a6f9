/*
 * Turns an NFC tag scan into a clocking screen, a tag-setup screen or a rota lookup. resolveIntent
 * takes the NDEF message, buildTagViews classifies the first message's text as master, relative,
 * invalid or personal, and the result moves the shared mode in Locate.nMode, which decides which
 * controls are shown. Clock buttons post an encrypted clocking through HttpThread to handlerSave,
 * and an "OK" reply starts SendSavedData, which sends the lines of Transactions.txt one at a time
 * through handlerTransactions. Setup mode edits settings kept in shared preferences and writes
 * tags as a URI record plus a text record ending in a tag-bound checksum. Every button does
 * nothing until a scanned intent is stored in m_intent.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Views are bound in onCreateView, which ends by calling resolveIntent, so widgets exist before
 * any mode layout is applied. State shared with other screens goes through the static fields of
 * Locate (TagData, RelTagData, nMode, nRelativeDirection), not through fields of this class.
 */
public class LocateFragment extends Fragment {

	/**
	 * Host activity, cast from getActivity; it is the Context for intents, dialogs, file access
	 * and preferences, so the host must be a Locate.
	 */
	Locate mParent;
	TextView tve;
	TextView IPAddress;
	TextView ProductID;
	TextView HandheldID;
	TextView TimeOutTime;
	
	// Variables for handling phone's GPS
	LocationManager lm=null;
	LocationListener ll=null;
	/**
	 * Latitude and longitude written by mylocationlistener on its first accepted fix; both stay 0
	 * until then.
	 */
	double  m_latitude=0;
	double	m_longitude=0;
	/**
	 * Set on the first accepted fix and not reset in this class, so mylocationlistener stores one
	 * position at most.
	 */
	boolean	bUpdating=false;
	
	/**
	 * Replaced by the stored "productID" value on each clocking whose parameters encrypt without
	 * error; holds "1" before that.
	 */
	public static String m_szProject="1"; //Project ID of the last clocking
	
	/**
	 * Element 0 is the clocking currently being sent; handlerTransactions uses it for the reply
	 * key and writes back elements 1 onward when it succeeds.
	 */
	String[] stringArray = null; //Saved clockings read from the transactions file
	
	/**
	 * Read once from the "isHandheld" preference when the view is built; the checkbox listener
	 * writes only the preference, so this field keeps the value read at that time. It decides
	 * which of wandID and buttonID carry the phone ID in saveLocation.
	 */
	private boolean bHandheld=false;
	
	private Button InButton;
	private Button OutButton;
	private Button RelativeArrivalButton;
	private Button RelativeDepartureButton;
	private Button InNoPayButton;
	private Button OutNoPayButton;
	
	private Button ClockCancelButton;
	private Button ClockCareButton;
	private Button ClockRotaButton;
	
	private Button writeTagButton;
	private Button writeClientTagButton;
	private Button writeRelativeTagButton;
	private Button writeMasterTagButton;
	
	//Button on Master Mode Screen to Leave Master Mode
	private Button leaveMasterModeButton;
	
	private EditText IPAddressText;
	private EditText ProductText;
	private EditText HandheldText;
	private EditText TimeOutText;
	private CheckBox cbHandheld;

	private EditText TagText;
	private EditText ClientTagText;
	private EditText RelativeTagText;
	
	View mlayout;

	
	LinearLayout mTagContent;
	
    /**
     * Last ACTION_NDEF_DISCOVERED intent; each button handler ignores clicks while it is null, and
     * the write handlers take the Tag from it, so a write goes to the tag from the most recent
     * scan.
     */
    Intent m_intent =null;
	
    /**
     * Filled by handler from the AndroidUsersNFC row whose column 3 equals the scanned tag text;
     * with several matching rows the last one wins.
     */
    String userName = "";
	String EmployeeID = "0";
	
	/**Log tag*/
	static final String TAG = "ViewTag";
	
	private static final int SERVER_IP = 0;
	
	/**
	 * Created by initProgressDialog before each rota load; handler dismisses it for message codes
	 * other than 1.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Results of the last rota load: every staff row, the matching staff row wrapped as a one-row
	 * array for UserData, and every user row.
	 */
	public static String[][] szStaffRows;
	public static String[][] szStaffRow;
	public static String[][] szUserRows;
	
	/**
	 * Receives the replies to the two web calls started by initRota; each reply string is read
	 * from the message bundle under the same name as its web method.
	 */
	private final Handler handler = new Handler() {

        public void handleMessage(Message m) {
                switch(m.what) {
                case 1:
                        String szAndroidUsers = m.getData().getString("AndroidUsersNFC"); 
                        String szWindowsCEStaffData = m.getData().getString("WindowsCEStaffData"); 
                        if (szWindowsCEStaffData != null) {
                             // Rows are split into a 2D array; column 7 of each staff row is
                             // compared with the text of the last scanned tag.
                             szStaffRows = StringUtil.getReturnedRows(szWindowsCEStaffData);

                             //find the staff row matching the scanned tag
                             for(int i = 0; i< szStaffRows.length; i++) {
                                 // Each staff row that matches starts its own Rota activity, so
                                 // duplicate tag values in the data open several screens.
                                 if (szStaffRows[i][7].equals(Locate.TagData)) {
                                	 Intent in = new Intent(mParent, Rota.class);
                                	 // Rebuilt for every match, so after the loop it holds the
                                	 // last matching row.
                                	 szStaffRow = new String[1][];
                                	 szStaffRow[0] = szStaffRows[i];
                                	 in.putExtra("WindowsCEStaffData",new UserData(szStaffRow));
                                     
                                	 // Rota is told the data came from the server, and receives
                                	 // the user name and the flags that make it build the caller's
                                	 // own rota.
                                	 in.putExtra("bOnLine", true);
                                	 in.putExtra("user", userName);

                                	 //force create of rota...
                                	 in.putExtra("bRT", 2);
                                	 in.putExtra("bMyRota",true);

   
                                	 mParent.startActivity(in);
                                 } 
                             }
                        }
                        
                        if (szAndroidUsers != null){
                        	// Columns 0, 2 and 3 of each user row are read below, so every row
                        	// must have at least four columns.
                        	szUserRows = StringUtil.getReturnedRows(szAndroidUsers);
                            
                            //returned columns used: 0 name, 2 employee ID, 3 tag ID
                            for(int i = 0; i< szUserRows.length; i++) {
                               if (szUserRows[i][3].equals(Locate.TagData)) {
                            	   userName = szUserRows[i][0];
                            	   EmployeeID = szUserRows[i][2];
                               } 
                            }
                                
                        }
                break;
                    // The dialog offers three choices: open Wi-Fi settings, retry the whole load,
                    // or close.
                    case 2: //Error loading data
                        progressDialog.dismiss();
                        Log.d("Home", m.getData().getString("error"));
    	                new AlertDialog.Builder(mParent)
                        .setTitle(getResources().getText(R.string.Error))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getResources().getText(R.string.loadingErrorMessage))
                        .setPositiveButton(getResources().getText(R.string.SetWifi), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                            	// Action string of the system Wi-Fi settings screen.
                            	Intent in = new Intent ("android.settings.WIFI_SETTINGS");
                            	mParent.startActivity(in);
                            }
                        })
                        .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
                        	
                            // initRota opens a new progress dialog and thread, so a failing retry
                            // comes back here and shows this dialog again.
                            public void onClick(DialogInterface dlg, int sumthin) {
                            	//Try and rebuild data
                            	initRota();
                            }

                            
                        })
                        .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int sumthin) {
                               //do nothing...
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


    //Handle saved clocking transfers - on success removes the sent row and sends the next one
	 Handler	handlerTransactions = new Handler() {

		    public void handleMessage(Message m) {
		                switch(m.what) {
		                case 1:
		                    // The reply is stored under the stripped method name of the line just
		                    // sent; the value "Error" stops the chain and returns to the launcher,
		                    // leaving that line at the head of the file.
		                    String szError = m.getData().getString(new WebServiceObject(stringArray[0]).getStrippedMethod());
		                    if (szError != null && szError.equals("Error")) {
		                    	tve.setText("Error in web service");
		                    	exit();
		                    } else {
		                    	//Resave all except the one we have just sent
		                    	String szSend="";
		                    	try {
		                    		// Joins elements 1 onward with the same "@@@" separator the
		                    		// file uses. Example: file "A@@@B@@@C" splits to [A, B, C];
		                    		// once A succeeds, "B@@@C" is written back and the next call
		                    		// sends B.
		                    		for (int i=1;i<stringArray.length;i++) {
		                    			if (i==1){ //first line
		                    				szSend=szSend+ stringArray[i];
		                    			} else { //rest of the lines
		                    				szSend=szSend+ "@@@"+stringArray[i];
		                    			}
		                    		}
		                    		// The file must be rewritten before SendSavedData runs,
		                    		// because that method reads the file again rather than the
		                    		// array.
		                    		FileUtil.writeToFile(mParent,"Transactions.txt",szSend);
		                    		
		                    		//If more records then send the next one..
		                    		if (szSend != "") { 
		                    			// With one line left, szSend stays empty and the chain
		                    			// ends by returning to the launcher.
		                    			SendSavedData();
		                    		} else {
		                    			exit();
		                    		}
		                    	} catch (Exception e) {
		                    		// No further send is started after an exception here.
		                    		tve.setText("Save Exception");
		                    	}
		                    }
		                break;
		                // Communication failure ends the chain without rewriting the file, so the
		                // same line is sent first on the next attempt.
		                case 2:
		                	tve.setText("Errors in Communications");
		                	exit();
		                break;
		                default:
		                	// Other codes only show the bundle's "Error" text; the chain neither
		                	// continues nor exits.
		                	tve.setText(m.getData().getString("Error"));
		                break;
		                }
		                	
		        }
		
		  };

	//Handle the result of a clocking, then send any saved clockings
	 Handler	handlerSave = new Handler() {

		    // Only a reply of exactly "OK" starts sending saved clockings; any other reply is just
		    // shown in the status text, and message codes other than 1 are ignored.
		    public void handleMessage(Message m) {
		                switch(m.what) {
		                case 1:
		                    String szReturnedInspections = m.getData().getString("AndroidNFCClock"); 
		                    tve.setText(szReturnedInspections);
		                    if (szReturnedInspections != null && szReturnedInspections.equals("OK")) {
		                    	SendSavedData();
		                    }
		                break;
		                }
		                	
		        }
		
		  };
  
	// end handlers
 

	
	
	/** Called when the activity is first created. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{            
		// The cast needs the host activity to be a Locate, or a ClassCastException is thrown here.
		mParent = (Locate) super.getActivity();	
		View dataView = inflater.inflate(R.layout.main, container, false);
		
		final SharedPreferencesHelper sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		
		mlayout = (View)dataView.findViewById(R.id.main);
		mlayout.setBackgroundResource(R.drawable.careclockgreen);
		
		mTagContent = (LinearLayout) dataView.findViewById(R.id.list);
		
		
		// Finishes each listed activity except null entries and Home instances, every time this
		// view is built.
		for (int i = 0; i < LockingActivity.activityList.size();i++){
			if (LockingActivity.activityList.get(i)!=null && !(LockingActivity.activityList.get(i) instanceof Home) ){ //Home will close them all..
				LockingActivity.activityList.get(i).finish();
			}
		}
		
		tve = (TextView)dataView.findViewById(R.id.showerror);
		
		IPAddress = (TextView)dataView.findViewById(R.id.IPAddress);
		ProductID = (TextView)dataView.findViewById(R.id.ProductID);
		HandheldID = (TextView)dataView.findViewById(R.id.HandheldID);
		TimeOutTime = (TextView)dataView.findViewById(R.id.TimeOutID);
		cbHandheld = (CheckBox)dataView.findViewById(R.id.cbHandheld);
		// Read the shared preference.
		
		bHandheld = (sph.getBoolean("isHandheld"));
	       
		// The checkbox starts from the stored preference and commits each change immediately.
		cbHandheld.setChecked(bHandheld);
		
		cbHandheld.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()  {
		        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )  {
		        	
		        	sph.putBoolean("isHandheld",isChecked);
					sph.commit();
		        }
		});
		    
		
		
		IPAddressText = (EditText)dataView.findViewById(R.id.IPAddressText);
		String szIPAddress = sph.getValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS);
		IPAddressText.setText(szIPAddress);
		
		// Settings fields are saved only when they lose focus, which is why the leave-setup button
		// clears focus before leaving.
		IPAddressText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus==false ){
					sph.putValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS,IPAddressText.getText().toString());
					sph.commit();
				}
			} 
		});
		
		
		ProductText = (EditText)dataView.findViewById(R.id.ProductText);
		String szProductID = sph.getValue("productID");
		ProductText.setText(szProductID);
		
		ProductText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus==false ){
					sph.putValue("productID",ProductText.getText().toString());
					sph.commit();
				}
			} 
		});
		
		
		HandheldText= (EditText)dataView.findViewById(R.id.HandheldText);
		String szHandheldID = sph.getValue("phoneID");
		HandheldText.setText(szHandheldID);
		HandheldText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus==false ){
					sph.putValue("phoneID",HandheldText.getText().toString());
					sph.commit();
				}
			} 
		});
		
		
		TimeOutText= (EditText)dataView.findViewById(R.id.TimeOutText);
		// The timeout is stored as a long and shown as decimal text.
		String szTimeOutTime = String.valueOf(sph.getLong("timeOut"));
		TimeOutText.setText(szTimeOutTime);
		TimeOutText.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			public void onFocusChange(View v, boolean hasFocus) {
				if( hasFocus==false ){
					// Text that is not a whole number is not stored; the field shows the saved value again.
					try {
						// Long.valueOf throws NumberFormatException for empty or non-numeric text,
						// which the catch below handles.
						sph.putLong("timeOut",Long.valueOf(TimeOutText.getText().toString()));
						sph.commit();
					} catch (NumberFormatException e) {
						TimeOutText.setText(String.valueOf(sph.getLong("timeOut")));
					}
				}
			} 
		});
		
		TagText = (EditText)dataView.findViewById(R.id.TagData);
		writeTagButton=(Button) dataView.findViewById(R.id.CreateTag);
		// The four write buttons share one pattern: take the Tag from the last scan, build and
		// write a two-record message, and report IOException and FormatException as different
		// status texts.
		writeTagButton.setOnClickListener(new View.OnClickListener() {
      		@Override
    		public void onClick(View arg0) {

      			if ( m_intent != null ) {
      			
			      // The tag must still be in range when the button is pressed, because the write
			      // connects to it then.
			      Tag tag = (Tag) m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      			
	      			try {
	      				// Writes the text typed into TagText as a personal tag.
	      				write(tag);
	      				tve.setText("Tag successfully written");
		            } catch (IOException e) {
		            	tve.setText("Tag write failed");
	    				e.printStackTrace();
		            } catch (FormatException e) {
    					tve.setText("Tag write incorrect format");
    					e.printStackTrace();
    				}
            }
      			
      			
    		}
		});
		
		
		ClientTagText = (EditText)dataView.findViewById(R.id.ClientTagData);
		writeClientTagButton=(Button) dataView.findViewById(R.id.CreateClientTag);
		writeClientTagButton.setOnClickListener(new View.OnClickListener() {
      		@Override
    		public void onClick(View arg0) {
      			
      			if ( m_intent != null ) {
      			
			      Tag tag = (Tag) m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      			
	      			try {
	      				// Writes the text typed into ClientTagText.
	      				writeclient(tag);
	      				tve.setText("Tag successfully written");
		            } catch (IOException e) {
		            	tve.setText("Tag write failed");
    					e.printStackTrace();
		            } catch (FormatException e) {
    					tve.setText("Tag write incorrect format");
    					e.printStackTrace();
    				}
            }
      			
      			
    		}
		});
		
		
		RelativeTagText = (EditText)dataView.findViewById(R.id.RelativeTagData);
		writeRelativeTagButton=(Button) dataView.findViewById(R.id.CreateRelativeTag);
		writeRelativeTagButton.setOnClickListener(new View.OnClickListener() {
      		@Override
    		public void onClick(View arg0) {

      			
      			if ( m_intent != null ) {
      			
			      Tag tag = (Tag) m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      			
	      			try {
	      				// writerelative adds the "Relative" prefix that buildTagViews looks for.
	      				writerelative(tag);
	      				tve.setText("Tag successfully written");
		            } catch (IOException e) {
		            	tve.setText("Tag write failed");
    					e.printStackTrace();
		            } catch (FormatException e) {
    					tve.setText("Tag write incorrect format");
    					e.printStackTrace();
    				}
            }
      			
      			
    		}
		});
		
		
		writeMasterTagButton=(Button) dataView.findViewById(R.id.CreateMasterTag);
		writeMasterTagButton.setOnClickListener(new View.OnClickListener() {
      		@Override
    		public void onClick(View arg0) {
      			
      			if ( m_intent != null ) {
      			
			      Tag tag = (Tag) m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
      			
	      			try {
	      				// The written text is "MASTER", so scanning this tag later makes
	      				// buildTagViews return 2 and enters setup mode.
	      				writeMaster(tag);
	      				tve.setText("Tag successfully written");
		            } catch (IOException e) {
		            	tve.setText("Tag write failed");
    					e.printStackTrace();
		            } catch (FormatException e) {
    					tve.setText("Tag write incorrect format");
    					e.printStackTrace();
    				}
            }
      			
    		}
		});
		
		//Leave Master Button
		
		leaveMasterModeButton=(Button) dataView.findViewById(R.id.LeaveMasterMode);
		leaveMasterModeButton.setOnClickListener(new View.OnClickListener() {
      		@Override
    		public void onClick(View arg0) {
      			
      			if ( m_intent != null ) { 
          			View focused = mParent.getWindow().getDecorView().findFocus(); //the field being typed in saves as it loses focus
          			if (focused != null) focused.clearFocus();
          			// Mode 0 means the next scan is judged from clock mode; the remembered tag is
          			// reset as well.
          			Locate.nMode = 0; //Leave Master Mode
          			Intent startMain = new Intent(Intent.ACTION_MAIN);
          		    startMain.addCategory(Intent.CATEGORY_HOME);
          		    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          		    startActivity(startMain);
          			Locate.TagData="No tag remembered"; //on leaving master mode initialise the remembered tag back to no tag
            }
     			
    		}

		});
		  
		  RelativeArrivalButton=(Button) dataView.findViewById(R.id.RelativeArrive);
		  RelativeArrivalButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			//switch to Home screen use this tag for what arrived or departed 
		      			if ( m_intent != null ) {
		      	           
		      				// Home is started with the arrival direction left in
		      				// Locate.nRelativeDirection; 0 is arrival and 1 is departure.
		      				Locate.nRelativeDirection=0;
		      				
		      				Intent in = new Intent(mParent,Home.class);
		      				mParent.startActivity(in);
		      	      
		      	        }
		      			
		    		}
				});
		  
		  RelativeDepartureButton=(Button) dataView.findViewById(R.id.RelativeDepart);
		  RelativeDepartureButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			//switch to Home screen use this tag for what arrived or departed 
		      			if ( m_intent != null ) {
		      	           
		      				Locate.nRelativeDirection=1;
		      				
		      				Intent in = new Intent(mParent,Home.class);
		      				mParent.startActivity(in);
		      	      
		      	        }
		      			
		    		}
				});
		  
		  InButton=(Button) dataView.findViewById(R.id.InClock);
		  InButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			if ( m_intent != null ) {
		      				// The four clock buttons differ only in the direction string sent:
		      				// "In", "Out", "Arrived" or "Departed".
		      				saveLocation(Locate.TagData, "In",false);
		      				
		      				// Every action button is disabled once the request is started, and
		      				// nothing in this class enables them again, so one scan gives at most
		      				// one clocking from this view.
		      				InButton.setEnabled(false);
		      				OutButton.setEnabled(false);
		      				RelativeArrivalButton.setEnabled(false);
		      				RelativeDepartureButton.setEnabled(false);
		      				InNoPayButton.setEnabled(false);
		      				OutNoPayButton.setEnabled(false);
		      				ClockCancelButton.setEnabled(false);
		      				ClockCareButton.setEnabled(false);
		      				ClockRotaButton.setEnabled(false);
		      				
		      	            }
		      			
		    		}
				});
		  
		  OutButton=(Button) dataView.findViewById(R.id.OutClock);
		  OutButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			if ( m_intent != null ) {
		      	        	
		      				saveLocation(Locate.TagData, "Out",false);
		      	              
		      				InButton.setEnabled(false);
		      				OutButton.setEnabled(false);
		      				RelativeArrivalButton.setEnabled(false);
		      				RelativeDepartureButton.setEnabled(false);
		      				InNoPayButton.setEnabled(false);
		      				OutNoPayButton.setEnabled(false);
		      				ClockCancelButton.setEnabled(false);
		      				ClockCareButton.setEnabled(false);
		      				ClockRotaButton.setEnabled(false);
		      				
		      	        
		      	        }
		      			
		    		}
				});
		  
		  
		  
		  InNoPayButton=(Button) dataView.findViewById(R.id.InClockNoPay);
		  InNoPayButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			if ( m_intent != null ) {
		      		
		      				saveLocation(Locate.TagData, "Arrived",false);
		      	              
		      				InButton.setEnabled(false);
		      				OutButton.setEnabled(false);
		      				RelativeArrivalButton.setEnabled(false);
		      				RelativeDepartureButton.setEnabled(false);
		      				InNoPayButton.setEnabled(false);
		      				OutNoPayButton.setEnabled(false);
		      				ClockCancelButton.setEnabled(false);
		      				ClockCareButton.setEnabled(false);
		      				ClockRotaButton.setEnabled(false);
		      				
		      	        
		      	        }
		      			
		    		}
				});
		  
		  
		  OutNoPayButton=(Button) dataView.findViewById(R.id.OutClockNoPay);
		  OutNoPayButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			if ( m_intent != null ) {
		      	        
		      				saveLocation(Locate.TagData, "Departed",false);
		      	        
		      				InButton.setEnabled(false);
		      				OutButton.setEnabled(false);
		      				RelativeArrivalButton.setEnabled(false);
		      				RelativeDepartureButton.setEnabled(false);
		      				InNoPayButton.setEnabled(false);
		      				OutNoPayButton.setEnabled(false);
		      				ClockCancelButton.setEnabled(false);
		      				ClockCareButton.setEnabled(false);
		      				ClockRotaButton.setEnabled(false);
		      			
		      	        
		      	        }
		      			
		    		}
				});
		  
		  
		  ClockCancelButton=(Button) dataView.findViewById(R.id.ClockCancel);
		  ClockCancelButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			if ( m_intent != null ) {
		      	           
		      				// Cancel drops the mode and the remembered tag and returns to the
		      				// launcher without sending anything.
		      				Locate.nMode=0;
		      				Locate.TagData="No tag remembered";
		      				Intent startMain = new Intent(Intent.ACTION_MAIN);
		      				startMain.addCategory(Intent.CATEGORY_HOME);
		      				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		      				startActivity(startMain);
		      				
		      				
		      	      
		      	        }
		      			
		    		}
				});
		  
		  
		  ClockCareButton=(Button) dataView.findViewById(R.id.ClockCare);
		  ClockCareButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			if ( m_intent != null ) {
		      	           
		      				// Resets the mode, then opens Home with the remembered tag still in
		      				// Locate.TagData.
		      				Locate.nMode=0;
		      				
		      				Intent in = new Intent(mParent,Home.class);
		      				mParent.startActivity(in);
		      	              
		      	        }
		      			
		    		}
				});
		  
		  
		  ClockRotaButton=(Button) dataView.findViewById(R.id.ClockRota);
		  ClockRotaButton.setOnClickListener(new View.OnClickListener() {
		      		@Override
		    		public void onClick(View arg0) {
		      			if ( m_intent != null ) {
		      	           
		      				Locate.nMode=0;
		      				
		      				// Only the load starts here; Rota is opened later by handler when a
		      				// staff row matches the tag.
		      				initRota();
		      	      
		      	        }
		      			
		    		}
				});
		  
		// Record views added by buildTagViews go into this container, which stays hidden.
		mTagContent.setVisibility(View.INVISIBLE);
		
		// The activity's launching intent is handled here, so a tag scan that starts the app is
		// processed as soon as the view exists.
		resolveIntent(mParent.getIntent());
		  		
    	return dataView;
   
	}
	
	/**********************************************************************************************
	 * Networking functions 
	 *********************************************************************************************/
	
	
	private void initRota(){
		// The dialog is shown before the thread starts; handler dismisses it for codes other than
		// 1.
		initProgressDialog(true);
		HttpThread thread = new HttpThread(handler, mParent, true);
	  	List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

	   	//Add all calls to the ArrayList as they are created.
	   	
	   	String szNameSpace = getResources().getText(R.string.NAME_SPACE).toString();
	   	// Both calls run on one thread and their replies arrive in one handler message, each under
	   	// its method name.
	   	WebServiceObject UsersWebServiceObject =
	   		new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidUsersNFC", szNameSpace,null);

	   	WebServiceObject WindowsCEStaffDataWebServiceObject =
	   		new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "WindowsCEStaffData", szNameSpace ,null);
		
	   	webServiceObjects.add(UsersWebServiceObject);
	   	webServiceObjects.add(WindowsCEStaffDataWebServiceObject);

	   //Run the thread
   
	   	thread.doStart(webServiceObjects);
	}

	/**
	 * load true gives the personnel-data title and false the download title; the only call here
	 * passes true.
	 */
	private void initProgressDialog(boolean load){
		this.progressDialog = new ProgressDialog(mParent);
		if (load)
			this.progressDialog.setTitle("Loading Personnel Data");
		else
			this.progressDialog.setTitle(getResources().getText(R.string.progressDialogTitleDownload));
			
		this.progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		this.progressDialog.show();
	}
	

	    /**
	     * Refreshes the IP field from preferences, then handles only ACTION_NDEF_DISCOVERED
	     * intents; any other intent is logged and leaves the mode and layout unchanged.
	     */
	    void resolveIntent(Intent intent) {
	    final SharedPreferencesHelper sph = new SharedPreferencesHelper(mParent.getApplicationContext());	
	    // Read the shared preference.
		
		
		String szIPAddress = sph.getValue(SharedPreferencesHelper.WEB_SERVICE_ADDRESS);
		IPAddressText.setText(szIPAddress);
		
	        String action = intent.getAction();

		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			
			// Stored only for NDEF intents, which is what enables the button handlers.
			m_intent = intent;
			
	            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
	                    NfcAdapter.EXTRA_NDEF_MESSAGES);
	            NdefMessage[] msgs;
	            
	            String szSnackText = ""; 
	            
	            // Without NDEF messages, a single message with one empty TNF_UNKNOWN record is
	            // built, so buildTagViews still gets one message to parse.
	            if (rawMsgs != null) {
	                msgs = new NdefMessage[rawMsgs.length];
	                for (int i = 0; i < rawMsgs.length; i++) {
	                    msgs[i] = (NdefMessage) rawMsgs[i];
	                    szSnackText=szSnackText.concat(", "+ msgs[i].toString());
	                }
	            } else {
	                // Unknown tag type
	                byte[] empty = new byte[0];
	                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
	                NdefMessage msg = new NdefMessage(new NdefRecord[] {
	                    record
	                });
	                msgs = new  NdefMessage[] {
	                    msg
	                };
	            }
	        	
    			mParent.setTitle(R.string.title_scanned_tag);
    		
    	        //Build form depending on Tag type...
    	        
                int nTagResult=0;
            	Tag tag = (Tag) m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            	
            	// Results: -1 no messages, 0 invalid, 1 personal, 2 master, 3 relative.
            	nTagResult= buildTagViews(msgs,tag);
            	
            	//Change View depending on Tag type detected
            	//
            	//nMode=0 In Clock Mode
            	//nMode=1 Personal Tag Read to Write Master, Client and Relative Tags in
            	//nMode=2 Master Tag Read For Setup
            	//nMode=3 Relative Tag Read
            	
            	if (nTagResult==2) {
            		// A master tag enters setup (2) from any mode. From setup, a personal,
            		// relative or invalid tag moves to write mode (1). From clock mode (0), a
            		// relative tag gives 3 and an invalid or empty tag gives -1. From 3, a
            		// personal tag returns to 0. Other pairs keep the mode; for example, a
            		// personal tag in mode 0 stays 0 and shows the clock buttons.
            		Locate.nMode=2;
        		} else if (nTagResult==3 && Locate.nMode==2) {
        			Locate.nMode=1;
        		
            	} else if (nTagResult==1 && Locate.nMode==2) {
            		Locate.nMode=1;
            	} else if (nTagResult==0 && Locate.nMode==2) {
            		Locate.nMode=1;
            	} else if (nTagResult==0 && Locate.nMode==0) {
            		//Hijack mode here so can use clock cancel button
            		Locate.nMode=-1;
            	} else if (nTagResult==3 && Locate.nMode==0) {
            		Locate.nMode=3;
            	} else if (nTagResult==1 && Locate.nMode==3){
            		Locate.nMode=0;
            	}
            	else if (nTagResult==-1 && Locate.nMode==0){
            		Locate.nMode=-1;
            	}
        	
            	// Show the controls for the current mode
		
            	if (Locate.nMode==-1) {
            		// Mode -1 shows only cancel, care and rota, then is reset to 0 below so the
            		// next scan is judged from clock mode.
            		writeTagButton.setVisibility(View.INVISIBLE);
            		writeClientTagButton.setVisibility(View.INVISIBLE);
            		writeRelativeTagButton.setVisibility(View.INVISIBLE);
            		writeMasterTagButton.setVisibility(View.INVISIBLE);
            		leaveMasterModeButton.setVisibility(View.INVISIBLE);
            		TagText.setVisibility(View.INVISIBLE);
            		ClientTagText.setVisibility(View.INVISIBLE);
            		RelativeTagText.setVisibility(View.INVISIBLE);
                	InButton.setVisibility(View.INVISIBLE);
                   	OutButton.setVisibility(View.INVISIBLE);
                  	InNoPayButton.setVisibility(View.INVISIBLE);
                  	OutNoPayButton.setVisibility(View.INVISIBLE);
                	IPAddress.setVisibility(View.INVISIBLE);
                   	IPAddressText.setVisibility(View.INVISIBLE);
                   	ProductID.setVisibility(View.INVISIBLE);
                  	ProductText.setVisibility(View.INVISIBLE);
                 	HandheldID.setVisibility(View.INVISIBLE);
                	HandheldText.setVisibility(View.INVISIBLE);
                	TimeOutTime.setVisibility(View.INVISIBLE);
                	TimeOutText.setVisibility(View.INVISIBLE);
                    cbHandheld.setVisibility(View.INVISIBLE);
                    ClockCancelButton.setVisibility(View.VISIBLE); 
                    ClockCareButton.setVisibility(View.VISIBLE);
                    ClockRotaButton.setVisibility(View.VISIBLE);
                    RelativeArrivalButton.setVisibility(View.INVISIBLE);
                    RelativeDepartureButton.setVisibility(View.INVISIBLE);
                    Locate.nMode=0;
            	} else if (Locate.nMode==0) { //In Clock Mode
            		// Clock mode shows the four clocking buttons with cancel, care and rota;
            		// settings and tag writing stay hidden.
            		writeTagButton.setVisibility(View.INVISIBLE);
            		writeClientTagButton.setVisibility(View.INVISIBLE);
            		writeRelativeTagButton.setVisibility(View.INVISIBLE);
            		writeMasterTagButton.setVisibility(View.INVISIBLE);
            		leaveMasterModeButton.setVisibility(View.INVISIBLE);
            		TagText.setVisibility(View.INVISIBLE);
            		ClientTagText.setVisibility(View.INVISIBLE);
            		RelativeTagText.setVisibility(View.INVISIBLE);
            		
                	InButton.setVisibility(View.VISIBLE);
                   	OutButton.setVisibility(View.VISIBLE);
                  	InNoPayButton.setVisibility(View.VISIBLE);
                  	OutNoPayButton.setVisibility(View.VISIBLE);
                	IPAddress.setVisibility(View.INVISIBLE);
                   	IPAddressText.setVisibility(View.INVISIBLE);
                   	ProductID.setVisibility(View.INVISIBLE);
                  	ProductText.setVisibility(View.INVISIBLE);
                 	HandheldID.setVisibility(View.INVISIBLE);
                	HandheldText.setVisibility(View.INVISIBLE);
                	TimeOutTime.setVisibility(View.INVISIBLE);
                	TimeOutText.setVisibility(View.INVISIBLE);
                    cbHandheld.setVisibility(View.INVISIBLE);
                    ClockCancelButton.setVisibility(View.VISIBLE); 
                    ClockCareButton.setVisibility(View.VISIBLE);
                    ClockRotaButton.setVisibility(View.VISIBLE);
                    RelativeArrivalButton.setVisibility(View.INVISIBLE);
                    RelativeDepartureButton.setVisibility(View.INVISIBLE);
            	} else if (Locate.nMode==1) { //Personal Tag Read to Write Master, Client and Relative Tags in
            		// Write mode shows the three tag text fields, all four write buttons and the
            		// leave button; clocking is hidden.
            		writeTagButton.setVisibility(View.VISIBLE);
            		writeClientTagButton.setVisibility(View.VISIBLE);
            		writeRelativeTagButton.setVisibility(View.VISIBLE);
            		writeMasterTagButton.setVisibility(View.VISIBLE);
            		leaveMasterModeButton.setVisibility(View.VISIBLE);
            		TagText.setVisibility(View.VISIBLE);
            		ClientTagText.setVisibility(View.VISIBLE);
            		RelativeTagText.setVisibility(View.VISIBLE);
            		
                	InButton.setVisibility(View.INVISIBLE);
                   	OutButton.setVisibility(View.INVISIBLE);
                  	InNoPayButton.setVisibility(View.INVISIBLE);
                  	OutNoPayButton.setVisibility(View.INVISIBLE);
                	IPAddress.setVisibility(View.INVISIBLE);
                   	IPAddressText.setVisibility(View.INVISIBLE);
                   	ProductID.setVisibility(View.INVISIBLE);
                  	ProductText.setVisibility(View.INVISIBLE);
                 	HandheldID.setVisibility(View.INVISIBLE);
                	HandheldText.setVisibility(View.INVISIBLE);
                	TimeOutTime.setVisibility(View.INVISIBLE);
                	TimeOutText.setVisibility(View.INVISIBLE);
                    cbHandheld.setVisibility(View.INVISIBLE);
                    ClockCancelButton.setVisibility(View.INVISIBLE); 
                    ClockCareButton.setVisibility(View.INVISIBLE);
                    ClockRotaButton.setVisibility(View.INVISIBLE);
                    RelativeArrivalButton.setVisibility(View.INVISIBLE);
                    RelativeDepartureButton.setVisibility(View.INVISIBLE);
                
            	} else if (Locate.nMode==2) { //Master Tag Read For Setup
            		// Setup mode shows the settings fields and the leave button only.
            		writeTagButton.setVisibility(View.INVISIBLE);
            		writeClientTagButton.setVisibility(View.INVISIBLE);
            		writeRelativeTagButton.setVisibility(View.INVISIBLE);
            		writeMasterTagButton.setVisibility(View.INVISIBLE);
            		leaveMasterModeButton.setVisibility(View.VISIBLE);
            		TagText.setVisibility(View.INVISIBLE);
            		ClientTagText.setVisibility(View.INVISIBLE);
            		RelativeTagText.setVisibility(View.INVISIBLE);
            		
                	InButton.setVisibility(View.INVISIBLE);
                   	OutButton.setVisibility(View.INVISIBLE);
                  	InNoPayButton.setVisibility(View.INVISIBLE);
                  	OutNoPayButton.setVisibility(View.INVISIBLE);
                	IPAddress.setVisibility(View.VISIBLE);
                   	IPAddressText.setVisibility(View.VISIBLE);
                   	ProductID.setVisibility(View.VISIBLE);
                  	ProductText.setVisibility(View.VISIBLE);
                 	HandheldID.setVisibility(View.VISIBLE);
                	HandheldText.setVisibility(View.VISIBLE);
                	TimeOutTime.setVisibility(View.VISIBLE);
                	TimeOutText.setVisibility(View.VISIBLE);
                    cbHandheld.setVisibility(View.VISIBLE);
                    ClockCancelButton.setVisibility(View.INVISIBLE); 
                    ClockCareButton.setVisibility(View.INVISIBLE);
                    ClockRotaButton.setVisibility(View.INVISIBLE);
                    RelativeArrivalButton.setVisibility(View.INVISIBLE);
                    RelativeDepartureButton.setVisibility(View.INVISIBLE);
                    
            	} else if (Locate.nMode==3) { //Relative Tag Read
            		// Relative mode shows arrival, departure and cancel only.
            		writeTagButton.setVisibility(View.INVISIBLE);
            		writeClientTagButton.setVisibility(View.INVISIBLE);
            		writeRelativeTagButton.setVisibility(View.INVISIBLE);
            		writeMasterTagButton.setVisibility(View.INVISIBLE);
            		leaveMasterModeButton.setVisibility(View.INVISIBLE);
            		TagText.setVisibility(View.INVISIBLE);
            		ClientTagText.setVisibility(View.INVISIBLE);
            		RelativeTagText.setVisibility(View.INVISIBLE);
            		
                	InButton.setVisibility(View.INVISIBLE);
                   	OutButton.setVisibility(View.INVISIBLE);
                  	InNoPayButton.setVisibility(View.INVISIBLE);
                  	OutNoPayButton.setVisibility(View.INVISIBLE);
                	IPAddress.setVisibility(View.INVISIBLE);
                   	IPAddressText.setVisibility(View.INVISIBLE);
                   	ProductID.setVisibility(View.INVISIBLE);
                  	ProductText.setVisibility(View.INVISIBLE);
                 	HandheldID.setVisibility(View.INVISIBLE);
                	HandheldText.setVisibility(View.INVISIBLE);
                	TimeOutTime.setVisibility(View.INVISIBLE);
                	TimeOutText.setVisibility(View.INVISIBLE);
                    cbHandheld.setVisibility(View.INVISIBLE);
                    ClockCancelButton.setVisibility(View.VISIBLE); 
                    ClockCareButton.setVisibility(View.INVISIBLE);
                    ClockRotaButton.setVisibility(View.INVISIBLE);
                    RelativeArrivalButton.setVisibility(View.VISIBLE);
                    RelativeDepartureButton.setVisibility(View.VISIBLE);
            	}
            	
                
        } else {
              Log.e(TAG, "Unknown intent " + intent);
        }  
    }
    
    
	/**
	 * Only the first message is parsed. Each record's view is added to mTagContent, and the
	 * returned class comes from the last record whose text is not "URIRECORD"; if every record is
	 * "URIRECORD", 0 is returned and the status reads "No Data".
	 */
	int buildTagViews(NdefMessage[] msgs,Tag mtag) {
        if (msgs == null || msgs.length == 0) {
        	
	        	// An empty or null message array returns -1 before the content area is cleared, so
	        	// views from the previous scan remain.
	        	tve.setText("No Records");
	        	
	        	return -1;
        }

        int ret=0;
        LayoutInflater inflater = LayoutInflater.from(mParent);
        LinearLayout content = mTagContent;
        // Clear out any old views in the content area, if there are any
        content.removeAllViews();
        // Parse the first message in the list
        // Build views for all of the sub records
        List<ParsedNdefRecord> records = NdefMessageParser.parse(msgs[0],mtag);
        
        final int size = records.size();

        for (int i = 0; i < size; i++) {
            ParsedNdefRecord record = records.get(i);
            content.addView(record.getView(mParent, inflater, content, i));
            
            // Reset for each record and replaced when the record has text, so the status shows the
            // last text record's text.
            tve.setText("No Data");
            
            if (!record.getText().equals("URIRECORD")) {
			            	tve.setText(record.getText());
							// The remembered tag text is replaced by each text record, so the last
							// one is what the clock and rota actions use.
							Locate.TagData=record.getText();
							
							//Check for Relative Tag Here
							String RelData="No tag remembered";
							
							// Text longer than 8 characters is split after character 8. Example:
							// "Relative1234" gives a prefix "Relative" and RelTagData "1234". The
							// text "Relative" alone is not longer than 8, so the prefix keeps its
							// default and the tag counts as personal. RelTagData is set for any
							// long text, not only relative tags.
							if (Locate.TagData.length()>8) {
								RelData=Locate.TagData.substring(0, 8);
								Locate.RelTagData=Locate.TagData.substring(8, Locate.TagData.length());
							}
							
							
							// Checks run in order: exact "MASTER", then the "Relative" prefix,
							// then exact "Invalid Tag"; anything else is a personal tag.
							if (Locate.TagData.equals("MASTER")) {
								ret=2; // Master Tag 		        
							} else if (RelData.equals("Relative")) {
								ret=3; // Relative Tag 		        
							} else if (Locate.TagData.equals("Invalid Tag"))  {
								ret=0; // Invalid Tag 		        
							} else {
								ret=1; // Personal Tag 		        
							}
						
            }
        }


        // Append an extra divider
        inflater.inflate(R.layout.tag_divider, content, true);
        return ret;
	
    }
    
    
    /**
     * Adds every byte of the tag ID and of the payload in the platform default charset. Java bytes
     * are signed, so values above 0x7F add as negatives. The total is split into three 4-bit
     * values, most significant first, and bits above the lowest 12 are dropped.
     */
    private byte[] CheckSum(String payloadString,Tag ttag){
    	byte[] payloadByte;
    	
    	byte[] tagByte;
    	
    	byte[] byCheck = new byte[3];
    	
    	payloadByte=payloadString.getBytes();
        
        tagByte = ttag.getId();
        
        int nTotal=0;
         
        for (int nt = 0; nt < tagByte.length; nt++){
        	nTotal=nTotal+tagByte[nt];
        }      
      
        for (int nt = 0; nt < payloadByte.length; nt++){
            nTotal=nTotal+payloadByte[nt];
        }
        
        //Total added now convert to TCheck1 , TCheck2 and TCheck3 in Bytes
        
        
        byte TCheck3;
        byte TCheck2;
        byte TCheck1;
        
        
        // Example with a total of 419 (0x1A3): 419 minus 26*16 gives 3.
        TCheck3=(byte) (nTotal-(nTotal/16*16));//low 4 bits
       
        // Continuing: (419 - 256 - 3) / 16 = 10.
        TCheck2=(byte) ((nTotal-(nTotal/256*256)- TCheck3 )/16);//next 4 bits
        
        // Continuing: (419 - 0 - 10 - 3) / 256 = 406 / 256 = 1, so the bytes are {1, 10, 3}, the
        // hex digits of 0x1A3. A total of 4096 + 419 gives the same bytes.
        TCheck1=(byte) ((nTotal-(nTotal/4096*4096)- TCheck2 -TCheck3)/256);//next 4 bits
        
        byCheck[0]=TCheck1;
        byCheck[1]=TCheck2;
        byCheck[2]=TCheck3;
        
        return byCheck;
    	
    	
    }
    

    /**
     * Builds the text payload as [language length][language bytes][text bytes][3 checksum bytes].
     * Example: language "en" and text "1234" give 1 + 2 + 4 + 3 = 10 bytes, starting with 2.
     * Because the tag ID enters the checksum, the same text written to another tag ends in
     * different check bytes.
     */
    private NdefRecord createTextRecord(String payloadString,byte[] Rtype,byte[] id,Tag ttag) throws UnsupportedEncodingException {
       
    	byte[] payloadByte;
    	int sPayLoad;
        byte[] textByte; 
        int nLang;
        int nText;

        byte[] byCheck=CheckSum(payloadString,ttag);
    	
        payloadByte=payloadString.getBytes();    
        
        nText=payloadByte.length; 
        
        //language code bytes
        textByte = id;
                
        nLang = textByte.length;
       
        //status byte + language + text + 3 checksum bytes
        sPayLoad=  1+nLang+nText+3;
        byte[] data = new byte[sPayLoad];  
    
        // Only the language length is stored in the status byte, so the UTF-8 flag bit is left
        // clear.
        data[0] = (byte) nLang;                // Status byte: length of language field
        System.arraycopy(textByte, 0, data, 1, nLang);  // Copy language to leading bytes
        
        System.arraycopy(payloadByte, 0, data, 1+nLang,nText);
        System.arraycopy(byCheck, 0, data, 1+nLang+nText,3);

        // The record has a well-known type and an empty ID.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, Rtype, new byte[0], data);

	}
    
    
    /**
     * Builds a URI payload from the first byte of id, used as the prefix code, followed by the
     * payload bytes; nLang stays 0 and later bytes of id are ignored. Example: "abc" with code 3
     * gives 4 bytes: 3, 'a', 'b', 'c'.
     */
    private NdefRecord createUriRecord(String payloadString,byte[] Rtype,byte[] id) throws UnsupportedEncodingException {
       
    	byte[] payloadByte;
    	int sPayLoad;
        byte[] textByte; 
        int nLang;
        int nText;
        
    	payloadByte=payloadString.getBytes();    
        
        nText=payloadByte.length; 
        
        //URI identifier code
        textByte = id;
                
        nLang=0;
                
       
        //total bytes
        sPayLoad=  1+nLang+nText;
        byte[] data = new byte[sPayLoad];  
        
        System.arraycopy(textByte, 0, data, 0, 1);  // 1 byte URI identifier code
        
        System.arraycopy(payloadByte, 0, data, 1,nText);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, Rtype, new byte[0], data);

	}
    
    
    /**
     * Each write method builds the same two records, URI first and text second, then connects,
     * writes the message and closes the Ndef connection in that order.
     */
    private void write(Tag tTag) throws IOException, FormatException {
    	   	
    	String language = "en";
    	String payloadString;
    	
    	byte[] UriText = new byte[1];
    	UriText[0] = 3; //URI identifier code 3 prefixes "http://"
        
    	payloadString =TagText.getText().toString();
    	
        // The text record is built from the typed text, the "en" language bytes and the tag, so
        // its checksum covers this tag's ID.
        NdefRecord[] records = { createUriRecord("www.vendor-site.example",NdefRecord.RTD_URI,UriText),
        	createTextRecord(payloadString,NdefRecord.RTD_TEXT,language.getBytes("US-ASCII"),tTag)
        };

        NdefMessage message = new NdefMessage(records);
        Ndef ndef = Ndef.get(tTag);
        ndef.connect();
        ndef.writeNdefMessage(message);
        ndef.close();
    }
    
    /**
     * Same layout as write, with the text taken from ClientTagText.
     */
    private void writeclient(Tag tTag) throws IOException, FormatException {
    	   	
    	String language =  "en";
    	String payloadString;
   	
    	byte[] UriText = new byte[1];
    	UriText[0] = 3; //URI identifier code 3 prefixes "http://"
        
    	payloadString =ClientTagText.getText().toString();
    	  	
        NdefRecord[] records = { createUriRecord("www.vendor-org.example",NdefRecord.RTD_URI,UriText),
        	createTextRecord(payloadString,NdefRecord.RTD_TEXT,language.getBytes("US-ASCII"),tTag)
        };
        
        NdefMessage message = new NdefMessage(records);
        Ndef ndef = Ndef.get(tTag);
        ndef.connect();
        ndef.writeNdefMessage(message);
        ndef.close();
    }
    
    
    /**
     * Same layout as write, with the text set to "Relative" followed by RelativeTagText.
     */
    private void writerelative(Tag tTag) throws IOException, FormatException {
    	   	
    	String language =  "en";
    	String payloadString;
   	
    	byte[] UriText = new byte[1];
    	UriText[0] = 3; //URI identifier code 3 prefixes "http://"
        
    	// Empty RelativeTagText gives exactly "Relative", which buildTagViews classifies as a
    	// personal tag, not a relative one.
    	payloadString ="Relative"+RelativeTagText.getText().toString();
    	
        NdefRecord[] records = { createUriRecord("www.vendor-site.example",NdefRecord.RTD_URI,UriText),
        	createTextRecord(payloadString,NdefRecord.RTD_TEXT,language.getBytes("US-ASCII"),tTag)
        };
        
        NdefMessage message = new NdefMessage(records);
        Ndef ndef = Ndef.get(tTag);
        ndef.connect();
        ndef.writeNdefMessage(message);
        ndef.close();
    }
    
    
    /**
     * Writes the fixed text "MASTER", which buildTagViews treats as a master tag.
     */
    private void writeMaster(Tag tTag) throws IOException, FormatException {
    	   	
    	String language = "en";
    	String payloadString;
   	
    	byte[] UriText = new byte[1];
    	UriText[0] = 3;
        
    	payloadString="MASTER";
    	
    	  	
        NdefRecord[] records = { createUriRecord("www.vendor-site.example",NdefRecord.RTD_URI,UriText),
        	createTextRecord(payloadString,NdefRecord.RTD_TEXT,language.getBytes("US-ASCII"),tTag)
        };
        
        NdefMessage message = new NdefMessage(records);
        Ndef ndef = Ndef.get(tTag);
        ndef.connect();
        ndef.writeNdefMessage(message);
        ndef.close();
    }
    

	/**
	 * Accepts the first non-null location, stores its coordinates and stops updates for ll;
	 * bUpdating blocks every later fix.
	 */
	private class mylocationlistener implements LocationListener {
		
    	@Override  
    	public void onLocationChanged(Location location) {  
    	if (location != null && !bUpdating) {
    		bUpdating=true;
    		lm.removeUpdates(ll);  
    		  m_latitude=location.getLatitude();
    		  m_longitude=location.getLongitude();
    	}
    	}
    	@Override  
    	public void onProviderDisabled(String provider) {  
    	  // Only shows a status text; a stored position is kept.
    	  tve.setText("GPS receiver is disabled");
    	}
    	@Override  
    	public void onProviderEnabled(String provider) {  
    	//leave blank
    	}
    	@Override  
    	public void onStatusChanged(String provider, int status,Bundle extras) {  
    	//leave blank
    	}  
    	 
    	} 
	
	
	  /**
	   * Brings the launcher to the front with a new-task HOME intent; this activity is not
	   * finished here.
	   */
	  private void exit(){
        	//Return to the launcher so the app can be launched again
	     Intent startMain = new Intent(Intent.ACTION_MAIN);
	     startMain.addCategory(Intent.CATEGORY_HOME);
	     startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     startActivity(startMain);
	  }
	  

	  //Handle all clocking transfer processes
	  
      private void SendSavedData(){
    	  
    	  // Used only when the head line must be dropped and the remainder rewritten.
    	  String szSend="";
          try {
        	  
			  String string = FileUtil.readFromFile(mParent,"Transactions.txt");
			  
			  // Null, "Error" in any case, and blank content all count as nothing to send, so no
			  // thread starts.
			  if ( string == null || string.equalsIgnoreCase("Error") || string.trim().equals("")) {
				tve.setText("No saved clockings");  
			  } else {
				 
				 // String.split drops trailing empty strings, so "A@@@" yields one element, but a
				 // leading separator gives an empty first element.
				 stringArray = string.split("@@@");
				 
				 
				 tve.setText(Integer.toString(stringArray.length)+" clockings to download");
				 
			  	  List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
			  	  
			  	  if (stringArray.length > 0){
			  		  
						//First line marks a previous communication failure;
						// drop it and try again
						if (stringArray[0].equalsIgnoreCase("Error"))  {
			  			   //shift array along one
							  
							for (int i=1;i<stringArray.length;i++) {
								// Drops a leading "Error" line, rewrites the file, and calls
								// itself to send the new first line. Example: "Error@@@A" becomes
								// "A", and the recursive call sends A. The return prevents a
								// thread from starting with an empty list.
								if (i==1){ //first line
									szSend=szSend+ stringArray[i];
								} else { //rest of the lines
									szSend=szSend+ "@@@"+stringArray[i];
								}
							}
							FileUtil.writeToFile(mParent,"Transactions.txt",szSend);
							SendSavedData();
							return;
			  		  	}else {
			  		  		
							// Rebuilds the call from the stored line; handlerTransactions uses the
							// same constructor on the same element to find the reply key.
							WebServiceObject cMFullDataWebServiceObject =
							   		new WebServiceObject(stringArray[0]);
			
							webServiceObjects.add(cMFullDataWebServiceObject);
			  		  	}
			  	  }
				  
			  	  
				   // One line is sent per thread; the next send starts only from
				   // handlerTransactions after a reply.
				   HttpThread thread =
					   new HttpThread(handlerTransactions, mParent, true,true);
			  	   
				   //Run the thread	
				   thread.doStart(webServiceObjects);
			  
			  }
			  
		  } catch (Exception e) {
			// Any exception during reading, rewriting or starting the send is reported as no saved
			// clockings.
			tve.setText("No saved clockings - error");  
		  }
      }
      
      
	    /**
	     * Sends one clocking for the given tag text and direction; each shown call passes bOnLine
	     * false. The reply goes to handlerSave, which starts sending saved clockings on "OK".
	     */
	    private void saveLocation(String szTagData,String szDirection,boolean bOnLine){ 	
		     final SharedPreferencesHelper sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		     
			  HttpThread thread =new HttpThread(handlerSave, mParent, bOnLine,true);
				
				  // Keeps keys in the order they are put, so the parameter order depends on
				  // bHandheld.
				  Map<String, Object> parameters = new LinkedHashMap<String, Object>();

			    long dtMili=System.currentTimeMillis();
		        
			    Date dt = new Date(dtMili); 
			         
			    // Formatted in the device's default time zone before encryption.
			    String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt); 

			    try {
			    	parameters.put("wandtime", ASE.encrypt(currentDateTimeString));
			    	// Example: bHandheld true sends buttonID = phone ID and wandID = tag text;
			    	// false swaps them.
			    	if (bHandheld) {
				        parameters.put("buttonID", ASE.encrypt(sph.getValue("phoneID")));
				        parameters.put("wandID", ASE.encrypt(szTagData));
			        } else {
			        	parameters.put("wandID", ASE.encrypt(sph.getValue("phoneID")));
			        	parameters.put("buttonID", ASE.encrypt(szTagData));
			        }
			        parameters.put("direction", ASE.encrypt(szDirection));
			        // The project value is sent as stored, without encryption.
			        parameters.put("nProject", sph.getValue("productID"));
			        
			        m_szProject=sph.getValue("productID");
			        
			    } catch(Exception e){
			    	// If any encryption fails, every field is replaced with an empty value and
			    	// nProject with the integer 0, and the request is still sent. Keys already put
			    	// keep their first position in the map.
			    	parameters.put("wandtime", "");
			    	parameters.put("wandID", "");
			    	parameters.put("buttonID", "");
			    	parameters.put("direction", "");
			    	parameters.put("nProject", 0);
			    	Log.d("encrypt", e.getMessage());
			    }
			    	
			    
			    List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
			   	WebServiceObject cMFullDataWebServiceObject =
			   		new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidNFCClock", getResources().getText(R.string.NAME_SPACE).toString(), parameters);
			   	webServiceObjects.add(cMFullDataWebServiceObject);
			    	  
					 // The request runs on HttpThread, so the line below runs before any reply
					 // arrives.
					 thread.doStart(webServiceObjects);	
	  	
			         // The remembered tag is cleared once the request is started, whatever its
			         // outcome, so a later clocking needs a new scan.
			         Locate.TagData="No tag remembered";
			   
	    }
}
