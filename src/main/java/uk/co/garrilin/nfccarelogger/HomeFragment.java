/*
 * Runs the app's home screen: it sets up the buttons and the online/offline toggle, fetches
 * licence, user, client, staff and relative data from the web service, and parses the users'
 * permission XML into public static fields that other screens read. initHomeData queues the
 * requests on an HttpThread. Results come back as Messages to handler: what 1 carries replies
 * keyed by web method name, 2 an error, 3 completion. handler feeds the user XML to GetData, which
 * builds UserRows, the sorted name list szUserRows and the UserXRef map between them.
 * RefillBoxesAreas and RefillBoxesJFS later read those to list area and job-function names.
 * Pending records in Transactions.txt are uploaded by the download button, and handlerTransactions
 * empties that file once the upload finishes with no error.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.DES;
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.LoadAllDataThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;
import uk.co.garrilin.nfccarelogger.util.WifiAdmin;

/**
 * Session state lives in public static fields so other screens can read the current user's rows,
 * licence and mode without holding this fragment. onCreateView, the handlers and GetData overwrite
 * these fields on every run.
 */
public class HomeFragment extends Fragment
{
	private Button btnLogin;
	private Button btnRelativeLogin;
	private Button btnLoadData;
	private Button btnAreas;
	private Button btnRefresh;
	private Button btnSettings;
	private Button btnDownloadTransactions;
	private ToggleButton onLineButton;
	private TextView loadingMessage;
    /**
     * Used only by setButtonsStatus, which switches wifi on and waits for it.
     */
    private WifiAdmin wifiAdmin;
	/**
	 * At most one dialog is kept at a time: initProgressDialog returns early while one is showing,
	 * and the handlers dismiss it when a load ends or fails.
	 */
	private ProgressDialog progressDialog = null;
	View rootView;
	private String nameSpace;
	/**
	 * Static, and replaced on each onCreateView; RefillBoxesAreas and RefillBoxesJFS read it, so
	 * they need onCreateView to have run first.
	 */
	public static SharedPreferencesHelper sph;
    Home mParent;
	
	/**
	 * Raw "userareas" preference with names between ":::" markers; RefillBoxesAreas tests
	 * membership with ":::Name:::", and initHomeData turns it into a quoted list for szArea.
	 */
	public static String areas = "";
	/**
	 * Position in the sorted szUserRows of the user whose Online attribute equals Locate.TagData,
	 * or -1 when GetData finds none.
	 */
	public static int userIndex = 0;
    /**
     * Maps a position in the sorted szUserRows to the index of the same user in UserRows, which
     * keeps XML document order.
     */
    public static int[] UserXRef = null;
	
	/**
	 * Reset to true by onCreateView and flipped by the toggle; passed to every HttpThread and to
	 * the relative-login intents.
	 */
	public static boolean bOnLine = false;
	public static String EmployeeID = "0";
	public static String ID = "0";
	public static String nLicenceID = "0";
	public static String customer = "";
	public static String userName = "";
	public static int bEV = 0;
	public static int bCP = 0;
	public static int bRA = 0;
	public static int bHA = 0;
	public static int bBM = 0;
	public static int bSC = 0;
	public static int bRD = 0;
	public static int bSD = 0;
	public static int bDC = 0;
	public static int bRT = 0;
	public static int bMG = 0;
	public static String szArea = "";
	String jfs = "";
	/**
	 * Emptied before an upload starts and set by handlerTransactions on errors; message 3 reads it
	 * to choose the status text and to decide whether Transactions.txt is cleared.
	 */
	public static String szTransactionError = "";
	
	/**
	 * Rows from the AndroidRelativeLogin reply; column 4 is compared with the scanned relative
	 * tag, and a non-empty array while online makes the relative login button visible.
	 */
	private String[][] szRelativeRows;
	/**
	 * Created empty by GetData and refilled by RefillBoxesAreas and RefillBoxesJFS.
	 */
	private List<String> szJFSRows;
	public static User[] UserRows;
    /**
     * User names in ascending String.compareTo order. It stays null until GetData first runs, and
     * the offline toggle and relative login both test for that.
     */
    public static ArrayList<String> szUserRows;
    public static List<String> szAreaRows;
	public static String[][] szClientRows;
	public static String[][] szFilteredClientRows;
	public static String[][] szStaffRows;
	public static String[][] szFilteredStaffRows;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The layout is inflated before anything else because every button and the root view are
		// looked up from it.
		View dataView = inflater.inflate(R.layout.home,container,false);

		// The cast throws ClassCastException unless the host activity is Home. The fragment and
		// host are stored where other classes read them, and this must happen before any handler
		// callback uses mParent.
		mParent = (Home) super.getActivity();
		mParent.mf = this;
        Locate.m_hm = mParent;

		rootView = dataView.findViewById(R.id.home);
    	// The same namespace goes into every request built by initHomeData.
    	nameSpace = getResources().getText(R.string.NAME_SPACE).toString();
    	this.sph = new SharedPreferencesHelper(mParent.getApplicationContext());
    	LocateFragment.m_szProject = sph.getValue("productID");
    	// Restores the last licence reply so the offline toggle can enable login without a network
    	// call; that branch treats null and "0" alike as no licence.
    	nLicenceID = sph.getValue("licenceID");
    	wifiAdmin = new WifiAdmin(mParent);
		
		btnLogin = (Button) dataView.findViewById(R.id.BtnLogin);
		btnRelativeLogin = (Button) dataView.findViewById(R.id.BtnRelativeLogin);

		Button btnExit = (Button) dataView.findViewById(R.id.BtnExit);
		btnExit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				mParent.exit();
			}
		});
		onLineButton = (ToggleButton) dataView.findViewById(R.id.BtnOnLine);
		// The screen always starts in online mode, whatever the static flag held before.
		bOnLine = true;
		onLineButton.setChecked(true);
		btnDownloadTransactions = (Button) dataView.findViewById(R.id.BtnDownloadSaveData);
		btnDownloadTransactions.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				try
				{
					// Transactions.txt holds pending records joined by "@@@".
					String result = FileUtil.readFromFile(mParent, "Transactions.txt");
					
					// An empty or whitespace-only file means nothing is pending, so success is
					// shown without contacting the server.
					if (result == null || result.trim().equals(""))
                    {
						loadingMessage.setText("Data downloaded successfully");
                    }
					else
					{
						szTransactionError = "";
						// For example "a@@@Error@@@b" splits into three pieces; the "Error" piece,
						// matched case-insensitively, is skipped and two WebServiceObjects are
						// built.
						String[] temp = result.split("@@@");
						List<WebServiceObject> mWebServiceObjects = new ArrayList<WebServiceObject>();
                        for (int i = 0; i < temp.length; i++)
                        {
                            if (!temp[i].equalsIgnoreCase("Error"))
                            {
                                WebServiceObject wso = new WebServiceObject(temp[i]);
                                mWebServiceObjects.add(wso);
                            }
                        }

						// false picks the download title; if a dialog is already showing, that one
						// stays and its title is kept.
						initProgressDialog(false);

                        // Replies go to handlerTransactions, which clears the file only after
                        // message 3 arrives with szTransactionError still empty.
                        HttpThread ht = new HttpThread(handlerTransactions, mParent, true, true);
                        ht.doStart(mWebServiceObjects);
					}
				}
				catch (GarriLinException ex)
				{
					Log.d("read file",ex.getMessage());
				}	
			}
		});
		
		btnLoadData = (Button) dataView.findViewById(R.id.BtnSync);
		btnLoadData.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				loadAllData();
			}
		});
		
		btnRefresh = (Button) dataView.findViewById(R.id.BtnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				initHomeData();
			}
		});
		
		btnSettings = (Button) dataView.findViewById(R.id.BtnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				Intent in = new Intent (mParent, Setting.class);
				mParent.startActivity(in);
			}
		});
		
		btnAreas = (Button) dataView.findViewById(R.id.BtnAreas);
		btnAreas.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				Intent in = new Intent (mParent, Area.class);
				mParent.startActivity(in);
			}
		});
		
		loadingMessage = (TextView) dataView.findViewById(R.id.LableLoadingMessage);
		loadingMessage.setText("");

		onLineButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same online appearance as setButtonsStatus. The relative login button shows only
				// when szRelativeRows has at least one row.
				if (onLineButton.isChecked()==true)
				{
					onLineButton.setText(getResources().getText(R.string.workonlineText).toString());
					bOnLine = true;
					rootView.setBackgroundResource(R.drawable.holdinghandpink);
					setTransactionButtonEnable();
					btnLoadData.setEnabled(true);
					if (szRelativeRows != null)
					{
						if (szRelativeRows.length > 0)
							btnRelativeLogin.setVisibility(View.VISIBLE);
						else
							btnRelativeLogin.setVisibility(View.INVISIBLE);
					}
					else
						btnRelativeLogin.setVisibility(View.INVISIBLE);

				}
				else
				{
					onLineButton.setText(getResources().getText(R.string.workofflineText).toString());
					bOnLine = false;
					rootView.setBackgroundResource(R.drawable.holdinghandblue);
					
					// Offline login is allowed only when a nonzero licence ID was stored earlier.
					if (nLicenceID == null || nLicenceID.equals("0"))
                        btnLogin.setEnabled(false);
					else
					    btnLogin.setEnabled(true);
					
					btnDownloadTransactions.setEnabled(false);
					btnLoadData.setEnabled(false);
					// With no user list parsed yet, it fetches one now; initHomeData passes the
					// now false bOnLine to HttpThread.
					if (szUserRows == null)
					    initHomeData();
					
					// Relative login is never offered offline, even when rows are loaded.
					btnRelativeLogin.setVisibility(View.INVISIBLE);
				}
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent in = new Intent (mParent, Login.class);
				mParent.startActivity(in);
			}
        });

		btnRelativeLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent in = new Intent(mParent, RelativeLogin.class);
				// Both the user list and the relative rows must have loaded; otherwise an error
				// dialog is shown.
				if (szUserRows != null && szRelativeRows != null)
				{
					in.putExtra("AndroidRelativeLogin", new UserData(szRelativeRows));
					in.putExtra("bOnLine", bOnLine);
					mParent.startActivity(in);
				}
				else
				{
					new AlertDialog.Builder(mParent).setTitle(getResources().getText(R.string.Error))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getResources().getText(R.string.NoData))
							.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
								// The Retry listener does nothing, so the button only closes the
								// dialog.
								public void onClick(DialogInterface dlg,
													int sumthin) {

								}
							})
							.show();

				}
			}
		});

	    return dataView;
	}

	/**
	 * Receives the replies of the transaction upload started by the download button. After every
	 * message, the download button state is re-read from the file and the dialog is dismissed.
	 */
	Handler handlerTransactions = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// Takes the value of the first key in the bundle, whatever its name. Only the
					// exact string "Error" counts as a failure; any other reply is ignored.
					String error = msg.getData().getString(msg.getData().keySet().iterator().next());
					if (error != null && error.equals("Error"))
					{
						// Recording the error makes message 3 show it and leave Transactions.txt
						// untouched, so the records can be sent again.
						szTransactionError = error;
						new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setMessage("Errors in Communications")
					    .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener()
					    {
				            public void onClick(DialogInterface dlg, int sumthin)
				            { 
				            	btnLogin.setEnabled(true);
				            	initHomeData();
				            }
				            })
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dlg, int sumthin)
							{
							}
						})
						.show();

						// The status line stays on the error text until a later load or upload
						// replaces it.
						loadingMessage.setText(getResources().getText(R.string.CommunicationsError));
					}

					break;
				
				case 2:
					// Message 2 carries its text under the "error" key, which is both stored and
					// logged.
					progressDialog.dismiss();
					szTransactionError = msg.getData().getString("error");
					
					Log.d("Home",msg.getData().getString("error"));
					new AlertDialog.Builder(mParent)
					.setTitle(getResources().getText(R.string.Error))
					  .setIcon(android.R.drawable.ic_dialog_alert)
					  .setMessage("Errors in Communications")
					  .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener()
					  {
	                        public void onClick(DialogInterface dlg, int sumthin) 
					        { 
	                        	// Retry re-enables login and reloads home data; it does not resend
	                        	// the transactions.
	                        	btnLogin.setEnabled(true);
	                        	initHomeData();
					        }
					        })
					  .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener()
					        {
				                public void onClick(DialogInterface dlg, int sumthin) 
					            {
					            }
					        })
					  .show();

					loadingMessage.setText(getResources().getText(R.string.CommunicationsError));

					break;
					
				case 3:
					progressDialog.dismiss();
					// Any error recorded during this upload, by message 1 or 2, is shown in place
					// of the success text.
					if (!szTransactionError.equals(""))
						loadingMessage.setText(szTransactionError);
					else
					{
                        loadingMessage.setText("Data downloaded successfully");
                        // clear the Transactions file
                        try
						{
							// Writing an empty string marks every record as sent; a write failure
							// is only logged, so the records would be offered again.
							FileUtil.writeToFile(mParent, "Transactions.txt", "");
						}
                        catch (GarriLinException ex)
						{
							Log.d("write file",ex.getMessage());
						}
					}

					break;
					
				default:
					progressDialog.dismiss();
			}

			// Because this runs for every message, including each message 1, the dialog closes
			// after the first reply arrives.
			setTransactionButtonEnable();
			progressDialog.dismiss();
		}
	};
	
	/**
	 * Receives the replies to initHomeData's requests. A what 1 message may carry any subset of
	 * the keys read below, and each key present is handled on its own.
	 */
	private final Handler handler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            	case 1:
            		String licence = (String)msg.getData().getString("GetLicenceID");
            		String symbianUsers = msg.getData().getString("W8NFCUsersByArea");
            		String windowsCEData = msg.getData().getString("AndroidDataInArea");
            		String windowsCEStaffData = msg.getData().getString("AndroidStaffDataInArea");
            		String relativeLoginData = msg.getData().getString("AndroidRelativeLogin");

            		if (licence != null)
            		{
            			// Int32ParseDefNegative keeps only the leading digits: "42;" gives 42, and
            			// "abc" or "-5" give 0 because the scan stops at the first non-digit.
            			int nLicence = Int32ParseDefNegative(licence);
            			if (nLicence >= 0)
            			{
            				// Persisted so the next onCreateView restores it and offline login can
            				// use it.
            				nLicenceID = Integer.toString(nLicence);
                    		SharedPreferencesHelper sps = new SharedPreferencesHelper(mParent.getApplicationContext());
                            sps.putValue("licenceID", nLicenceID);
                            sps.commit();
            			}
            			else
            			{
            				nLicenceID = "0";
                    		SharedPreferencesHelper sps = new SharedPreferencesHelper(mParent.getApplicationContext());
                            sps.putValue("licenceID", "0");
                            sps.commit();
            			}
            			// A zero licence blocks login until a later reply brings a nonzero ID.
            			if (nLicenceID.equals("0"))
            			{
							Toast.makeText(mParent, "Licence ID not available - Contact vendor", Toast.LENGTH_LONG).show();
                    		btnLogin.setEnabled(false);
            			}
            			else
                    		btnLogin.setEnabled(true);
            		}
    	            if (symbianUsers != null)
    	            {
    	            	// If the XML cannot be parsed, the error is printed, GetData is not
    	            	// called, and the previous user arrays stay in place.
    	            	DocumentBuilderFactory documentBuildFactory = DocumentBuilderFactory.newInstance();
    	                try
    	                {
        	                DocumentBuilder doccumentBuilder = documentBuildFactory.newDocumentBuilder();
        	                try
        	                {
        		                // getBytes uses the platform default charset, so the reply text is
        		                // re-encoded before parsing.
        		                Document xd = doccumentBuilder.parse(new ByteArrayInputStream(symbianUsers.getBytes()));
        		                GetData(xd, 0);
        	                }
        	                catch (SAXException se)
        	                {
        	                	se.printStackTrace();
        	                }
        	                catch (IOException ie)
    			            {
    	                    	ie.printStackTrace();
    			            }
    	                }
    	            	catch (ParserConfigurationException pce)
    		            {
    	            		pce.printStackTrace();
    		            }

    	                Locate.m_hm = mParent;
    	            }

            		if (windowsCEData != null)
		            {
            			// Each data reply replaces its static rows wholesale; a reply missing from
            			// the message leaves the old rows untouched.
            			szClientRows = StringUtil.getReturnedRows(windowsCEData);
		            }
            		if (windowsCEStaffData != null)
		            {
            			szStaffRows = StringUtil.getReturnedRows(windowsCEStaffData);
		            }
            		if (relativeLoginData != null)
		            {
            			szRelativeRows = StringUtil.getReturnedRows(relativeLoginData);
            			// The button shows only while online with at least one relative row;
            			// otherwise it is hidden.
            			if (szRelativeRows.length > 0 && bOnLine == true)
            			{
            				btnRelativeLogin.setVisibility(View.VISIBLE);
            				// When Locate.nMode is 3, the mode is reset to 0 first so the tag
            				// lookup runs only once. Every row's column 4 is then checked against
            				// Locate.RelTagData, and the last matching row wins.
            				if (Locate.nMode == 3)
            				{
								Locate.nMode = 0;
            					int RelIndex = -1;
            					for (int i = 0; i < szRelativeRows.length; i++)
            					{
            						boolean bLoggedIn = checkPassword(Locate.RelTagData, szRelativeRows[i][4]);
            						if (bLoggedIn == true)
            							RelIndex = i;
            					}
            					if (RelIndex != -1)
            					{
									// Locate.nRelativeDirection 0 opens RelativeOnSite and any
									// other value opens RelativeNotes. Both get the same rows,
									// mode, user name and the matched row index.
									if (Locate.nRelativeDirection == 0)
									{
										Intent in = new Intent(mParent, RelativeOnSite.class);
										in.putExtra("AndroidRelativeLogin", new UserData(szRelativeRows));
										in.putExtra("bOnLine", bOnLine);
										in.putExtra("user", userName);
										in.putExtra("relativeIndex", RelIndex);
										mParent.startActivity(in);
									}
									else
									{
										Intent in = new Intent(mParent, RelativeNotes.class);
										in.putExtra("AndroidRelativeLogin", new UserData(szRelativeRows));
										in.putExtra("bOnLine", bOnLine);
										in.putExtra("user", userName);
										in.putExtra("relativeIndex", RelIndex);
										mParent.startActivity(in);
									}
            					}
            					else
            					{
            						// No row matched, so the scanned tag is shown after the
            						// prompt.
            						Toast.makeText(
            								mParent,
											"Tag not identified with resident - Please login"+Locate.RelTagData,
            								Toast.LENGTH_SHORT).show();
            					}
            				}
            			}
            			else
            				btnRelativeLogin.setVisibility(View.INVISIBLE);
		            }
            		break;
                    
    			case 2:
    				// Error dialog with three ways out: open the system wifi settings, retry
    				// (re-enables login and reloads home data), or dismiss.
    				progressDialog.dismiss();
    				Log.d("Home",msg.getData().getString("error"));
    				new AlertDialog.Builder(mParent)
    				.setTitle(getResources().getText(R.string.Error))
    			     .setIcon(android.R.drawable.ic_dialog_alert)
    			     .setMessage(getResources().getText(R.string.loadingErrorMessage))
    			     .setPositiveButton(getResources().getText(R.string.SetWifi), new DialogInterface.OnClickListener() 
    			     {
    					public void onClick(DialogInterface dlg, int sumthin)
    					{
						    // Go to settings for wifi
    					    Intent in = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
    					    mParent.startActivity(in);
    					}
    			     })
    			     .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() 
    			     {
                        public void onClick(DialogInterface dlg, int sumthin) 
                        {
                        	btnLogin.setEnabled(true);
                        	initHomeData();
                        }
                     }) 
            		 .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() 
            		 {
                        public void onClick(DialogInterface dlg, int sumthin) 
                        {
                        }
                     })
            		 .show();
    				loadingMessage.setText(getResources().getText(R.string.CommunicationsError));
    				break;

            	case 3:
            		// Completion message: the only success path in this handler that closes the
            		// dialog.
            		loadingMessage.setText(getResources().getText(R.string.InitialisationComplete));
            		
                	progressDialog.dismiss();
            		break;
            		
            	default:
            		progressDialog.dismiss();
            }
        }
    };

    /**
     * Runs a LoadAllDataThread with its own local handler and no progress dialog. On failure,
     * login is disabled until the user presses Retry, which re-enables it and starts a fresh
     * thread. Success shows only the synchronisation text.
     */
    private void loadAllData() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        break;

                    case 2:
                        btnLogin.setEnabled(false);
                        Log.d("Home",msg.getData().getString("error"));
                        new AlertDialog.Builder(mParent)
                                .setTitle(getResources().getText(R.string.Error))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(getResources().getText(R.string.loadingErrorMessage))
                                .setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dlg, int sumthin)
                                    {
                                        btnLogin.setEnabled(true);
                                        loadAllData();
                                    }
                                })
                                .setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dlg, int sumthin)
                                    {
                                    }
                                })
                                .show();
                        loadingMessage.setText(getResources().getText(R.string.CommunicationsError));
                        break;

                    case 3:
                        loadingMessage.setText(getResources().getText(R.string.SynchronisationComplete));
                        break;

                    default:
                }
            }
        };
        LoadAllDataThread loadAllDataThread = new LoadAllDataThread(handler, mParent, mParent.getApplicationContext());
        loadAllDataThread.doStart();
    }
	
	/**
	 * Opens wifi if needed, then waits for it. Each pass re-checks the state and sleeps one second
	 * if wifi is still down, for at most three passes, so about three seconds in total. Because
	 * onResume calls it, the sleeps run on the calling thread before the online/offline appearance
	 * is applied.
	 */
	private void setButtonsStatus()
	{
        if (!wifiAdmin.isOpen())
        	wifiAdmin.openWifi();

        // wait up to three seconds for wifi to come up
        int n = 0;
        while (n < 3)
        {
        	n++;
        	try
			{
        		if (!wifiAdmin.isOpen())
        		{
        			Thread.sleep(1000);
        			continue;
        		}
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep is logged, and the break below then ends the wait early.
				Log.d(" Thread.sleep",e.getMessage());
			}
        	break;
        }

        // Unlike the toggle's offline branch, this leaves the login button alone and fetches
        // nothing.
        if (bOnLine)
        {
		    rootView.setBackgroundResource(R.drawable.holdinghandpink);
		    onLineButton.setText(getResources().getText(R.string.workonlineText).toString());
		    setTransactionButtonEnable();
		    btnLoadData.setEnabled(true);
			if (szRelativeRows != null)
			{
				if (szRelativeRows.length > 0)
					btnRelativeLogin.setVisibility(View.VISIBLE);
				else
					btnRelativeLogin.setVisibility(View.INVISIBLE);
			}
			else
				btnRelativeLogin.setVisibility(View.INVISIBLE);
        }
        else
        {
        	rootView.setBackgroundResource(R.drawable.holdinghandblue);
            onLineButton.setText(getResources().getText(R.string.workofflineText).toString());
    		btnDownloadTransactions.setEnabled(false);
    		btnLoadData.setEnabled(false);
			btnRelativeLogin.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * bLoad true gives the personnel-loading title and false the download title. Because of the
	 * early return, a dialog already showing keeps its old title and is not replaced.
	 */
	private void initProgressDialog(boolean bLoad)
	{
		if (progressDialog != null && progressDialog.isShowing())
		    return;

		progressDialog = new ProgressDialog(mParent);

		if (bLoad)
            progressDialog.setTitle("Loading Personnel Data");
		else
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitleDownload));
        progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
        progressDialog.show();
	}
	
	/**
	 * Builds six requests for one HttpThread reporting to handler, then a separate GetCustomer
	 * request on a second thread reporting to handler2. Each request is named by its web method,
	 * and handler reads replies back under those same names. The two threads are independent, so
	 * their replies may arrive in either order.
	 */
	public void initHomeData()
	{
		initProgressDialog(true);

        HttpThread ht = new HttpThread(handler, mParent, bOnLine);
        List<WebServiceObject> mWebServiceObjects = new ArrayList<WebServiceObject>();
        
		WebServiceObject mStringWSO;
        WebServiceObject mUserWSO;
        WebServiceObject mWindowsCEDataWSO;
        WebServiceObject mWindowsCEStaffDataWSO;
        WebServiceObject mRelativeLoginWSO;
        Map<String, Object> prop = new LinkedHashMap<String, Object>();
        Map<String, Object> prop2 = new LinkedHashMap<String, Object>();
        Map<String, Object> prop3 = new LinkedHashMap<String, Object>();
        
        // This local helper hides the static sph inside this method.
        SharedPreferencesHelper sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		areas = sph.getValue("userareas");
		if (areas!= null)
        {
            // Example: ":::A:::B:::" becomes "','A','B','", and the substring then drops two
            // characters from each end, giving "'A','B'".
            szArea = areas.replace(":::", "','");
            // Values of four characters or fewer, such as "','" from a lone ":::", are sent
            // without trimming.
            if (szArea.length() > 4)
	            szArea = szArea.substring(2,szArea.length()-2);
        }

        // prop3 is shared by the client and staff data requests, so both use the same area list.
        prop3.put("szAreas", szArea);

		LocateFragment.m_szProject = sph.getValue("productID");
        prop.put("Product", "CareLogger");
        // Sends the last known licence ID, which may be "0" on a first run.
        prop.put("ID", nLicenceID);
		
        // This request gets the raw preference string, which may be null, not the quoted list.
        prop2.put("szArea", areas);
		
		mStringWSO = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "GetLicenceID", nameSpace, prop);
        mUserWSO = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "W8NFCUsersByArea", nameSpace, prop2);
        mWindowsCEDataWSO = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidDataInArea", nameSpace, prop3);
        mWindowsCEStaffDataWSO = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidStaffDataInArea", nameSpace, prop3);
        mRelativeLoginWSO = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidRelativeLogin", nameSpace, null);

		Map<String, Object> dcmProps = new LinkedHashMap<String, Object>();
		dcmProps.put("nEvalID", 34 );
		WebServiceObject dcmData;
	    dcmData = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidRAItems", getResources().getText(R.string.NAME_SPACE).toString(), dcmProps);

        mWebServiceObjects.add(mStringWSO);
        mWebServiceObjects.add(mUserWSO);
        mWebServiceObjects.add(mWindowsCEDataWSO);
        mWebServiceObjects.add(mWindowsCEStaffDataWSO);
        mWebServiceObjects.add(mRelativeLoginWSO);
		mWebServiceObjects.add(dcmData);

        ht.doStart(mWebServiceObjects);


        // handler2 only reads the customer name, so this call does not affect the progress dialog.
        HttpThread ht2 = new HttpThread(handler2, mParent, bOnLine);
        List<WebServiceObject> mWebServiceObjects2 = new ArrayList<WebServiceObject>();
        WebServiceObject mCustomerWSO;
        mCustomerWSO = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "GetCustomer", nameSpace, null);
        mWebServiceObjects2.add(mCustomerWSO);
        ht2.doStart(mWebServiceObjects2);
    }
	
	/**
	 * Sets the static customer name only when a GetCustomer value is present; all other messages
	 * are ignored.
	 */
	private final Handler handler2 = new Handler()
    {
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            	case 1:
        			String cst = msg.getData().getString("GetCustomer");
        			if (cst != null)
        				customer = cst;
            	    break;

            	default:
            }
        }
    };
    
	/**
	 * Trims the input and passes it to DES.encrypt. The result loses its last character, so an
	 * output of "abcd" is compared as "abc", and the comparison with dbPassword is exact and
	 * case-sensitive. An empty output is compared as it is. A null txtPassword throws at trim.
	 */
	private boolean checkPassword(String txtPassword, String dbPassword)
	{
        boolean bValidated = false;

        String szPW = DES.encrypt(txtPassword.trim());
        if (szPW.length() > 0)
	        szPW = szPW.substring(0,szPW.length()-1);

        if (szPW.equals(dbPassword) == true)
        	bValidated = true;

        return bValidated;
    }
	
	/**
	 * Parses the whole string and returns 0 on any failure, so "7" gives 7 while " 7", "x", null
	 * and out-of-range values all give 0.
	 */
	private int Int32Parse(String sz)
	{
        int result = 0;
        try
        {
            result = Integer.parseInt(sz);
        }
        catch (Exception ex)
        {
        }

        return result;
    }
	
	/**
	 * Scans the leading run of digits and parses only that run. "123abc" gives 123, while "abc",
	 * "" and "-1" give 0. A digit run too large for an int also fails to parse and gives 0. sz
	 * must not be null, because length() is called outside the try.
	 */
	private int Int32ParseDefNegative(String sz)
	{
        int i;
        for (i=0;i<sz.length();i++)
        {
            if (sz.charAt(i) < '0')
            	break;
            if (sz.charAt(i) > '9')
            		break;
        }
        String sznew = sz.substring(0, i);

        int result = 0;
        try
        {
            result = Integer.parseInt(sznew);
        }
        catch (Exception ex)
        {
        }

        return result;
    }

    /**
     * Expects root children USER, with NAME, PASSWORD, ID, SETID, DID and Online attributes, and
     * SET, with an ID attribute and AREA, JOBFUNCTION and PDA children. The first pass counts USER
     * elements to size the arrays, the second fills users and the sorted name list, a third merges
     * set permissions into every user whose SETID lists that set, and a final loop builds UserXRef
     * and userIndex.
     */
    void GetData(Document xd, int nType)
	{
    	// The lists are replaced rather than cleared, so anything still holding an old list keeps
    	// the old contents.
    	szUserRows = new ArrayList<String>();
    	szAreaRows = new ArrayList<String>();
    	szJFSRows = new ArrayList<String>();

        int nIndex = 0;
         
        NodeList xnl = xd.getDocumentElement().getChildNodes();
        int nCount = 0;
        // Counting first lets UserRows and UserXRef be plain arrays of exactly the number of USER
        // elements.
        for (int x1=0;x1<xnl.getLength();x1++)
        {
            Node xe1 = xnl.item(x1);
            if (xe1.getNodeName().equals("USER"))
                nCount++;
        }
        UserRows = new User[nCount];
        UserXRef = new int[nCount];
        nCount = 0;
        for (int x1=0;x1<xnl.getLength();x1++)
        {
            Node xe1 = xnl.item(x1);
            if (xe1.getNodeName().equals("USER"))
            {
                UserRows[nCount] = new User();
                for (int x2 = 0; x2 < xe1.getAttributes().getLength(); x2++)
                {
                    Node xa1 = xe1.getAttributes().item(x2);
                    if (xa1.getNodeName().equals("NAME"))
                    {
                        UserRows[nCount].Name = xa1.getNodeValue();

                        // keep the user names sorted
                        boolean bFound = false;
                        // Insertion sort: the name goes before the first larger entry. With [Ann,
                        // Cat], "Bob" is not below Ann but is below Cat, so it goes in at index 1.
                        // An equal name never compares below its twin, so duplicates land after
                        // it.
                        for (int i = 0; i < szUserRows.size(); i++) 
                        {
                            if (UserRows[nCount].Name.compareTo(szUserRows.get(i)) < 0) 
                            {
                            	szUserRows.add(i, xa1.getNodeValue());
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound) 
                        {
                        	szUserRows.add(xa1.getNodeValue());
                        }

                        nIndex++;
                    }
                    else if (xa1.getNodeName().equals("PASSWORD"))
                    {
                        UserRows[nCount].Password = xa1.getNodeValue();
                    }
                    else if (xa1.getNodeName().equals("ID"))
                    {
                        UserRows[nCount].ID = Int32Parse(xa1.getNodeValue());
                    }
                    else if (xa1.getNodeName().equals("SETID"))
                    {
                        UserRows[nCount].SETID = xa1.getNodeValue();
                    }
                    else if (xa1.getNodeName().equals("DID"))
                    {
                        UserRows[nCount].DID = Int32Parse(xa1.getNodeValue());
                    }
                    else if (xa1.getNodeName().equals("Online"))
                    {
                        UserRows[nCount].Online = xa1.getNodeValue();
                        // userName becomes the name of the user whose Online value equals
                        // Locate.TagData; if several match, the last one in document order wins.
                        if (UserRows[nCount].Online.equals(Locate.TagData))
                        	userName = UserRows[nCount].Name;
                    }
                }
                nCount++;
            }
        }
        // Runs after every USER has been built, so a SET may appear anywhere among the root's
        // children.
        for (int x1=0;x1<xnl.getLength();x1++)
        {
            Node xe1 = xnl.item(x1);
            if (xe1.getNodeName().equals("SET"))
            {
                for (int x12 = 0; x12 < xe1.getAttributes().getLength(); x12++)
                {
                    Node xa1 = xe1.getAttributes().item(x12);
                    if (xa1.getNodeName().equals("ID"))
                    {
                        String value = xa1.getNodeValue();
                        // SETID is a comma list, such as "2,5". A SET with ID "5" matches its
                        // second entry, and each matching entry merges the set's contents again.
                        for (int i = 0; i < UserRows.length; i++)
                        {
                        	String[] PermIDs = UserRows[i].SETID.split(",");
                        	
                        	for (int pi=0;pi<PermIDs.length;pi++)
                        	{
                                // IDs are compared as numbers through Int32Parse, so "05" matches
                                // "5", and any two unparsable IDs both become 0 and match each
                                // other.
                                if (Int32Parse(PermIDs[pi]) == Int32Parse(value)) 
                                {
                                    for (int x2 = 0; x2 < xe1.getChildNodes().getLength(); x2++) 
                                    {
                                        Node xe2 = xe1.getChildNodes().item(x2);
                                        if (xe2.getNodeName().equals("AREA")) 
                                        {
                                            for (int x3 = 0; x3 < xe2.getChildNodes().getLength(); x3++) 
                                            {
                                                Node xe3 = xe2.getChildNodes().item(x3);
                                                if (xe3.getNodeName().equals("PERMISSION")) 
                                                {
                                                	String szName = "";
                                                	String szValue = "";
                                                    for (int x4 = 0; x4 < xe3.getAttributes().getLength(); x4++) 
                                                    {
                                                        Node xa2 = xe3.getAttributes().item(x4);
                                                        if (xa2.getNodeName().equals("NAME")) 
                                                        {
                                                        	szName = xa2.getNodeValue();
                                                        }
                                                        if (xa2.getNodeName().equals("VALUE")) 
                                                        {
                                                        	szValue = xa2.getNodeValue();
                                                        }
                                                    }
                                                	// An area is added only once per name per user. A
                                                	// later area with the same name, even from another
                                                	// set, is ignored along with its job functions.
                                                	boolean bFound1 = false;
                                                	for (int ar = 0; ar < UserRows[i].Area.size(); ar++)
                                                	{
                                                		Permission2 area = UserRows[i].Area.get(ar);
                                                		if (area.Name.equals(szName))
                                                		{
                                                    		bFound1 = true;
                                                		}
                                                	}
                                                	if (!bFound1)
                                                	{
	                                                    Permission2 newArea = new Permission2();
	                                                    UserRows[i].Area.add(newArea);
	                                                    newArea.Name = szName;
	                                                    // Only "true", trimmed and in any case, sets the
	                                                    // flag; any other value, including a missing one,
	                                                    // gives false.
	                                                    if (szValue.toLowerCase().trim().equals("true"))
	                                                    	newArea.State = true;
	                                                    else
	                                                    	newArea.State = false;
	                                                    for (int x4 = 0; x4 < xe3.getChildNodes().getLength(); x4++) 
	                                                    {
	                                                        Node xe4 = xe3.getChildNodes().item(x4);
	                                                        if (xe4.getNodeName().equals("JOBFUNCTION"))
	                                                        {
	                                                            for (int x5 = 0; x5 < xe4.getChildNodes().getLength(); x5++) 
	                                                            {
	                                                                Node xe5 = xe4.getChildNodes().item(x5);
	                                                                if (xe5.getNodeName().equals("PERMISSION")) 
	                                                                {
	                                                                	String szName1 = "";
	                                                                	String szValue1 = "";
	                                                                	String szID = "";
	                                                                    for (int x6 = 0; x6 < xe5.getAttributes().getLength(); x6++) 
	                                                                    {
	                                                                        Node xa2 = xe5.getAttributes().item(x6);
	                                                                        if (xa2.getNodeName().equals("NAME")) 
	                                                                        {
	                                                                        	szName1 = xa2.getNodeValue();
	                                                                        }
	                                                                        if (xa2.getNodeName().equals("VALUE")) 
	                                                                        {
	                                                                        	szValue1 = xa2.getNodeValue();
	                                                                        }
	                                                                        if (xa2.getNodeName().equals("ID"))
	                                                                        {
	                                                                        	szID = xa2.getNodeValue();
	                                                                        }
	                                                                    }
	                                                                	boolean bFound2 = false;
	                                                                	for (int jf = 0; jf < newArea.JF.size(); jf++)
	                                                                	{
	                                                                		Permission3 jobf = newArea.JF.get(jf);
	                                                                		if (jobf.Name.equals(szName1))
	                                                                		{
	                                                                    		bFound2 = true;
	                                                                		}
	                                                                	}
	                                                                	if (!bFound2)
	                                                                	{
		                                                                    Permission3 jobFunction = new Permission3();
		                                                                    newArea.JF.add(jobFunction);
		                                                                    jobFunction.Name = szName1;
		                                                                    // Integer.parseInt throws NumberFormatException on a
		                                                                    // missing or non-numeric VALUE or ID. handler
		                                                                    // catches only SAX and IO exceptions around GetData,
		                                                                    // so such an exception leaves GetData.
		                                                                    jobFunction.State = Integer.parseInt(szValue1);
		                                                                    jobFunction.ID = Integer.parseInt(szID);
	                                                                	}
	                                                                }
	                                                            }
	                                                        }
	                                                    }
                                                	}
                                                }
                                            }
                                        }
                                        // User-level job functions, not tied to any area, kept
                                        // once per name in UserRows[i].JF.
                                        if (xe2.getNodeName().equals("JOBFUNCTION")) 
                                        {
                                            for (int x3 = 0; x3 < xe2.getChildNodes().getLength(); x3++) 
                                            {
                                                Node xe3 = xe2.getChildNodes().item(x3);
                                                if (xe3.getNodeName().equals("PERMISSION"))
                                                {
                                                	String szName = "";
                                                	String szValue = "";
                                                	String szID = "";
                                                    for (int x4 = 0; x4 < xe3.getAttributes().getLength(); x4++) 
                                                    {
                                                        Node xa2 = xe3.getAttributes().item(x4);
                                                        if (xa2.getNodeName().equals("NAME")) 
                                                        {
                                                        	szName = xa2.getNodeValue();
                                                        }
                                                        if (xa2.getNodeName().equals("VALUE")) 
                                                        {
                                                        	szValue = xa2.getNodeValue();
                                                        }
                                                        if (xa2.getNodeName().equals("ID")) 
                                                        {
                                                        	szID = xa2.getNodeValue();
                                                        }
                                                    }
                                                	boolean bFound2 = false;
                                                	for (int jf = 0; jf < UserRows[i].JF.size(); jf++)
                                                	{
                                                		Permission3 jobf = UserRows[i].JF.get(jf);
                                                		if (jobf.Name.equals(szName))
                                                		{
                                                    		bFound2 = true;
                                                		}
                                                	}
                                                	if (!bFound2)
                                                	{
	                                                    Permission3 jobFunction = new Permission3();
	                                                    UserRows[i].JF.add(jobFunction);
	                                                    jobFunction.Name = szName;
	                                                    jobFunction.State = Integer.parseInt(szValue);
	                                                    jobFunction.ID = Integer.parseInt(szID);
                                                	}
                                                }
                                            }
                                        }
                                        // Known PDA permission names are copied into matching
                                        // integer fields, and any other name is ignored. Values go
                                        // through Int32Parse, so a non-numeric VALUE gives 0, and
                                        // when a user is in several matching sets the last one
                                        // read wins.
                                        if (xe2.getNodeName().equals("PDA"))
                                        {
                                            for (int x3 = 0; x3 < xe2.getChildNodes().getLength(); x3++) 
                                            {
                                                Node xe3 = xe2.getChildNodes().item(x3);
                                                if (xe3.getNodeName().equals("PERMISSION")) 
                                                {
                                                	String szName = "";
                                                	String szValue = "";
                                                    for (int x4 = 0; x4 < xe3.getAttributes().getLength(); x4++) 
                                                    {
                                                        Node xa2 = xe3.getAttributes().item(x4);
                                                        if (xa2.getNodeName().equals("NAME")) 
                                                        {
                                                        	szName = xa2.getNodeValue();
                                                        }
                                                        if (xa2.getNodeName().equals("VALUE")) 
                                                        {
                                                        	szValue = xa2.getNodeValue();
                                                        }
                                                    }
                                                    if (szName.equals("Care Plans"))
                                                    {
                                                    	UserRows[i].CarePlans = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Risk Assessments"))
                                                    {
                                                    	UserRows[i].RiskAssessments = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Health Assessments"))
                                                    {
                                                    	UserRows[i].HealthAssessments = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Body Map"))
                                                    {
                                                    	UserRows[i].BodyMap = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Life Story"))
                                                    {
                                                    	UserRows[i].SocialCare = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Readings"))
                                                    {
                                                    	UserRows[i].Readings = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Staff Details"))
                                                    {
                                                    	UserRows[i].StaffDetails = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("DCM"))
                                                    {
                                                    	UserRows[i].DCM = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Rota"))
                                                    {
                                                    	UserRows[i].Rota = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Evaluations"))
                                                    {
                                                    	UserRows[i].Evaluations = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Messages"))
                                                    {
                                                    	UserRows[i].Messages = Int32Parse(szValue);
                                                    }
                                                    if (szName.equals("Optimised"))
                                                    {
                                                    	UserRows[i].Optimised = Int32Parse(szValue);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        	}
                        }
                    }
                }
            }
        } 
            
        // Example: UserRows [Cat, Ann] sorts to [Ann, Cat], so UserXRef[0] is 1 and UserXRef[1] is
        // 0. When two users share a name, both sorted positions end up pointing at the later one.
        // userIndex stays -1 unless some user's Online equals Locate.TagData.
        userIndex = -1;
        for (int i = 0; i < UserRows.length; i++) 
        {
            for (int j = 0; j < szUserRows.size(); j++)
            {
            	if (UserRows[i].Name.equals(szUserRows.get(j)))
            	{
                    UserXRef[j] = i;
                    if (UserRows[i].Online.equals(Locate.TagData))
                        userIndex = j;
            	}
            }
        }
    }

    /**
     * Needs GetData to have run, or it returns at once. It rereads the area preference, lists
     * every area of the selected user, and adds the job functions of only those areas named in the
     * preference, or of all areas when the preference is null, followed by the user-level job
     * functions. With ":::Lounge:::" and areas Lounge and Garden, both names are listed but only
     * Lounge's job functions.
     */
    public void RefillBoxesAreas() 
    {
		areas = sph.getValue("userareas");
		jfs = sph.getValue("userjfs");

        if (szAreaRows == null)
        	return;

        szAreaRows.clear();
        
        if (szJFSRows == null)
        	return;

        szJFSRows.clear();

        if (userIndex != -1) 
        {
            // An index past the end, left from an older user list, is reset to the first sorted
            // user.
            if (userIndex >= UserXRef.length)
                userIndex = 0;

            for (int i = 0; i < UserRows[UserXRef[userIndex]].Area.size(); i++) 
            {
                Permission2 area = UserRows[UserXRef[userIndex]].Area.get(i);
                szAreaRows.add(area.Name);

                if (areas != null) 
                {
                    if (areas.indexOf(":::" + area.Name+ ":::") != -1)
                    {
                        for (int j = 0; j < area.JF.size(); j++) 
                        {
                        	Permission3 j1 = area.JF.get(j);
                            szJFSRows.add(j1.Name);
                        }
                    }
                }
                else 
                {
                    for (int j = 0; j < area.JF.size(); j++) 
                    {
                        Permission3 j1 = area.JF.get(j);
                        szJFSRows.add(j1.Name);
                    }
                }
            }

            for (int i = 0; i < UserRows[UserXRef[userIndex]].JF.size(); i++) 
            {
            	Permission3 j1 = UserRows[UserXRef[userIndex]].JF.get(i);
                szJFSRows.add(j1.Name);
            }
        }

    }

    /**
     * Rebuilds only the job-function list, using the static areas as last set by initHomeData or
     * RefillBoxesAreas rather than rereading the preference. It has no -1 check, so callers need a
     * selected user and a parsed user list.
     */
    void RefillBoxesJFS() 
    {
        jfs = sph.getValue("userjfs");

        if (szJFSRows == null)
        	return;

        szJFSRows.clear();
        
        if (userIndex >= UserXRef.length)
            userIndex = 0;
        
    	for (int i = 0; i < UserRows[UserXRef[userIndex]].Area.size(); i++)
    	{
    		Permission2 area = UserRows[UserXRef[userIndex]].Area.get(i);
            if (areas != null)
            {
                if (areas.indexOf(":::" + area.Name + ":::") != -1) {
                    for (int j = 0; j < area.JF.size(); j++) {
                    	Permission3 j1 = area.JF.get(j);
                        szJFSRows.add(j1.Name);
                    }
                }
            }
            else {
                for (int j = 0; j < area.JF.size(); j++) {
                	Permission3 j1 = area.JF.get(j);
                    szJFSRows.add(j1.Name);
                }
            }
    	}
    	
    	for (int i = 0; i < UserRows[UserXRef[userIndex]].JF.size(); i++) 
    	{
        	Permission3 j1 = UserRows[UserXRef[userIndex]].JF.get(i);
            szJFSRows.add(j1.Name);
        }
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs each time the screen returns, so wifi state, mode appearance and the download button
	 * are refreshed after other screens save records or change settings.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		setButtonsStatus();
		setTransactionButtonEnable();
	}
	
	/**
	 * Enables the download button only when Transactions.txt holds something other than "Error"
	 * and the app is online. Offline, the button keeps its current state, which the offline paths
	 * have already disabled. A read failure restores the button's label. The login button's text
	 * is set on every call.
	 */
	private void setTransactionButtonEnable()
	{
		String szDownloadText = getResources().getText(R.string.downLoadButtonText).toString();
    	try 
    	{
            String result = FileUtil.readFromFile(mParent, "Transactions.txt");

            // Unlike the upload click, this check does not trim, so a whitespace-only file enables
            // the button, and pressing it then reports success without sending anything.
            if (result == null || result.equals("") || result.equalsIgnoreCase("Error"))
            	btnDownloadTransactions.setEnabled(false);
            else
            {
            		if (bOnLine)
            			btnDownloadTransactions.setEnabled(true);
            	}
    	}
    	catch(GarriLinException ex)
    	{
    		btnDownloadTransactions.setText(szDownloadText);
    		Log.d("read file",ex.getMessage());
    	}	     
       	btnLogin.setText("Login");
	}	
}
