/*
 * Builds the main menu screen of the hosting Main activity, taking all login state from static
 * fields of HomeFragment. onCreateView inflates the layout, titles the activity with the user
 * name, picks the background by online state and wires one click listener per button. Each
 * navigation listener calls the parent's setTimeOut and then starts another activity with an
 * Intent carrying the data that screen needs. Online state, the bMG and bDC values and the
 * customer name decide which buttons are shown and how the handover button is labelled.
 */
package uk.co.garrilin.nfccarelogger;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import uk.co.garrilin.nfccarelogger.model.UserData;

public class MainFragment extends Fragment {
	Main mParent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast assumes the fragment is hosted by Main; every listener below uses mParent for
		// setTimeOut, finish or startActivity.
		mParent = (Main)super.getActivity();
		
		View dataView = inflater.inflate(R.layout.maincare, container, false);  

		mParent.getIntent().getExtras();

		mParent.setTitle("Main - logged in as " + HomeFragment.userName);

		View MainCareLayout = (View) dataView.findViewById(R.id.main);
		// Pink background when online and blue when offline, the same two-colour cue the
		// medication screen uses.
		if (HomeFragment.bOnLine) {
			MainCareLayout.setBackgroundResource(R.drawable.holdinghandpink);
		} else {
			MainCareLayout.setBackgroundResource(R.drawable.holdinghandblue);
		}
 
		Button btnLogout = (Button) dataView.findViewById(R.id.BtnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the shared static name and finishing the activity ends the menu; this
				// listener resets nothing else.
				HomeFragment.userName = "";
				mParent.finish();
			}
		});
		
		Button employeesButton = (Button) dataView.findViewById(R.id.BtnEmployees);
		employeesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				Intent in = new Intent(mParent, Employees.class);
				// The listener reads HomeFragment's static fields when clicked, not when the view
				// was built, so it sends whatever values they hold at that moment.
				in.putExtra("WindowsCEStaffData",
						new UserData(HomeFragment.szFilteredStaffRows));
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("bSD", HomeFragment.bSD);
				in.putExtra("bRT", HomeFragment.bRT);
				mParent.startActivity(in);
			}
		});

		Button clientsButton = (Button) dataView.findViewById(R.id.BtnClients);
		clientsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				Intent in = new Intent(mParent, Clients.class);
				mParent.startActivity(in);
			}
		});

		Button alarmsButton = (Button) dataView.findViewById(R.id.BtnAlarms);

		if (!HomeFragment.bOnLine) {
			// INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden
			// offline.
			alarmsButton.setVisibility(View.INVISIBLE);
		}

		alarmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				Intent in = new Intent(mParent, AlarmsTabs.class);
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				mParent.startActivity(in);
			}
		});

		Button handoverButton = (Button) dataView.findViewById(R.id.BtnHandover);

		if (!HomeFragment.bOnLine) {
			handoverButton
					.setText("Latest Handover when last Online");
		} else {
			handoverButton.setText("Handover");
		}

		handoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				Intent in = new Intent(mParent, HandoverTabs.class);

				in.putExtra("WindowsCEData", new UserData(
						HomeFragment.szFilteredClientRows));
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("bMG", HomeFragment.bMG);
				mParent.startActivity(in);
			}
		});

		Button messagesButton = (Button) dataView.findViewById(R.id.BtnMessages);

		// Messages need both a connection and a non-zero bMG; if either is missing, the button is
		// hidden.
		if (!HomeFragment.bOnLine || HomeFragment.bMG == 0) {
			messagesButton.setVisibility(View.INVISIBLE);
		}

		messagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				Intent in = new Intent(mParent, Messages.class);
				in.putExtra("WindowsCEStaffData",
						new UserData(HomeFragment.szFilteredStaffRows));
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("bMG", HomeFragment.bMG);
				in.putExtra("EmployeeID", HomeFragment.EmployeeID);
				mParent.startActivity(in);
			}
		});

		Button dcmButton = (Button) dataView.findViewById(R.id.BtnDCM);

		// The two checks are independent: the button is hidden when bDC is 0 or when the customer
		// name matches the literal below.
		if (HomeFragment.bDC == 0) {
			dcmButton.setVisibility(View.INVISIBLE);
		}

		if (HomeFragment.customer.equals("Leaf Care")) {
			dcmButton.setVisibility(View.INVISIBLE);
		}

		dcmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.setTimeOut();
				Intent in = new Intent(mParent, DementiaCareMapping.class);

				in.putExtra("WindowsCEData", new UserData(
						HomeFragment.szFilteredClientRows));
				in.putExtra("bOnLine", HomeFragment.bOnLine);
				in.putExtra("user", HomeFragment.userName);
				in.putExtra("bDC", HomeFragment.bDC);
				mParent.startActivity(in);
			}
		});

		return dataView;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}
