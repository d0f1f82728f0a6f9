/*
 * Shows a table of areas fetched from a web service and lets the user tick the ones that apply,
 * storing the ticked names in shared preferences. onCreateView picks the background from the
 * online flag, loads the user index if unset, and calls GetAreas. GetAreas shows a progress dialog
 * and starts an HttpThread that reports back through handlerData. On a result message the handler
 * copies each returned row's first column into HomeFragment.szAreaRows and calls initArea, which
 * builds one row per area; on an error message it offers Wi-Fi settings or a retry. Selections are
 * one string of names, each followed by ":::", shared with HomeFragment through its static areas
 * field and its preferences helper.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class AreaFragment extends Fragment {

	/**
	 * Built by initProgressDialog, which GetAreas calls before any handler message can arrive, so
	 * the handler's dismiss calls find it set.
	 */
	private ProgressDialog progressDialog = null;
	private Button btnexit;
	Area mParent;
	TableLayout tableLayoutArea;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Throws ClassCastException if the host activity is not an Area; every dialog and view
		// below is built on this context.
		mParent = (Area) super.getActivity();

		View dataView = inflater.inflate(R.layout.area, container, false);

		View rootView = dataView.findViewById(R.id.area);
		// Pink background when online, blue otherwise; the same flag is passed to HttpThread in
		// GetAreas.
		if (HomeFragment.bOnLine) {
			rootView.setBackgroundResource(R.drawable.holdinghandpink);
		} else {
			rootView.setBackgroundResource(R.drawable.holdinghandblue);
		}

		// -1 marks the user index as not yet loaded, so it is read from the stored USER_ID
		// preference only in that case.
		if (HomeFragment.userIndex == -1) {
			HomeFragment.userIndex = HomeFragment.sph
					.getInt(SharedPreferencesHelper.USER_ID);
		}

		tableLayoutArea = (TableLayout) dataView
				.findViewById(R.id.TableLayoutArea);
		// Lets columns shrink so a long area name does not push the checkbox column off screen.
		tableLayoutArea.setShrinkAllColumns(true);

		btnexit = (Button) dataView.findViewById(R.id.BtnCancel);

		// Starts the asynchronous fetch; the table is filled later by handlerData, not before this
		// method returns.
		GetAreas();

		btnexit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mParent.finish();
			}
		});

		return dataView;
	}

	// Web service calls
	private final Handler handlerData = new Handler() {
		// what 1 carries the result under key GetAreas, 2 carries an error text under key error,
		// and any other value only closes the progress dialog.
		public void handleMessage(Message m) {
			switch (m.what) {
			case 1:
				String szAreas = m.getData().getString("GetAreas");

				// A null payload or null parsed rows leave the previous HomeFragment.szAreaRows in
				// place, yet initArea still rebuilds the table from it.
				if (szAreas != null) {
					String[][] szAreaRows = StringUtil
							.getReturnedRows(szAreas);

					if (szAreaRows != null) {
						// Replaced rather than appended to, so a retry never duplicates names;
						// only column 0 of each row is kept, e.g. rows
						// {{"Lounge",..},{"Kitchen",..}} give ["Lounge","Kitchen"].
						HomeFragment.szAreaRows = new ArrayList<String>();
						for (int i = 0; i < szAreaRows.length; i++) {
							HomeFragment.szAreaRows.add(szAreaRows[i][0]);
						}
					}
				}

				initArea();
				break;
			case 2:
				progressDialog.dismiss();
				Log.d("Home", m.getData().getString("error"));
				// Three choices: open Wi-Fi settings, call GetAreas again, or close the dialog and
				// do nothing.
				new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getResources().getText(
										R.string.loadingErrorMessage))
						.setPositiveButton(
								getResources().getText(R.string.SetWifi),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dlg,
											int sumthin) {
										Intent in = new Intent(
												Settings.ACTION_WIFI_SETTINGS);
										mParent.startActivity(in);
									}
								})
						.setNeutralButton(
								getResources().getText(R.string.Retry),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dlg,
											int sumthin) {
										// Retry re-runs the whole fetch, including re-reading the
										// stored areas and product id.
										GetAreas();
									}
								})
						.setNegativeButton(
								getResources().getText(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dlg,
											int sumthin) {
									}
								}).show();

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

	// get data from server
	private void GetAreas() {
		// true selects the "Authenticating" title.
		initProgressDialog(true);
		HttpThread thread = new HttpThread(this.handlerData, mParent,
				HomeFragment.bOnLine);
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		// Reloads the saved selection and product id into the shared static fields on every fetch,
		// so initArea compares against the latest stored userareas value.
		SharedPreferencesHelper sph = new SharedPreferencesHelper(mParent
				.getApplicationContext());
		HomeFragment.areas = sph.getValue("userareas");
		LocateFragment.m_szProject = sph.getValue("productID");

		String nameSpace = getResources().getText(R.string.NAME_SPACE)
				.toString();

		// One request: method GetAreas in the app's namespace with null parameters, sent to the
		// URL StringUtil derives from the context.
		WebServiceObject areasWebServiceObject = new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()), "GetAreas",
				nameSpace, null);
		webServiceObjects.add(areasWebServiceObject);
		// Returns at once; the outcome arrives as a Message on handlerData.
		thread.doStart(webServiceObjects);
	}

	// Show progress dialog
	private void initProgressDialog(boolean load) {
		// Create the progress dialog
		if (progressDialog == null || !progressDialog.isShowing()) {
			// A new dialog is built only when none is showing, so a retry while one is visible
			// does not open a second one.
			progressDialog = new ProgressDialog(mParent);
			if (load) {
				progressDialog.setTitle("Authenticating");
			} else {
				progressDialog.setTitle(getResources().getText(
						R.string.progressDialogTitleDownload));
			}
			progressDialog
					.setMessage(getResources().getText(
							R.string.progressDialogMessage));
			progressDialog.setIndeterminate(true);
			progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
			progressDialog.show();
		}
	}

	// init gui
	private void initArea() {
		// Clears any earlier build so a retry or repeated result starts from an empty table.
		tableLayoutArea.removeAllViews();
		TableRow tableRowHeader = new TableRow(mParent);
		tableRowHeader.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));

		TextView tv1Header = new TextView(mParent);
		tv1Header.setTextColor(getResources().getColor(R.color.White));
		tv1Header.setText("Area");
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		// The name header spans 4 columns and the checkbox header 1, matching the spans given to
		// each data row's cells.
		params.span = 4;
		tv1Header.setLayoutParams(params);
		tableRowHeader.addView(tv1Header);

		TextView tv2Header = new TextView(mParent);
		tv2Header.setTextColor(getResources().getColor(R.color.White));
		tv2Header.setText("Selected");
		TableRow.LayoutParams params1 = new TableRow.LayoutParams();
		params1.span = 1;
		tv2Header.setLayoutParams(params1);
		tableRowHeader.addView(tv2Header);

		tableLayoutArea.addView(tableRowHeader, new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));

		if (HomeFragment.szAreaRows != null) {
			// Collects the names found ticked while building. Example: saved ":::A:::C:::" with
			// fetched rows A and B ends as ":::A:::", dropping C because it is no longer offered.
			String szIds = ":::";
			for (int i = 0; i < HomeFragment.szAreaRows.size(); i++) {
				TableRow tableRow = new TableRow(mParent);
				TextView tv = new TextView(mParent);
				tv.setTextColor(Color.BLACK);
				tv.setText(HomeFragment.szAreaRows.get(i));
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setMaxWidth(100);
				params1 = new TableRow.LayoutParams();
				params1.span = 4;
				params1.height = TableRow.LayoutParams.WRAP_CONTENT;
				tv.setLayoutParams(params1);
				tableRow.addView(tv);
				CheckBox cb = new CheckBox(mParent);
				// Searches for the name with delimiters on both sides, so "Hall" does not match
				// inside ":::Hallway:::".
				if (HomeFragment.areas != null) {
					if (HomeFragment.areas.indexOf(":::"
							+ HomeFragment.szAreaRows.get(i) + ":::") != -1) {
						cb.setChecked(true);
						szIds += HomeFragment.szAreaRows.get(i) + ":::";
					}
				} else {
					cb.setChecked(false);
				}
				// Each click rebuilds the whole selection from the table rather than toggling one
				// name, so the stored string matches every checkbox on screen.
				cb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View vw) {
						String szIds = ":::";
						for (int k = 0; k < tableLayoutArea.getChildCount(); k++) {
							// Exact class checks skip the plain divider Views; the header row has
							// TextViews but no CheckBox, so it adds no name.
							Class cl = tableLayoutArea.getChildAt(k).getClass();
							if (cl == TableRow.class) {
								TableRow tr = (TableRow) tableLayoutArea
										.getChildAt(k);
								for (int m = 0; m < tr.getChildCount(); m++) {
									Class cl1 = tr.getChildAt(m).getClass();
									// CheckBox is a TextView subclass, so the exact match keeps
									// the checkbox's own text from being read as a name.
									if (cl1 == TextView.class) {
										String szName = ((TextView) tr
												.getChildAt(m)).getText()
												.toString();
										for (int n = 0; n < tr.getChildCount(); n++) {
											Class cl2 = tr.getChildAt(n)
													.getClass();
											if (cl2 == CheckBox.class) {
												if (((CheckBox) tr
														.getChildAt(n))
														.isChecked()) {
													szIds += szName + ":::";
												}
											}
										}
									}
								}
							}
						}
						// Saved at once and mirrored into HomeFragment.areas, so other screens see
						// the change without rereading preferences.
						HomeFragment.sph.putValue("userareas", szIds);
						HomeFragment.sph.commit();
						HomeFragment.areas = szIds;
					}
				});
				tableRow.addView(cb);

				// A divider above the first data row plus one after every row puts a rule between
				// all rows.
				if (i == 0) {
					View view = new View(mParent);

					view.setMinimumHeight(1);
					view.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));

					tableLayoutArea.addView(view,
							new TableLayout.LayoutParams(
									TableLayout.LayoutParams.FILL_PARENT,
									TableLayout.LayoutParams.WRAP_CONTENT));
				}
				tableLayoutArea.addView(tableRow,
						new TableLayout.LayoutParams(
								TableLayout.LayoutParams.FILL_PARENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
				View view = new View(mParent);

				view.setMinimumHeight(1);
				view.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));

				tableLayoutArea.addView(view, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));
			}
			// Writes back the pruned selection, so every load drops stored names that the fetched
			// list no longer contains.
			HomeFragment.areas = szIds;
			HomeFragment.sph.putValue("userareas", szIds);
			HomeFragment.sph.commit();
		}
	}

	/**
	 * Method called in case of a screen rotation.
	 * 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Defers to the base class only; the table is not rebuilt here.
		super.onConfigurationChanged(newConfig);

	}
}
