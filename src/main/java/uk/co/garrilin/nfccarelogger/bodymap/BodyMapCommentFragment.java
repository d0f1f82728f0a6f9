/*
 * Shows the notes recorded for one body-map area as a three-column table: the note text, a comment
 * chosen by getLastComment, and a box for a new comment. It also saves new notes and comments
 * through HttpThread web-service calls. onCreateView reads the BodyMapObject and settings from the
 * host activity's intent, then getCommentData requests the comments for every note, and handler
 * builds one table row per reply in note order. Save sends each edited comment through
 * handlerSave. The add dialog shows its row at once and sends every note still at id -1; when that
 * succeeds, handlerSave requests the client's notes again so handler can give those notes server
 * ids. The steps share progressDialog, which each one replaces or dismisses.
 */
package uk.co.garrilin.nfccarelogger.bodymap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.assessments.AssessmentMain;
import uk.co.garrilin.nfccarelogger.model.BodyMapObject;
import uk.co.garrilin.nfccarelogger.model.NoteItem;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.DateUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class BodyMapCommentFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView; it also holds the shared bodyMapObject and bOnLine flag
     * that every request and handler here reads.
     */
    BodyMapComment mParent;
	private String areaName;
	/**
	 * A third of the screen width in pixels, one share per table column; on a 1080-pixel-wide
	 * screen each capped text view gets at most 360.
	 */
	private int columnWidth;
	View dataView = null;
	private ProgressDialog progressDialog = null;
	private TableLayout tableLayout;
	/**
	 * Rows parsed from the most recent AndroidBodyMapComments reply; each reply overwrites it, so
	 * it only holds the comments of the note whose row is being built.
	 */
	private String[][] szComments;
	/**
	 * Count of comment replies already turned into rows, and so the index of the note the next
	 * reply belongs to.
	 */
	private int noteIndex = 0;
	private int clientId;
	private String clientUser;
	private static final int TEXT_SIZE = 11;
	/**
	 * Notes from the latest AndroidBodyMapNotes reply whose area matches this body map, used to
	 * hand server ids to unsaved notes.
	 */
	private List<NoteItem> items = new ArrayList<NoteItem>();
	/**
	 * Permission level from the intent; below 2 the add and save buttons are hidden. Bundle.getInt
	 * gives 0 when the extra is absent, which also hides them.
	 */
	int bBM = 2;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {

		// The host must be a BodyMapComment activity whose intent carries every extra read below;
		// a missing clientId makes the toString call throw.
		mParent = (BodyMapComment) super.getActivity();
		dataView = inflater.inflate(R.layout.bodymapcomment, container, false);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		columnWidth = dm.widthPixels / 3;
		Bundle bundle = mParent.getIntent().getExtras();
		mParent.bodyMapObject = (BodyMapObject) bundle.get("BodyMapObject");
		areaName = (String) bundle.get("areaName");
		mParent.bOnLine = bundle.getBoolean("bOnLine");
		clientUser = (String) bundle.get("clientUser");
		// Going through toString accepts the id whether the extra was stored as a number or as
		// text.
		clientId = Integer.valueOf(bundle.get("clientId").toString());
		bBM = bundle.getInt("bBM");

		View rootView = (View) dataView.findViewById(R.id.bodymapcomment);
		// The background marks online versus offline mode, the same flag passed to every
		// HttpThread.
		if (mParent.bOnLine) {
			rootView.setBackgroundResource(R.drawable.clipboardpink);
		} else {
			rootView.setBackgroundResource(R.drawable.clipboardblue);
		}
		mParent.setTitle(getResources().getText(R.string.BodyMap_title).toString()+ "-"
				+ clientUser+"-" + areaName);

		Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mParent.setTimeOut();
				mParent.finish();
			}
		});
		Button addNewObservationButton = (Button) dataView.findViewById(R.id.BtnAdd);
		// Only hidden: the listener below is still attached, and INVISIBLE keeps the button's
		// space in the layout.
		if (bBM < 2) {
			addNewObservationButton.setVisibility(View.INVISIBLE);
		}
		addNewObservationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new InputValueDialog(mParent).show();
				mParent.setTimeOut();
			}
		});
		
		Button saveButton = (Button) dataView.findViewById(R.id.BtnSave);
		if (bBM < 2) {
			saveButton.setVisibility(View.INVISIBLE);
		}
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveBodyMapData();
				mParent.setTimeOut();
			}
		});

		tableLayout = (TableLayout) dataView.findViewById(R.id.TableLayoutBodyMapComment);
		tableLayout.setStretchAllColumns(true);
		
		// Must run after tableLayout is set, since reply rows are added to it.
		getCommentData();

		return dataView;

	}
	
	
	private void getCommentData() {
		// With no notes there is nothing to request, so no progress dialog is shown and the table
		// stays empty.
		if (mParent.bodyMapObject == null || mParent.bodyMapObject.getNoteItems() == null
				|| mParent.bodyMapObject.getNoteItems().size() == 0) {
			return;
		}
		
		initProgressDialog(false);
        HttpThread thread = new HttpThread(handler, mParent, mParent.bOnLine);
        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
        // One request per note, in list order; handler pairs the n-th reply with the n-th note, so
        // replies are expected in this same order.
        for (NoteItem noteItem : mParent.bodyMapObject.getNoteItems()) {
            Map<String, Object> parameters = new LinkedHashMap<String, Object>();
            parameters.put("nNoteID", noteItem.getNoteId());
            webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent
                            .getApplicationContext()), "AndroidBodyMapComments", getResources().getText(
                            R.string.NAME_SPACE).toString(), parameters));
        }
        
        // Reset before starting so that a retry from the error dialog pairs replies from the first
        // note again.
        noteIndex = 0;
        thread.doStart(webServiceObjects);
    	
	}

	/**
	 * Builds and shows a fresh indeterminate dialog and stores it in progressDialog, replacing the
	 * reference to any earlier one. saveData picks the saving title over the loading title, and
	 * cancelling runs an empty listener.
	 */
	private void initProgressDialog(boolean saveData) {

		progressDialog = new ProgressDialog(mParent);

		if (saveData) {
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		} else {
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		}
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);

		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		progressDialog.show();

	}

	/**
	 * Formats one row of szComments as three lines, columns 0 to 2, for the middle cell; the save
	 * path writes comments as text, user, time. With several rows the pick starts at row 0 and
	 * moves to row i whenever DateUtil.isLastDay returns false for row i's column 2 against the
	 * current pick's. For example, with rows 0 to 2, if the call fails only for row 2 against row
	 * 0, row 2 is shown.
	 */
	private String getLastComment() {
		// A null parse or no rows gives an empty middle cell.
		if (szComments == null || szComments.length == 0) {
			return "";
		}
		
		if (szComments.length == 1) {
			return szComments[0][0] + "\n" + szComments[0][1] + "\n" +  szComments[0][2];
		}
		
		int lastIndex = 0;
		for (int i = 1; i < szComments.length; i++) {
			if (!DateUtil.isLastDay(szComments[i][2], szComments[lastIndex][2])) {
				lastIndex = i;
			}
		}
		return szComments[lastIndex][0] + "\n" + szComments[lastIndex][1] + "\n" +  szComments[lastIndex][2];
	}

    /**
     * Receives the comment-load replies and the notes reload started from handlerSave; what 1
     * carries data, 2 an error, and 3 or any other value only closes the progress dialog.
     */
    Handler handler = new Handler() {

        @Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:

				// The data key is the web method name, so a message may carry this, the notes
				// reply below, or neither.
				String androidBodyMapComments = msg.getData().getString("AndroidBodyMapComments");
				if (androidBodyMapComments != null) {
					szComments = StringUtil.getReturnedRows(androidBodyMapComments);
					tableLayout.setStretchAllColumns(true);
					// The first row also gets a divider above it, while each row adds the divider
					// below itself; InputValueDialog does the same when it adds the first note.
					if (noteIndex == 0) {
						View view = new View(mParent);
						view.setMinimumHeight(1);
						view.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
						tableLayout.addView(view, new LayoutParams(LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));
					}
					
					final TableRow tableRow = new TableRow(mParent);

					final TextView tv = new TextView(mParent);
					tv.setTextColor(Color.BLACK);
					tv.setMaxWidth(columnWidth);
					
					// The post-increment ties this reply to the next note in request order and
					// advances the count used to dismiss the dialog.
					final NoteItem noteItem = mParent.bodyMapObject.getNoteItems().get(noteIndex++);
					tv.setText(noteItem.getNote());

					tv.setEllipsize(TruncateAt.END);
					tv.setTextSize(TEXT_SIZE);
					tv.setGravity(Gravity.TOP);
					tableRow.addView(tv);

					TextView tvComments = new TextView(mParent);
					tvComments.setMinLines(5);
					tvComments.setMinHeight(100);
					tvComments.setTextColor(Color.BLACK);
					tvComments.setText(getLastComment());
					tvComments.setGravity(Gravity.TOP);
					tvComments.setEllipsize(TruncateAt.END);
					tvComments.setMaxWidth(columnWidth);
					tvComments.setTextSize(TEXT_SIZE);
					tableRow.addView(tvComments);

					final EditText ed = new EditText(mParent);
					ed.setLines(2);
					ed.setMaxWidth(columnWidth);
					ed.setTextSize(TEXT_SIZE);
					// Every edit stores the trimmed text on the note as its last comment for
					// saveBodyMapData to send later; all three callbacks call setTimeOut.
					ed.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
			                mParent.setTimeOut();
							noteItem.setLastComment(ed.getText().toString().trim());
						}

						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
			                mParent.setTimeOut();
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
			                mParent.setTimeOut();
						}
					});
					tableRow.addView(ed);

					tableLayout.addView(tableRow, new LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
					View view = new View(mParent);
					view.setMinimumHeight(1);
					view.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
					tableLayout.addView(view, new LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
				} 

				String androidBodyMapNotes = msg.getData().getString("AndroidBodyMapNotes");
				if (androidBodyMapNotes != null) {
					// Rows of the client-wide notes reply. Column 1 is compared with this map's
					// area id as text, and the constructor takes column 1, column 0 and column 3
					// in the slots InputValueDialog fills with area id, text and -1.
					String[][] szBodyMapNotes = StringUtil.getReturnedRows(androidBodyMapNotes);
					// Cleared so only this reply's matching rows are used.
					items.clear();
					for (int j = 0; j < szBodyMapNotes.length; j++) {
						if ((mParent.bodyMapObject.getAreaId() + "").equals(szBodyMapNotes[j][1])) {
							items.add(new NoteItem(Integer.parseInt(szBodyMapNotes[j][1]), szBodyMapNotes[j][0],
									Integer.parseInt(szBodyMapNotes[j][3])));
						}
					}
					
					// nRow counts down through items as ids are used, and the loop stops at 0 or
					// at the start of the list. Example: local notes A (id 7) and B (id -1),
					// matching rows with ids 7 and 12; i=1 gives B id 12 and nRow becomes 1, then
					// i=0 skips A since its id is set.
					if (items.size() > 0) {
					    int nRow = items.size();
					    for (int i = mParent.bodyMapObject.getNoteItems().size() - 1; i >= 0 && nRow > 0; i--) {
					        NoteItem noteItemTemp = mParent.bodyMapObject.getNoteItems().get(i);
					        // The notes still at id -1 take the ids of the last matching rows the
					        // server returned, in order: the last note gets the last row's id.
					        if (noteItemTemp.getNoteId() == -1) {
					            noteItemTemp.setNoteId(items.get(--nRow).getNoteId());
					        }
					    }
					}
				}
								
				// The dialog closes only once a comment reply has been added for every note;
				// between replies it stays up.
				if (noteIndex == mParent.bodyMapObject.getNoteItems().size()) {
					progressDialog.dismiss();
				}
				break;

			case 2:
				// Retry reruns the whole comment load; No only calls setTimeOut and leaves the
				// table as it is.
				progressDialog.dismiss();
				Log.d("Home", msg.getData().getString("error"));
				new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(
								getResources().getText(R.string.Retry),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										getCommentData();
				                        mParent.setTimeOut();
									}
								})
						.setNegativeButton(
								getResources().getText(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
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
	 * Receives replies for comment saves and new-note saves; whatever the outcome, progressDialog
	 * is dismissed after the switch.
	 */
	Handler handlerSave = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:

				String androidBodyMapSaveNotes = msg.getData().getString("AndroidBodyMapSaveNotes");
				if (androidBodyMapSaveNotes != null) {
					// A saved notes batch is followed by a reload of all the client's notes. That
					// request reports to handler, not here, so the new notes get their ids there.
					if (androidBodyMapSaveNotes.equals("OK")) {
						Toast.makeText(mParent, "Body Map Saved", Toast.LENGTH_SHORT).show();
                        HttpThread thread = new HttpThread(handler, mParent, mParent.bOnLine);
                        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
                        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
                        parameters.put("nID", clientId);
                        webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent
                                        .getApplicationContext()), "AndroidBodyMapNotes", getResources().getText(
                                        R.string.NAME_SPACE).toString(), parameters));
                        thread.doStart(webServiceObjects);
                        // This closes the dialog shown by the add dialog; the reload itself shows
                        // none.
                        progressDialog.dismiss();
					}
				} 

				String androidBodyMapSaveComments = msg.getData().getString("AndroidBodyMapSaveComments");
				if (androidBodyMapSaveComments != null) {
					if (androidBodyMapSaveComments.equals("OK")) {
						progressDialog.dismiss();
					}
				}
				break;

			// Retry calls saveBodyMapData, which resends the typed comments whichever request
			// failed.
			case 2:
				Log.d("Home", msg.getData().getString("error"));
				new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(
								getResources().getText(R.string.Retry),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										saveBodyMapData();
				                        mParent.setTimeOut();
									}
								})
						.setNegativeButton(
								getResources().getText(R.string.No),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
				                        mParent.setTimeOut();
									}
								}).show();
				break;
			}
			// Runs for every message, errors included, so each outcome ends with the current
			// dialog gone.
			progressDialog.dismiss();

		}

	};

	/**
	 * Sends each note's typed comment as its own AndroidBodyMapSaveComments request through
	 * handlerSave. All requests share one timestamp, taken from the device clock and formatted as
	 * year-month-day hours:minutes:seconds.
	 */
	private void saveBodyMapData() {
		initProgressDialog(true);
		// initProgressDialog already shows the dialog, so this call shows the same one again.
		progressDialog.show();
        
        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
        HttpThread thread = new HttpThread(handlerSave, mParent, mParent.bOnLine, true);
		long dtMili = System.currentTimeMillis();
		Date dt = new Date(dtMili);
		String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
        for (int i = 0; i < mParent.bodyMapObject.getNoteItems().size(); i++) {
        	NoteItem noteItem = mParent.bodyMapObject.getNoteItems().get(i);
        	// Null only for notes whose box was never typed in; a box typed in and then cleared
        	// holds "" and is still sent.
        	if (noteItem.getLastComment() == null) {
        		continue;
        	}
            Map<String, Object> parameterComments = new LinkedHashMap<String, Object>();
            // nID is the note's current id, which stays -1 for a new note until handler gives it
            // one.
            parameterComments.put("nID", noteItem.getNoteId());
    		// The payload is text:::user:::time;;; encrypted with ASE; this local name hides the
    		// szComments field.
    		StringBuffer szComments = new StringBuffer();
    		szComments.append(noteItem.getLastComment());
    		szComments.append(":::");
    		szComments.append(AssessmentMain.userName);
    		szComments.append(":::");
    		szComments.append(currentDateTimeString);
    		szComments.append(";;;");
    		try {
                parameterComments.put("szComments", ASE.encrypt(szComments.toString()));
			} catch (Exception e) {
                parameterComments.put("szComments", "");
                Log.d("encrypt", e.getMessage());
			}
            
        	webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent
                    .getApplicationContext()), "AndroidBodyMapSaveComments", getResources().getText(
                    R.string.NAME_SPACE).toString(), parameterComments));
		}
        // With nothing typed, no request is made, so the dialog is closed here rather than by
        // handlerSave.
        if (webServiceObjects.size() == 0) {
        	progressDialog.dismiss();
        } else {
            thread.doStart(webServiceObjects);
        }

	}

	/**
	 * Only defers to Fragment; no layout is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Dialog for typing a new note; saving adds its row at once and sends every note still at id
	 * -1 to the server as one batch.
	 */
	private class InputValueDialog extends Dialog { 
        public InputValueDialog(Context context) { 
            super(context); 
        } 
        @Override 
        protected void onCreate(Bundle savedInstanceState) { 
            super.onCreate(savedInstanceState); 
            setContentView(R.layout.inputvaluedialog); 
            this.setTitle("Add New Observation");
            final EditText editText = (EditText) findViewById(R.id.EditTextInputValue);
            editText.setHint("New Observation Description");
            Button buttonYes = (Button) findViewById(R.id.button_save); 
            buttonYes.setHeight(5);
            buttonYes.setOnClickListener(new View.OnClickListener() { 
                @Override 
				public void onClick(View v) { 

    				// Id -1 marks the note as unsaved until the notes reload through handlerSave
    				// and handler replaces it.
    				final NoteItem noteItem = new NoteItem(mParent.bodyMapObject.getAreaId(), editText
    						.getText().toString().trim(), -1);

    				// A blank description only shows a toast and keeps the dialog open, so nothing
    				// is added.
    				if (editText.getText().toString().trim().equals("")) {
						Toast.makeText(mParent, "The Description should be not empty", Toast.LENGTH_SHORT).show();
						return;
					}
    				mParent.bodyMapObject.addNoteItem(noteItem);
    				
					if (mParent.bodyMapObject.getNoteItems().size() == 1) {
						View view = new View(mParent);
						view.setMinimumHeight(1);
						view.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
						tableLayout.addView(view, new LayoutParams(LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT));
					}
					
					final TableRow tableRow = new TableRow(mParent);

					final TextView tv = new TextView(mParent);
					tv.setTextColor(Color.BLACK);
					tv.setText(editText.getText().toString().trim());

					tv.setEllipsize(TruncateAt.END);
					tv.setTextSize(TEXT_SIZE);
					tableRow.addView(tv);

					// Unlike rows built in handler, these cells get no width cap or text size.
					TextView tvComments = new TextView(mParent);
					tvComments.setTextColor(Color.BLACK);
					tvComments.setText("");
					tvComments.setEllipsize(TruncateAt.END);
					tableRow.addView(tvComments);

					final EditText ed = new EditText(mParent);
					ed.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
			                mParent.setTimeOut();
							noteItem.setLastComment(ed.getText().toString().trim());
						}

						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
			                mParent.setTimeOut();
						}

						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
			                mParent.setTimeOut();
						}
					});
					tableRow.addView(ed);

					tableLayout.addView(tableRow, new LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
					View view = new View(mParent);
					view.setMinimumHeight(1);
					view.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
					tableLayout.addView(view, new LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
					
			        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
			        HttpThread thread = new HttpThread(handlerSave, mParent, mParent.bOnLine, true);
			        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			        parameters.put("nID", clientId);
					StringBuffer sb = new StringBuffer();
			        // Each entry is text:::areaId:::position;;;, where position is the 1-based
			        // place in the note list, so the third note gives 3; notes already holding an
			        // id are left out.
			        for (int i = 0; i < mParent.bodyMapObject.getNoteItems().size(); i++) {
			        	NoteItem noteItemTemp = mParent.bodyMapObject.getNoteItems().get(i);
				        if (noteItemTemp.getNoteId() == -1) {
					    	sb.append(noteItemTemp.getNote());
					    	sb.append(":::");
					    	sb.append(mParent.bodyMapObject.getAreaId());
							sb.append(":::");
					    	sb.append(i+1);
							sb.append(";;;");
				        }
					}
			        
			        // The request starts only when at least one note still has id -1.
			        if (sb.length() >0) {
			    		try {
			                parameters.put("szNotes", ASE.encrypt(sb.toString()));
			    		} catch (Exception e) {
			                parameters.put("szNotes", "");
			                Log.d("encrypt", e.getMessage());
			    		}
			            
			        	webServiceObjects.add(new WebServiceObject(StringUtil.getUrl(mParent
			                    .getApplicationContext()), "AndroidBodyMapSaveNotes", getResources().getText(
			                    R.string.NAME_SPACE).toString(), parameters));
			        	thread.doStart(webServiceObjects);
			        }
					// The dialog closes and a progress dialog is shown after the request has
					// started; handlerSave dismisses it when a reply comes.
					InputValueDialog.this.dismiss(); 

					initProgressDialog(true);
					progressDialog.show();
		        }
            }); 
            Button buttonNo = (Button) findViewById(R.id.button_cancel); 
            buttonNo.setSingleLine(true); 
            buttonNo.setOnClickListener(new View.OnClickListener() { 
                @Override 
                public void onClick(View v) { 
                    InputValueDialog.this.dismiss(); 
                } 
            }); 
        }

        @Override 
        protected void onStop(){
          // Only logs a marker line when the dialog stops.
          Log.d("TAG", "+++++++++++++++++++++++++++");
        }
	}

}
