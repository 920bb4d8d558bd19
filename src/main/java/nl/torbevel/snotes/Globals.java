/*
 * Keeps app-wide constants, user settings and session state in static fields shared across the
 * app, so values last as long as the process and start from the defaults given here. sortList
 * reorders noteList in place by the key in sortType and the direction in the matching sortOrder
 * field. setLanguage applies either the system language or a forced one to a Context's resources
 * and reads sdkVersion, which must be set first. The save methods write single values to the
 * default shared preferences, and freeSpace reports bytes available on a path.
 */
package nl.torbevel.snotes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Globals {
    /**
     * Null until assigned elsewhere; the methods here take a Context parameter instead, and
     * setLanguage's parameter shadows this field.
     */
    static Context context = null;

    //------ Constanten

    static final String LOG_TAG         = "safenotes+.global";
    static final String SAFENOTES_FREE  = "octet_safenotes";
    static final String SAFENOTES_PAID  = "safenotes";
    /**
     * Each data file, hash file and backup extension has a legacy name next to the current one.
     */
    static final String DATA_LEGACY_FILENAME = "keynotes.data";
    static final String DATA_FILENAME   = "safenotes.data";
    static final String SHA1_LEGACY_FILENAME = "keynotes.sha1";
    static final String SHA1_FILENAME   = "safenotes.sha1";
    static final String ZIP_EXTENSION   = ".snb";
    static final String ZIP_LEGACY_EXTENSION = ".knb";
    static final String FREE_SUFFIX    = "FREE";

    static final String CHECKLOCK       = "octet_safenotes_checklock";

    /**
     * Fixed counts kept apart from the configurable keygenIterations fields below.
     */
    static final int ITERATIONS_FREE_EXTERN = 5000;
    static final int ITERATIONS_LEGACY_EXTERN = 10000;

    /**
     * Fingerprint status codes kept as distinct strings rather than ints.
     */
    static final String FINGERPRINT_OK                 = "|0|";
    static final String FINGERPRINT_SDK_TOO_LOW        = "|1|";
    static final String FINGERPRINT_NOHARDWARE         = "|2|";
    static final String FINGERPRINT_NOPERMISSION       = "|3|";
    static final String FINGERPRINT_NOFINGERPRINTS     = "|4|";
    static final String FINGERPRINT_NOLOCKSCREEN       = "|5|";
    static final String FINGERPRINT_POSSIBLE           = "|6|";

    static final int    FINGERPRINT_GETKEY             = 1;    // actions for FingerprintHandler
    static final int    FINGERPRINT_STOREKEY           = 2;    // actions for FingerprintHandler

    static final String MONOSPACE = "MONOSPACE";     // constanten voor settings
    static final String SERIF = "SERIF";
    static final String SANS_SERIF = "SANS_SERIF";
    
    static final int NAME = 0;             // constanten voor settings
    static final int CREATE = 1;
    static final int CHANGED = 2;

    static final int ASCENDING = 0;
    static final int DESCENDING = 1;

    static final int VERY_WEAK = 0;   // wachtwoordsterkte
    static final int WEAK = 1;
    static final int MEDIUM = 2;
    static final int STRONG = 3;
    static final int VERY_STRONG = 4;

    // algemeen


    static long timeLocked = 0;
    static int attempts = 0;
    static int fontSize = 15;
    /**
     * Name and Typeface must stay paired; both default to monospace.
     */
    static String typeFaceName = MONOSPACE;
    static Typeface typeFace = Typeface.MONOSPACE;
    static boolean resetFont = false;

    /**
     * Stays 0 until set; with 0, setLanguage takes both older-API branches.
     */
    static int sdkVersion = 0;
    static String cryptoProvider = "";
    static String AppType = "--";
    public static String version = "1.0";

    // kleuren

    @ColorInt
    static int themeDependentGreen = Color.GREEN; // default to GREEN
    /**
     * ColorInt marks these as packed ARGB ints, not resource ids.
     */
    @ColorInt
    static int themeDependentRed = Color.RED;

    //----- settings

    static int maxPasswords = 5;
    static int autoUnlock = 1;
    /**
     * 1 is WEAK on the password strength scale above.
     */
    static int minStrength = 1;
    static boolean multiNotebooks = true;
    static boolean logonNotebooks = false;
    static boolean fingerprint = false;
    static boolean enableFingerprint = false;
    static boolean enableFingerprintIcon = false;    // show fingerprint icon
    /**
     * 128 bits is a 16-byte key.
     */
    public static int aesLength = 128;    // bits
    static int noteSize = 9999;
    static int keygenIterationsIntern = 10000;
    static int keygenIterationsExtern = 50000;

    static int sortOrderCreate = ASCENDING;
    static int sortOrderChanged = ASCENDING;
    static int sortOrderName = ASCENDING;

    static String theme = "AppTheme";
    static String backKey = "cancel";
    static String language = "default";

    static boolean showExportFirst = true;

    // 0 = name 1 = create 2 = changed
    static int sortType = CHANGED;
    static int    legacySortOrder = 0;
    static String sortTypeAndOrder = "00";

    // globaal gebruikte variabelen

    public static Password password = new Password();
    /**
     * Null until a session sets it.
     */
    static String challenge = null;
    static String databaseName = null;

    static String bookName = "default";

    static String  logReason = null;

    static boolean  canUseFingerprint = false;
    static long     endTime = 0;
    static String   hint = null;
    static int      noteCount=0;
    /**
     * -1 lies outside any list index.
     */
    static int      currentSelection=-1;
    public static int orientation = 0;

    static String reserved0 = "reserved";
    static String reserved1 = "reserved";
    static String reserved2 = "reserved";
    static String reserved3 = "reserved";
    static String reserved4 = "reserved";
    static String reserved5 = "reserved";
    static String reserved6 = "reserved";
    static String reserved7 = "reserved";

    static String installDate = "0";

    /**
     * All fields are strings; createDate and changeDate must hold whole numbers, since sortList
     * parses them as long.
     */
    static class Notes {
        String title;
        String createDate;
        String changeDate;
        String typeFace;
        String fontSize;
        String reserved1;
        String reserved2;
        String extra;
        String text;
    }

    static ArrayList<Notes> noteList = new ArrayList<Notes>();

/**
 * sortList does not reorder this list, so any index pairing with noteList is not kept across a
 * sort.
 */
static ArrayList<Boolean> selectList = new ArrayList<>();

    static File selectedFile = null;

    static void setHint(String newHint) {
        hint = newHint;
    }

    static String searchFor = "";
    static boolean restartList = false;
    /**
     * Picks a comparator by sortType; a value outside NAME, CREATE and CHANGED leaves the list as
     * is but still logs. Dates compare numerically: "9" sorts before "10", where string order
     * would put "10" first.
     */
    static void sortList() {
        if (sortType == NAME) {
            Collections.sort(noteList, new Comparator<Notes>() {
                    @Override
                    public int compare(Notes n1, Notes n2) {
                        // Descending order is got by swapping the arguments; names compare without
                        // case.
                        if (sortOrderName == DESCENDING)
                            return n2.title.compareToIgnoreCase(n1.title);
                            else
                            return n1.title.compareToIgnoreCase(n2.title);
                        }
                    });
        } else if (sortType == CREATE) {
            Collections.sort(noteList, new Comparator<Notes>() {
                @Override
                public int compare(Notes n1, Notes n2) {
                    // Long.valueOf throws on a non-numeric date, which aborts the sort.
                    if (sortOrderCreate == DESCENDING)
                        return Long.valueOf(n2.createDate).compareTo(Long.valueOf(n1.createDate));
                    else
                        return Long.valueOf(n1.createDate).compareTo(Long.valueOf(n2.createDate));
                }
            });
        } else if (sortType == CHANGED) {
            Collections.sort(noteList, new Comparator<Notes>() {
                @Override
                public int compare(Notes n1, Notes n2) {
                    if (sortOrderChanged == DESCENDING)
                        return Long.valueOf(n2.changeDate).compareTo(Long.valueOf(n1.changeDate));
                    else
                        return Long.valueOf(n1.changeDate).compareTo(Long.valueOf(n2.changeDate));
                }
            });
        }
        Log.i(LOG_TAG,"list sorted");
    }

    // language 'default' betekent de systeemtaal

        @TargetApi(24)
        static void setLanguage(Context context) {
        String taal;
        // getLocales exists only from API 24, hence the split.
        if(sdkVersion >= 24)
            taal = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
        else
            taal = Resources.getSystem().getConfiguration().locale.toString();

        // For default the country is cut off, e.g. "nl_NL" becomes "nl"; a forced language is used
        // exactly as stored.
        if ( language.equals("default")) {
            if(taal.contains("_")) // strip country code
            taal = taal.substring(0,taal.indexOf("_"));
        }
        else
        taal = language; // force de gebruiker getoonde taal

        Locale locale = new Locale(taal);
        // setDefault changes the locale for the whole process, not just this context.
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        if(sdkVersion >= 17) { // setLocale betrouwbaar vanaf JB 4.2
            config.setLocale(locale);
            // Both branches end in the same updateConfiguration call; only the way the locale is
            // set differs.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } else {
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /**
     *  Local Preference saving routines
     */
    static void saveFontSize(Context context) {
        // Font size is stored as a string, e.g. 15 becomes "15", so readers must parse it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fontsize", String.valueOf(fontSize));
        editor.apply();
    }

    /**
     * Persists the choice and updates the in-memory flag in one step; apply writes to disk in the
     * background.
     */
    static void saveFingerprint(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fingerprint", enabled);
        editor.apply();
        fingerprint=enabled;
    }

    @SuppressWarnings("deprecation")
    static long freeSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both values are held as long, so the product is computed in long; e.g. 4096-byte blocks
        // times 1000 free blocks gives 4,096,000 bytes.
        return availableBlocks * blockSize;
    }

}
