/*
 * Shows one client's fluid chart entries for the current day as a scrollable table. onCreate reads
 * the client rows, client id and online flag from the launching intent and tints the background by
 * that flag. Only when online does it call GetFluidsForToday, which shows a progress dialog and
 * passes an encrypted query to an HttpThread that answers through handlerFluid. In handlerFluid,
 * message 1 carries rows under the key GetSQLData and rebuilds the table, 2 offers a retry, and
 * any other value dismisses the dialog.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class Fluids extends LockingActivity
{
	private TableLayout tableLayout;
	private Button backButton;
	private Button addButton;
	private ProgressDialog progressDialog = null;
	private int clientId = 0;
	private SharedPreferencesHelper sph;
	private String[][] szClientRows;
	/**
	 * Taken from the intent extra; it picks the background colour and decides whether today's
	 * entries are requested at all.
	 */
	private boolean bOnLine = false;
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static Fluids m_fl;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fluids);
		sph = new SharedPreferencesHelper(this);
		m_fl = this;
		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry a UserData under WindowsCEData and an Integer under clientId; if
		// either is absent, the getData call or the unboxing throws a NullPointerException.
		szClientRows = ((UserData) bundle.get("WindowsCEData")).getData();
		clientId = (Integer) bundle.get("clientId");
		bOnLine = bundle.getBoolean("bOnLine");
		View rootView = this.findViewById(R.id.fluids);
		if (bOnLine)
			rootView.setBackgroundResource(R.color.LightPinkBackground);

		else
			rootView.setBackgroundResource(R.color.LightBlueBackground);
		tableLayout = (TableLayout) findViewById(R.id.TableLayoutMessages);
		backButton = (Button) this.findViewById(R.id.BtnBack);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Both buttons and both dialog choices call the inherited setTimeOut after
				// handling the user's action.
				Fluids.this.finish();
				Fluids.this.setTimeOut();
			}
		});
		addButton = (Button) this.findViewById(R.id.BtnAdd);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setTimeOut();
				Intent in = new Intent(Fluids.this, AddFluid.class);
				// Apart from clientId, the add screen gets its extras from HomeFragment's static
				// fields, not from this screen's own intent.
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("clientId", clientId);
				in.putExtra("WindowsCEData", new UserData(HomeFragment.szFilteredClientRows));
				in.putExtra("bEV", HomeFragment.bEV);
				in.putExtra("bCP", HomeFragment.bCP);
				startActivity(in);
			}
		});
		// When offline no request is made, so the table area stays empty.
		if (bOnLine)
			GetFluidsForToday();
	}

	/**
	 * Builds and shows a new indeterminate dialog on every call and replaces the field; saveData
	 * picks the save title over the loading title, and GetFluidsForToday passes true.
	 */
	private void initProgressDialog(boolean saveData)
	{
		progressDialog = new ProgressDialog(this);
		if (saveData)
			progressDialog
				.setTitle(this.getResources().getText(R.string.progressSaveDialogTitle));
		else
			progressDialog.setTitle(this.getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);

		progressDialog.show();
	}

	/**
	 * A ScrollView that copies its scroll position onto every view in others. While a target is
	 * being scrolled, its cascadeScroll is cleared so that its own onScrollChanged does not echo
	 * the move back and recurse.
	 */
	private class LinkedScrollView extends ScrollView
	{
		public boolean cascadeScroll = true;
		public ArrayList<LinkedScrollView> others = new ArrayList<LinkedScrollView>();

		public LinkedScrollView(Context context)
		{
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt)
		{
			super.onScrollChanged(l, t, oldl, oldt);

			if (cascadeScroll == true)
			{
				for (int i = 0; i < others.size(); i++)
				{
					others.get(i).cascadeScroll = false;
					others.get(i).scrollTo(l, t);
					others.get(i).cascadeScroll = true;
				}
			}
		}
	}

	Handler handlerFluid = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// The old table is cleared before the result is checked, so a null or empty
					// result leaves the area blank.
					tableLayout.removeAllViews();
					String cMInspections = msg.getData().getString("GetSQLData");
					if (cMInspections != null)
					{
						String[][] szInfoRows = StringUtil.getReturnedRows(cMInspections);

						if (szInfoRows != null && szInfoRows.length > 0)
						{
							HorizontalScrollView hsvMainContent =
								new HorizontalScrollView(Fluids.this);
							hsvMainContent.setHorizontalFadingEdgeEnabled(false);
							hsvMainContent.setVerticalFadingEdgeEnabled(false);
							hsvMainContent.setHorizontalScrollBarEnabled(false);
							LinearLayout llMainContent = new LinearLayout(Fluids.this);
							llMainContent.setOrientation(LinearLayout.VERTICAL);
							LinkedScrollView lsvMainVertical =
								new Fluids.LinkedScrollView(Fluids.this);
							lsvMainVertical.setHorizontalFadingEdgeEnabled(false);
							lsvMainVertical.setVerticalFadingEdgeEnabled(false);
							lsvMainVertical.setVerticalScrollBarEnabled(false);
							TableLayout tlMainContent = new TableLayout(Fluids.this);

							TableRow tableRow;
							TextView tv;
							int nLen;
							// Holds the widest pixel width seen per column across all rows; the
							// header row reuses these widths so headings line up with the data.
							int[] nWidths = new int[szInfoRows[0].length + 3];
							int avechar = 11;
							int nTotal = 0;
							for (int row = 0; row < szInfoRows.length; row++)
							{
								tableRow = new TableRow(Fluids.this);
								for (int col = 0; col < szInfoRows[row].length; col++)
								{
									tv = new TextView(Fluids.this);
									int clr = Color.argb(0xff, 0xff, 0xff, 0xff);
									tv.setBackgroundColor(clr);
									tv.setPadding(10, 0, 10, 0);
									tv.setText(szInfoRows[row][col]);
									tv.setEllipsize(TextUtils.TruncateAt.END);
									tv.setTextSize(10);
									// Width is the character count, with a minimum of 20, times 11
									// px. A 5-character cell gets 20*11=220 and a 30-character
									// cell gets 330.
									nLen = szInfoRows[row][col].length();
									if (nLen < 20)
										nLen = 20;
									tv.setWidth(nLen * avechar);
									if (nWidths[col] < (nLen * avechar))
										nWidths[col] = nLen * avechar;
									// The Oral column shows blank when Fluids In (column 1) is
									// "0", Yes when its own value is "1", and No otherwise.
									if (col == 2)
									{
										if (szInfoRows[row][1].equals("0"))
											tv.setText("");
										else
											if (szInfoRows[row][col].equals("1"))
												tv.setText("Yes");
											else
												tv.setText("No");
									}
									// The Urine column follows the same rule, keyed on Fluids Out
									// in column 3.
									if (col == 4)
									{
										if (szInfoRows[row][3].equals("0"))
											tv.setText("");
										else
											if (szInfoRows[row][col].equals("1"))
												tv.setText("Yes");
											else
												tv.setText("No");
									}
									// The query returns an empty Total column, and this replaces
									// it with a running balance of in minus out down the rows.
									// Rows (200 in, 0 out) then (0 in, 150 out) show 200, then 50;
									// unparsable values count as 0.
									if (col == 5)
									{
										nTotal += Int32Parse(szInfoRows[row][1]);
										nTotal -= Int32Parse(szInfoRows[row][3]);
										tv.setText(Integer.toString(nTotal));
									}
									tableRow.addView(tv);
								}

								// A divider goes above the first row only, and another goes after
								// every row.
								if (row == 0)
								{
									View view = new View(Fluids.this);
									view.setMinimumHeight(1);
									view.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));
									tlMainContent
										.addView(view, new TableLayout.LayoutParams(
											TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
								}
								tlMainContent
									.addView(tableRow, new TableLayout.LayoutParams(
										TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
								View view = new View(Fluids.this);
								view.setMinimumHeight(1);
								view.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));
								tlMainContent.addView(view, new TableLayout.LayoutParams(
									TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
							}
							// The headings sit in their own table above the vertical scroll view,
							// so they stay put while rows scroll vertically. Both still move
							// together horizontally inside hsvMainContent.
							TableLayout tlColHeadings = new TableLayout(Fluids.this);
							TableRow trHeading = new TableRow(Fluids.this);
							for (int i = 0; i < szInfoRows[0].length; i++)
							{
								if (nWidths[i] == 0)
									continue;
								tv = new TextView(Fluids.this);
								int clr = Color.argb(0xff, 150, 150, 150);
								tv.setBackgroundColor(clr);
								tv.setTextColor(getResources().getColor(R.color.Black));
								tv.setLines(3);
								tv.setTextSize(10);
								tv.setPadding(10, 0, 10, 0);
								tv.setWidth(nWidths[i]);
								// Heading order matches the column order of the select list in
								// GetFluidsForToday; any index past 8 gets a blank heading.
								switch (i)
								{
									case 0:
										tv.setText("Date/Time");
										break;
									case 1:
										tv.setText("Fluids In");
										break;
									case 2:
										tv.setText("Oral");
										break;
									case 3:
										tv.setText("Fluids Out");
										break;
									case 4:
										tv.setText("Urine");
										break;
									case 5:
										tv.setText("Total");
										break;
									case 6:
										tv.setText("Comments");
										break;
									case 7:
										tv.setText("Date/Time Added");
										break;
									case 8:
										tv.setText("Staff");
										break;
									default:
										tv.setText("");
								}
								trHeading.addView(tv);
							}
							tlColHeadings.addView(trHeading);
							llMainContent.addView(tlColHeadings);

							lsvMainVertical.addView(tlMainContent);
							llMainContent.addView(lsvMainVertical);
							hsvMainContent.addView(llMainContent);
							tableLayout.addView(hsvMainContent);
						}
					}
					break;
				// On error the dialog is dismissed and the error logged. Retry re-runs the whole
				// fetch, and No only resets the timeout.
				case 2:
					progressDialog.dismiss();
					Log.d("Home", msg.getData().getString("error"));
					new AlertDialog.Builder(Fluids.this)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
							getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(getResources().getText(R.string.Retry),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dlg, int sumthin)
								{
									GetFluidsForToday();
									setTimeOut();
								}
							})
						.setNegativeButton(getResources().getText(R.string.No),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dlg, int sumthin)
								{
									setTimeOut();
								}
							}).show();
					break;
				// Code 3 and any unknown code only dismiss the progress dialog.
				case 3:
				default:
					progressDialog.dismiss();
			}
		}
	};

	/**
	 * Returns 0 for any text Integer.parseInt rejects, including null, empty or decimal strings,
	 * so a bad cell adds nothing to the running total.
	 */
	private int Int32Parse(String textContent)
	{
		try
		{
			return Integer.parseInt(textContent);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public void GetFluidsForToday()
	{
		SharedPreferencesHelper sph = new SharedPreferencesHelper(this);
		HttpThread thread = new HttpThread(handlerFluid, this, true, true);
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		initProgressDialog(true);
		java.sql.Date nd =
			new Date(System.currentTimeMillis());
		// The time part of the pattern is literal text, so the string is always midnight of the
		// current local day. The where clause then keeps entries strictly after that moment.
		SimpleDateFormat SDF = new java.text.SimpleDateFormat("yyyy-MM-dd 00:00:00");
		String todayDate = SDF.format(nd);
		try
		{
			parameters.put("TID", 60120);
				// The query text is encrypted with ASE before sending, and its column order fixes
				// the indexes the handler relies on (1 in, 2 oral, 3 out, 4 urine, 5 total).
				parameters.put("szSQL",
					ASE.encrypt("select " +
							"FluidChartDate, FluidChartVolumeIn, " +
							"FluidChartOral, FluidChartVolumeOut, FluidChartUrine, '' as Total, " +
							"FluidChartComments, FluidChartDateAdded, FluidChartUser " +
							"from " +
							"template_60120 " +
							"where " +
							"FluidChartDate>'"+todayDate+"' " +
							"and FluidChartRefId=" + clientId));
				parameters.put("nProject", sph.getValue("productID"));
		}
		catch (Exception e)
		{
			parameters.put("TID", 0);
			parameters.put("szSQL", "");
			parameters.put("nProject", 0);
			Log.d("encrypt", e.getMessage());
		}
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

		// The result comes back under the method name GetSQLData, which is the key handlerFluid
		// reads in case 1.
		WebServiceObject cMFullDataWebServiceObject =
			new WebServiceObject(
				StringUtil.getUrl(this),
				"GetSQLData",
					getResources().getText(R.string.NAME_SPACE).toString(),
					parameters);
		webServiceObjects.add(cMFullDataWebServiceObject);
		thread.doStart(webServiceObjects);
	}
}
