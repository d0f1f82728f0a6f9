/*
 * Shows one record's latest vital-sign readings in editable fields and sends each edited reading
 * back to a web service. onCreateView reads the record id, user, online flag and bRD from the host
 * activity's intent, wires five save buttons and then calls getReadingData, whose HttpThread
 * replies on handler to refill the fields. Each save button builds a reading string and calls
 * save, whose thread replies on handlerSave with a toast or an error dialog. Both flows share
 * progressDialog, which each request replaces and the reply handlers dismiss.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class ReadingFragment extends Fragment {
	/**
	 * Host activity, cast in onCreateView; used as the dialog context and to call finish and
	 * setTimeOut.
	 */
	Reading mParent;
	private EditText editTextBPL, editTextBPH, editTextBSL, editTextBSH, editTextPulse, editTextTemperatureL, editTextTemperatureH,
			editTextWeight, editTextWeightH;
	private Button btnSaveBP, btnSaveBS, btnSavePulse, btnSaveTemperature, btnSaveWeight;
	private int nID;
	private String user;
	private boolean bOnLine = false;
	private ProgressDialog progressDialog = null;
	/**
	 * Compared with 2 in onCreateView: below 2 the five save buttons are hidden. The default is
	 * overwritten by the intent value, and Bundle.getInt gives 0 when the extra is absent, so a
	 * missing extra hides them.
	 */
	int bRD = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = (Reading) super.getActivity();

		View dataView = inflater.inflate(R.layout.reading, container, false);

		Bundle bundle = mParent.getIntent().getExtras(); //Extract the data…
		bOnLine = bundle.getBoolean("bOnLine");
		// nID arrives as a string extra; parseInt throws NumberFormatException if it is not a
		// whole number, and view creation then fails.
		nID = Integer.parseInt(bundle.getString("nID"));
		user = (String) bundle.get("user");
		bRD = bundle.getInt("bRD");

		final View rootView = dataView.findViewById(R.id.reading);
		// The online flag picks the background and is also passed to every HttpThread this
		// fragment starts.
		if (bOnLine) {
			rootView.setBackgroundResource(R.drawable.stethoscopepink);
		}
		else {
			rootView.setBackgroundResource(R.drawable.stethoscopeblue);
		}

		editTextBPL = (EditText) dataView.findViewById(R.id.EditTextBPL);
		editTextBPH = (EditText) dataView.findViewById(R.id.EditTextBPH);
		editTextBSL = (EditText) dataView.findViewById(R.id.EditTextBSL);
		editTextBSH = (EditText) dataView.findViewById(R.id.EditTextBSH);
		editTextPulse = (EditText) dataView.findViewById(R.id.EditTextPulse);
		editTextTemperatureL = (EditText) dataView.findViewById(R.id.EditTextTemperatureL);
		editTextTemperatureH = (EditText) dataView.findViewById(R.id.EditTextTemperatureH);
		editTextWeight = (EditText) dataView.findViewById(R.id.EditTextWeight);
		editTextWeightH = (EditText) dataView.findViewById(R.id.EditTextWeightH);

		btnSaveBP = (Button) dataView.findViewById(R.id.BtnSaveBP);
		if (bRD < 2) {
			// INVISIBLE keeps the button's layout space, so the rest of the form does not shift.
			btnSaveBP.setVisibility(View.INVISIBLE);
		}
		btnSaveBP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Joins the two fields with '/': 120 and 80 give "120/80". With both fields empty
				// the string sent is "/".
				save(editTextBPL.getText().toString().trim() + "/" + editTextBPH.getText().toString().trim(), "AndroidSaveBP");
			}
		});

		btnSaveBS = (Button) dataView.findViewById(R.id.BtnSaveBS);
		if (bRD < 2) {
			btnSaveBS.setVisibility(View.INVISIBLE);
		}
		btnSaveBS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Joins whole and fractional parts with a point: 5 and 6 give "5.6". handler
				// splits on the same point when it refills the fields.
				save(editTextBSL.getText().toString().trim() + "." + editTextBSH.getText().toString().trim(), "AndroidSaveSugar");
			}
		});

		btnSavePulse = (Button) dataView.findViewById(R.id.BtnSavePulse);
		if (bRD < 2) {
			btnSavePulse.setVisibility(View.INVISIBLE);
		}
		btnSavePulse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save(editTextPulse.getText().toString().trim(), "AndroidSavePulse");
			}
		});

		btnSaveTemperature = (Button) dataView.findViewById(R.id.BtnSaveTemperature);
		if (bRD < 2) {
			btnSaveTemperature.setVisibility(View.INVISIBLE);
		}
		btnSaveTemperature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save(editTextTemperatureL.getText().toString().trim() + "." + editTextTemperatureH.getText().toString().trim(),
					 "AndroidSaveTemperature");
			}
		});

		btnSaveWeight = (Button) dataView.findViewById(R.id.BtnSaveWeight);
		if (bRD < 2) {
			btnSaveWeight.setVisibility(View.INVISIBLE);
		}
		btnSaveWeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save(editTextWeight.getText().toString().trim() + "." + editTextWeightH.getText().toString().trim(), "AndroidSaveWeight");
			}
		});

		Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mParent.finish();
			}
		});

		// The first load starts as soon as the view is built; its reply arrives later on handler,
		// after this method has returned.
		getReadingData();
		return dataView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration theConfig) {
		super.onConfigurationChanged(theConfig);
	}
	
	/**
	 * Receives the load reply on the main thread. For what 1, the result string is under the web
	 * method's name; for what 2, the bundle holds an error text. Any other value only closes the
	 * progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String str = msg.getData().getString("WindowsCELatestReadings");
				if (str != null) {
					String[][] szReadings = StringUtil.getReturnedRows(str);
					// Rows are read by position, column 0 only: 0 pulse, 1 blood pressure, 2
					// sugar, 3 temperature, 4 weight. With fewer than five rows, every field is
					// left unchanged.
					if (szReadings != null && szReadings.length >= 5) {
						if (!szReadings[0][0].equals("")) {
							try {
								int nPulse = Integer.valueOf(szReadings[0][0]).intValue();
								editTextPulse.setText("" + nPulse);
							}
							catch (NumberFormatException e) {
								Log.d("NumberFormatException", e.getMessage());
							}
						}
						
						int nPos;
						// A value without its separator is skipped whole. For example, "120/80"
						// splits at index 3 into "120" and "80".
						if ((nPos = szReadings[1][0].indexOf('/')) != -1) {
							String szBP = szReadings[1][0].substring(0, nPos);
							String szBP2 = szReadings[1][0].substring(nPos + 1);
							if (!szBP.equals("")) {
								try {
									// Each part is checked as an int. The whole part is shown as a
									// number and the part after the point as received: a stored
									// "36.05" refills the fields as 36 and 05. A part that is not a
									// number is logged and its field keeps its old text.
									int nBP = Integer.valueOf(szBP).intValue();
									editTextBPL.setText("" + nBP);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
							if (!szBP2.equals("")) {
								try {
									int nBP = Integer.valueOf(szBP2).intValue();
									editTextBPH.setText("" + nBP);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
						}
						
						int nPos1;
						// Splits at the first point: "5.6" fills 5 and 6, while "5." fills only
						// the whole part because the empty fraction is skipped.
						if ((nPos1 = szReadings[2][0].indexOf('.')) != -1) {
							String szSug = szReadings[2][0].substring(0, nPos1);
							String szSug2 = szReadings[2][0].substring(nPos1 + 1);
							if (!szSug.equals("")) {
								try {
									int nSug = Integer.valueOf(szSug).intValue();
									editTextBSL.setText("" + nSug);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
							if (!szSug2.equals("")) {
								try {
									int nSug = Integer.valueOf(szSug2).intValue();
									// The fraction is parsed only to reject non-numbers; the
									// received text is shown, so a leading zero as in "05" is
									// kept.
									editTextBSH.setText(szSug2);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
						}
						
						int nPos2;
						if ((nPos2 = szReadings[3][0].indexOf('.')) != -1) {
							String szTemp = szReadings[3][0].substring(0, nPos2);
							String szTemp2 = szReadings[3][0].substring(nPos2 + 1);
							if (!szTemp.equals("")) {
								try {
									int nTemp = Integer.valueOf(szTemp).intValue();
									editTextTemperatureL.setText("" + nTemp);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
							if (!szTemp2.equals("")) {
								try {
									int nTemp2 = Integer.valueOf(szTemp2).intValue();
									editTextTemperatureH.setText(szTemp2);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
						}
						
						int nPos3;
						if ((nPos3 = szReadings[4][0].indexOf('.')) != -1) {
							String szWei = szReadings[4][0].substring(0, nPos3);
							String szWei2 = szReadings[4][0].substring(nPos3 + 1);
							if (!szWei.equals("")) {
								try {
									int nWeight = Integer.valueOf(szWei).intValue();
									editTextWeight.setText("" + nWeight);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
							if (!szWei2.equals("")) {
								try {
									int nWeight = Integer.valueOf(szWei2).intValue();
									editTextWeightH.setText(szWei2);
								}
								catch (NumberFormatException e) {
									Log.d("NumberFormatException", e.getMessage());
								}
							}
						}
					}
				}
				break;
			case 2:
				// Dismissed before the isAdded check, so the dialog is closed even when the screen
				// has gone.
				progressDialog.dismiss();
				Log.d("Home", msg.getData().getString("error"));
				// The screen may have been left while the request ran.
				if (!isAdded())
					break;
				new AlertDialog.Builder(mParent).setTitle(getResources().getText(R.string.Error)).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getResources().getText(R.string.loadingErrorMessage))
					.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							// Retry repeats the whole load with a fresh progress dialog.
							getReadingData();
							mParent.setTimeOut();
						}
					}).setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							mParent.setTimeOut();
						}
					}).show();
				break;
			default:
				progressDialog.dismiss();
			}
		}
	};
	
	/**
	 * Receives save replies and dismisses the dialog first for every what value. For what 1, all
	 * five method keys are checked, but only keys present in the bundle are acted on. A reply
	 * other than "OK" or "Error" produces no feedback.
	 */
	Handler handlerSave = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case 1:
				String szBPReply = msg.getData().getString("AndroidSaveBP");
				if (szBPReply != null) {
					if (szBPReply.equals("OK")) {
						Toast.makeText(mParent, "Blood Pressure Reading Saved", Toast.LENGTH_SHORT).show();
					}
					else if (szBPReply.equals("Error")) {
						showErrorDialog();
					}
				}
				
				String szSugarReply = msg.getData().getString("AndroidSaveSugar");
				if (szSugarReply != null) {
					if (szSugarReply.equals("OK")) {
						Toast.makeText(mParent, "Blood Suger Reading Saved", Toast.LENGTH_SHORT).show();
					}
					else if (szSugarReply.equals("Error")) {
						showErrorDialog();
					}
				}
				
				String szPulseReply = msg.getData().getString("AndroidSavePulse");
				if (szPulseReply != null) {
					if (szPulseReply.equals("OK")) {
						Toast.makeText(mParent, "Pulse Reading Saved", Toast.LENGTH_SHORT).show();
					}
					else if (szPulseReply.equals("Error")) {
						showErrorDialog();
					}
				}
				
				String szTemperatureReply = msg.getData().getString("AndroidSaveTemperature");
				if (szTemperatureReply != null) {
					if (szTemperatureReply.equals("OK")) {
						Toast.makeText(mParent, "Temperature Reading Saved", Toast.LENGTH_SHORT).show();
					}
					else if (szTemperatureReply.equals("Error")) {
						showErrorDialog();
					}
				}
				
				String szWeightReply = msg.getData().getString("AndroidSaveWeight");
				if (szWeightReply != null) {
					if (szWeightReply.equals("OK")) {
						Toast.makeText(mParent, "Weight Reading Saved", Toast.LENGTH_SHORT).show();
					}
					else if (szWeightReply.equals("Error")) {
						showErrorDialog();
					}
				}
				
				break;
			case 2:
				Log.d("Checks", msg.getData().getString("error"));
				showErrorDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds one WindowsCELatestReadings request with nID as its only parameter; that method name
	 * is the key handler reads the reply from.
	 */
	private void getReadingData() {
		// Replaces progressDialog, so the later dismiss in handler acts on this request's dialog.
		this.initProgressDialog();
		HttpThread thread = new HttpThread(handler, mParent, bOnLine);
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("nID", nID);

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		String url = StringUtil.getUrl(mParent.getApplicationContext());
		String nameSpace = getResources().getText(R.string.NAME_SPACE).toString();
		WebServiceObject windowsCELatestReadings = new WebServiceObject(url, "WindowsCELatestReadings", nameSpace, parameters);
		webServiceObjects.add(windowsCELatestReadings);
		thread.doStart(webServiceObjects);
	}

	/**
	 * Loading variant: builds the dialog with the loading title but does not call show itself.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(mParent);
		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				
			}
		});
	}
	
	/**
	 * Sends one reading to the named web method. The method name is also the key handlerSave reads
	 * the reply from, so the names passed by the buttons must match that handler.
	 */
	private void save(String reading, String webServiceMethodName) {
		mParent.setTimeOut();
		this.initProgressDialog(true);
		// LinkedHashMap keeps insertion order, so the parameters go out as nID, Reading, dt, user.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);
		parameters.put("nID", nID);
		parameters.put("Reading", reading);
		long dtMili = System.currentTimeMillis();
		Date dt = new Date(dtMili);
		// Timestamp in the device's default time zone, on a 24-hour clock, to the second.
		String nowString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
		parameters.put("dt", nowString);
		try {
			// The user name is sent encrypted. If encryption throws, an empty user is sent and the
			// save still goes ahead.
			parameters.put("user", ASE.encrypt(user));
		}
		catch (Exception e) {
			parameters.put("user", "");
			Log.d("encrypt", e.getMessage());
		}

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
																		webServiceMethodName,
				getResources().getText(R.string.NAME_SPACE).toString(), parameters);
		webServiceObjects.add(cMFullDataWebServiceObject);
		thread.doStart(webServiceObjects);
	}

	/**
	 * Shared by all save failures; its button only calls setTimeOut on the host.
	 */
	private void showErrorDialog() {
		// The screen may have been left while the request ran.
		if (!isAdded())
			return;
		new AlertDialog.Builder(mParent).setTitle(getResources().getText(R.string.Error)).setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(getResources().getText(R.string.loadingErrorMessage))
			.setNegativeButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int sumthin) {
					mParent.setTimeOut();
				}
			}).show();
	}

	/**
	 * true gives the save title and false the loading title; this variant shows the dialog at
	 * once.
	 */
	private void initProgressDialog(boolean saveData) {
		progressDialog = new ProgressDialog(mParent);
		if (saveData) {
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		}
		else {
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		}
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.show();
	}
}
