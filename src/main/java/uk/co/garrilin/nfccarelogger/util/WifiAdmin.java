/*
 * Checks whether Wi-Fi is on, and asks the system WifiManager, taken from the application context,
 * to turn it on when it is off.
 */
package uk.co.garrilin.nfccarelogger.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiAdmin {

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isOpen() {
		return mWifiManager.isWifiEnabled();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}
}
