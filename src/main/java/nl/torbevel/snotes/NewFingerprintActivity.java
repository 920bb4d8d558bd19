/*
 * Checks whether fingerprint login can be turned on for the current notebook and, if it can, runs
 * a scan whose result is saved as a setting. onCreate first clears the saved flag, then asks
 * Fingerprint for a status string and either starts a FingerprintHandler or marks the failed
 * prerequisites red with matching messages. The handler reports back through fingerPrintOnSuccess
 * and fingerPrintOnError, which write the flag through Globals. The fingerprintHelper field is the
 * state shared by all exit paths (home, save, back key, destroy); each one stops it and sets it to
 * null, so a later path skips it.
 */
package nl.torbevel.snotes;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckedTextView;
import android.widget.TextView;

public class NewFingerprintActivity extends BaseActivity implements FingerprintCallback {

    static final String LOG_TAG = "safenotes+.NwFngrActvty";

    Context context;
    TextView fingerprintHelp;
    TextView fingerprintStatus;
    TextView fingerprintResult;

    CheckedTextView sdkOk;
    CheckedTextView hardwareOk;
    CheckedTextView permissionOk;
    CheckedTextView fingerprintOk;
    CheckedTextView lockscreenOk;

    boolean threadIsRunning = false;
    /**
     * Stays null when the prerequisite checks fail and no scan is started, and becomes null again
     * once a scan is stopped.
     */
    FingerprintHandler fingerprintHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "New Fingerprint Activity started");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newfingerprint);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_activity_newfingerprint));
        toolbar.setSubtitle(getResources().getString(R.string.title_activity_currentbook)+" "+Globals.bookName);
        setSupportActionBar(toolbar);

        fingerprintHelp = (TextView) findViewById(R.id.fingerprintHelp);
        fingerprintStatus = (TextView)findViewById(R.id.fingerprintStatus);
        fingerprintResult = (TextView) findViewById(R.id.fingerprintResult);
        sdkOk = (CheckedTextView) findViewById(R.id.sdkVersionOk);
        hardwareOk = (CheckedTextView) findViewById(R.id.hardwareOk);
        permissionOk = (CheckedTextView) findViewById(R.id.permissionOk);
        fingerprintOk = (CheckedTextView) findViewById(R.id.fingerprintOk);
        lockscreenOk = (CheckedTextView) findViewById(R.id.lockscreenOk);

        // Activate the home button on the ActionBar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        context = this.getApplicationContext();

        Fingerprint fingerprint = new Fingerprint(context);
        String errorMessage;
        // The status string can hold several flags at once, which is why every check below uses
        // contains rather than equals.
        String fingerOk = fingerprint.deviceCanUseFingerprint();
        errorMessage = "";
        // First reset the saved status
        Globals.saveFingerprint(this, false);
        // A scan starts only when the status reports OK and logonNotebooks is false, so a device
        // that passes every check still takes the error branch while logonNotebooks is set.
        if (fingerOk.contains(Globals.FINGERPRINT_OK) && !Globals.logonNotebooks) {
            // Everything is ok, start scanning
            fingerprintStatus.setText(context.getString(R.string.fingerprintScan));

            // Now start the fingerprint scanner
            fingerprintHelper = new FingerprintHandler(context, this);
            // Returns before any finger is read; the outcome arrives later through
            // fingerPrintOnSuccess or fingerPrintOnError on this activity.
            fingerprintHelper.startAuth(fingerprint.getManager(), Globals.FINGERPRINT_STOREKEY);
        } else {
            // Something is wrong, show error message(s)
            if (Globals.logonNotebooks) {
                // logonNotebooks is tested before any device flag, so its message replaces the
                // device errors and all five rows turn red.
                sdkOk.setCheckMarkDrawable(R.drawable.if_check_red);
                hardwareOk.setCheckMarkDrawable(R.drawable.if_check_red);
                permissionOk.setCheckMarkDrawable(R.drawable.if_check_red);
                fingerprintOk.setCheckMarkDrawable(R.drawable.if_check_red);
                lockscreenOk.setCheckMarkDrawable(R.drawable.if_check_red);
                errorMessage = errorMessage + context.getString(R.string.fingerprintMultiNotebooks);
            } else if (fingerOk.contains(Globals.FINGERPRINT_SDK_TOO_LOW)) {
                // A too-low SDK makes every later check meaningless, so all five rows are marked
                // red with a single message.
                sdkOk.setCheckMarkDrawable(R.drawable.if_check_red);
                hardwareOk.setCheckMarkDrawable(R.drawable.if_check_red);
                permissionOk.setCheckMarkDrawable(R.drawable.if_check_red);
                fingerprintOk.setCheckMarkDrawable(R.drawable.if_check_red);
                lockscreenOk.setCheckMarkDrawable(R.drawable.if_check_red);
                errorMessage = errorMessage + context.getString(R.string.fingerprintErrorSdk);
            } else if (fingerOk.contains(Globals.FINGERPRINT_NOHARDWARE)) {
                // The SDK row keeps its default mark here, and only the four checks from hardware
                // downward turn red.
                hardwareOk.setCheckMarkDrawable(R.drawable.if_check_red);
                permissionOk.setCheckMarkDrawable(R.drawable.if_check_red);
                fingerprintOk.setCheckMarkDrawable(R.drawable.if_check_red);
                lockscreenOk.setCheckMarkDrawable(R.drawable.if_check_red);
                errorMessage = errorMessage + context.getString(R.string.fingerprintErrorHardware);
            } else {
                // The last three checks are independent and can add up. For example, a status with
                // both the no-permission and no-lockscreen flags marks two rows red and joins both
                // strings with no separator.
                if (fingerOk.contains(Globals.FINGERPRINT_NOPERMISSION)) {
                    permissionOk.setCheckMarkDrawable(R.drawable.if_check_red);
                    errorMessage = errorMessage + context.getString(R.string.fingerprintErrorPermission);
                }
                if (fingerOk.contains(Globals.FINGERPRINT_NOFINGERPRINTS)) {
                    fingerprintOk.setCheckMarkDrawable(R.drawable.if_check_red);
                    errorMessage = errorMessage + context.getString(R.string.fingerprintErrorFingerprint);
                }
                if (fingerOk.contains(Globals.FINGERPRINT_NOLOCKSCREEN)) {
                    lockscreenOk.setCheckMarkDrawable(R.drawable.if_check_red);
                    errorMessage = errorMessage + context.getString(R.string.fingerprintErrorLockscreen);
                }
            }
            // If the status matches none of the flags above, errorMessage is still empty and the
            // status text ends up blank.
            fingerprintStatus.setText(errorMessage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the password screen's options menu, whose menuSave item is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_options_password, menu);
        return true;
    }

    // Called when a fingerprint is accepted
    @Override
    public void fingerPrintOnSuccess(String fingerprintMessage) {
        // A null message is ignored, so the flag keeps the false value written in onCreate.
        if (fingerprintMessage != null) {
            // Show the user that the fingerprint was accepted
            fingerprintResult.setText(context.getString(R.string.fingerprintSuccess));
            // Save status of the fingerprint scanner to the settings
            Globals.saveFingerprint(this, true);
            Log.i(LOG_TAG, "Fingerprint accepted");
        }
    }

    // Called when the fingerprint scan fails
    @Override
    public void fingerPrintOnError(String fingerprintMessage) {
        Log.e(LOG_TAG, "Fingerprint error: "+fingerprintMessage);
        // Writes false even after an earlier success, so a later error turns fingerprint login
        // back off.
        Globals.saveFingerprint(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        switch (item.getItemId()) {
            case android.R.id.home:
                // Stop the scanner if it's running and start the handling of the "back" button
                if (fingerprintHelper != null) {
                    // The field is cleared after stopping so onDestroy, which runs after
                    // onBackPressed closes the screen, does not stop the same scan again.
                    fingerprintHelper.stopAuth();
                    fingerprintHelper = null;
                }
                onBackPressed();
                break;
            // Save writes no setting itself, because the success callback has already stored the
            // flag. It only ends the scan and leaves the screen open.
            case R.id.menuSave:
                // Stop the scanner if it's running
                if (fingerprintHelper != null) {
                    fingerprintHelper.stopAuth();
                    fingerprintHelper = null;
                }
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
        // Both handled items are reported as consumed, so the superclass does not act on them.
        return true;
    }

    // A scan still running when the screen goes (rotation, leaving it) is cancelled with it.
    @Override
    protected void onDestroy() {
        // Earlier exit paths may have already stopped the scan and cleared the field, in which
        // case nothing is done here.
        if (fingerprintHelper != null) {
            fingerprintHelper.stopAuth();
            fingerprintHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // After the scan is stopped, control reaches super.onKeyDown below, which performs the
            // normal back handling.
            case KeyEvent.KEYCODE_BACK:
                // Stop the scanner if it's running and start the handling of the "back" button
                if (fingerprintHelper != null) {
                    fingerprintHelper.stopAuth();
                    fingerprintHelper = null;
                }
                if (threadIsRunning) {
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

}
