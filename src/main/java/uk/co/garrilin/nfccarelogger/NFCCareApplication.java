/*
 * Application subclass that starts ACRA crash reporting when the process is created; a crash shows
 * a toast with the crash_toast_text string.
 */
package uk.co.garrilin.nfccarelogger;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        mailTo = "support@mailhost.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)

public class NFCCareApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }

}
