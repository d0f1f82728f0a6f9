package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Lists the rota calls of the window chosen in RotaDates (AndroidRotaFromToClient). Each call's
 * Reassign button opens RearrangeCall for it; Add Call opens AddContract for the window.
 */
public class RotaSpreadsheet extends LockingActivity {

	private static final int LOADING_DATE = 1;
	private static final int LOADING_ERROR = 2;

	private ProgressDialog progressDialog = null;
	private TableLayout tableLayout;

	//window, "dd/MM/yyyy,HH:mm", and its days, "yyyy-MM-dd"
	private String displayDate;
	private String displayToDate;
	private String date;
	private String toDate;

	private String szStaffRows[][];
	private String userName;
	private boolean bOnLine = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rotaspreadsheet);

		Bundle bundle = this.getIntent().getExtras();
		szStaffRows = ((UserData)bundle.get("WindowsCEStaffData")).getData();
		bOnLine = bundle.getBoolean("bOnLine");
		userName = bundle.getString("userName");
		displayDate = bundle.getString("displayDate");
		displayToDate = bundle.getString("displayToDate");

		View rootView = this.findViewById(R.id.rota);
		if(bOnLine){
			rootView.setBackgroundResource(R.color.LightPinkBackground);
		}else{
			rootView.setBackgroundResource(R.color.LightBlueBackground);
		}

		tableLayout = (TableLayout)findViewById(R.id.TableLayoutRota);

		SimpleDateFormat formate = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
		SimpleDateFormat formateParam = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = formateParam.format(formate.parse(displayDate));
			toDate = formateParam.format(formate.parse(displayToDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		final Button btnBack = (Button)this.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTimeOut();
				RotaSpreadsheet.this.finish();
			}
		});

		final Button btnAdd = (Button)this.findViewById(R.id.BtnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTimeOut();
				// AddContract preselects the staff row whose column 1 is StaffID: here the row of
				// the logged-in user (column 8 is the login name), else none (its first row).
				String staffID = null;
				for(int i=0; i < szStaffRows.length; i++){
					if(szStaffRows[i][8].equals(userName))
						staffID = szStaffRows[i][1];
				}
				Intent in = new Intent(RotaSpreadsheet.this, AddContract.class);
				in.putExtra("displayDate", displayDate);
				in.putExtra("displayToDate", displayToDate);
				in.putExtra("WindowsCEStaffData", new UserData(szStaffRows));
				in.putExtra("StaffID", staffID);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("userName", userName);
				startActivity(in);
			}
		});

		getRateData();
	}

	/**
	 * Back from RearrangeCall or AddContract: the list is loaded again to show what they changed.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		tableLayout.removeAllViews();
		getRateData();
	}

	private void getRateData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.show();

		final HttpThread thread = new HttpThread(handler, this, bOnLine);

		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		// No client or employee is chosen here: "-1" asks for all of them.
		parameters.put("nClientID", "-1");
		parameters.put("nID", "-1");
		try {
			parameters.put("from", ASE.encrypt(date));
			parameters.put("to", ASE.encrypt(toDate));
		} catch (Exception e) {
			e.printStackTrace();
		}

		final WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(this), "AndroidRotaFromToClient", getResources().getText(R.string.NAME_SPACE).toString(), parameters);

		// callWebServiceEx is synchronous, so it runs off the UI thread. "Error" is passed on as a
		// normal result.
		new Thread() {
			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				try {
					bundle.putString(userWebServiceObject.getStrippedMethod(), thread.callWebServiceEx(userWebServiceObject));
					message.what = LOADING_DATE;
				} catch (GarriLinException e) {
					bundle.putString("error", e.getMessage());
					message.what = LOADING_ERROR;
				}
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			progressDialog.dismiss();
			switch(message.what){
			case LOADING_DATE:
				String AndroidRotaFromToClient = message.getData().getString("AndroidRotaFromToClient");
				Log.i("NFCCareLogger", "AndroidRotaFromToClient:" + AndroidRotaFromToClient);
				if(AndroidRotaFromToClient == null || AndroidRotaFromToClient.trim().equals("")){
					//nothing to show
				}else{
					String szInfoRows[][] = StringUtil.getReturnedRows(AndroidRotaFromToClient);

					SimpleDateFormat df1 = new SimpleDateFormat("dd/MM/yyyy");
					Date startDate = new Date();
					Date endDate = new Date();
					try {
						startDate = df1.parse(displayDate);
						endDate = df1.parse(displayToDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					for(int nRecordNumber=0; nRecordNumber < szInfoRows.length; nRecordNumber++){
						// Column 1 is the call's day: only days of the window are shown, both ends
						// inclusive.
						Date recodDate = new Date();
						try {
							recodDate = df1.parse(szInfoRows[nRecordNumber][1]);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if(recodDate.getTime() >= startDate.getTime() && recodDate.getTime() <= endDate.getTime()){
							addRow(szInfoRows[nRecordNumber]);
						}
					}
				}
				break;
			case LOADING_ERROR:
				Log.d("Home", message.getData().getString("error"));
				new AlertDialog.Builder(RotaSpreadsheet.this)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							getRateData();
							setTimeOut();
						}
					})
				.setNegativeButton(getResources().getText(R.string.No),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							setTimeOut();
						}
					}).show();
				break;
			}
		}
	};

	/**
	 * Shows every column of one call, then its Reassign button. Column 0 is the rota ID and 1 the
	 * day ("dd/MM/yyyy"), as RotaDates' own listing reads them; 2 and 3 are taken as the start and
	 * end times ("HH:mm") and 4 as the staff ID (column 1 of a staff row), which no other code shows.
	 */
	private void addRow(final String[] row) {
		TableRow tableRow = new TableRow(this);
		for(int nFieldNumber=0; nFieldNumber < row.length; nFieldNumber++){
			TextView textField = new TextView(this);
			textField.setTextColor(getResources().getColor(R.color.TextViewColor));
			textField.setText(row[nFieldNumber]);
			textField.setEllipsize(TextUtils.TruncateAt.END);
			tableRow.addView(textField);

			TextView textField_t = new TextView(this);
			textField_t.setWidth(1);
			textField_t.setMaxWidth(1);
			textField_t.setMinimumWidth(1);
			textField_t.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));
			tableRow.addView(textField_t);
		}

		Button reassignButton = new Button(this);
		reassignButton.setText(R.string.ReassignButtonText);
		reassignButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTimeOut();
				Intent in = new Intent(RotaSpreadsheet.this, RearrangeCall.class);
				in.putExtra("RotaID", row[0]);
				in.putExtra("StaffID", row[4]);
				in.putExtra("displayDate", row[1] + "," + row[2]);
				in.putExtra("displayToDate", row[1] + "," + row[3]);
				in.putExtra("bOnLine", bOnLine);
				in.putExtra("userName", userName);
				in.putExtra("WindowsCEStaffData", new UserData(szStaffRows));
				startActivity(in);
			}
		});
		tableRow.addView(reassignButton);

		tableLayout.addView(tableRow);
	}
}
