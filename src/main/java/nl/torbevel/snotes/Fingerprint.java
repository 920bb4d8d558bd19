package nl.torbevel.snotes;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/**
 * Checks whether this device can log on by fingerprint. The answer is a string of Globals
 * FINGERPRINT_* codes.
 */
@TargetApi(23)
public class Fingerprint {

    private Context context;

    public Fingerprint(Context mContext) {
        context = mContext;
    }

    public FingerprintManager getManager() {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * "|1|" below SDK 23, "|2|" without a sensor, else "|6|" followed by each failed check
     * ("|3|" permission, "|4|" enrolled finger, "|5|" lock screen), or by "|0|" when none failed.
     */
    public String deviceCanUseFingerprint() {
        if (Build.VERSION.SDK_INT < 23) return Globals.FINGERPRINT_SDK_TOO_LOW;
        FingerprintManager manager = getManager();
        if (manager == null || !manager.isHardwareDetected()) return Globals.FINGERPRINT_NOHARDWARE;

        String result = Globals.FINGERPRINT_POSSIBLE;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            result = result + Globals.FINGERPRINT_NOPERMISSION;
        else if (!manager.hasEnrolledFingerprints())
            result = result + Globals.FINGERPRINT_NOFINGERPRINTS;
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguard.isKeyguardSecure())
            result = result + Globals.FINGERPRINT_NOLOCKSCREEN;
        if (result.equals(Globals.FINGERPRINT_POSSIBLE))
            result = result + Globals.FINGERPRINT_OK;
        return result;
    }
}
