/*
 * Wraps the private preference file "nfccarelogger" with one editor made in the constructor. The
 * put methods only stage values in that editor, so the get methods see them only after commit. A
 * missing key reads as 0, false and 0L for the int, boolean and long gets.
 */
package uk.co.garrilin.nfccarelogger.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. Values put here are kept once commit() is called; getValue gives null
 * for a key that was never stored.
 */
public class SharedPreferencesHelper {

	/**
	 * Key names shared by the screens. The string value is what is stored, so changing one means
	 * values saved under the old name are no longer found.
	 */
	public static final String WEB_SERVICE_ADDRESS = "webServiceAddress";
	public static final String AD_PERMISSIONS = "adPermissions";
	public static final String USER_ID = "userId";
	public static final String USER_INDEX = "userIndex";
	public static final String CLIENT_INDEX = "clientIndex";
	public static final String EMPLOYEE_INDEX = "employeeIndex";
	public static final String EMPLOYEE_INDEX_ROTA = "employeeIndexRota";
	public static final String MEDICATION_INDEX = "medicationIndex";
	public static final String EVALUATION_INDEX = "evaluationIndex";
	public static final String ALARMS_TABS_INDEX = "alarmsTabsIndex";
	public static final String HANDOVER_TABS_INDEX = "handoverTabsIndex";
	public static final String RISK_ASSESSMENTS_TABS_INDEX = "riskAssessmentsTabsIndex";
	public static final String HEALTH_ASSESSMENTS_TABS_INDEX = "healthAssessmentsTabsIndex";
	public static final String FROM_DATE_DB = "fromDateDB";
	public static final String TO_DATE_DB = "toDateDB";
	public static final String FROM_DATE_VIEW = "fromDateView";
	public static final String TO_DATE_VIEW = "toDateView";

	private static final String PREFERENCES_NAME = "nfccarelogger";

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	public SharedPreferencesHelper(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Each helper instance has its own editor, so values staged in one are not written by
		// another instance's commit.
		editor = sp.edit();
	}

	public String getValue(String key) {
		return sp.getString(key, null);
	}

	public void putValue(String key, String value) {
		editor.putString(key, value);
	}

	public int getInt(String key) {
		return sp.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	public long getLong(String key) {
		return sp.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	public void commit() {
		// commit writes to storage before returning.
		editor.commit();
	}
}
