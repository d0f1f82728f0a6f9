/*
 * Builds one tab of an assessment form as a table, using the card definition and the client's
 * earlier answers passed in the parent activity's intent. Each answer is kept in the
 * AssessmentObject map shared through AssessmentTabs. Each row pairs a checkbox with a risk
 * factor, then a fixed coloured score, a button that opens a list of coloured score choices, or no
 * score at all, plus an optional comment box. Edits update the shared map, and most also reset the
 * parent's timeout. Prev and Next move the tab index shared with AssessmentTabsFragment. Save
 * gathers every entry marked for saving, sends it encrypted to the AndroidRASave service on an
 * HttpThread, writes a local copy, and receives the reply through handlerSave.
 */
package uk.co.garrilin.nfccarelogger.assessments;

import static uk.co.garrilin.nfccarelogger.assessments.AssessmentTabs.saveAssessmentObjectMap;
import static uk.co.garrilin.nfccarelogger.assessments.AssessmentTabs.szRiskItemsClient;
import static uk.co.garrilin.nfccarelogger.assessments.AssessmentTabsFragment.nCurrentTab;
import static uk.co.garrilin.nfccarelogger.assessments.AssessmentTabsFragment.tabHost;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.AssessmentObject;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.UserDataArray;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.DateUtil;
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Fragment hosted only by AssessmentsTable: onCreateView casts the activity to that type and reads
 * all of its inputs from that activity's intent extras.
 */
public class AssessmentsTableFragment extends Fragment {
	// Constant
	private static final String TAG = AssessmentsTable.class.getSimpleName();
	/**
	 * Message code that handler uses to cancel the long-press popup three seconds after it is
	 * shown.
	 */
	private static final int REMOVE_DIALOG = 1;

	// member variable
	AssessmentsTable mParent;
	View dataView = null;

	// page showing datas
	private boolean bOnLine = false;
	/**
	 * Chooses the title text, the tab-index preference key, and whether the Assessments button is
	 * added.
	 */
	private boolean isRisk = true;
	private String clientUser = "";
	private String title = "";
	private int nID = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Rows passed unchanged to RiskAssessmentIntroduce; an empty or null array disables the
	 * Assessments button.
	 */
	private String szRA[][];
	private String szRALabels[][];
	private String cardName = "";
	private int clientIndex = 0;

	private String[] items;
	/**
	 * Cells of items[1] split on ",,"; a cell's index is also the id of its row's checkbox.
	 */
	private String[] tableCells;
	private TableLayout tableLayout;
	/**
	 * "0" drops the Score and Comments columns, "1" shows both, and any other value, such as "",
	 * shows Score without Comments.
	 */
	private String require;
	private String id;

	/**
	 * Maps each row to the index of its matching answer in szRiskItemsClient, or -1 when there is
	 * none; this is used to prefill the comment box.
	 */
	private Map<TableRow, Integer> tableRowIndexMap = new HashMap<TableRow, Integer>();
	/**
	 * Each map from a widget to a string holds the key of that row's entry in
	 * saveAssessmentObjectMap, so listeners can find the object to update.
	 */
	private Map<CheckBox, String> checkBoxAssessmentObject = new HashMap<CheckBox, String>();
	private Map<Spinner, String> spinnerAssessmentObject = new HashMap<Spinner, String>();
	private Map<EditText, String> editTextAssessmentObject = new HashMap<EditText, String>();

	public static String ID;

	/**
	 * A value below 2 hides the Save button on the comments page.
	 */
	int bRA = 2;
	/**
	 * Set only on the comments page, which has no items; saveAssessmentsData sends its text as
	 * Comment when it is non-null.
	 */
	EditText ett = null;
	public static AssessmentObject saveDamentiaCareMapping = new AssessmentObject(
			"");

	/**
	 * Reads the intent extras, then builds one row for each cell in items[1]. Text before a cell's
	 * first comma is the risk factor and the rest is the score spec. A row starts checked when an
	 * answer row of szRiskItemsClient (from row 1, columns id, question, score, comment) has the
	 * same id and question. With fewer than four items it returns the bare layout without any
	 * buttons; with no items it shows one general comment box and Save instead of Next.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = (AssessmentsTable) super.getActivity();

		dataView = inflater.inflate(uk.co.garrilin.nfccarelogger.R.layout.assessmentstable, container,
				false);

		DisplayMetrics metric = new DisplayMetrics();
		mParent.getWindowManager().getDefaultDisplay().getMetrics(metric);
		ett = null;
		// A fragment's view can be rebuilt on the same instance, so the per-widget maps are
		// emptied before new widgets go in; the shared answer map is kept, which lets answers
		// survive tab switches.
		tableRowIndexMap.clear();
		checkBoxAssessmentObject.clear();
		spinnerAssessmentObject.clear();
		editTextAssessmentObject.clear();

		Bundle bundle = mParent.getIntent().getExtras();

		items = ((UserDataArray) bundle.get("AndroidRAItems")).getData();
		 Log.i("tongxia", "items:" + items);
		bOnLine = bundle.getBoolean("bOnLine");
		isRisk = bundle.getBoolean("isRisk");
		clientUser = (String) bundle.get("clientUser");
		nID = bundle.getInt("nID");
		szRA = ((UserData) bundle.get("szRA")).getData();
		szRALabels = ((UserData) bundle.get("szRALabels")).getData();
		bRA = bundle.getInt("bRA");

		title = this
				.getResources()
				.getText(
						uk.co.garrilin.nfccarelogger.R.string.RiskAssessments_title).toString();
		if (!isRisk) {
			title = this
					.getResources()
					.getText(
							uk.co.garrilin.nfccarelogger.R.string.HealthAssessments_title)
					.toString();
		}
		cardName = (String) bundle.get("title");
		// Produces "<assessment title>(<clientUser>)-<card title>"; clientUser is read from the
		// bundle a second time here.
		title += "(" + (String) bundle.get("clientUser") + ")" + "-" + cardName;
		mParent.setTitle(title);

		View rootView = dataView
				.findViewById(uk.co.garrilin.nfccarelogger.R.id.riskassessmentstable);

		if (bOnLine) {
			rootView.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.drawable.graphpink);
		} else {
			rootView.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.drawable.graphblue);
		}

		// Turns single-choice mode off, so checking a box clears other rows only if other code
		// turns it back on.
		AssessmentsModeJudger.getInstance().setIsSingle(false);
		tableLayout = (TableLayout) dataView
				.findViewById(uk.co.garrilin.nfccarelogger.R.id.TableLayoutRisk);
		tableLayout.setShrinkAllColumns(true);
		if (items != null) {
			if (items.length < 4) {
				return dataView;
			}
			// items[1] holds the cells, items[2] the require flag and items[3] the card id;
			// items[0] is not read here.
			tableCells = items[1].split(",,");
			require = items[2];
			id = items[3];
			Log.i("parse", "require:" + require);
			TableRow tableRowHeader = new TableRow(mParent);
			tableRowHeader.setBackgroundColor(uk.co.garrilin.nfccarelogger.R.color.TableHeaderColor);
			TextView tv1Header = new TextView(mParent);
			tv1Header.setTextColor(uk.co.garrilin.nfccarelogger.R.color.White);
			tv1Header.setText("Checked");
			if (require.equals("0")) {
				LayoutParams params = new LayoutParams();
				params.span = 2;
				tv1Header.setLayoutParams(params);
			}
			tableRowHeader.addView(tv1Header, new TableRow.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1.0f));

			TextView tv2Header = new TextView(mParent);
			tv2Header.setTextColor(uk.co.garrilin.nfccarelogger.R.color.White);
			tv2Header.setText("Risk Factor");
			if (require.equals("") || require.equals("0")) {
				LayoutParams params = new LayoutParams();
				params.span = 2;
				tv2Header.setLayoutParams(params);
			}
			tableRowHeader.addView(tv2Header, new TableRow.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1.0f));

			if (!require.equals("0")) {
				TextView tv3Header = new TextView(mParent);
				tv3Header.setTextColor(uk.co.garrilin.nfccarelogger.R.color.White);
				tv3Header.setText("Score");
				tableRowHeader.addView(tv3Header, new TableRow.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 1.0f));
			}

			if (require.equals("1")) {
				TextView tv4Header = new TextView(mParent);
				tv4Header.setTextColor(uk.co.garrilin.nfccarelogger.R.color.White);
				tv4Header.setText("Comments");
				tableRowHeader.addView(tv4Header, new TableRow.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 1.0f));
			}
			tableLayout.addView(tableRowHeader, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			for (int i = 0; i < tableCells.length; i++) {
				clientIndex = -1;
				// The first cell with no comma ends the loop, so neither it nor any later cell
				// gets a row.
				if (tableCells[i].indexOf(",") == -1) {
					break;
				}
				String riskFactor = tableCells[i].split(",")[0];
				// The key joins id and factor with no separator; id "12" and factor "Falls" give
				// "12Falls". An entry is created only once, so a rebuilt tab reuses the earlier
				// answer object.
				final String identifyRow = id + riskFactor;
				Log.i("tongxia", "id:" + id);
				Log.i("parse", "riskFactor:" + riskFactor);
				Log.i("tongxia", "identifyRow:" + identifyRow);
				if (!saveAssessmentObjectMap.containsKey(identifyRow)) {
					AssessmentObject assessmentObject = new AssessmentObject(id, riskFactor);
					saveAssessmentObjectMap.put(identifyRow, assessmentObject);
				}

				final TableRow tableRow = new TableRow(mParent);

				final CheckBox cb = new CheckBox(mParent);
				// Single-choice clearing finds the other rows' boxes through these index-based
				// ids.
				cb.setId(i);

				checkBoxAssessmentObject.put(cb, identifyRow);

				if (require.equals("0")) {
					LayoutParams params = new LayoutParams();
					params.span = 2;
					cb.setLayoutParams(params);
				}

				// Row 0 of szRiskItemsClient is a header record, so the search starts at 1. The
				// box is checked before its listener is attached, so onCheckedChanged does not
				// fire for this prefill.
				for (int j = 1; j < szRiskItemsClient.length; j++) {
					if (szRiskItemsClient[j][0].equals(id)
							&& szRiskItemsClient[j][1].equals(riskFactor)) {
						clientIndex = j;
						cb.setChecked(true);
						AssessmentObject assessmentObject = saveAssessmentObjectMap.get(checkBoxAssessmentObject.get(cb));
						assessmentObject.setNeedSave(true);
						break;
					}
				}

				tableRowIndexMap.put(tableRow, clientIndex);
				// Unchecking sets needSave to false, so that row is left out of the next save even
				// though its object stays in the map.
				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mParent.setTimeOut();
						AssessmentObject assessmentObject = saveAssessmentObjectMap
								.get(checkBoxAssessmentObject.get(cb));
						assessmentObject.setNeedSave(isChecked);

						// In single mode, checking one box unchecks every other row, and each
						// uncheck runs that row's listener, which clears its needSave.
						if(AssessmentsModeJudger.getInstance().isSingle() && isChecked){
							for(int i = 0; i < tableCells.length; i++){
								CheckBox c = (CheckBox)dataView.findViewById(i);
								if(buttonView.getId() != i){
									c.setChecked(false);
								}
							}
						}


					}
				});


				tableRow.addView(cb, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
				final TextView tv = new TextView(mParent);
				tv.setTextColor(Color.BLACK);
				tv.setText(riskFactor);
				tv.setEllipsize(TruncateAt.END);
				tv.setMaxWidth(100);
				if (require.equals("") || require.equals("0")) {
					LayoutParams params = new LayoutParams();
					params.span = 2;
					params.height = LayoutParams.WRAP_CONTENT;
					tv.setLayoutParams(params);
				}
				tableRow.addView(tv, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
				String str1 = new String();
				String str2 = new String();
				int nColour = uk.co.garrilin.nfccarelogger.R.color.Black;
				// A cell with nothing after its first comma splits to a single piece and gets no
				// score cell.
				if (tableCells[i].split(",").length > 1) {
					// The substring keeps the leading comma. "Falls,Score=High Red" gives
					// ",Score=High Red"; a cell without "=" such as "Falls,High Red" keeps ",High
					// Red".
					String score = tableCells[i].substring(tableCells[i]
							.indexOf(","));
					if (score.indexOf("=") > -1) {
						String[] scroeSplitString = score.split("=");
						if (scroeSplitString.length < 2) {
							score = "";
						} else {
							// Only the text between the first and second "=" is kept; ",Score=High
							// Red" becomes "High Red", and ",Score=" becomes "".
							score = score.split("=")[1];
						}
					}
					AssessmentObject assessmentObject = saveAssessmentObjectMap
							.get(identifyRow);
					// The raw score, colour word included, is stored at once; for choice lists it
					// is replaced only when an answer is matched or picked.
					assessmentObject.setScore(score);
					// Semicolons mark a list of choices. "Low Green;High Red" gives the labels
					// "Low" and "High", coloured green and red.
					if (score.indexOf(";") > -1) // spinner
					{
						final String[] sinnerList = score.split(";");
						// The raw copy is kept because sinnerList entries are stripped of their
						// colour word in place below, while the saved score uses the raw text.
						String[] sinnerRaw = score.split(";");
						final int sinnerColour[] = new int[sinnerList.length];

						final Button spinnerBtn = new Button(mParent);
						spinnerBtn.setText("Select Score");
						spinnerBtn.setWidth(100);
						spinnerBtn.setSingleLine();
						spinnerBtn.setEllipsize(TruncateAt.END);
						// The tag starts as the risk factor text, which is how the long-press
						// check tells that no choice has been made yet.
						spinnerBtn.setTag(riskFactor);
						for (int k = 0; k < sinnerList.length; k++) {
							int nPos = sinnerList[k].lastIndexOf(" ");
							sinnerColour[k] = uk.co.garrilin.nfccarelogger.R.color.Black;
							// Choices with no space are left untouched and stay black. "Black"
							// is stripped from the label but adds no colour beyond the default.
							if (nPos != -1) {
								String colour1 = sinnerList[k].substring(
										nPos + 1, sinnerList[k].length());
								if (colour1.equals("Green")
										|| colour1.equals("Red")
										|| colour1.equals("Orange")
										|| colour1.equals("Black")) {
									sinnerList[k] = sinnerList[k].substring(0,
											nPos);
								}
								if (colour1.equals("Green")) {
									sinnerColour[k] = uk.co.garrilin.nfccarelogger.R.color.Green;
								}
								if (colour1.equals("Red")) {
									sinnerColour[k] = uk.co.garrilin.nfccarelogger.R.color.Red;
								}
								if (colour1.equals("Orange")) {
									sinnerColour[k] = uk.co.garrilin.nfccarelogger.R.color.Orange;

								}

							}
							// Drops the last word of the stored score before matching; a stored
							// "High Red" becomes "High", which the label "High" contains. The
							// checkbox listener is already attached, so this setChecked fires it
							// if the box was still unchecked.
							for (int j = 1; j < szRiskItemsClient.length; j++) {
								int nPosd = szRiskItemsClient[j][2]
										.lastIndexOf(" ");
								String szDesc = szRiskItemsClient[j][2];
								if (nPosd != -1) {
									szDesc = szRiskItemsClient[j][2].substring(
											0, nPosd);
								}
								if (szRiskItemsClient[j][0].equals(id)
										&& sinnerList[k].contains(szDesc)
										&& szRiskItemsClient[j][1]
												.equals(riskFactor)) {
									cb.setChecked(true);
									tv.setTextColor(getResources().getColor(
											sinnerColour[k]));
									spinnerBtn.setTextColor(getResources()
											.getColor(sinnerColour[k]));

									spinnerBtn.setText(sinnerList[k]);
									spinnerBtn.setTag(sinnerList[k]);
									assessmentObject = saveAssessmentObjectMap
											.get(checkBoxAssessmentObject
													.get(cb));
									assessmentObject
											.setQestion(szRiskItemsClient[j][1]);
									assessmentObject
											.setScore(szRiskItemsClient[j][2]);
									assessmentObject.setNeedSave(true);
									// The break leaves only the search over answers; a later
									// choice that also matches overwrites the button's text,
									// colour and the stored score.
									break;
								}
							}

						}
						spinnerBtn
								.setOnLongClickListener(new OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										// The tag differs from the factor text only after a choice
										// has set it. The popup then shows the full label, which
										// the button's 100-pixel width may have cut short.
										if (!v.getTag().equals(tv.getText().toString())) {
											Builder builder = new Builder(mParent);
											builder.setMessage(v.getTag().toString());
											dialog = builder.create();
											dialog.show();
											Message msg = new Message();
											msg.what = REMOVE_DIALOG;
											// Removing pending messages first stops an earlier
											// timer from cancelling this newer popup early; the
											// dialog field holds only the latest popup.
											handler.removeMessages(REMOVE_DIALOG);
											handler.sendMessageDelayed(msg, 3000);
										}
										// Returning false reports the long press as unhandled.
										return false;
									}

								});
						spinnerBtn.setOnClickListener(new OnClickListener() {
							// The selection lives in the listener and is not reset when the dialog
							// opens. The list shows nothing checked, but pressing OK without
							// tapping reuses the previous pick.
							private int selection = -1;

							@Override
							public void onClick(final View v) {
								AlertDialog.Builder alt_bld = new AlertDialog.Builder(mParent);
								alt_bld.setIcon(android.R.drawable.ic_dialog_info);
								alt_bld.setTitle(uk.co.garrilin.nfccarelogger.R.string.Selection);
								alt_bld.setSingleChoiceItems(sinnerList, -1, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										selection = item;
									}

								});
								alt_bld.setPositiveButton(uk.co.garrilin.nfccarelogger.R.string.OK,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// OK with nothing ever picked changes nothing, and
												// so does Cancel.
												if (selection > -1) {
													String saveBehaviour = sinnerList[selection];
													cb.setChecked(true);
													int nColour = sinnerColour[selection];
													spinnerBtn.setTextColor(getResources().getColor(nColour));
													spinnerBtn.setText(saveBehaviour);
													spinnerBtn.setTag(saveBehaviour);
													AssessmentObject assessmentObject = saveAssessmentObjectMap
															.get(checkBoxAssessmentObject.get(cb));
													assessmentObject.setQestion(riskFactor);
													// The stored question becomes the risk factor and
													// the score becomes the raw choice such as "High
													// Red", while the button shows the stripped "High".
													assessmentObject.setScore(sinnerRaw[selection]);
													assessmentObject.setNeedSave(true);
												}
											}
										});

								alt_bld.setNegativeButton(uk.co.garrilin.nfccarelogger.R.string.Cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

											}
										});

								AlertDialog alert = alt_bld.create();
								alert.show();
							}

						});
						tableRow.addView(spinnerBtn, new TableRow.LayoutParams(
								0, LayoutParams.WRAP_CONTENT, 1.0f));
					} else {
						// Only a final Green, Red, Orange or Black word is treated as a colour and
						// removed. ",High Red" shows ",High" in red, and any other last word stays
						// in the text, coloured black.
						int nPos = score.lastIndexOf(" ");
						if (nPos != -1) {
							String colour = score.substring(nPos + 1,
									score.length());
							if (colour.equals("Green")
									|| colour.equals("Red")
									|| colour.equals("Orange")
									|| colour.equals("Black")) {
								score = score.substring(0, nPos);
							}

							if (colour.equals("Green")) {
								nColour = uk.co.garrilin.nfccarelogger.R.color.Green;
							}
							if (colour.equals("Red")) {
								nColour = uk.co.garrilin.nfccarelogger.R.color.Red;
							}
							if (colour.equals("Orange")) {
								nColour = uk.co.garrilin.nfccarelogger.R.color.Orange;
							}

						}

						TextView tv2 = new TextView(mParent);
						tv2.setEllipsize(TruncateAt.MIDDLE);
						tv2.setTextColor(getResources().getColor(nColour));
						tv2.setText(score);
						// This second setEllipsize call replaces the MIDDLE setting, so long
						// scores are cut at the end.
						tv2.setEllipsize(TruncateAt.END);
						tableRow.addView(tv2, new TableRow.LayoutParams(
								0, LayoutParams.WRAP_CONTENT, 1.0f));					}
				}

				if (require.equals("1")) {
					final EditText ed = new EditText(mParent);
					editTextAssessmentObject.put(ed, identifyRow);
					ed.setText("");
					// Prefills the matched answer's comment from column 3 and copies it into the
					// object, so an unedited comment is still saved. setText runs before the
					// watcher is added, so it does not fire.
					if (tableRowIndexMap.get(tableRow) != -1) {
						String edText = szRiskItemsClient[tableRowIndexMap
								.get(tableRow)][3];
						ed.setText(edText);
						AssessmentObject assessmentObject = saveAssessmentObjectMap
								.get(identifyRow);
						assessmentObject.setComment(edText);
					}

					// All three callbacks reset the parent's timeout, but only afterTextChanged
					// stores the text.
					ed.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {
							mParent.setTimeOut();
							AssessmentObject assessmentObject = saveAssessmentObjectMap
									.get(editTextAssessmentObject.get(ed));
							assessmentObject.setComment(s.toString());

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
							mParent.setTimeOut();

						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							mParent.setTimeOut();
						}
					});
					tableRow.addView(ed, new TableRow.LayoutParams(0,
							LayoutParams.WRAP_CONTENT, 1.0f));
				}
				// Draws a divider under the header before the first row; every row also gets a
				// divider after it.
				if (i == 0) {
					View view = new View(mParent);
					view.setMinimumHeight(1);
					view.setBackgroundColor(uk.co.garrilin.nfccarelogger.R.color.TableHeaderColor);
					tableLayout.addView(view, new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				}
				tableLayout.addView(tableRow, new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				View view = new View(mParent);
				view.setMinimumHeight(1);
				view.setBackgroundColor(uk.co.garrilin.nfccarelogger.R.color.TableHeaderColor);
				tableLayout.addView(view, new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			}
		} else {
			// With no items the page is one general comment box, prefilled from column 3 of row 0
			// when the client array is not empty.
			TextView tv1 = new TextView(mParent);
			tv1.setTextColor(Color.BLACK);
			if (szRiskItemsClient.length > 0) {
				tv1.setText("Comments:");
			}
			tv1.setEllipsize(TruncateAt.END);
			if (bOnLine) {
				tv1.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.color.LightPinkBackground);
			} else {
				tv1.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.color.LightBlueBackground);
			}

			tableLayout.addView(tv1, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			ett = new EditText(mParent);
			ett.setTextColor(Color.BLACK);
			if (szRiskItemsClient.length > 0) {
				ett.setText(szRiskItemsClient[0][3]);
			}
			tableLayout.addView(ett, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		TableRow tableRow = new TableRow(mParent);
		Button dcmSave = (Button) dataView
				.findViewById(uk.co.garrilin.nfccarelogger.R.id.save1);
		Button dcmBack = (Button) dataView
				.findViewById(uk.co.garrilin.nfccarelogger.R.id.back1);
		if (bOnLine) {
			tableRow.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.color.LightPinkBackground);
		} else {
			tableRow.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.color.LightBlueBackground);
		}
		// The layout's own save and back buttons are hidden; the button row built below replaces
		// them.
		dcmSave.setVisibility(View.GONE);
		dcmBack.setVisibility(View.GONE);

		Button prevButton = new Button(mParent);
		prevButton.setText("Prev");
		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferencesHelper sph = new SharedPreferencesHelper(
						mParent.getApplicationContext());
				TabWidget tabWidget = tabHost.getTabWidget();
				if (isRisk) {
					String szTemp = sph
							.getInt(SharedPreferencesHelper.RISK_ASSESSMENTS_TABS_INDEX
									+ AssessmentTabs.nEvalID)
							+ "";
					// Prev steps the shared tab index down and switches tabHost; on the first tab
					// it does nothing.
					if (nCurrentTab > 0) {
						nCurrentTab--;
						tabHost.setCurrentTab(nCurrentTab);
					}
				} else {
					String szTemp = sph
							.getInt(SharedPreferencesHelper.HEALTH_ASSESSMENTS_TABS_INDEX
									+ AssessmentTabs.nEvalID)
							+ "";
					if (nCurrentTab > 0) {
						nCurrentTab--;
						tabHost.setCurrentTab(nCurrentTab);
					}
				}
			}
		});
		if (!isRisk) {
			LayoutParams params = new LayoutParams();
			params.span = 2;
			prevButton.setLayoutParams(params);
		}
		tableRow.addView(prevButton, new TableRow.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1.0f));


		// Only the comments page, which has no items, gets Save; card pages get Next in the same
		// place.
		if (items == null) {
			Button saveButton = new Button(mParent);
			saveButton.setText(uk.co.garrilin.nfccarelogger.R.string.SaveButtonText);
			// INVISIBLE hides the button but keeps its cell, so the other buttons stay where they
			// are.
			if (bRA < 2) {
				saveButton.setVisibility(View.INVISIBLE);
			}
			saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mParent.setTimeOut();
					saveAssessmentsData();
				}
			});
			if (!isRisk) {
				LayoutParams params = new LayoutParams();
				params.span = 2;
				saveButton.setLayoutParams(params);
			}
			tableRow.addView(saveButton, new TableRow.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1.0f));
		}
		else {
			Button saveButton = new Button(mParent);
			saveButton.setText("Next");
			saveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					SharedPreferencesHelper sph = new SharedPreferencesHelper(
							mParent.getApplicationContext());
					TabWidget tabWidget = tabHost.getTabWidget();
					if (isRisk) {
						String szTemp = sph
								.getInt(SharedPreferencesHelper.RISK_ASSESSMENTS_TABS_INDEX
										+ AssessmentTabs.nEvalID)
								+ "";
						// The shared index starts at 0 or above, and it is only changed by one at
						// a time, so Next always increments it before calling setCurrentTab.
						if (nCurrentTab >= 0) {
							nCurrentTab++;
							tabHost.setCurrentTab(nCurrentTab);
						}
					} else {
						String szTemp = sph
								.getInt(SharedPreferencesHelper.HEALTH_ASSESSMENTS_TABS_INDEX
										+ AssessmentTabs.nEvalID)
								+ "";
						if (nCurrentTab >= 0) {
							nCurrentTab++;
							tabHost.setCurrentTab(nCurrentTab);
						}
					}
				}
			});
			if (!isRisk) {
				LayoutParams params = new LayoutParams();
				params.span = 2;
				saveButton.setLayoutParams(params);
			}
			tableRow.addView(saveButton, new TableRow.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1.0f));
		}

		if (isRisk) {
			Button introduceButton = new Button(mParent);
			// The button is enabled only when szRA has rows, and it passes the title, mode and
			// both arrays on to RiskAssessmentIntroduce.
			if (szRA != null && szRA.length > 0) {
				introduceButton.setEnabled(true);
			} else {
				introduceButton.setEnabled(false);
			}
			introduceButton.setText("Assessments");
			introduceButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mParent.setTimeOut();
					Intent intentRisk = new Intent(mParent,
							RiskAssessmentIntroduce.class);
					intentRisk.putExtra("bOnLine", bOnLine);
					intentRisk.putExtra("title", title);
					intentRisk.putExtra("szRA", new UserData(szRA));
					intentRisk.putExtra("szRALabels",
							new UserData(szRALabels));
					mParent.startActivity(intentRisk);
				}
			});
			LayoutParams params = new LayoutParams();
			params.span = 2;
			introduceButton.setLayoutParams(params);
			tableRow.addView(introduceButton, new TableRow.LayoutParams(
					0, LayoutParams.WRAP_CONTENT, 1.0f));
		}

		// Cancel closes the activity without sending anything; answers stay only in the shared
		// map.
		Button btnBack = new Button(mParent);
		btnBack.setText("Cancel");
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mParent.setTimeOut();
				mParent.finish();
			}
		});
		if (!isRisk) {
			LayoutParams params = new LayoutParams();
			params.span = 2;
			btnBack.setLayoutParams(params);
		}
		tableRow.addView(btnBack, new TableRow.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1.0f));

		tableLayout.addView(tableRow, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Shows row 0's first two columns, which saveDataToFile sets to the save time and the
		// client user.
		TextView tv = new TextView(mParent);
		tv.setTextColor(Color.BLACK);
		if (szRiskItemsClient.length > 0) {
			tv.setText(szRiskItemsClient[0][0] + "-" + szRiskItemsClient[0][1]);
		}
		tv.setEllipsize(TruncateAt.END);
		if (bOnLine) {
			tv.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.color.LightPinkBackground);
		} else {
			tv.setBackgroundResource(uk.co.garrilin.nfccarelogger.R.color.LightBlueBackground);
		}
		tableLayout.addView(tv, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));


		return dataView;
	}

	/**
	 * Builds the dialog without showing it; the flag chooses the saving title or the loading
	 * title.
	 */
	private void initProgressDialog(boolean saveData) {
		progressDialog = new ProgressDialog(mParent);
		if (saveData) {
			progressDialog.setTitle(this.getResources().getText(uk.co.garrilin.nfccarelogger.R.string.progressSaveDialogTitle));
		} else {
			progressDialog.setTitle(this.getResources().getText(uk.co.garrilin.nfccarelogger.R.string.progressDialogTitle));
		}
		progressDialog.setMessage(this.getResources().getText(uk.co.garrilin.nfccarelogger.R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Receives HttpThread replies. Code 1 is a reply, and only "OK" under AndroidRASave shows a
	 * toast. Code 2 is an error, which offers a retry. The progress dialog is dismissed after any
	 * message.
	 */
	Handler handlerSave = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
					String Rtn = message.getData()
							.getString("AndroidRASave");
					if (Rtn != null && Rtn.equals("OK")) {
						Toast.makeText(mParent, "Assessments Saved", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					Log.d("Home", message.getData().getString("error"));
					new AlertDialog.Builder(mParent).setTitle(getResources().getText(uk.co.garrilin.nfccarelogger.R.string.Error)).setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getResources().getText(uk.co.garrilin.nfccarelogger.R.string.loadingErrorMessage))
							.setNeutralButton(getResources().getText(uk.co.garrilin.nfccarelogger.R.string.Retry), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int sumthin) {
									// Retry runs the whole save again, rebuilding the items from
									// the current map state.
									saveAssessmentsData();
									mParent.setTimeOut();
								}
							}).setNegativeButton(getResources().getText(uk.co.garrilin.nfccarelogger.R.string.No), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							mParent.setTimeOut();
						}
					}).show();
					break;
			}
			// This runs right after the error dialog is shown, so a retry creates and shows a new
			// progress dialog of its own.
			progressDialog.dismiss();
		}
	};

	/**
	 * Sends every answer marked needSave, with the general comment and card details, to
	 * AndroidRASave, then writes the same data to a local file.
	 */
	private void saveAssessmentsData() {
		initProgressDialog(true);
		progressDialog.show();

		StringBuffer szAssessmentClientItems = new StringBuffer();
		// Covers the whole shared map, so marked answers from every tab of this assessment go in
		// one request, not just this tab's.
		Set<String> assessmentObjectSet = saveAssessmentObjectMap.keySet();
		String szComments = "";
		if (ett != null) {
			szComments = ett.getText().toString().trim();
		}

		// Each record is "id:::question:::score:::comment;;;", for example "12:::Falls:::High
		// Red:::note;;;".
		for (String key : assessmentObjectSet) {
			AssessmentObject assessmentObject = saveAssessmentObjectMap
					.get(key);
			if (assessmentObject.isNeedSave()) {
				szAssessmentClientItems.append(assessmentObject.getId());
				szAssessmentClientItems.append(":::");
				szAssessmentClientItems.append(assessmentObject.getQestion());
				szAssessmentClientItems.append(":::");
				szAssessmentClientItems.append(assessmentObject.getScore());
				szAssessmentClientItems.append(":::");
				szAssessmentClientItems.append(assessmentObject.getComment());
				szAssessmentClientItems.append(";;;");
			}
		}
		
		HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);

		// LinkedHashMap keeps the parameters in the order they are put.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("nID", nID);
		Log.i("Save", "nID:" + nID);

		try {
			// Text fields are ASE-encrypted, and an exception sends "" in their place, so the
			// request still goes out. nID and CardRef are sent as plain numbers.
			parameters.put("CardName", ASE.encrypt(AssessmentTabs.szProblem));
			Log.i("Save", "CardName:" + AssessmentTabs.szProblem);
		} catch (Exception e) {
			parameters.put("CardName", "");
			Log.d("encrypt", e.getMessage());
		}

		parameters.put("CardRef", AssessmentTabs.nEvalID);
		Log.i("Save", "CardRef:" + AssessmentTabs.nEvalID);

		try {
			parameters.put("StaffName", ASE.encrypt(AssessmentMain.userName));
			Log.i("Save", "StaffName:" + AssessmentMain.userName);
		} catch (Exception e) {
			parameters.put("StaffName", "");
			Log.d("encrypt", e.getMessage());
		}
		// saveDataToFile parses this exact "yyyy-MM-dd HH:mm:ss" string back to reformat it for
		// display.
		long dtMili = System.currentTimeMillis();
		Date dt = new Date(dtMili);
		String currentDateTimeString = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(dt);
		try {
			parameters.put("Date", ASE.encrypt(currentDateTimeString));
		} catch (Exception e) {
			parameters.put("Date", "");
			Log.d("encrypt", e.getMessage());
		}
		try {
			parameters.put("Items",
					ASE.encrypt(szAssessmentClientItems.toString()));
			Log.i("Save", "Items:" + szAssessmentClientItems.toString());
		} catch (Exception e) {
			parameters.put("Items", "");
			Log.d("encrypt", e.getMessage());
		}
		try {
			parameters.put("Comment", ASE.encrypt(szComments.toString()));
			Log.i("Save", "Comment:" + szComments.toString());
		} catch (Exception e) {
			parameters.put("Comment", "");
		}
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()),
				"AndroidRASave", this.getResources()
				.getText(uk.co.garrilin.nfccarelogger.R.string.NAME_SPACE).toString(),
				parameters);
		webServiceObjects.add(cMFullDataWebServiceObject);
		thread.doStart(webServiceObjects);
		// The local copy is written straight after the thread starts, without waiting for a reply,
		// so it is written whether or not the send succeeds.
		saveDataToFile(currentDateTimeString, szComments);

	}

	/**
	 * Row 0 briefly holds the raw timestamp and client user. Its date is then reformatted from
	 * "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy HH:mm" for display. The file name comes from the
	 * AndroidRAClientItems request built here, and it is not sent. The file starts with row 0,
	 * holding the general comment saved, before the answers.
	 */
	private void saveDataToFile(String currentDateTimeString, String szComments) {
		// Guarded because an empty client array has no row 0 to hold the header.
		if (szRiskItemsClient.length != 0) {
			szRiskItemsClient[0][0] = currentDateTimeString;
			szRiskItemsClient[0][1] = clientUser;
		}
		Map<String, Object> parametersTemp = new LinkedHashMap<String, Object>();
		parametersTemp.put("nID", nID);
		parametersTemp.put("nEvalID", AssessmentTabs.nEvalID);

		WebServiceObject wso = new WebServiceObject(
				StringUtil.getUrl(mParent.getApplicationContext()),
				"AndroidRAClientItems", this.getResources()
						.getText(uk.co.garrilin.nfccarelogger.R.string.NAME_SPACE)
						.toString(), parametersTemp);


		// The header record comes first, followed by the same records as the request; this text is
		// passed to FileUtil without ASE.encrypt.
		StringBuffer sb = new StringBuffer();
		if (szRiskItemsClient.length != 0) {
			sb.append(szRiskItemsClient[0][0] + ":::" + szRiskItemsClient[0][1] + ":::"
					+ szRiskItemsClient[0][2] + ":::" + szComments + ";;;");
		}
		Set<String> assessmentObjectSet = saveAssessmentObjectMap.keySet();
		for (String key : assessmentObjectSet) {
			AssessmentObject assessmentObject = saveAssessmentObjectMap
					.get(key);
			if (assessmentObject.isNeedSave()) {
				sb.append(assessmentObject.getId());
				sb.append(":::");
				sb.append(assessmentObject.getQestion());
				sb.append(":::");
				sb.append(assessmentObject.getScore());
				sb.append(":::");
				sb.append(assessmentObject.getComment());
				sb.append(";;;");
			}
		}
		try {
			FileUtil.writeToFile(mParent, wso.getFileName() + ".txt",
					sb.toString());

		} catch (Exception e) {
			Log.d("save data", e.getMessage());
		}
		// Reformatting only after the write means the file keeps the full timestamp, while the
		// footer shows the shorter display form.
		if (szRiskItemsClient.length != 0) {
			szRiskItemsClient[0][0] = new SimpleDateFormat("dd/MM/yyyy HH:mm")
					.format(DateUtil.parser(currentDateTimeString));
		}

	}

	protected AlertDialog dialog;
	/**
	 * Cancels the long-press popup when its delayed REMOVE_DIALOG message arrives.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case REMOVE_DIALOG:
					dialog.cancel();
					break;
				default:
					break;
			}
		};
	};

	/**
	 * No extra handling is added; the superclass behaviour is kept.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
