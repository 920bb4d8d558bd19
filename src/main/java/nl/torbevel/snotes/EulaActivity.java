/*
 * First screen of the app: it copies stored preferences into Globals, sets the app type and
 * language, then decides what the user sees. When FileIO.isNew reports false and the stored
 * version key matches the current version code, it goes straight to LogonActivity; when the key
 * differs it shows a new-version notice with a single Ok button. Otherwise it times a key
 * derivation in Crypto to pick an iteration count and shows the layout with accept and decline
 * buttons. Accepting stores the current version key and opens LogonActivity, declining closes the
 * activity.
 */
package nl.torbevel.snotes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.util.Locale;

public class EulaActivity extends BaseActivity {

    // variables
    static final String LOG_TAG = "safenotes+.launcher";

    Button accept;
    Button decline;
    TextView text;
    TextView title;
    Context context;
    /**
     * versionKey is "SafeNotes " plus the package version code; oldVersion is the value saved on
     * an earlier accept, or null if none was saved.
     */
    String versionKey;
    String oldVersion;
    /**
     * Set by loadPreferences and used by the accept listener and the calibration code, so
     * loadPreferences must run before either.
     */
    SharedPreferences prefs;

    // create listeners so we can see if a button is clicked
    private View.OnClickListener acceptListener = new View.OnClickListener() {                 // call on click handler
        @Override
        public void onClick(View v) {

            // save version key
            SharedPreferences.Editor editor = prefs.edit();
            // Saving the key lets the next start with the same version code skip straight to
            // LogonActivity; apply writes asynchronously, and the value is next read in a later
            // onCreate.
            editor.putString("versionKey", versionKey);
            editor.apply();

            Intent intent = new Intent(EulaActivity.this, LogonActivity.class);
            // Request code 1 is passed, and this activity stays on the back stack under
            // LogonActivity.
            startActivityForResult(intent, 1);
        };
    };

    private View.OnClickListener declineListener = new View.OnClickListener() {                 // call on click handler
        @Override
        public void onClick(View v) {
            // Closes the screen without saving a version key.
            finish();
        };
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_eula);

        // link variables to views
        accept = (Button) findViewById(R.id.eulaAccept);
        decline = (Button) findViewById(R.id.eulaDecline);
        text = (TextView) findViewById(R.id.aboutText);
        title = (TextView) findViewById(R.id.aboutTitle);

        // set the onclick listeners to the buttons
        accept.setOnClickListener(acceptListener);
        decline.setOnClickListener(declineListener);

        // set default preferences, get context
        context = getApplicationContext();
        // With readAgain false, defaults are written only once. This must precede loadPreferences
        // so the contains() checks there see them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Sets oldVersion and Globals.theme, both read further down in onCreate.
        loadPreferences();

        // specify app type
        Globals.databaseName = Globals.SAFENOTES_FREE;
        // Set after loadPreferences, so no stored preference can change these two values.
        Globals.AppType = "free";

        // specify the language
        Globals.setLanguage(context);

        //get real version key
        PackageInfo pinfo = getPackageInfo();
        // For version code 42 this gives "SafeNotes 42", which is compared with oldVersion and
        // saved on accept.
        versionKey = "SafeNotes " + pinfo.versionCode;

        // if existing installation, compare keys
        if (!FileIO.isNew(context)) {

            // if NOT equal, show new eula screen
            if (!versionKey.equals(oldVersion)) {

                // give eula 'ok' button functional use
                decline.setVisibility(View.GONE);
                // With decline hidden, Ok is the only way on; its listener still saves the key and
                // opens LogonActivity.
                accept.setText("Ok");

                // check theme
                if (Globals.theme.equals("DarkTheme"))  {
                    title.setTextColor(Color.LTGRAY);
                    text.setTextColor(Color.LTGRAY);
                }

                // change text
                title.setText(context.getString(R.string.newVersion));
                // The new-version title and change text replace the layout text only in this
                // branch; a fresh install keeps the layout's own text.
                text.setText(context.getString(R.string.newChanges));
            }
            else {
                // skip this activity all together
                Intent intent = new Intent(this, LogonActivity.class);
                // LogonActivity starts at once while this activity finishes creating itself and
                // stays underneath.
                startActivityForResult(intent, 1);
            }
        }
        else {                  // fresh install

            // set keygen rounds
            float d = 0;
            // Private mode replaces any earlier performance_check, and try-with-resources closes
            // the stream even when calibration throws.
            try (DataOutputStream outData = new DataOutputStream(context.openFileOutput("performance_check", Context.MODE_PRIVATE))) {
                // first run warms up the VM so the timed run is realistic
                // Both runs write a salt/IV header into performance_check through the same stream.
                Crypto.openEncrypt("AsD4dg_geheim", 128, outData, 5000);
                // Only the timed run below matters, so the cipher from this warm-up is discarded
                // at once.
                Crypto.closeEncrypt();

                int     iterationsMeasurable = 1000;
                float   targetIterationsSec = 500;
                float   minimumIterations = 5120;

                // The timed span covers salt generation, factory lookup and cipher setup as well
                // as the 1000-iteration key derivation.
                long start = System.currentTimeMillis();
                // The result is half a second's worth of iterations at the measured rate: 1000
                // iterations in d ms means 1000000/d per second, and 500/(d/1000) equals 500000/d.
                Crypto.openEncrypt("AsD4dg_geheim", 128, outData, iterationsMeasurable);
                Crypto.closeEncrypt();
                // d is the elapsed milliseconds for the 1000-iteration key derivation, at least 1
                // so that a run faster than the clock's step does not divide by zero.
                d = Math.max(1, System.currentTimeMillis() - start);

                // Iterations = 500 / (d in seconds). For d = 50 ms this gives 10000. For d = 200
                // ms it gives 2500, which is replaced below by 5120. For d = 1 it gives 500000.
                float speedFactor = targetIterationsSec / (d / 1000);                                             // 1000 ... iterationsMeasurable
                // Threshold and floor differ: 4999 becomes 5120, while 5000 up to 5119 is kept as
                // is.
                if (speedFactor < 5000)  speedFactor = minimumIterations;

                // The cast drops the fraction, e.g. d = 3 gives 166666.67, stored as 166666.
                Globals.keygenIterationsIntern = (int) speedFactor;

                String calibration = "1000-run: " + d + ", speed factor: " + speedFactor + ", calculated iterations: " + Globals.keygenIterationsIntern;
                Log.i(LOG_TAG, calibration);

                // save keygen rounds in internal preference
                SharedPreferences.Editor editor = prefs.edit();
                // Stored as a string because loadPreferences reads it with getString and
                // Integer.valueOf.
                editor.putString("keygenIterationsInt", String.valueOf(Globals.keygenIterationsIntern));
                editor.apply();

            } catch (Exception e) {
                // A failure before timing completes leaves d at 0 in this message, and
                // Globals.keygenIterationsIntern keeps its earlier value with nothing saved.
                String logMessage = "Error calculating optimal encryption for difference: " + d + "\n" + e.getMessage();
                Log.i(LOG_TAG, logMessage);
                Toast toast = Toast.makeText(context, logMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Returns null when the package manager cannot find this package name, after printing the
     * stack trace.
     */
    private PackageInfo getPackageInfo() {
        // get pinfo
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Sets the locale in this activity's resource configuration to the given language code;
     * resources loaded afterwards use it.
     */
    public void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Copies each stored preference into its Globals field only when the key exists, so absent
     * keys leave Globals untouched. Numeric settings are stored as strings and parsed with
     * Integer.valueOf, which throws NumberFormatException on non-numeric text.
     */
    private void loadPreferences(){
        Log.i(LOG_TAG, "Loading preferences");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefs.getAll();

        Log.i(LOG_TAG, "========= Enabled preferences ========");

        if (prefs.contains("versionKey")) {
            // versionKey is still null here because onCreate assigns it later; the contains check
            // means the default is not used.
            oldVersion = prefs.getString("versionKey", versionKey);
            Log.i(LOG_TAG, "versionKey " + oldVersion);
        }
        if (prefs.contains("maxPasswords")) {
            Globals.maxPasswords = Integer.valueOf(prefs.getString("maxPasswords","2"));
            Log.i(LOG_TAG, "maxPasswords " + Globals.maxPasswords);
        }
        if (prefs.contains("autoUnlock")) {
            Globals.autoUnlock= Integer.valueOf(prefs.getString("autoUnlock","0"));
            Log.i(LOG_TAG, "autoUnlock " + Globals.autoUnlock);
        }
        if (prefs.contains("enableFingerprints")) {
            Globals.enableFingerprint = prefs.getBoolean("enableFingerprints", false);
            Log.i(LOG_TAG, "enableFingerprints " + Globals.enableFingerprint);
        }
        if (prefs.contains("enableFingerIcon")) {
            Globals.enableFingerprintIcon = prefs.getBoolean("enableFingerIcon", false);
            Log.i(LOG_TAG, "enableFingerIcon " + Globals.enableFingerprintIcon);
        }
        if (prefs.contains("minStrength")) {
            Globals.minStrength = Integer.valueOf(prefs.getString("minStrength","2"));
            Log.i(LOG_TAG, "minStrength " + Globals.minStrength);
        }
        if (prefs.contains("aesLength")) {
            Globals.aesLength = Integer.valueOf(prefs.getString("aesLength","128"));
            Log.i(LOG_TAG, "aesLength " + Globals.aesLength);
        }
        if (prefs.contains("theme")) {
            Globals.theme = prefs.getString("theme","AppTheme");
            Log.i(LOG_TAG, "theme " + Globals.theme);
        }
        if (prefs.contains("fontsize")) {
            Globals.fontSize = Integer.valueOf(prefs.getString("fontsize","15"));
            Log.i(LOG_TAG, "fontsize " + Globals.fontSize);
        }
        if (prefs.contains("backKey")) {
            Globals.backKey = prefs.getString("backKey","cancel");
            Log.i(LOG_TAG, "backKey " + Globals.backKey);
        }
        if (prefs.contains("enableNotebooks")) {
            Globals.multiNotebooks = prefs.getBoolean("enableNotebooks", true);
            Log.i(LOG_TAG, "multiNotebooks " + Globals.multiNotebooks);
        }
        if (prefs.contains("logonNotebooks")) {
            Globals.logonNotebooks = prefs.getBoolean("logonNotebooks", false);
            Log.i(LOG_TAG, "logonNotebooks " + Globals.logonNotebooks);
        }
        if (prefs.contains("noteSize")) {
            Globals.noteSize = Integer.valueOf(prefs.getString("noteSize","1000"));
            Log.i(LOG_TAG, "noteSize " + Globals.noteSize);
        }
        if (prefs.contains("fingerprint")) {
            Globals.fingerprint = prefs.getBoolean("fingerprint", false);
            Log.i(LOG_TAG, "Fingerprint " + Globals.fingerprint);
        }
        if (prefs.contains("keygenIterationsInt")) {
            // This string is written by the fresh-install calibration in onCreate.
            Globals.keygenIterationsIntern = Integer.valueOf(prefs.getString("keygenIterationsInt","10000"));
            Log.i(LOG_TAG, "keygenIterationsInt " + Globals.keygenIterationsIntern);
        }
        if (prefs.contains("keygenIterationsExt")) {
            Globals.keygenIterationsExtern = Integer.valueOf(prefs.getString("keygenIterationsExt","50000"));
            Log.i(LOG_TAG, "keygenIterationsExt " + Globals.keygenIterationsExtern);
        }
        if (prefs.contains("language")) {
            // Read here before onCreate calls Globals.setLanguage.
            Globals.language = prefs.getString("language","default");
            Log.i(LOG_TAG, "language " + Globals.language);
        }

    }
}
