/*
 * Shows one client's social care card as a table inside the SocialCareTable activity. The table
 * holds either questions with editable comment boxes or photo memories with their pictures,
 * depending on whether the section id from the intent is negative. onCreateView reads the intent
 * extras and calls getTableData, which starts HttpThread requests whose replies arrive as messages
 * on one of the Handler fields. Those handlers parse the reply rows with
 * StringUtil.getReturnedRows and build the table with initTable or initMemoryTable. Typed answers
 * collect in the static SocialCareTabs.idAnswerMap, and saveSocialCareData sends the whole map to
 * the server and, when offline, also writes it to a local file.
 */
package uk.co.garrilin.nfccarelogger.socialcare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.assessments.AssessmentMain;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.FileUtil;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class SocialCareTableFragment extends Fragment {
	
	/**
	 * Host activity, taken in onCreateView; every view is built with it as context, and each
	 * button, dialog choice and text change calls its setTimeOut.
	 */
	SocialCareTable mParent;
	private TableLayout tableLayout;
	/**
	 * True when the intent says the app is online; it picks the pink or blue background, is passed
	 * to every HttpThread, and when false makes a save also write a local file.
	 */
	private boolean bOnLine = false;
	/**
	 * Rows from the questions reply: column 0 is the question text and column 1 its id, which
	 * initTable strips of colons.
	 */
	private String[][] szQuesions;
	private String title = "";
	/**
	 * Replaced by a new instance on every initProgressDialog call, so any later dismiss acts on
	 * the most recently created dialog.
	 */
	private ProgressDialog progressDialog = null;
	private int nItemID;
	/**
	 * A negative value makes getTableData load photo memories instead of questions.
	 */
	private int nSectionID;
	private int clientId;
	/**
	 * Rows from the client answers reply: column 0 is a question id without colons and column 1
	 * the saved answer.
	 */
	private String szAnswers[][];
	/**
	 * Photo memory rows: column 1 is the picture path, used both as the row tag and as the
	 * encrypted photo request parameter, and column 2 is the description shown.
	 */
	private String szMemories[][];
	private String cardName = "";
	/**
	 * Save is hidden when this is below 2; onCreateView overwrites the default with the intent's
	 * bSC, and Bundle.getInt gives 0 when that extra is absent, which hides the button.
	 */
	int bSC = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast ties this fragment to a SocialCareTable host; any other activity throws
		// ClassCastException here.
		mParent = (SocialCareTable) super.getActivity();

		View dataView = inflater.inflate(R.layout.socialcaretable, container, false);

		Bundle bundle = mParent.getIntent().getExtras();
		bOnLine = bundle.getBoolean("bOnLine");
		// The ids are read with get and toString, so the extras may be stored as numbers or as
		// digit strings; a missing key throws NullPointerException and non-numeric text throws
		// NumberFormatException.
		nItemID = Integer.valueOf(bundle.get("nItemID").toString());
		nSectionID = Integer.valueOf(bundle.get("nSectionID").toString());
		clientId = Integer.valueOf(bundle.get("clientId").toString());
		bSC = bundle.getInt("bSC");
		title = getResources().getText(R.string.SocialCare_title).toString();

		cardName = (String) bundle.get("title");
		// The title becomes the resource title, the client user in brackets, a dash and the card
		// name.
		title = title + "(" +(String)  bundle.get("clientUser") + ")-" + cardName;
		mParent.setTitle(title);
			
		// Locate the widgets.
		View rootView = (View) dataView.findViewById(R.id.socialcaretable);

		// Pink marks online mode and blue offline mode.
		if ( bOnLine ) {
			rootView.setBackgroundResource(R.drawable.notepadpink);
		}
		else {
			rootView.setBackgroundResource(R.drawable.notepadblue);
		}
		tableLayout = (TableLayout) dataView.findViewById(R.id.TableLayoutSocialcare);
		// Stretching and shrinking every column makes the columns share the full table width.
		tableLayout.setStretchAllColumns(true);
		tableLayout.setShrinkAllColumns(true);

		TableRow tableRow = new TableRow(mParent);
		if ( bOnLine ) {
			tableRow.setBackgroundResource(R.color.LightPinkBackground);
		}
		else {
			tableRow.setBackgroundResource(R.color.LightBlueBackground);
		}

		// Loading starts as soon as the view is inflated; the table itself is filled later, when
		// the reply message arrives.
		getTableData();
		
		return dataView;

	}
	/**
	 * Receives the question replies from getTableData: what 1 carries the rows under keys named
	 * after the web methods, 2 carries an error text, and any other value just closes the progress
	 * dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				
				String androidSocialCareQuestions = msg.getData().getString("AndroidSocialCareQuestions");

				if ( androidSocialCareQuestions != null ){
					szQuesions = StringUtil.getReturnedRows(androidSocialCareQuestions);
				}

				String androidSocialCareClientQuestions = msg.getData().getString("AndroidSocialCareClientQuestions");

				// The table is built only when the answers reply is present, because initTable
				// uses the question rows parsed just above and fills each comment box from these
				// answers.
				if ( androidSocialCareClientQuestions != null ){
					szAnswers = StringUtil.getReturnedRows(androidSocialCareClientQuestions);
					initTable();
				}
								
				break;

			case 2:
				// The alert offers Retry, which runs the whole load again, or No, which only calls
				// setTimeOut and leaves the table empty.
				progressDialog.dismiss();
				String error = msg.getData().getString("error");
				Log.d("SocialCareTable", error);
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									getTableData();
									mParent.setTimeOut();

								}
				
							}
						)
				.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									mParent.setTimeOut();
								}
				
							}
						)
				.show();
				
				break;

			default:
				progressDialog.dismiss();
				break;
			}
		}

	};

	/**
	 * Same message protocol as handler, but for the photo memory list; what 1 builds the memory
	 * table, which in turn requests each photo.
	 */
	Handler picturehandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				
				String androidSocialCarePhotoMemories = msg.getData().getString("AndroidSocialCarePhotoMemories");

				if ( androidSocialCarePhotoMemories != null ){
					// The parsed rows replace szMemories before the table is rebuilt from them.
					szMemories = StringUtil.getReturnedRows(androidSocialCarePhotoMemories);
					initMemoryTable();
				}
								
				break;

			case 2:
				progressDialog.dismiss();
				String error = msg.getData().getString("error");
				Log.d("SocialCareTable", error);
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									// With a negative section id, getTableData asks for the memory
									// list again.
									getTableData();
									mParent.setTimeOut();
								}
				
							}
						)
				.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									mParent.setTimeOut();
								}
				
							}
						)
				.show();
				
				break;

			default:
				progressDialog.dismiss();
				break;
			}
		}

	};

	/**
	 * Receives one photo reply per memory row; each reply is matched to its row by path, not by
	 * the order in which the requests were made.
	 */
	Handler Imagehandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				
				String androidSocialCarePhotos = msg.getData().getString("AndroidSocialCarePhotos");

				if ( androidSocialCarePhotos != null ){
					ImageView img = new ImageView(mParent);
					String szPhoto = "";
					String szPath = "";
					// The photo is the text between position 14 and the last marker, and the path
					// runs from just after that marker, which is 14 characters long, to the last
					// ;;;. For 14 leading characters, then FFD8, the marker and /p/1.jpg;;;, nEnd
					// is 18, the photo text is FFD8 and the path starts at 32.
					if ( androidSocialCarePhotos.indexOf("PicturePath:::") > -1 ) {
						int nEnd = androidSocialCarePhotos.lastIndexOf("PicturePath:::");
						if ( nEnd > -1 ) {
							int nPath = androidSocialCarePhotos.lastIndexOf(";;;");
							szPath = androidSocialCarePhotos.substring(nEnd + 14, nPath);
							szPhoto = androidSocialCarePhotos.substring(14, nEnd);
							setImage(szPhoto,img);
						}	
					}
					// Without the marker, szPath stays empty, so the image can go only into a row
					// whose tag is an empty string.
					for (int i=0; i<tableLayout.getChildCount(); i++){
					     View view = tableLayout.getChildAt(i);
					     if (view instanceof TableRow) {
					         TableRow tr = (TableRow) view;
					        // Header and button rows carry no tag, so getTag returns null and
					        // never equals the path; divider lines are plain Views and fail the
					        // instanceof check.
					        String szPath1 = (String) tr.getTag();
					        if ( szPath.equals(szPath1) ) {
					        	tr.addView(img);
					        }
					     }
					}
					
				}
								
				break;

			case 2:
				progressDialog.dismiss();
				String error = msg.getData().getString("error");
				Log.d("SocialCareTable", error);
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									// The error does not say which photo failed, so Retry
									// reloads the memories and requests every photo again.
									getTableData();
									mParent.setTimeOut();
								}
				
							}
						)
				.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									mParent.setTimeOut();
								}
				
							}
						)
				.show();
				
				break;

			default:
				progressDialog.dismiss();
				break;
			}
		}

	};

	/**
	 * Shows a loading dialog, then starts one HttpThread. For a section id of zero or more, it
	 * batches the section's questions with this client's answers for the item, answered on
	 * handler; for a negative id, it asks only for the photo memories, answered on picturehandler.
	 */
	private void getTableData(){
		initProgressDialog(false);
		progressDialog.show();
		if ( nSectionID >= 0 ) {
			HttpThread thread = new HttpThread(handler, mParent,bOnLine);
			List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
			parameters.put("nSectionID",nSectionID);

			WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),"AndroidSocialCareQuestions",
					getResources().getText(R.string.NAME_SPACE).toString(),
					parameters);
			webServiceObjects.add(userWebServiceObject);

			Map<String, Object> parametersQuestions = new LinkedHashMap<String, Object>();
			// LinkedHashMap keeps the parameters in the order they are put, so nID precedes
			// nItemID in the request.
			parametersQuestions.put("nID",clientId);
			parametersQuestions.put("nItemID",nItemID);

		    WebServiceObject questionWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),"AndroidSocialCareClientQuestions",
					getResources().getText(R.string.NAME_SPACE).toString(),
					parametersQuestions);

			webServiceObjects.add(questionWebServiceObject);
			
			thread.doStart(webServiceObjects);
		}
		else {
			HttpThread thread = new HttpThread(picturehandler, mParent,bOnLine);
			List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

			Map<String, Object> parametersQuestions = new LinkedHashMap<String, Object>();
			parametersQuestions.put("nID",clientId);
			parametersQuestions.put("nItemID",nItemID);

		    WebServiceObject questionWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),"AndroidSocialCarePhotoMemories",
					getResources().getText(R.string.NAME_SPACE).toString(),
					parametersQuestions);

			webServiceObjects.add(questionWebServiceObject);
			
			thread.doStart(webServiceObjects);
		}	
	}

	/**
	 * Turns hex text into bytes, two characters per byte: "4F" gives 4*16 + 15 = 79. Only digits
	 * and uppercase A to F are recognised; an unrecognised first character counts as 0, an
	 * unrecognised second character makes the whole byte 0, and an odd trailing character is
	 * dropped by the integer halving.
	 */
	private byte[] convertStringToByte(String szInput){
		byte[] szOut = new byte[szInput.length()/2];
		
		int ch1 ;
		int ch2 ;
		int nOut = 0;
		
		for ( int i = 0 ; i < szInput.length()/2 ; i++ ) {
				ch1 = szInput.charAt(2*i);
				ch2 = szInput.charAt(2*i + 1);
				nOut = 0;
				if ( ch1 >= 65 && ch1 <= 70 ) {
					nOut = (ch1 - 65 + 10) *16;
				}
				else if ( ch1 >= 48 && ch1 <= 57 ) {
					nOut = (ch1 - 48)*16;
				}
				if ( ch2 >= 65 && ch2 <= 70 ) {
					nOut += ch2 - 65 + 10;
				}
				else if ( ch2 >= 48 && ch2 <= 57 ) {
					nOut += ch2 - 48;
				}
				else {
					nOut = 0;
				}
				// The cast keeps the low 8 bits, so "FF" = 255 is stored as -1, the same bit
				// pattern.
				szOut[i] = (byte) nOut;
				
		}

		return szOut;
	}
	
	/**
	 * Fits the bitmap inside w by h while keeping its aspect ratio, letting the smaller scale
	 * factor set both sides. For 800x600 in a 400x400 box, scaleWidth is 0.5 and scaleHeight about
	 * 0.67, so the height becomes 600*0.5 = 300 and the result is 400x300. Equal factors keep w
	 * and h unchanged.
	 */
	private Bitmap resizeImage(Bitmap bitmap, int w, int h) 
	{
		int width  = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    int newWidth = w;
	    int newHeight = h;
	    float scaleWidth = (float)newWidth / (float)width;
	    float scaleHeight = (float)newHeight / (float)height;
	    if ( scaleWidth > scaleHeight ) { 
	    	newWidth = (int)(width*scaleHeight);
	    }
	    else if ( scaleWidth < scaleHeight ) {
	    	newHeight = (int)(height*scaleWidth);
	    }
	    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
	 }

	/**
	 * Draws the drawable at its intrinsic size onto a new bitmap, using the 16-bit RGB_565 format
	 * when it reports itself opaque and ARGB_8888 otherwise, so transparency is kept.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		bitmap = Bitmap.createBitmap(  
			drawable. getIntrinsicWidth(),   
			drawable. getIntrinsicHeight(),   
			drawable.getOpacity() != PixelFormat. OPAQUE ? Bitmap.Config.ARGB_8888   
				: Bitmap.Config. RGB_565);   
		Canvas canvas = new Canvas(bitmap);   
		drawable.setBounds(0, 0, drawable. getIntrinsicWidth(), drawable. getIntrinsicHeight());   
		drawable.draw(canvas);  
		return bitmap;
	}

	/**
	 * Decodes the hex photo text into image bytes and shows them scaled to a box sized from the
	 * screen. The box is a third of width and height in landscape, and half the width by a quarter
	 * of the height in portrait, so a 1080x1920 portrait screen gives 540x480. Any other
	 * orientation value leaves the ImageView empty.
	 */
	private void setImage(String string, ImageView iv){
		ByteArrayInputStream bais;

		bais = new ByteArrayInputStream(convertStringToByte(string));

		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int ivWidth = dm.widthPixels/3;
			int ivHeight = dm.heightPixels/3;
			Bitmap bitmap = drawableToBitmap(Drawable. createFromStream (bais,  "client_image" ));
			Bitmap b = resizeImage(bitmap, ivWidth, ivHeight);
			iv.setImageBitmap(b);
       } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int ivWidth = dm.widthPixels/2;
			int ivHeight = dm.heightPixels/4;
			Bitmap bitmap = drawableToBitmap(Drawable. createFromStream (bais,  "client_image" ));
			Bitmap b = resizeImage(bitmap, ivWidth, ivHeight);
			iv.setImageBitmap(b);

		}
		
	}


	/**
	 * Builds the memory table: a Description and Picture header, one row per memory holding its
	 * description, and the Back and Save buttons. Each row starts its own HttpThread to fetch the
	 * photo, which Imagehandler later adds to the row with the matching tag.
	 */
	private void initMemoryTable(){
		progressDialog.dismiss();
		// A Retry loads the memories again, and they replace the rows built before.
		tableLayout.removeAllViews();
		
		TableRow tableRowHeader = new TableRow(mParent);

		TextView tv1Header = new TextView(mParent);
		tv1Header.setTextColor(mParent.getResources().getColor(R.color.White));
		tv1Header.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
		tv1Header.setText("Description");
		tv1Header.setGravity(Gravity.CENTER_HORIZONTAL);
		tableRowHeader.addView(tv1Header);

		TextView tv2Header = new TextView(mParent);
		tv2Header.setTextColor(mParent.getResources().getColor(R.color.White));
		tv2Header.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
		tv2Header.setText("Picture");
		tv2Header.setGravity(Gravity.CENTER_HORIZONTAL);
		tableRowHeader.addView(tv2Header);

		tableLayout.addView(tableRowHeader, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));

		// add header line
		View viewHeaderline = new View(mParent);
		viewHeaderline.setMinimumHeight(1);
		viewHeaderline.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
		tableLayout.addView(viewHeaderline, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		// With no memory rows, only the header, its divider and the buttons are shown.
		for ( int i = 0 ; i < szMemories.length ; i++ ) {
			TableRow tableRow = new TableRow(mParent);

			// This tag links the row to its photo reply; Imagehandler compares it with the path
			// parsed from that reply.
			tableRow.setTag(szMemories[i][1]);
			int nWidth = tableLayout.getWidth();
		    TextView tv = new TextView(mParent);
			tv.setTextColor(Color.BLACK);
		 	// Half of the table's laid-out width goes to the description column.
		 	tv.setWidth(nWidth/2);
		    tv.setIncludeFontPadding(false);
		    tv.setText(szMemories[i][2]);
		    tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tableRow.addView(tv);
			
			tableLayout.addView(tableRow, new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));

			// add line
			View viewLine = new View(mParent);
			viewLine.setMinimumHeight(1);
			viewLine.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
			tableLayout.addView(viewLine, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			
			 String s1=szMemories[i][3];
			
			// A new dialog is made for each row but not shown here; it replaces the field, so
			// later dismiss calls in Imagehandler act on it.
			initProgressDialog(false);
			HttpThread thread = new HttpThread(Imagehandler, mParent,bOnLine);

			Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		
			try {
				// The path is sent encrypted; if encryption throws, an empty path is sent and the
				// error is only logged.
				parameters.put("szPath",ASE.encrypt(szMemories[i][1]));
			} catch (Exception e) {
				parameters.put("szPath","");
				Log.d("encrypt", e.getMessage());
			}

			List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

			String url = StringUtil.getUrl(mParent.getApplicationContext());
			String namespace = getResources().getText(R.string.NAME_SPACE).toString();

			WebServiceObject AndroidSocialCarePhotosWebServiceObject = new WebServiceObject(url,"AndroidSocialCarePhotos",
					namespace, parameters);
			webServiceObjects.add(AndroidSocialCarePhotosWebServiceObject);
			
			thread.doStart(webServiceObjects);

		}
		
		TableRow tableRowButtons = new TableRow(mParent);

	    Button saveButton = new Button(mParent);		
		// INVISIBLE, unlike GONE, keeps the button's space, so Back stays in place.
		if ( bSC < 2  ) saveButton.setVisibility(View.INVISIBLE);
		saveButton.setText(R.string.SaveButtonText);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				saveSocialCareData();
			}
		});

		Button btnBack = new Button(mParent);
		btnBack.setText(R.string.BackButtonText);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				mParent.setTimeOut();
				// Back finishes the host activity without saving.
				mParent.finish();
			}
		});
		tableRowButtons.addView(btnBack);
		tableRowButtons.addView(saveButton);
		tableLayout.addView(tableRowButtons, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		
	
		
	}
	
	/**
	 * Builds the question table: a Questions and Comments header, then for each question a row
	 * with its text and a three-line comment box prefilled from szAnswers, each followed by a
	 * one-pixel divider, and finally Back and Save.
	 */
	private void initTable(){
		progressDialog.dismiss();
		
		TableRow tableRowHeader = new TableRow(mParent);

		TextView tv1Header = new TextView(mParent);
		tv1Header.setTextColor(mParent.getResources().getColor(R.color.White));
		tv1Header.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
		tv1Header.setText("Questions");
		tableRowHeader.addView(tv1Header);

		TextView tv2Header = new TextView(mParent);
		tv2Header.setTextColor(mParent.getResources().getColor(R.color.White));
		tv2Header.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
		tv2Header.setText("Comments");
		tableRowHeader.addView(tv2Header);

		tableLayout.addView(tableRowHeader, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));

		// add header line
		View viewHeaderline = new View(mParent);
		viewHeaderline.setMinimumHeight(1);
		viewHeaderline.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
		tableLayout.addView(viewHeaderline, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		int nWidth = tableLayout.getWidth();
		for ( int i = 0 ; i < szQuesions.length ; i++ ) {
			// add question and answer
			final String id = szQuesions[i][1].replace(":","");
			TableRow tableRow = new TableRow(mParent);

		    TextView tv = new TextView(mParent);
			tv.setTextColor(Color.BLACK);
		 	tv.setWidth(nWidth/2);
		    tv.setIncludeFontPadding(false);
		    tv.setText(szQuesions[i][0]);
			tableRow.addView(tv);
			
			EditText ed = new EditText(mParent);
			ed.setText("");
			// The watcher is attached before the saved answer is set below, so that setText also
			// fires afterTextChanged and puts every prefilled answer into the shared map. The
			// empty setText above runs before the watcher exists and records nothing.
			ed.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {
			         // The map is static in SocialCareTabs and keyed by question id, so a later
			         // edit to the same question overwrites the earlier text.
			         SocialCareTabs.idAnswerMap.put(id, s.toString());
			         mParent.setTimeOut();
			     }
			     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			         mParent.setTimeOut();
			     }
			     public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	  mParent.setTimeOut();
			     }
			 });

			if ( szAnswers != null ) {
				for ( int j = 0 ; j < szAnswers.length ; j++ ) {
					// The first answer with a matching id wins; the break skips any later
					// duplicates.
					if ( id.equals(szAnswers[j][0]) ) {
						ed.setText(szAnswers[j][1]);
						break;
					}
				}
			}
		    ed.setWidth(nWidth/2);
		    ed.setLines(3);
			tableRow.addView(ed);
			
			tableLayout.addView(tableRow, new TableLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));

			// add line
			View viewLine = new View(mParent);
			viewLine.setMinimumHeight(1);
			viewLine.setBackgroundColor(mParent.getResources().getColor(R.color.TableHeaderColor));
			tableLayout.addView(viewLine, new TableLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
		
		TableRow tableRowButtons = new TableRow(mParent);

	    Button saveButton = new Button(mParent);		
		if ( bSC < 2  ) saveButton.setVisibility(View.INVISIBLE);
		saveButton.setText(R.string.SaveButtonText);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				saveSocialCareData();
			}
		});

		Button btnBack = new Button(mParent);
		btnBack.setText(R.string.BackButtonText);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				mParent.finish();
			}
		});
		tableRowButtons.addView(btnBack);
		tableRowButtons.addView(saveButton);
		tableLayout.addView(tableRowButtons, new TableLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		
	}
	
	/**
	 * Creates but does not show a fresh indeterminate dialog; the flag picks the save title over
	 * the loading title, and callers call show themselves.
	 */
	private void initProgressDialog(boolean saveData) {
		progressDialog = new ProgressDialog(mParent);
		
		if ( saveData ) {
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		}
		else {
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		}
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Handles the save reply: what 1 shows a toast only when the reply text is exactly OK, and
	 * what 2 offers Retry, which runs the whole save again. The dismissal after the switch closes
	 * the progress dialog for every message, before the user answers any alert.
	 */
	Handler handlerSave = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				
				String androidSocialCareSave = msg.getData().getString("AndroidSocialCareSave");

				if ( androidSocialCareSave != null && androidSocialCareSave.equals("OK") ){
					Toast.makeText(mParent, "Life Story Saved", Toast.LENGTH_SHORT).show();
				}
								
				break;

			case 2:
				String error = msg.getData().getString("error");
				Log.d("Home", error);
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									saveSocialCareData();
									mParent.setTimeOut();

								}
				
							}
						)
				.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									mParent.setTimeOut();
								}
				
							}
						)
				.show();
				
				break;

			default:
				break;
			}
			
			progressDialog.dismiss();
		}



	};
 
	/**
	 * Shows the save dialog, then joins every entry of SocialCareTabs.idAnswerMap into one text.
	 * Each entry is written as id:::answer:::user name:::time;;; with the time formatted as
	 * yyyy-MM-dd HH:mm:ss, and the text is encrypted and sent with the client id as
	 * AndroidSocialCareSave.
	 */
	private void saveSocialCareData() {
								
		initProgressDialog(true);
		progressDialog.show();

		long dtMili = System.currentTimeMillis();
		Date dt = new Date(dtMili);
		SimpleDateFormat dateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//get current date time with Date()
		String currentDateTimeString = dateAndTime.format(dt);

		
		StringBuffer szSocialAnswer = new StringBuffer();
		String answer = "";
		// An empty map yields an empty text, which is still encrypted and sent.
		Set<String> socialAnswers =  SocialCareTabs.idAnswerMap.keySet();
		for ( String key: socialAnswers ) {
			answer = SocialCareTabs.idAnswerMap.get(key);
			
			szSocialAnswer.append(key);
			szSocialAnswer.append(":::");
			szSocialAnswer.append(answer);
			szSocialAnswer.append(":::");
			szSocialAnswer.append(AssessmentMain.userName);
			szSocialAnswer.append(":::");
			szSocialAnswer.append(currentDateTimeString);
			szSocialAnswer.append(";;;");
		}
		
		HttpThread thread = new HttpThread(handlerSave, mParent,bOnLine,true);
 
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		
		parameters.put("nID",clientId);
		try {
			parameters.put("szAnswers",ASE.encrypt(szSocialAnswer.toString()));
		} catch (Exception e) 
		{
			// If encryption throws, an empty answers text is sent and the failure is only logged.
			parameters.put("szAnswers","");
			Log.d("encrypt", e.getMessage());
		}

		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();
		
		WebServiceObject cMFullDataWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),"AndroidSocialCareSave",
				getResources().getText(R.string.NAME_SPACE).toString(),
				parameters);

		webServiceObjects.add(cMFullDataWebServiceObject);
		
		thread.doStart(webServiceObjects);

		// The local file is written right after the request thread starts, without waiting for its
		// reply.
		if ( !bOnLine ) saveDataToFile(currentDateTimeString);
	}

	/**
	 * Writes the same answer layout as saveSocialCareData, without encryption, to a file named
	 * after the fetch request for this client and item plus .txt; the time is read again when this
	 * runs.
	 */
	private void saveDataToFile(String time){

		Map<String, Object> parametersTemp = new LinkedHashMap<String, Object>();
		parametersTemp.put("nID",clientId);
		parametersTemp.put("nItemID",nItemID);
		
		// This request is not started here; it only supplies getFileName, so the file name follows
		// the AndroidSocialCareClientQuestions request with the same nID and nItemID.
		WebServiceObject wso =new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),"AndroidSocialCareClientQuestions",
				getResources().getText(R.string.NAME_SPACE).toString(),
				parametersTemp);
		
		long dtMili = System.currentTimeMillis();
		Date dt = new Date(dtMili);
		SimpleDateFormat dateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		//get current date time with Date()
		String currentDateTimeString = dateAndTime.format(dt);

		
		StringBuffer szSocialAnswer = new StringBuffer();
		String answer = "";
		Set<String> socialAnswers =  SocialCareTabs.idAnswerMap.keySet();
		for ( String key: socialAnswers ) {
			answer = SocialCareTabs.idAnswerMap.get(key);
			
			szSocialAnswer.append(key);
			szSocialAnswer.append(":::");
			szSocialAnswer.append(answer);
			szSocialAnswer.append(":::");
			szSocialAnswer.append(AssessmentMain.userName);
			szSocialAnswer.append(":::");
			szSocialAnswer.append(currentDateTimeString);
			szSocialAnswer.append(";;;");
		}
		
	        
		try {
			FileUtil.writeToFile(mParent,
					wso.getFileName() + ".txt",
					szSocialAnswer.toString());
		} catch (Exception e) {
			Log.d("save data",e.getMessage());
		}

	}
	
	/**
	 * Only defers to the superclass; photos keep the size chosen from the orientation at load
	 * time.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

 }
