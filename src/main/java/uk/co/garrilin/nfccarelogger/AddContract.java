/*
 * Lets the user look up unallocated calls in a rota period and insert one for a chosen staff
 * member at a chosen start time. onCreate reads the period, the staff list and the online flag
 * from the launching intent. It then fills the staff spinner and wires a date and time dialog that
 * edits the start time text in 15-minute steps. The Exceptions button sends an encrypted
 * AndroidExceptionsListSQL request through HttpThread, and handlerException turns the reply rows
 * into table rows, adding an insert button to each "No Allocation" row. Confirming an insert
 * stores that row's tag in szTag and sends AndroidInsertCall, whose handler reloads the list on
 * success.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.component.LockingActivity;
import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * setTimeOut comes from LockingActivity; this screen calls it on spinner changes, when the time
 * dialog opens, and before each web request.
 */
public class AddContract extends LockingActivity
{
    /**
     * Shared by both requests; initProgressDialog overwrites it on every call, so a handler's
     * dismiss acts on whichever dialog was created last.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Codes for initProgressDialog, which picks the dialog title from them; any other code builds
     * a dialog that is never shown.
     */
    private static final int LOADING_DATE = 1;
    private static final int INSERT = 2;
    private static final int EXCEPTIONS = 3;
    /**
     * Spinner position: set to the row matching StaffID at start and updated on each selection;
     * insertRecord reads the spinner's own position instead.
     */
    int index = 0;
    /**
     * Milliseconds from the intent's start time to its end time, set in onCreate; calcTime shifts
     * a time by this amount.
     */
    private long nGap=0;
    private String RotaID;
    private TableLayout tableLayout;
    /**
     * Every view this screen adds to tableLayout, so clearRotaTable can remove exactly those
     * before a reload.
     */
    private final List<View> searchRows = new ArrayList<View>();
    private String userName;
    private boolean bOnLine;
    /**
     * Staff rows from the intent: column 0 is the name shown in the spinner and column 1 the ID
     * sent with an insert; spinner positions index straight into these rows.
     */
    private String szStaffRows[][];
    private String StaffID;
    private String[] users;
    private EditText editTextdate;
    /**
     * formate is the on-screen "dd/MM/yyyy,HH:mm" text form; formateParam is the "yyyy-MM-dd
     * HH:mm:ss" form sent to the web service.
     */
    private SimpleDateFormat formate,formateParam;
    private String toDate, date, displayDate, displayToDate;
    private Calendar calendarStart, calendarEnd;
    Date dateStart,dateEnd;
    private Spinner spinnerEmployee;
    /**
     * Rows of the last exceptions reply; columns 0 to 4 are shown, column 4 is compared to "No
     * Allocation", and columns 5 and 6 form the insert tag.
     */
    protected String[][] szInfoRows;
    /**
     * Tag of the row whose insert button was last pressed, kept so the confirm dialog and the
     * insertion retry both send the same row.
     */
    String szTag="";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addcontract);

        Bundle bundle = getIntent().getExtras();
        // bOnLine decides the background colour and whether an insert button may go on to send
        // anything.
        bOnLine = bundle.getBoolean("bOnLine");
        userName = bundle.getString("userName");
        displayDate = bundle.getString("displayDate");
        displayToDate = bundle.getString("displayToDate");

        //Get staff user data passed to its wndscestaffdata property
        szStaffRows = ((UserData) bundle.get("WindowsCEStaffData")).getData();
        StaffID = bundle.getString("StaffID");

        formateParam= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formate = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
        calendarStart = Calendar.getInstance();
        calendarEnd = Calendar.getInstance();
        dateStart=new Date();
        dateEnd=new Date();
        try {
            // If either string fails to parse, the catch leaves that date at the current time, so
            // the start text and nGap are then built from now.
            dateStart=formate.parse(displayDate);
            dateEnd=formate.parse(displayToDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendarStart.setTime(dateStart);
        calendarEnd.setTime(dateEnd);

        RelativeLayout rootView = (RelativeLayout) this.findViewById(R.id.addcontract);

        if (bOnLine) {
            rootView.setBackgroundResource(R.color.LightPinkBackground);
        } else {
            rootView.setBackgroundResource(R.color.LightBlueBackground);
        }

        this.spinnerEmployee = (Spinner) this.findViewById(R.id.SpinnerEmployees);
        initSpinnerEmployee();


        Button exception=(Button)findViewById(R.id.BtnExceptions);
        exception.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                RotaExceptions();
            }
        });
        final Button btnBack = (Button) this.findViewById(R.id.BtnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AddContract.this.finish();
            }
        });


        editTextdate = (EditText) findViewById(R.id.EditTextDate);
        formate = new SimpleDateFormat("dd/MM/yyyy,HH:mm");
        int year_first = calendarStart.get(Calendar.YEAR);
        int month_first = calendarStart.get(Calendar.MONTH);
        int day_first = calendarStart.get(Calendar.DAY_OF_MONTH);

        String dmcStartTime = formate.format(new Date(calendarStart.getTimeInMillis()));
        String dmcEndTime = formate.format(new Date(calendarEnd.getTimeInMillis()));
        // For a start of 09:00 and an end of 11:30 on the same day, nGap is 9,000,000 ms.
        nGap=(calendarEnd.getTimeInMillis()-calendarStart.getTimeInMillis());
        // The field holds the chosen start time; insertRecord and the dialog parse it back with
        // formate, so it must stay in "dd/MM/yyyy,HH:mm" form.
        editTextdate.setText(dmcStartTime);
        editTextdate.setOnTouchListener(new View.OnTouchListener() {

            // Reads the calendarStart field on each call, so it follows the new Calendar that each
            // touch assigns.
            private TimePicker.OnTimeChangedListener mStartTimeChangedListener =  new TimePicker.OnTimeChangedListener() {
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    updateDisplay(view, hourOfDay, minute, calendarStart, mStartTimeChangedListener);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN opens the dialog, so one tap gives one dialog; returning true
                // for every event keeps the EditText from handling the touch itself.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    setTimeOut();
                    final Dialog dialog = new Dialog(AddContract.this);
                    dialog.setContentView(R.layout.datetime);
                    dialog.setCancelable(true);
                    dialog.setTitle("DateTime");
                    dialog.show();
                    try {
                        // Parsing the current text, not the stored calendar, makes the dialog
                        // start from whatever was last confirmed with OK.
                        Date dateStart=formate.parse(editTextdate.getText().toString());

                        Log.i("Dementia Care Logger","tpStart:"+editTextdate.getText().toString());
                        Log.i("Dementia Care Logger","dateStart:"+(dateStart.getYear())+"-"+(dateStart.getMonth())+"-"+(dateStart.getDay()));
                        // Replacing calendarStart each time discards edits a cancelled dialog left
                        // in it, since those edits never reached the text.
                        calendarStart = Calendar.getInstance();
                        calendarStart.setTime(dateStart);
                        Log.i("Dementia Care Logger","calendarStart:"+(calendarStart.get(Calendar.YEAR))+"-"+(calendarStart.get(Calendar.MONTH))+"-"+(calendarStart.get(Calendar.DAY_OF_MONTH)));

                        TimePicker time_picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
                        // The 24-hour view matches the HH pattern; the minute is set before the
                        // listener is attached, so this setup does not trigger the 15-minute
                        // stepping.
                        time_picker.setIs24HourView(true);
                        time_picker.setCurrentMinute(calendarStart.get(Calendar.MINUTE));
                        time_picker.setCurrentHour(calendarStart.get(Calendar.HOUR_OF_DAY));
                        time_picker.setOnTimeChangedListener(mStartTimeChangedListener);

                        DatePicker date_picker = (DatePicker) dialog.findViewById(R.id.datePicker1);
                        Log.i("Dementia Care Logger","calendarStart_1:"+(calendarStart.get(Calendar.YEAR))+"-"+(calendarStart.get(Calendar.MONTH))+"-"+(calendarStart.get(Calendar.DAY_OF_MONTH)));
                        date_picker.init(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH), calendarStart.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Only the date fields change; hour and minute stay as the time
                                // picker left them.
                                calendarStart.set(year, monthOfYear, dayOfMonth);
                            }
                        });
                        Button btnOK = (Button) dialog.findViewById(R.id.buttondatetimeOK);
                        btnOK.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                // Writing the text is the only way a picked time is kept; Cancel
                                // leaves the text, and so the next dialog's starting point,
                                // unchanged.
                                String dmcStartTime = formate.format(new Date(calendarStart.getTimeInMillis()));
                                editTextdate.setText(dmcStartTime);
                                dialog.cancel();
                            }
                        });

                        Button btnCancel = (Button) dialog.findViewById(R.id.buttondatetimeCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener(){
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                return true;
            }
        });

        this.tableLayout = (TableLayout) this.findViewById(R.id.TableLayoutCallLog);
        // Stretching all columns spreads the five text cells and their separators across the table
        // width.
        this.tableLayout.setStretchAllColumns(true);
    }
    private void initSpinnerEmployee() {
        spinnerEmployee.setPrompt(getResources().getText(R.string.spinnerEmployeeTitle));
        index=0;
        // With no staff rows the spinner gets no adapter and no listener, and its selected
        // position stays negative, which the insert code checks for.
        if(this.szStaffRows!=null){
            users = new String[szStaffRows.length];
            for (int i = 0; i < this.szStaffRows.length; i++) {
                users[i] = szStaffRows[i][0];
                // The loop does not stop at a match, so if several rows share StaffID the last one
                // is selected.
                if(szStaffRows[i][1].equals(StaffID)==true)
                    index=i;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, users);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEmployee.setAdapter(adapter);
            // setSelection is skipped for an empty list, where position 0 would not exist.
            if(users.length>0)
                spinnerEmployee.setSelection(index,true);
            spinnerEmployee.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    setTimeOut();
                    parent.setVisibility(View.VISIBLE);
                    index=position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                    setTimeOut();
                }
            });
        }
    }
    /**
     * Listener that ignores changes; updateDisplay swaps it in while it writes the minute.
     */
    private TimePicker.OnTimeChangedListener mNullTimeChangedListener =  new TimePicker.OnTimeChangedListener() {
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        }
    };

    /**
     * Turns any one-step minute change on the picker into a 15-minute step of calendar, then
     * writes the stepped minute back. A rise is +15 and a fall is -15; the 0-to-59 case is the
     * picker wrapping downward, so it also counts as a fall. Example: calendar at 10:15 with the
     * picker moved to 16 gives 10:30, and the picker shows 30. From 10:00, a move to 59 sets the
     * minute to -15, which the lenient Calendar rolls to 09:45.
     */
    private void updateDisplay(TimePicker timePicker, int hourOfDay, int minute, Calendar calendar,
                               TimePicker.OnTimeChangedListener listener) {
        Log.i("timepicker","minute:"+minute);
        Log.i("timepicker", "calendar:" + calendar.get(Calendar.MINUTE));
        if(minute>calendar.get(Calendar.MINUTE)) {
            if(minute==59&&calendar.get(Calendar.MINUTE)==0){
                calendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE)-15);
            }
            else{
                Log.i("timepicker", "------------------------");
                calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 15);
                Log.i("timepicker", "calendar:" + calendar.get(Calendar.MINUTE));
            }
        }
        else if(minute<calendar.get(Calendar.MINUTE))
            calendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE)-15);
        // Without the no-op listener, setCurrentMinute would fire mStartTimeChangedListener again
        // and step another 15 minutes.
        timePicker.setOnTimeChangedListener(mNullTimeChangedListener);
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(listener);
        // The hour is applied after the minute step, so an hour that the step rolled over to is
        // replaced by the picker's hourOfDay.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    }

    /**
     * Returns the calendar time moved forward (addtional true) or back by nGap, in formate's text
     * form; with nGap of two hours, 09:00 gives 11:00 or 07:00.
     */
    private String calcTime(Calendar calendar,boolean addtional) {
        if(addtional)
            return formate.format(new Date(calendar.getTimeInMillis()+nGap));
        else
            return formate.format(new Date(calendar.getTimeInMillis()-nGap));
    }
    /**
     * Handle button call rota exceptions clicks
     */
    private void RotaExceptions() {
        // Clearing first means a failed or empty reply leaves the table empty rather than showing
        // old rows.
        this.clearRotaTable();
        setTimeOut();
        this.initProgressDialog(AddContract.EXCEPTIONS);
        // Replies arrive on handlerException, which reads the result under the same method name
        // used in the request below.
        HttpThread thread = new HttpThread(this.handlerException, this, bOnLine, true);

        /*** Put parameters to map **/
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        try {
            Date dt1,dt2;
            // The period comes from the intent strings, not from the edited start time, so every
            // reload asks about the same window.
            dt1 = formate.parse(displayDate);
            dt2 = formate.parse(displayToDate);

            // The end sent is 15 minutes before the period end; an end of 11:00 goes out as
            // 10:45:00.
            dt2.setTime(dt2.getTime()-15*60*1000);     //15 minutes earlier
            // Each value is passed through ASE.encrypt before it is put in the map; the area is
            // HomeFragment's static szArea.
            parameters.put("szArea", ASE.encrypt(HomeFragment.szArea));
            parameters.put("szDateFrom", ASE.encrypt(formateParam.format(dt1)));
            parameters.put("szDateTo", ASE.encrypt(formateParam.format(dt2)));
        } catch (Exception e) {
            // On a parse or encryption failure the request is still sent, carrying only the
            // parameters put before the failure.
            e.printStackTrace();
        }

        /*** Put url, method name and namespace to the request list **/
        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
        WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(this), "AndroidExceptionsListSQL", this
                .getResources().getText(R.string.NAME_SPACE).toString(),
                parameters);
        webServiceObjects.add(userWebServiceObject);
        thread.doStart(webServiceObjects);
    }

    /**
     *
     * Init Progress Dialog
     *
     */
    private void initProgressDialog(int code) {
        // The field is overwritten on every call; an earlier dialog is closed only if a handler
        // dismissed it first.
        this.progressDialog = new ProgressDialog(AddContract.this);
        // The shown cases differ only in title; nothing in their cancel listeners stops the
        // request that is running.
        switch (code) {
            case AddContract.LOADING_DATE:
                this.progressDialog.setTitle(this.getResources().getText(R.string.progressDialogTitle));
                this.progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                this.progressDialog.show();
                break;
            case AddContract.INSERT:
                this.progressDialog.setTitle(this.getResources().getText(R.string.InsertProgressDialogTitle));
                this.progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                this.progressDialog.show();
                break;
            case AddContract.EXCEPTIONS:
                this.progressDialog.setTitle(this.getResources().getText(R.string.ExceptionsButtonText));
                this.progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                this.progressDialog.show();
                break;
            // Unknown codes still replace the field but never show the new dialog.
            default:
                break;
        }
    }
    /**
     * Created with the activity, so it runs on that thread's looper. A what of 1 carries the reply
     * under "AndroidExceptionsListSQL" and a what of 2 carries an "error" string.
     */
    Handler handlerException = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    AddContract.this.progressDialog.dismiss();
                    String result = msg.getData().getString("AndroidExceptionsListSQL");

                    // A null or blank reply leaves the table empty, since RotaExceptions cleared
                    // it before sending.
                    if (result != null && ! result.trim().equals("")) {
                        // Each returned row needs at least five columns, and seven when column 4
                        // is "No Allocation", for the indexing below.
                        szInfoRows =StringUtil.getReturnedRows(result);

                        for(int i=0;i<szInfoRows.length;i++){
                            TableRow newRow = new TableRow(AddContract.this);
                            //Add the first five columns
                            for(int idx=0;idx<5;idx++){
                                // Each of the five cells is followed by a 1-pixel coloured
                                // TextView, giving ten views before any button.
                                TextView contentCol = new TextView(AddContract.this);
                                contentCol.setTextColor(AddContract.this.getResources().getColor(R.color.TextViewColor));
                                contentCol.setSingleLine(false);
                                contentCol.setEllipsize(TextUtils.TruncateAt.END);
                                contentCol.setText(szInfoRows[i][idx]);
                                newRow.addView(contentCol);
                                //Write Rota Search Result Separate Bar to tablerow
                                TextView tvSeparate = new TextView(AddContract.this);
                                tvSeparate.setWidth(1);
                                tvSeparate.setMaxWidth(1);
                                tvSeparate.setMinimumWidth(1);
                                tvSeparate.setBackgroundColor(AddContract.this.getResources().getColor(R.color.TableHeaderColor));
                                newRow.addView(tvSeparate);
                            }

                            // Add insert call button
                            if (szInfoRows[i][4].equals("No Allocation")) {
                                // The tag joins columns 5 and 6 with a comma, so values X and Y
                                // give "X,Y"; this string is what the insert sends as szTag.
                                Button deleteButton = new Button(AddContract.this);
                                deleteButton.setText(R.string.AddCallButtonText);
                                deleteButton.setTag(szInfoRows[i][5]+","+szInfoRows[i][6]);

                                deleteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Insertion is only allowed on-line.
                                        if (!AddContract.this.bOnLine) {
                                            // Offline, the press only shows a message; no dialog
                                            // opens and szTag keeps its old value.
                                            Toast.makeText(AddContract.this, AddContract.this.getResources().getString(R.string.rotaOnLine), Toast.LENGTH_LONG).show();
                                        } else {
                                            /*******Insert Dialog ********/
                                            szTag=v.getTag().toString();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(AddContract.this);
                                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                                            builder.setTitle(R.string.InsertDialogTitle);

                                            String szMess = "Are you sure you want to insert this call? ";
                                            // A negative position means nothing is selected, and
                                            // the message then names no staff member.
                                            int nPos=spinnerEmployee.getSelectedItemPosition();
                                            if(nPos>=0){
                                                szMess+=szStaffRows[nPos][0];
                                            }
                                            // The time shown is the edit text as it stands, the
                                            // same text insertRecord will parse.
                                            szMess+=" at "+editTextdate.getText().toString();

                                            builder.setMessage(szMess);
                                            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Passes the field, so the retry in handlerInsertion
                                                    // can resend the same tag.
                                                    insertRecord(szTag);
                                                }
                                            });
                                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    return;
                                                }
                                            });
                                            Dialog dialog = builder.create();
                                            dialog.show();
                                        }

                                    }
                                });
                                newRow.addView(deleteButton);
                            }
                            // A top line is drawn before the first row, and each row is then
                            // followed by its own line, so n rows give n+1 lines.
                            if(i==0){
                                View view = new View(AddContract.this);
                                view.setMinimumHeight(1);
                                view.setBackgroundColor(AddContract.this.getResources().getColor(R.color.TableHeaderColor));
                                AddContract.this.tableLayout.addView(view, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                                // Lines and rows both go into searchRows, so clearRotaTable
                                // removes them along with the rows.
                                AddContract.this.searchRows.add(view);
                            }
                            //Add Call Record
                            AddContract.this.tableLayout.addView(newRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

                            //Add Separete Bar
                            View view = new View(AddContract.this);
                            view.setMinimumHeight(1);
                            view.setBackgroundColor(AddContract.this.getResources().getColor(R.color.TableHeaderColor));
                            AddContract.this.tableLayout.addView(view, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                            AddContract.this.searchRows.add(view);

                            // Add row to search rows
                            AddContract.this.searchRows.add(newRow);

                        }
                    }
                    break;
                case 2:
                    Log.d("Home", msg.getData().getString("error"));
                    // Retry repeats the whole lookup, clearing the table again; No only calls
                    // setTimeOut.
                    AlertDialog.Builder loadingExceptionRotasErrorDialog = new AlertDialog.Builder(AddContract.this);
                    loadingExceptionRotasErrorDialog.setTitle(AddContract.this.getResources().getText(R.string.Error));
                    loadingExceptionRotasErrorDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    loadingExceptionRotasErrorDialog.setMessage(AddContract.this.getResources().getText(R.string.loadingErrorMessage));
                    loadingExceptionRotasErrorDialog.setNeutralButton(AddContract.this.getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AddContract.this.RotaExceptions();
                            AddContract.this.setTimeOut();
                        }
                    }).setNegativeButton(AddContract.this.getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AddContract.this.setTimeOut();
                        }
                    }).show();
                    break;
                default:
                    break;
            }
            // Dismissing again after the switch does nothing when case 1 already did it, and
            // closes the dialog for errors and unknown codes.
            AddContract.this.progressDialog.dismiss();
        }
    };
    /**
     * Handles the AndroidInsertCall reply: "OK" reloads the exceptions list, "CL" reports a shift
     * clash, and any other text closes the dialog with no message.
     */
    Handler handlerInsertion = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AddContract.this.progressDialog.dismiss();
                    String result = msg.getData().getString("AndroidInsertCall");
                    if(result!=null && result.equals("OK")){
                        Toast.makeText(AddContract.this, "Record inserted", Toast.LENGTH_SHORT).show();
                        // The reload uses the intent's period again and clears the table before
                        // new rows arrive.
                        RotaExceptions();
                    }
                    else if(result!=null && result.equals("CL")){
                        Toast.makeText(AddContract.this, "Insertion failed due to shift clash", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    AddContract.this.progressDialog.dismiss();
                    Log.d("Home", msg.getData().getString("error"));
                    AlertDialog.Builder loadingInsertionErrorDialog = new AlertDialog.Builder(AddContract.this);
                    loadingInsertionErrorDialog.setTitle(AddContract.this.getResources().getText(R.string.Error));
                    loadingInsertionErrorDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    loadingInsertionErrorDialog.setMessage(AddContract.this.getResources().getText(R.string.loadingErrorMessage));
                    loadingInsertionErrorDialog.setNeutralButton(AddContract.this.getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry reuses the stored szTag but re-reads the current spinner and
                            // time text, so changes made since the first try are what gets sent.
                            insertRecord(szTag);
                            setTimeOut();
                        }
                    }).setNegativeButton(AddContract.this.getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AddContract.this.setTimeOut();
                        }
                    }).show();
                    break;
                default:
                    // Case 1 or 2 has closed this request's dialog; a reload started after an
                    // insert has its own, which stays until its reply.
                    break;
            }
        }
    };
    /**
     * Remove all table row in table layout
     */
    private void clearRotaTable() {
        // Only views listed in searchRows are removed, and anything else in tableLayout stays.
        // Clearing the list afterwards stops a later call from removing views that are already
        // gone.
        if (!this.searchRows.isEmpty()) {

            for (int i = 0; i < this.searchRows.size(); i++) {
                this.tableLayout.removeView(this.searchRows.get(i));
            }
            this.searchRows.clear();
        }
    }
    /**Insert a ROTARow into Rota Table
     */
    private void insertRecord(String szTag) {
        setTimeOut();
        this.initProgressDialog(AddContract.INSERT);

        // The reply comes back on handlerInsertion.
        HttpThread thread = new HttpThread(this.handlerInsertion, this, bOnLine, true);
        // ****** Put parameters to map *******
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        try {
            String szText1= editTextdate.getText().toString();
            // A time that does not parse throws before any parameter is put, so the request then
            // goes out with an empty map.
            Date dt1 = formate.parse(szText1);

            String szStaff="";
            int nPos = spinnerEmployee.getSelectedItemPosition();
            // Column 1 of the selected staff row is the ID sent; with no selection the ID is an
            // empty string, which is still encrypted and sent.
            if(nPos>=0)
                szStaff=szStaffRows[nPos][1];
            // The start time is converted from the on-screen form to formateParam's form, so a
            // time of 14:30 is sent as 14:30:00.
            parameters.put("szDateFrom", ASE.encrypt(formateParam.format(dt1)));
            parameters.put("szTag", ASE.encrypt(szTag));
            parameters.put("szEmployeeID", ASE.encrypt(szStaff));
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*** Put url, method name and namespace to the request list **/
        List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
        WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(this), "AndroidInsertCall", this.getResources().getText(
                R.string.NAME_SPACE).toString(), parameters);
        webServiceObjects.add(userWebServiceObject);
        thread.doStart(webServiceObjects);
    }
}
