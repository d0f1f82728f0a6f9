/*
 * Shows one table row per client for a Dementia Care Mapping observation, where staff pick a
 * Behaviour code, an ME value and a comment, then sends them as one save request per edited
 * client. onCreateView reads the launching intent's extras and calls getRiskDataItems. Its reply
 * reaches handlerGetDate, which parses the ME and Behaviour lists and their item IDs and then
 * posts to handlerSetAdapter, whose fillTableLayout builds the rows. Every widget in a row writes
 * into one AssessmentObject in saveDementiaCareMapping. saveAssessmentsData turns each such object
 * into a request, and handlerSave tracks the outcome through bSaveFailed, also writing a local
 * file copy per client when offline.
 */
package uk.co.garrilin.nfccarelogger.dcm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.AssessmentObject;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * The host activity must be a DCMAssessmenDetails, since onCreateView casts getActivity() to it
 * and the handlers later call its finish and setTimeOut.
 */
public class DCMAssessmenDetailsFragment extends Fragment {

    /**
     * Passed through ASE.encrypt and sent as the CardName parameter of every save request.
     */
    private static final String CARD_NAME = "Dementia Care Mapping";
    private static final int REMOVE_DIALOG = 1;
    /**
     * REMOVE_DIALOG and FILL_TABLELAYOUT share the value 1 but are sent to different handlers
     * (handler and handlerSetAdapter), so they never meet.
     */
    private static final int FILL_TABLELAYOUT = 1;

    DCMAssessmenDetails mParent;

    /**
     * Filled only by handlerGetDate from the server reply and null until then; fillTableLayout and
     * the row listeners read them, and they run only after that reply is parsed.
     */
    private String[] meStrings;
    /**
     * Index-aligned with meStrings: entry i is the colour text for meStrings[i], appended to the
     * saved ME score when it is not empty.
     */
    private String[] meColours;
    private String[] behaviourStrings;

    /**
     * Display forms built from the same reply: for ME the score comes first, for Behaviour each
     * dot becomes spaces.
     */
    private String[] meStringsForAdapter;
    private String[] behaviourStringsForAdapter;

    /**
     * Display names, index-aligned with clientsID: row i shows clients.get(i) and saves under
     * clientsID.get(i), so clientsID must hold at least as many entries.
     */
    private ArrayList<String> clients;
    /**
     * One AssessmentObject per edited client, keyed by client ID + BEHAVIOUR_ID + ME_VALUE_ID, so
     * the Behaviour, ME and comment widgets of a row all reach the same entry. Rows never touched
     * have no entry.
     */
    private Map<String, AssessmentObject> saveDementiaCareMapping = new HashMap<String, AssessmentObject>();

    private ProgressDialog progressDialog;

    /**
     * Chooses the background colour, is passed to every HttpThread, and in saveAssessmentsData
     * decides whether a local file copy is written.
     */
    private boolean bOnLine = false;
    /**
     * Evaluation card reference from the intent; sent as nEvalID when loading the item lists and
     * as CardRef when saving.
     */
    private int cardref = -1;

    private String userName;
    /**
     * Bounds taken from the intent and used only in saveDataToFile, where they go into the request
     * that names the local file.
     */
    private String start, end;

    private static final String TAG = "Dementia Care Logger";

    private ArrayList<String> clientsID = new ArrayList<String>();
    private TableLayout tableLayout;
    private SharedPreferencesHelper sph;
    /**
     * Static, so the IDs from the last parsed reply are shared by every instance. They stay "-1"
     * until handlerGetDate sets them, and each key is built from whatever value they hold at the
     * moment of the edit.
     */
    private static String ME_VALUE_ID = "-1";
    private static String BEHAVIOUR_ID = "-1";
    /**
     * The dialog opened by the latest long press; handler cancels it when REMOVE_DIALOG arrives.
     */
    protected AlertDialog dialog;
    /**
     * Set by handlerSave when a request in the current save is refused or fails, and read when the
     * batch ends to decide whether the screen closes; reset at the start of each save.
     */
    private boolean bSaveFailed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every value below comes from the activity's intent extras, so the launching code must
        // put them under these exact keys.
        mParent = (DCMAssessmenDetails) super.getActivity();
        View dataView = inflater.inflate(R.layout.dcmassessmentdetail, container, false);

        // Clearing here means a newly created view starts with no pending entries.
        saveDementiaCareMapping.clear();

        Bundle bundle = mParent.getIntent().getExtras();
        bOnLine = bundle.getBoolean("bOnLine");
        clientsID = bundle.getStringArrayList("clientsID");
        userName = bundle.getString("userName");
        cardref = bundle.getInt("cardref");
        String currentTime = bundle.getString("currentTime");
        start = bundle.getString("start");
        end = bundle.getString("end");

        // Starts loading the ME and Behaviour lists now; the rows are built only when the reply
        // reaches handlerGetDate, not in this method.
        getRiskDataItems();

        View rootView = (View) dataView.findViewById(R.id.dcmdatailView);
        // Pink marks online mode and blue offline.
        if (bOnLine) {
            rootView.setBackgroundResource(R.drawable.clipboardpink);
        } else {
            rootView.setBackgroundResource(R.drawable.clipboardblue);
        }

        clients = bundle.getStringArrayList("clients");

        Button btnSave = (Button) dataView.findViewById(R.id.btnDCMDetailSave);
        Button btnBack = (Button) dataView.findViewById(R.id.btnDCMDetailBack);
        TextView tvHint = (TextView) dataView.findViewById(R.id.tvDCMDetailHint);

        // currentTime is used only here, as the header text.
        tvHint.setText(currentTime + " Behaviour and ME record");
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back closes the activity without saving, so the entries in
                // saveDementiaCareMapping are dropped with it.
                mParent.finish();

            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends every entry in saveDementiaCareMapping; rows that were never edited have
                // no entry and are not sent.
                saveAssessmentsData();

            }

        });

        tableLayout = (TableLayout) dataView.findViewById(R.id.TableLayoutDCM);
        tableLayout.setStretchAllColumns(true);
        return dataView;
    }

    /**
     * Adds one row per client: name, Behaviour button, ME button and comment box. Each widget's
     * tag holds the row index i, and its listeners turn that into clientsID.get(i) when they fire.
     * Rows are appended without clearing the table, so a second call adds a second set.
     */
    private void fillTableLayout() {
        for (int i = 0; i < clients.size(); i++) {
            TableRow tableRow = new TableRow(mParent);
            TextView tv = new TextView(mParent);
            tv.setTextColor(Color.BLACK);
            tv.setText(clients.get(i));
            // setWidth takes pixels; a name longer than the width is cut with an ellipsis at the
            // end.
            tv.setWidth(100);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tableRow.addView(tv);

            final Button behaviour = new Button(mParent);
            behaviour.setText(R.string.Behaviour);
            behaviour.setTag(i);
            behaviour.setWidth(150);
            behaviour.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A button still reading "Behaviour" has no choice to explain, so nothing is
                    // shown.
                    if (behaviour.getText().toString().equals("Behaviour")) {
                        return false;
                    }

                    // The button shows only the first character of the chosen behaviour, so the
                    // full text is found by matching that character against the first character of
                    // each entry.
                    for (int i = 0; i < behaviourStrings.length; i++) {
                        if (behaviour.getText().toString()
                                .equals(behaviourStrings[i].substring(0, 1))) {
                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
                                    mParent);
                            builder.setMessage(behaviourStrings[i]);

                            dialog = builder.create();
                            dialog.show();
                            Message msg = new Message();
                            msg.what = REMOVE_DIALOG;
                            // Any pending cancel is removed first, so the three-second timer
                            // restarts for the newest dialog.
                            handler.removeMessages(REMOVE_DIALOG);
                            handler.sendMessageDelayed(msg, 3000);
                        }

                    }
                    // Returning false leaves the long press unconsumed.
                    return false;

                }
            });
            behaviour.setOnClickListener(new View.OnClickListener() {
                // The selection lives in the listener, not the dialog. Each opening clears it, so
                // OK applies only an item tapped in this dialog.
                private int selection = -1;

                @Override
                public void onClick(View v) {
                    selection = -1;

                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(mParent);
                    alt_bld.setIcon(android.R.drawable.ic_dialog_info);
                    alt_bld.setTitle(R.string.Behaviour);
                    // No item starts checked (-1), so pressing OK without a tap leaves the button
                    // and the entry unchanged.
                    alt_bld.setSingleChoiceItems(behaviourStrings,
                            -1, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    selection = item;
                                }
                            });
                    alt_bld.setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (selection > -1) {

                                        String saveBehaviour = behaviourStrings[selection];
                                        // The button keeps only the first character of the choice,
                                        // while the full string is saved as the score.
                                        behaviour.setText(saveBehaviour.substring(0, 1));

                                        // Key example: client ID "12" with BEHAVIOUR_ID "5" and
                                        // ME_VALUE_ID "6" gives "1256". The ME and comment
                                        // handlers build the same key, so all three land in one
                                        // AssessmentObject, created by whichever handler fires
                                        // first.
                                        String id = clientsID.get((Integer) behaviour.getTag());
                                        final String key = id + BEHAVIOUR_ID + ME_VALUE_ID;
                                        if (!saveDementiaCareMapping.containsKey(key)) {
                                            AssessmentObject assessmentObject = new AssessmentObject(
                                                    id, BEHAVIOUR_ID, ME_VALUE_ID);
                                            saveDementiaCareMapping.put(key, assessmentObject);
                                        }

                                        // Setting the question to "Behaviour" is what makes
                                        // saveAssessmentsData add the behaviour segment for this
                                        // client.
                                        saveDementiaCareMapping.get(key)
                                                .setQestion("Behaviour");
                                        saveDementiaCareMapping.get(key).setScore(
                                                behaviourStrings[selection]);
                                    }
                                }
                            });
                    alt_bld.setNegativeButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alert = alt_bld.create();
                    // Don't forget to show it!
                    alert.show();
                }
            });
            tableRow.addView(behaviour);

            final Button me = new Button(mParent);
            me.setText(R.string.ME);
            me.setWidth(80);
            me.setTag(i);
            me.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A button still reading "ME" has no choice to explain, so nothing is shown.
                    if (me.getText().toString().equals("ME")) {
                        return false;
                    }

                    for (int i = 0; i < meStrings.length; i++) {
                        // Field 1 of the parsed cell is the score that the OK handler writes onto
                        // the button, with a "+" before a one-character score. A match shows the
                        // full ME text for three seconds.
                        String score = StringUtil.parserEachCell(meStrings[i])[1];
                        if (me.getText()
                                .toString()
                                .equals(score.length() == 1 ? "+" + score : score)) {
                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
                                    mParent);
                            builder.setMessage(meStrings[i]);

                            dialog = builder.create();
                            dialog.show();
                            Message msg = new Message();
                            msg.what = REMOVE_DIALOG;
                            handler.removeMessages(REMOVE_DIALOG);
                            handler.sendMessageDelayed(msg, 3000);
                        }
                    }
                    return false;
                }
            });
            me.setOnClickListener(new View.OnClickListener() {
                private int selection = -1;

                @Override
                public void onClick(View v) {
                    selection = -1;

                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(mParent);
                    alt_bld.setIcon(android.R.drawable.ic_dialog_info);
                    alt_bld.setTitle(R.string.ME);
                    // Lists each ME entry with its last word moved to the front, and a
                    // one-character last word gets a "+". So "Calm 3" becomes "+3 Calm", "Upset
                    // -1" becomes "-1 Upset", and an entry with no space is listed unchanged.
                    // Positions still match meStrings, so the chosen index selects from meStrings.
                    String[] SwapMe = new String[meStrings.length];
                    for (int i = 0; i < meStrings.length; i++) {
                        int nPos1 = meStrings[i].lastIndexOf(" ");
                        if (nPos1 != -1) {
                            if ((meStrings[i].length() - nPos1 - 1) == 1) {
                                SwapMe[i] = "+"
                                        + meStrings[i].substring(
                                        nPos1 + 1, meStrings[i].length())
                                        + " "
                                        + meStrings[i].substring(0, nPos1);
                            } else {
                                SwapMe[i] = meStrings[i].substring(nPos1 + 1,
                                        meStrings[i].length()) + " "
                                        + meStrings[i].substring(0, nPos1);
                            }
                        } else {
                            SwapMe[i] = meStrings[i];
                        }
                    }
                    alt_bld.setSingleChoiceItems(SwapMe, -1,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    selection = item;
                                }
                            });
                    alt_bld.setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (selection > -1) {

                                        String s = StringUtil.parserEachCell(
                                                meStrings[selection])[0];
                                        // Field 1 of the parsed cell is the score. A one-character
                                        // score gets a "+" so the button reads like the dialog
                                        // list and matches the form the long-press handler looks
                                        // for.
                                        String saveScore = StringUtil
                                                .parserEachCell(meStrings[selection])[1];
                                        if (saveScore.length() == 1) {
                                            me.setText("+" + saveScore);
                                        } else {
                                            me.setText(saveScore);
                                        }

                                        // Reads the Behaviour button's tag, which holds the same
                                        // row index i as this button, so the key matches the other
                                        // widgets of this row.
                                        String id = clientsID.get((Integer) behaviour
                                                .getTag());
                                        final String key = id + BEHAVIOUR_ID + ME_VALUE_ID;
                                        if (!saveDementiaCareMapping
                                                .containsKey(key)) {
                                            AssessmentObject assessmentObject = new AssessmentObject(
                                                    id, BEHAVIOUR_ID,
                                                    ME_VALUE_ID);
                                            saveDementiaCareMapping.put(key,
                                                    assessmentObject);
                                        }
                                        // Setting question1 to "ME" is what makes
                                        // saveAssessmentsData add the ME segment for this client.
                                        saveDementiaCareMapping.get(key)
                                                .setQestion1("ME");
                                        // An empty colour saves the ME text alone; otherwise the
                                        // colour follows after a single space.
                                        if (meColours[selection].length() == 0) {
                                            saveDementiaCareMapping
                                                    .get(key)
                                                    .setScore1(
                                                            meStrings[selection]);
                                        } else {
                                            saveDementiaCareMapping
                                                    .get(key)
                                                    .setScore1(
                                                            meStrings[selection]
                                                                    + " "
                                                                    + meColours[selection]);
                                        }
                                    }
                                }
                            });
                    alt_bld.setNegativeButton(R.string.Cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog alert = alt_bld.create();
                    // Don't forget to show it!
                    alert.show();
                }
            });
            tableRow.addView(me);

            final EditText comment = new EditText(mParent);
            comment.setWidth(450);
            comment.setTag(i);
            comment.setSingleLine();

            // Saving relies only on afterTextChanged; the other two callbacks do nothing.
            TextWatcher watcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Runs on every edit, so the entry always holds the full current text. Typing
                // alone creates an entry even when no Behaviour or ME has been chosen, and the
                // comment goes into both item segments when saving.
                @Override
                public void afterTextChanged(Editable s) {
                    Log.i("saveDCM", "afterTextChanged");
                    String id = clientsID.get((Integer) comment.getTag());
                    final String key = id + BEHAVIOUR_ID + ME_VALUE_ID;
                    if (!saveDementiaCareMapping.containsKey(key)) {
                        AssessmentObject assessmentObject = new AssessmentObject(
                                id, BEHAVIOUR_ID, ME_VALUE_ID);
                        saveDementiaCareMapping.put(key, assessmentObject);
                    }
                    saveDementiaCareMapping.get(key).setComment(
                            s.toString());
                }
            };
            comment.addTextChangedListener(watcher);

            tableRow.addView(comment);

            // MATCH_PARENT width with setStretchAllColumns lets the four columns share the table
            // width.
            tableLayout.addView(tableRow,
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Closes the long-press detail dialog; the long-click listeners post REMOVE_DIALOG with a
     * three-second delay.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REMOVE_DIALOG) {
                dialog.cancel();
            }
        }
    };

    /**
     * Receives HttpThread messages for a save. what 1 carries the "AndroidRASave" reply, 2 an
     * error text under "error", and 3 ends the batch. Because bSaveFailed is set only here and
     * reset when a save starts, one refused client keeps the screen open after the whole batch.
     */
    Handler handlerSave = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // A save the service refuses comes back as "Error".
                    if ("Error".equals(message.getData().getString("AndroidRASave")))
                        bSaveFailed = true;
                    break;
                // Retry reruns saveAssessmentsData over every entry, including any already
                // accepted; both buttons call setTimeOut on the activity.
                case 2:
                    bSaveFailed = true;
                    progressDialog.dismiss();
                    Log.d("Home", message.getData().getString("error"));
                    new AlertDialog.Builder(mParent)
                            .setTitle(getResources().getText(R.string.Error))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(
                                    getResources().getText(
                                            R.string.loadingErrorMessage))
                            .setNeutralButton(
                                    getResources().getText(R.string.Retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                android.content.DialogInterface dialog,
                                                int whichButton) {
                                            saveAssessmentsData();
                                            mParent.setTimeOut();

                                        }
                                    })
                            .setNegativeButton(
                                    getResources().getText(R.string.No),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                android.content.DialogInterface dialog,
                                                int whichButton) {
                                            mParent.setTimeOut();

                                        }
                                    }).show();
                    break;
                // Success closes the screen, so the entries are not kept in memory beyond this
                // point. After a failed or refused save the screen stays, with its entries.
                case 3:
                    progressDialog.dismiss();
                    if (bSaveFailed)
                        break;
                    Toast.makeText(mParent, "Assessments Saved", Toast.LENGTH_SHORT).show();
                    mParent.finish();
                    break;
            }
        }
    };

    /**
     * Builds the rows once handlerGetDate has filled the lists the rows depend on.
     */
    Handler handlerSetAdapter = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == FILL_TABLELAYOUT) {
                fillTableLayout();
            }

        }
    };

    /**
     * Receives the "AndroidRAItems" reply from getRiskDataItems and fills the string arrays and
     * item IDs that the rows and the save keys use.
     */
    Handler handlerGetDate = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:

                    progressDialog.dismiss();

                    String androidRAItems = message.getData().getString(
                            "AndroidRAItems");
                    Log.i("handlerGetDate", "androidRAItems: " + androidRAItems);
                    // A null or "Error" reply (refused, or offline with no copy kept) still
                    // dismisses the progress dialog but builds no rows, which leaves the table
                    // empty.
                    if (androidRAItems != null && !androidRAItems.equals("Error")) {
                        // Row 0 of the parsed reply is the ME item and row 1 the Behaviour item.
                        // Column 1 holds the cell list text, and column 3 holds the item ID used
                        // in keys and item segments.
                        String[][] szRiskItems = StringUtil
                                .getReturnedRowsEx(androidRAItems);
                        String meString = szRiskItems[0][1];
                        String behaviourString = szRiskItems[1][1];

                        ME_VALUE_ID = szRiskItems[0][3];
                        BEHAVIOUR_ID = szRiskItems[1][3];

                        // meColours and meStrings are parsed from the same text, so their indexes
                        // line up.
                        meColours = StringUtil.parserCellColour(meString);
                        meStrings = StringUtil.parserCell(meString);

                        behaviourStrings = StringUtil
                                .parserCell(behaviourString);

                        meStringsForAdapter = new String[meStrings.length];
                        behaviourStringsForAdapter = new String[behaviourStrings.length];

                        // ME display form is the score, nine spaces, then the text; the Behaviour
                        // form is field 0 with each "." replaced by three spaces.
                        for (int i = 0; i < meStrings.length; i++) {
                            meStringsForAdapter[i] = StringUtil
                                    .parserEachCell(meStrings[i])[1]
                                    + "         "
                                    + StringUtil.parserEachCell(meStrings[i])[0];
                        }

                        for (int i = 0; i < behaviourStrings.length; i++) {
                            behaviourStringsForAdapter[i] = StringUtil
                                    .parserEachCell(behaviourStrings[i])[0]
                                    .replace(".", "   ");
                        }

                        Log.i("DCM", "meStrings: " + meStrings);
                        Log.i("DCM", "behaviourStrings: " + behaviourStrings);
                        // Rows are built through a second handler message; any fill still queued
                        // is removed first, so one reply posts at most one fill.
                        Message msg = new Message();
                        msg.what = FILL_TABLELAYOUT;
                        handlerSetAdapter.removeMessages(FILL_TABLELAYOUT);
                        handlerSetAdapter.sendMessage(msg);

                    }
                    break;
                // Retry loads the lists again through getRiskDataItems; both buttons call
                // setTimeOut on the activity.
                case 2:
                    progressDialog.dismiss();
                    Log.d("Home", message.getData().getString("error"));
                    new AlertDialog.Builder(mParent)
                            .setTitle(getResources().getText(R.string.Error))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(
                                    getResources().getText(
                                            R.string.loadingErrorMessage))
                            .setNeutralButton(
                                    getResources().getText(R.string.Retry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                android.content.DialogInterface dialog,
                                                int whichButton) {
                                            getRiskDataItems();
                                            mParent.setTimeOut();

                                        }
                                    })
                            .setNegativeButton(
                                    getResources().getText(R.string.No),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                android.content.DialogInterface dialog,
                                                int whichButton) {
                                            mParent.setTimeOut();

                                        }
                                    }).show();
                    break;
                // Other outcomes only dismiss the progress dialog.
                case 3:
                    progressDialog.dismiss();
                    break;

                default:
                    progressDialog.dismiss();
            }
        }
    };

    /**
     * Creates a fresh dialog on each call and replaces the previous reference, so a later dismiss
     * acts on the newest one. saveData picks the save title, and false picks the loading title.
     */
    private void initProgressDialog(boolean saveData) {
        progressDialog = new ProgressDialog(mParent);
        if (saveData) {
            progressDialog.setTitle(getResources().getText(
                    R.string.progressSaveDialogTitle));
        } else {
            progressDialog.setTitle(getResources().getText(
                    R.string.progressDialogTitle));
        }
        progressDialog.setMessage(getResources().getText(
                R.string.progressDialogMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
    }

    /**
     * Builds one AndroidRASave request per entry and starts them all in one HttpThread. Items is a
     * list of ":::"-joined fields, each group ended by ";;;". With IDs 5 and 6, both choices made
     * and comment "calm", it reads "5:::Behaviour:::<behaviour>:::calm;;;6:::ME:::<ME
     * text>:::calm;;;".
     */
    private void saveAssessmentsData() {

        String s = "Items:";
        // Reset so a failure from an earlier attempt does not stop this save from closing the
        // screen.
        bSaveFailed = false;
        initProgressDialog(true);
        progressDialog.show();

        Set<String> assessmentObjectSet = saveDementiaCareMapping.keySet();
        Iterator<String> assessmentObjectIterator = assessmentObjectSet
                .iterator();
        Map<String, Object> parameters;
        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
        // One thread carries every request and reports to handlerSave; the fourth argument is true
        // only for saves.
        HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);
        while (assessmentObjectIterator.hasNext()) {
            StringBuffer szAssessmentClientItems = new StringBuffer();
            String key = assessmentObjectIterator.next();
            AssessmentObject assessmentObject = saveDementiaCareMapping
                    .get(key);
            // A segment is added only when its question was set by an OK handler, so an entry with
            // only a comment gets an empty Items string but still gets a request.
            if (assessmentObject.getQestion().length() > 0) {
                szAssessmentClientItems.append(assessmentObject
                        .getBeheviouID());
                szAssessmentClientItems.append(":::");
                szAssessmentClientItems.append(assessmentObject.getQestion());
                szAssessmentClientItems.append(":::");
                szAssessmentClientItems.append(assessmentObject.getScore());
                szAssessmentClientItems.append(":::");
                szAssessmentClientItems.append(assessmentObject.getComment());
                szAssessmentClientItems.append(";;;");
            }
            if (assessmentObject.getQestion1().length() > 0) {
                szAssessmentClientItems.append(assessmentObject.getMeID());
                szAssessmentClientItems.append(":::");
                szAssessmentClientItems.append(assessmentObject.getQestion1());
                szAssessmentClientItems.append(":::");
                szAssessmentClientItems.append(assessmentObject.getScore1());
                szAssessmentClientItems.append(":::");
                szAssessmentClientItems.append(assessmentObject.getComment());
                szAssessmentClientItems.append(";;;");
            }
            parameters = new LinkedHashMap<String, Object>();
            // Integer.valueOf throws NumberFormatException on a client ID that is not a whole
            // number.
            parameters.put("nID", Integer.valueOf(assessmentObject.getClientID()));
            Log.i(TAG, "nID:" + Integer.valueOf(assessmentObject.getClientID()));
            try {
                // On an encryption exception an empty string is sent in its place and the request
                // is still built; the other encrypted parameters follow the same rule.
                parameters.put("CardName",
                        ASE.encrypt(CARD_NAME));
                Log.i(TAG, "CardName:" + ASE.encrypt(CARD_NAME));
            } catch (Exception e) {
                parameters.put("CardName", "");
            }
            parameters.put("CardRef", cardref);
            Log.i(TAG, "CardRef:" + cardref);

            try {
                parameters
                        .put("StaffName", ASE.encrypt(userName));
                Log.i(TAG, "StaffName: not logged");
                Log.i(TAG, "StaffName: encrypted, not logged");

            } catch (Exception e) {
                parameters.put("StaffName", "");
                Log.d("encrypt", e.getMessage());
            }

            // One instant gives both formats: dd/MM/yyyy HH:mm for the file line and yyyy-MM-dd
            // HH:mm:ss for the request's Date.
            long dtMili = System.currentTimeMillis();
            Date dt = new Date(dtMili);
            String time = new SimpleDateFormat("dd/MM/yyyy HH:mm")
                    .format(dt);
            String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(dt);
            try {
                parameters.put("Date",
                        ASE.encrypt(currentDateTimeString));
                Log.i(TAG,
                        "Date:" + ASE.encrypt(currentDateTimeString));
            } catch (Exception e) {
                parameters.put("Date", "");
                Log.d("encrypt", e.getMessage());
            }

            try {
                parameters.put("Items",
                        ASE.encrypt(szAssessmentClientItems.toString()));
                Log.i(TAG, s + " not logged");
                Log.i(TAG, s + " encrypted, not logged");
            } catch (Exception e) {
                parameters.put("Items", "");
                Log.d("encrypt", e.getMessage());
            }
            WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(
                    StringUtil.getUrl(mParent.getApplicationContext()),
                    "AndroidRASave", getResources().getText(R.string.NAME_SPACE)
                    .toString(), parameters);
            webServiceObjects.add(cMFullDataWebServiceObject);
            // Offline, the same items are also written locally, one file write per client, before
            // the batch is started.
            if (!bOnLine) {

                saveDataToFile(time, Integer.valueOf(assessmentObject.getClientID()),
                        szAssessmentClientItems.toString());
            }
        }

        thread.doStart(webServiceObjects);
    }

    /**
     * The file name comes from an AndroidRAClientItemsAll request built from nID, cardref, start
     * and end, not from the save request. The line written is time, user name, a run of asterisks,
     * an empty field, then ";;;" and the items.
     */
    private void saveDataToFile(String time, int nID, String saveString) {
        Map<String, Object> parametersTemp = new LinkedHashMap<String, Object>();
        parametersTemp.put("nID", nID);
        parametersTemp.put("nEvalID", cardref);
        try {
            // If encryption throws, start or end is missing from the parameters, so the file name
            // is built without it.
            parametersTemp.put("start", ASE.encrypt(start));
            parametersTemp.put("end", ASE.encrypt(end));
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebServiceObject wso = new WebServiceObject(
                StringUtil.getUrl(mParent.getApplicationContext()),
                "AndroidRAClientItemsAll", getResources().getText(
                R.string.NAME_SPACE).toString(), parametersTemp);

        String s = time + ":::" + userName + ":::**********" + ":::"
                + ";;;" + saveString;
        try {
            // A write failure is only logged, and saveAssessmentsData still goes on to send the
            // request.
            FileUtil.writeToFile(mParent, wso.getFileNameEx() + ".txt", s, true);
        } catch (Exception e) {
            Log.d("save data", e.getMessage());
        }
    }

    /**
     * Requests AndroidRAItems for this cardref, with the reply going to handlerGetDate. The
     * progress dialog is created here but not shown; handlerGetDate dismisses it whatever the
     * outcome.
     */
    private void getRiskDataItems() {
        initProgressDialog(true);
        HttpThread thread = new HttpThread(handlerGetDate, mParent, bOnLine);
        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

        Map<String, Object> parameters;
        parameters = new LinkedHashMap<String, Object>();
        parameters.put("nEvalID", cardref);

        WebServiceObject dcmWebServiceObject = new WebServiceObject(
                StringUtil.getUrl(mParent.getApplicationContext()),
                "AndroidRAItems", getResources().getText(R.string.NAME_SPACE)
                .toString(), parameters);
        webServiceObjects.add(dcmWebServiceObject);
        thread.doStart(webServiceObjects);
    }


    /**
     * Passes the change to the superclass only.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


}
