/*
 * Tests fingerprint registration and fingerprint logon against Robolectric's shadow
 * FingerprintManager. setUp installs with password "secret12" and keeps the shadow, so each test
 * can turn the sensor on and make a pending scan succeed or fail. readyDevice makes the sensor,
 * enrolment, permission and lock-screen checks pass, and adds a keystore provider stub that
 * tearDown removes. openRegistration walks from logon through the note list and settings to the
 * "registerFinger" entry. The tests cover the red marks for failed checks, logon by a known
 * finger, refusal of an unknown finger, scans cancelled when a screen is destroyed, and a
 * fingerprint logon whose stored password is missing.
 */
package nl.torbevel.snotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private ShadowFingerprintManager sensor;
    private LogonActivity logon;

    @Before
    public void setUp() {
        AppRun.fresh();
        // The shadow of the application's FingerprintManager, which the activities reach through
        // the application.
        sensor = Shadow.extract(AppRun.app().getSystemService(FingerprintManager.class));
        logon = AppRun.install("secret12");
    }

    @After
    public void tearDown() {
        // Security providers are shared by the whole JVM, so the stub is removed; removing a
        // provider that was never added does nothing.
        Security.removeProvider("AndroidKeyStore");
    }

    /** Logged on, Settings from the note list, then the settings entry that registers a finger. */
    private NewFingerprintActivity openRegistration() {
        NoteListActivity list = AppRun.logon(logon, "secret12");
        shadowOf(list).clickMenuItem(R.id.menuSettings);
        SettingsActivity settings = AppRun.next(list, SettingsActivity.class);
        ListAdapter entries = settings.getListView().getAdapter();
        int position = 0;
        while (!"registerFinger".equals(((android.preference.Preference) entries.getItem(position)).getKey())) position++;
        settings.getListView().performItemClick(null, position, position);
        return AppRun.next(settings, NewFingerprintActivity.class);
    }

    /** A sensor with an enrolled finger, the permission granted and a secure lock screen. */
    private void readyDevice() {
        // The stub is registered as a security provider; tearDown removes it by the name
        // "AndroidKeyStore".
        Security.addProvider(new AndroidKeyStoreStub());
        sensor.setIsHardwareDetected(true);
        // One enrolled finger, so hasEnrolledFingerprints returns true.
        sensor.setDefaultFingerprints(1);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(AppRun.app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    private void assertNoScan() {
        try {
            // The shadow throws IllegalStateException when no scan is pending, so reaching fail
            // means a scan was still waiting.
            sensor.authenticationSucceeds();
            fail("scan still running");
        } catch (IllegalStateException expected) {
        }
    }

    private static boolean red(CheckedTextView check) {
        // A mark counts as red by the drawable resource it was created from.
        return shadowOf(check.getCheckMarkDrawable()).getCreatedFromResId() == R.drawable.if_check_red;
    }

    @Test
    public void failedChecksShowRedMarksAndTheirMessages() {
        NewFingerprintActivity noSensor = openRegistration();
        // By default the shadow reports no sensor, so the hardware and lock-screen marks are red
        // and the status shows only the hardware error.
        assertTrue(!red(noSensor.sdkOk) && red(noSensor.hardwareOk) && red(noSensor.lockscreenOk));
        assertEquals(noSensor.getString(R.string.fingerprintErrorHardware), noSensor.fingerprintStatus.getText().toString());

        sensor.setIsHardwareDetected(true);
        NewFingerprintActivity noGrant = openRegistration();
        // With a sensor but no permission and no secure lock screen, Fingerprint gives
        // "|6||3||5|". The else-if skips the enrolment check after a permission failure, so the
        // fingerprint mark stays unmarked.
        assertTrue(!red(noGrant.hardwareOk) && red(noGrant.permissionOk) && !red(noGrant.fingerprintOk) && red(noGrant.lockscreenOk));
        assertEquals(noGrant.getString(R.string.fingerprintErrorPermission) + noGrant.getString(R.string.fingerprintErrorLockscreen),
                noGrant.fingerprintStatus.getText().toString());
        // Registration did not succeed, so fingerprint logon stays off.
        assertTrue(!Globals.fingerprint);
    }

    @Test
    public void registeredFingerLogsOnAndAnUnknownOneAsksForThePassword() {
        readyDevice();

        NewFingerprintActivity registration = openRegistration();
        assertEquals(registration.getString(R.string.fingerprintScan), registration.fingerprintStatus.getText().toString());
        sensor.authenticationSucceeds();
        assertEquals(registration.getString(R.string.fingerprintSuccess), registration.fingerprintResult.getText().toString());
        // The setting that lets the logon screen start a scan.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putBoolean("enableFingerprints", true).apply();

        // Clears the in-memory password, so the next logon can only get it through the finger.
        Globals.password = new Password();
        LogonActivity byFinger = AppRun.next(AppRun.launch(), LogonActivity.class);
        sensor.authenticationSucceeds();
        // next asserts that the finger alone started the note list.
        AppRun.next(byFinger, NoteListActivity.class);

        LogonActivity unknownFinger = AppRun.next(AppRun.launch(), LogonActivity.class);
        sensor.authenticationFails();
        assertEquals(unknownFinger.getString(R.string.fingerprintGivePassword), ShadowToast.getTextOfLatestToast());
        // After a failed scan the user is asked for the password, and no screen is started.
        assertNull(shadowOf(unknownFinger).getNextStartedActivity());
    }

    @Test
    public void aScreenThatGoesCancelsItsScan() {
        readyDevice();
        // Destroying the registration screen must cancel its pending scan, and fingerprint logon
        // stays off.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(openRegistration());
        assertNoScan();
        assertFalse(Globals.fingerprint);

        openRegistration();
        sensor.authenticationSucceeds();
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putBoolean("enableFingerprints", true).apply();
        // With fingerprints enabled the logon screen starts a scan, and destroying that screen
        // must cancel it.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(AppRun.next(AppRun.launch(), LogonActivity.class));
        assertNoScan();
    }

    @Test
    public void fingerLogonWithoutItsStoredPasswordReportsAnError() {
        readyDevice();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppRun.app());
        // Fingerprint logon is switched on before any password was stored for it.
        prefs.edit().putBoolean("enableFingerprints", true).putBoolean("fingerprint", true).apply();
        LogonActivity nothingStored = AppRun.next(AppRun.launch(), LogonActivity.class);
        // The missing password is reported on the logon screen at once, without a scan.
        assertEquals(nothingStored.getString(R.string.fingerprintError), nothingStored.status.getText().toString());
        assertFalse(Globals.fingerprint);

        openRegistration();
        sensor.authenticationSucceeds();
        // Registration stored a password under "fppassword"; removing it makes the next finger
        // logon fail after a good scan.
        prefs.edit().remove("fppassword").apply();
        LogonActivity passwordLost = AppRun.next(AppRun.launch(), LogonActivity.class);
        sensor.authenticationSucceeds();
        assertEquals(passwordLost.getString(R.string.fingerprintError), passwordLost.status.getText().toString());
        assertFalse(Globals.fingerprint);
        // The error keeps the user on the logon screen.
        assertNull(shadowOf(passwordLost).getNextStartedActivity());
    }
}
