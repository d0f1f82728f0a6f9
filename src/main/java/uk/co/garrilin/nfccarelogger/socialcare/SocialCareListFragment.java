/*
 * Loads the social care items for one client from a web service and shows each item's display text
 * in a single-choice list. onCreateView reads the client details from the hosting SocialCareList's
 * intent extras, sets up the screen, and starts the request. An HttpThread posts its outcome back
 * to the handler field: a data message fills the list, an error message offers a retry, and any
 * other message closes the progress dialog. Tapping a row opens SocialCareTabs with the row's item
 * id and the same client extras.
 */
package uk.co.garrilin.nfccarelogger.socialcare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;
import uk.co.garrilin.nfccarelogger.util.HttpThread;
import uk.co.garrilin.nfccarelogger.util.StringUtil;

/**
 * Fragment that displays the list of social care items for a client
 */
public class SocialCareListFragment extends Fragment {
    private ListView listView;
    /**
     * Holds the rows parsed from the response; column 0 is the text shown in the list and column 1
     * is the item id passed on when a row is tapped.
     */
    private String[][] szSocialCareItems;
    private boolean bOnLine = false;
    private ProgressDialog progressDialog = null;
    private String title;
    private String clientUser;  // client user
    private int clientId;
    /**
     * The initial 2 is overwritten in onCreateView by the "bSC" extra, which becomes 0 if that
     * extra is absent.
     */
    int bSC = 2;
    SocialCareList mParent;
    
    @Override
    /** Called to create the fragment's view. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The cast means this fragment can only be hosted by SocialCareList.
        mParent = (SocialCareList) super.getActivity();
        View dataView = inflater.inflate(R.layout.socialcarelist, container, false);
        // Assumes the launching intent carries extras; getBoolean and getInt fall back to false
        // and 0 for missing keys.
        Bundle bundle = mParent.getIntent().getExtras();
        this.bOnLine = bundle.getBoolean("bOnLine");
        this.clientUser = (String) bundle.get("clientUser");
        this.clientId =  bundle.getInt("clientId");
        this.bSC =  bundle.getInt("bSC");
        this.title = this.getResources().getString(R.string.SocialCare_title).toString();
        // For example, a resource string "Care" and user "u1" give the title "Care(u1)".
        this.title = this.title  + "(" + clientUser + ")";
        mParent.setTitle(this.title);
    	View rootView = dataView.findViewById(R.id.socailcarelist);
        // Pink is used when online and blue otherwise.
        if (this.bOnLine)
            rootView.setBackgroundResource(R.drawable.notepadpink);
        else
            rootView.setBackgroundResource(R.drawable.notepadblue);
        Button btnBack = (Button) dataView.findViewById(R.id.BtnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                // Finishes the whole hosting activity, not just this page.
                mParent.finish();
            }
        });
        listView = (ListView) dataView.findViewById(R.id.ListViewSocialList);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setBackgroundColor(Color.GRAY);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          //
          // On clicking an item in the list, the tabs for that item are opened
          //
              public void onItemClick(AdapterView<?> parent, View v, int position, long id) {    
              	Intent in = new Intent(mParent,SocialCareTabs.class);
            	in.putExtra("bOnLine", bOnLine);
            	in.putExtra("clientUser", clientUser);
            	in.putExtra("clientId", clientId);
            	// List positions match row indices because the adapter is built from the rows in
            	// order, so row 2 of the list sends szSocialCareItems[2][1].
            	in.putExtra("nItemID", szSocialCareItems[position][1]);
            	in.putExtra("bSC", bSC);
                mParent.startActivity(in);
                // Calls the inherited setTimeOut after starting the tabs activity.
                mParent.setTimeOut();
              }
            });
       // The request starts on every view creation, so recreating the view fetches the list again.
       getSocialCareItems();
       return dataView;
   } 



    //
    // Make a web service call to get the list of social care items
    //
    private void getSocialCareItems()
    {
        // A new dialog is created on each call, so a retry replaces the field rather than reusing
        // the dismissed dialog.
        initProgressDialog(false);
        progressDialog.show();
        HttpThread httpThread = new HttpThread (handler, mParent, bOnLine);
        Map<String, Object> requestParams = new LinkedHashMap<String, Object>();
        // The client id is sent under the key "nItemID".
        requestParams.put("nItemID", clientId);
        // initialize an ArrayList
        List<WebServiceObject>  serviceObjectList = new ArrayList<WebServiceObject>();
        // add to the ArrayList
        WebServiceObject theWebServiceObject = null;
        // The method name given here is also the key the handler reads the response from in its
        // case 1.
        theWebServiceObject = new WebServiceObject(StringUtil.getUrl(mParent.getApplicationContext()), "AndroidSocialCareItems",
                                this.getResources().getText(R.string.NAME_SPACE).toString(), requestParams);
        serviceObjectList.add(theWebServiceObject );
        // The thread reports back by sending messages to handler.
        httpThread.doStart(serviceObjectList);
    }
    //
    // Show the progress window
    //
    private void initProgressDialog(boolean saveData)
    {
    	progressDialog = new ProgressDialog(mParent);
    	// The title depends on saveData; this fragment passes false, so the load title is used.
    	if (saveData)
    		progressDialog.setTitle(this.getResources().getText(R.string.progressSaveDialogTitle));
    	else	
    		progressDialog.setTitle(this.getResources().getText(R.string.progressDialogTitle));
    	progressDialog.setMessage(this.getResources().getText(R.string.progressDialogMessage));
    	progressDialog.setIndeterminate(true);
    	progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
    }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
  * Handler for messaging from the HTTP thread
  */
  Handler handler = new Handler()
	{
		// The handler is created with the no-argument constructor on the thread that builds the
		// fragment, so messages are handled on that thread's looper and can update views directly.
		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{
				// Carries the response text, keyed by the web service method name.
				case 1:
					String szSocialCareItemsData = msg.getData().getString("AndroidSocialCareItems");
					if(szSocialCareItemsData == null )
					{
					} 
					else 
					{
						// convert string of items into rows
						szSocialCareItems = StringUtil.getReturnedRows(szSocialCareItemsData);
						// With no rows, a toast is shown, the dialog is closed, and the method
						// returns, leaving any existing adapter in place.
						if (szSocialCareItems.length == 0)
						{
							Toast.makeText(mParent, "No data for this client", Toast.LENGTH_SHORT).show();
							progressDialog.dismiss();
							return;
						}
						String[] listItems = new String[szSocialCareItems.length];
						for(int  i = 0; i < szSocialCareItems.length; i++)
						{
							// Only column 0 is shown; the ids stay in szSocialCareItems for the
							// click handler.
							listItems[i] = szSocialCareItems[i][0];
						}
						listView.setAdapter(new ArrayAdapter<String>(
								mParent, android.R.layout.simple_list_item_1, listItems));
					}
					break;
				// Carries an error string, which is logged and followed by a dialog that lets the
				// user retry or give up.
				case 2:
					progressDialog.dismiss();
					Log.d("SocialCareList", msg.getData().getString("error"));
					new AlertDialog.Builder(mParent)
						.setTitle(getResources().getText(R.string.Error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(getResources().getText(R.string.loadingErrorMessage))
						.setNeutralButton(getResources().getText(R.string.Retry), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dlg, int whichButton) 
							{
								// re-try to get this dataset
								getSocialCareItems();
								// Both buttons call setTimeOut, and Retry first repeats the whole
								// request with a new progress dialog.
								mParent.setTimeOut();
							}
						})
						.setNegativeButton(getResources().getText(R.string.No), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Don't retry
								mParent.setTimeOut();
							}
						})
						.show();
					break;
				// This case and the default only close the progress dialog.
				case 3:
					progressDialog.dismiss();
					break;
				default:
					progressDialog.dismiss();
			}
		}
	};
}
