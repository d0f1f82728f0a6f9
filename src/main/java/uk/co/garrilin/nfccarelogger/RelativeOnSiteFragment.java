/*
 * Shows a relative the staff currently on site, as a table with photos, and lets them record the
 * current visit through the save button. onCreateView reads the relative rows, online flag and
 * selected row index from the hosting RelativeOnSite intent extras, then starts an HttpThread
 * fetch whose reply reaches handler. Message code 1 carries the staff rows and code 2 an error.
 * Saving builds a parameter map from the selected row and sends it through a second HttpThread
 * whose reply reaches handlerSave. Both requests are skipped when index is -1, and progressDialog
 * is shared by the load and save paths.
 */
package uk.co.garrilin.nfccarelogger;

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
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.model.UserData;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.ASE;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.SharedPreferencesHelper;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

public class RelativeOnSiteFragment extends Fragment {
	RelativeOnSite mParent;

	private ProgressDialog progressDialog = null;
	
	/**
	 * Every divider and row view added to tableLayout is kept here so clearRotaTable can remove
	 * exactly those views before a reload.
	 */
	private final List<View> searchRows = new ArrayList<View>();
	private TableLayout tableLayout;
	private TextView messageTextView;
	
	/**
	 * Selects one row of szRelativeRows for save; -1 disables both the staff fetch and saving.
	 */
	private int index;
	
	/**
	 * Rows from the UserData extra; save reads columns 0, 1, 2 and 5 of the selected row.
	 */
	private String[][] szRelativeRows;
	
	private SharedPreferencesHelper sph;
	
	private boolean bOnLine = false;
	
	private Button saveButton;

	private String userName;
	
	int bRT = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The cast throws ClassCastException unless the hosting activity is a RelativeOnSite.
		mParent = (RelativeOnSite) super.getActivity();
		View dataView = inflater.inflate(R.layout.relativeonsite, container, false); 

		sph = new SharedPreferencesHelper(mParent.getApplicationContext());
		
		// The intent must carry a UserData under "AndroidRelativeLogin" plus the online flag,
		// user, bRT and relativeIndex extras read below.
		Bundle bundle = mParent.getIntent().getExtras();
		UserData user = (UserData) bundle.get("AndroidRelativeLogin");
		szRelativeRows = user.getData();
		
		bOnLine = bundle.getBoolean("bOnLine");
		userName = (String)bundle.get("user");
		bRT = bundle.getInt("bRT");
		index = bundle.getInt("relativeIndex");
		
		// background shows whether the data is online or offline
		View rootView = (View) dataView.findViewById(R.id.rota);
		if (bOnLine)
			rootView.setBackgroundResource(R.drawable.holdinghandpink);
		else
			rootView.setBackgroundResource(R.drawable.holdinghandblue);				        
		
		saveButton = (Button) dataView.findViewById(R.id.BtnSave);
        saveButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				 save("AndroidRelativeEnter");
			}	
        });
        
        this.messageTextView = (TextView) dataView.findViewById(R.id.TextViewMessage);
        this.setTextView();

		tableLayout = (TableLayout) dataView.findViewById(R.id.TableLayoutRota);
		tableLayout.setStretchAllColumns(true);
		this.getOnSiteData();
		return dataView;
	}
	
	private void setTextView()
	{
		// Html.fromHtml turns the br tag into a line break, so the two sentences show on separate
		// lines.
		StringBuffer sb = new StringBuffer();
		sb.append("Welcome - The staff currently on duty are shown below");
		sb.append("<br />");
		sb.append("Please contact one of them if you have any issues to discuss");
		
		this.messageTextView.setText(Html.fromHtml(sb.toString()));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void getOnSiteData()
	{
		if (index == -1) return;
		// Clearing first means a retry after an error does not stack a second copy of the table
		// under the first.
		this.clearRotaTable();
		this.initProgressDialog();
		HttpThread thread = new HttpThread(handler, mParent, bOnLine);
		// The staff request sends no parameters, so this map stays empty.
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

		WebServiceObject userWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
				"AndroidOnSiteStaffWithPhoto",
				getResources().getText(R.string.NAME_SPACE).toString(),
				parameters);
		webServiceObjects.add(userWebServiceObject);

		thread.doStart(webServiceObjects);
	}
	
	/**
	 * Receives HttpThread results on the thread that created the fragment: what 1 builds the
	 * table, 2 shows a retry dialog, and any other code only dismisses the progress dialog.
	 */
	Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{			
			switch(msg.what) 
			{
			case 1:
				String szOnSiteStaff = msg.getData().getString("AndroidOnSiteStaffWithPhoto");
				
				// A null or blank reply leaves the table empty.
				if (szOnSiteStaff == null || szOnSiteStaff.trim().equals(""))
					break;
				
				String[][] szInfoRows = StringUtil.getReturnedRows(szOnSiteStaff);
					
				for (int i = 0; i < szInfoRows.length; i++)
				{
					TableRow tableRow = new TableRow(mParent);
					
					for (int j = 0; j < szInfoRows[i].length; j++)
					{
						// column 2 holds the staff photo as a hex string
						if (j != 2)
						{
							TextView tv = new TextView(mParent);
							tv.setTextColor(Color.BLACK);
							tv.setText(szInfoRows[i][j]);
						
							tv.setSingleLine(false);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							
							tableRow.addView(tv);
						}
						else
						{
							// A single space means the row has no photo, and no cell is added for
							// that column.
							if (!szInfoRows[i][j].equals(" "))
							{
								ImageView img = new ImageView(mParent); 
								setImage(szInfoRows[i][j], img);
								tableRow.addView(img);
							}
						}
					}
					
					// Only the first row gets a divider above it as well as below, so the table is
					// framed at the top.
					if (i == 0)
					{
						View v = new View(mParent);
						v.setMinimumHeight(1);
						v.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));
						tableLayout.addView(v, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						searchRows.add(v);
					}
					tableLayout.addView(tableRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					View v = new View(mParent);
					v.setMinimumHeight(1);
					v.setBackgroundColor(getResources().getColor(R.color.TableHeaderColor));
					tableLayout.addView(v, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					searchRows.add(v);
					// Both dividers are added before the row itself, but clearRotaTable removes by
					// reference, so the order only matters for iteration.
					searchRows.add(tableRow);
				}
				
				break;
				
			case 2:
				progressDialog.dismiss();
				
				String error = msg.getData().getString("error");
				Log.d("Home", error);
				
				new AlertDialog.Builder(mParent)
				.setTitle(getResources().getText(R.string.Error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getResources().getText(R.string.loadingErrorMessage))
				.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						// Retry calls getOnSiteData again, which clears the old rows and shows a
						// new progress dialog.
						getOnSiteData();
						mParent.setTimeOut();
					}
				})
				.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						mParent.setTimeOut();
					}
				})
				.show();	
				
				break;
				
			default:
				progressDialog.dismiss();
				break;
			}
		}
	};
	
	/**
	 * The cancel listener is empty, so backing out of this dialog hides it without stopping the
	 * request.
	 */
	private void initProgressDialog() 
	{
		progressDialog = new ProgressDialog(mParent);
		progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{	
			}
		});
		progressDialog.show();
	}

	// Decodes an upper-case hex string into bytes
	private byte[] convertStringToByte(String szInput){
		// Each pair of characters becomes one byte, so "1F" gives 1*16 + 15 = 31. With an odd
		// length the last character is dropped by the integer division.
		byte[] szOut = new byte[szInput.length() / 2];			
		for (int i = 0; i < szInput.length() / 2; i++)
		{
			int nOut = 0;
				
			int ch1 = szInput.charAt(i * 2);
			int ch2 = szInput.charAt(i * 2 + 1);
			// A first character outside 0-9 and A-F leaves the high nibble at 0, while a bad
			// second character zeroes the whole byte.
			if (ch1 >= 'A' && ch1 <= 'F')
				nOut = (ch1 - 'A' + 10) * 16;
			else if (ch1 >= '0' && ch1 <= '9')
				nOut = (ch1 - '0') * 16;

			if (ch2 >= 'A' && ch2 <= 'F')
				nOut += ch2 - 'A' + 10;
			else if (ch2 >= '0' && ch2 <= '9')
				nOut += ch2 - '0';
			else
				nOut = 0;
				
			szOut[i] = (byte)nOut;
		}
		
		return szOut;
	}
	  
	/**
	 * Scales the bitmap to fit inside w by h while keeping its aspect ratio. For example, 200x100
	 * into 300x300 gives scale factors 1.5 and 3.0; width is the tighter one, so the height
	 * becomes 100*1.5 = 150 and the result is 300x150. Smaller images are enlarged the same way.
	 */
	private Bitmap resizeImage(Bitmap bitmap, int w, int h) 
	{
		Bitmap BitmapOrg = bitmap;

		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();
		int newWidth = w;
		int newHeight = h;

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		if (scaleWidth > scaleHeight)
		{
			newWidth = (int)(width * scaleHeight);
		}
		else if (scaleWidth < scaleHeight)
		{
			newHeight = (int)(height * scaleWidth);
		}
		
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(BitmapOrg, newWidth, newHeight, false);

		return resizedBitmap;
	}
	
	//Convert from drawable to bitmap
	private Bitmap drawableToBitmap(Drawable drawable) 
	{
		// Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565, which needs
		// half the memory per pixel.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		return bitmap;
	}
	
	/**
	 * Decodes the hex photo and scales it to fit a box that depends on orientation. Landscape uses
	 * a third of the screen's width and height, and portrait uses half the width and a quarter of
	 * the height. In any other orientation the ImageView is left without a bitmap.
	 */
	private void setImage(String value,ImageView img){
		//Add image
			byte[] bytes = convertStringToByte(value);
			final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				int w = displayMetrics.widthPixels/3;
		    	int h = displayMetrics.heightPixels/3;
				Drawable d = Drawable.createFromStream(bais, "client_image");
				Bitmap b = this.drawableToBitmap(d);
				Bitmap resized = this.resizeImage(b, w, h);
				
				img.setImageBitmap(resized);
				
			}
			else{
				if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
					int w = displayMetrics.widthPixels/2;
			    	int h = displayMetrics.heightPixels/4;
					Drawable d = Drawable.createFromStream(bais, "client_image");
					Bitmap b = this.drawableToBitmap(d);
					Bitmap resized = this.resizeImage(b, w, h);
					
					img.setImageBitmap(resized);
				}
			}
	}

	/**
	 * Unlike the no-argument version, this one sets no cancel listener and picks a saving or
	 * loading title.
	 */
	private void initProgressDialog(boolean bSaving) 
	{
		progressDialog = new ProgressDialog(mParent);
		
		// Set saving or loading title
		if (bSaving)
			progressDialog.setTitle(getResources().getText(R.string.progressSaveDialogTitle));
		else
			progressDialog.setTitle(getResources().getText(R.string.progressDialogTitle));
		progressDialog.setMessage(getResources().getText(R.string.progressDialogMessage));
		progressDialog.setIndeterminate(true);
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.show();
	}

	/**
	 * This error dialog only has an OK button, which restarts the parent's timeout, so a failed
	 * save offers no retry.
	 */
	private void showErrorDialog() 
	{		
		new AlertDialog.Builder(mParent)
		.setTitle(getResources().getText(R.string.Error))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(getResources().getText(R.string.loadingErrorMessage))
		.setNegativeButton(getResources().getText(R.string.OK),new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mParent.setTimeOut();
				}
			}).show();
	}
	
	private void save(String szMethodName)
	{
		mParent.setTimeOut();
		// As in getOnSiteData, an index of -1 means no relative row is selected: nothing is sent.
		if (index == -1) return;
		
		// init progressDialog
		this.initProgressDialog(true);
	
		// set parameters
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();

		HttpThread thread = new HttpThread(handlerSave, mParent, bOnLine, true);
		
		mParent.setTimeOut();

		// Column 1 must hold an integer; Integer.parseInt throws NumberFormatException otherwise,
		// before any request is sent.
		parameters.put("nID", Integer.parseInt(szRelativeRows[index][1])); 
	
		//date
		long dtMili = System.currentTimeMillis();
        java.util.Date dt = new java.util.Date(dtMili);
        // Local device time on a 24-hour clock, with the pattern fixed here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String szDateTime = sdf.format(dt);
        
        try 
        {	
			parameters.put("dt", ASE.encrypt(szDateTime));
		}
        catch (Exception e) 
		{
			// When encryption throws, an empty string is sent so the key is still present in the
			// request.
			parameters.put("dt", "");
			Log.d("encrypt", e.getMessage());
		}    
        
        //relative
        try 
        {	
			parameters.put("relative", ASE.encrypt(szRelativeRows[index][2])); 
		}
        catch (Exception e) 
		{
			parameters.put("relative", "");
			Log.d("encrypt", e.getMessage());
		}    
        
        //nClientID
        parameters.put("nClientID", Integer.parseInt(szRelativeRows[index][5]));
        
      //client
        try 
        {	
			parameters.put("client", ASE.encrypt(szRelativeRows[index][0]));
		}
        catch (Exception e) 
		{
			parameters.put("client", "");
			Log.d("encrypt", e.getMessage());
		}  
        
        //****** Send HTTP request ******//
		List<WebServiceObject> webServiceObjects = new ArrayList<WebServiceObject>();

		WebServiceObject saveWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()),
							szMethodName,getResources().getText(R.string.NAME_SPACE).toString(),parameters);
		webServiceObjects.add(saveWebServiceObject);
		
		thread.doStart(webServiceObjects);	
	}
	
	/**
	 * Dismisses the progress dialog before every outcome. A reply of "OK" shows a toast and
	 * finishes the activity, "Error" shows the error dialog, and any other reply, including null,
	 * does nothing more.
	 */
	Handler handlerSave = new Handler() 
	{
		public void handleMessage(Message msg) 
		{			
			progressDialog.dismiss();
			
			switch(msg.what) 
			{
			case 1:
				String szResult = msg.getData().getString("AndroidRelativeEnter");
				if (szResult != null)
				{
					if (szResult.equals("OK"))
					{
						Toast.makeText(mParent, "Information Saved", Toast.LENGTH_SHORT).show();
						mParent.finish();
						mParent.setTimeOut();	
					}
					else if (szResult.equals("Error"))
						showErrorDialog();
				}
				break;
					
			case 2:
				String error = msg.getData().getString("error");
				Log.d("Checks", error);
				showErrorDialog();		
				break;
			}
		}
	};
	
	/**
	 * Removes only the views tracked in searchRows, leaving any views from the layout file in
	 * place.
	 */
	private void clearRotaTable() 
	{
		if (!searchRows.isEmpty()) 
		{
			for (int i = 0; i < searchRows.size(); i++) 
			{
				tableLayout.removeView(searchRows.get(i));
			}
			searchRows.clear();
		}
	}
	
	
}
