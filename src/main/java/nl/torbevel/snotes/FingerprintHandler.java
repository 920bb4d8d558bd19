/*
 * Uses fingerprint authentication to unlock an Android keystore AES key, then either encrypts the
 * logon password and saves it in preferences or decrypts the saved copy. startAuth builds a cipher
 * for the requested action, records the action, wraps the cipher in a CryptoObject and starts the
 * scan; the framework then calls back into the overridden methods. On success the now-usable
 * cipher writes or reads Base64 ciphertext and IV under the preference keys fppassword and
 * fpencryptionIv, and the outcome goes to the FingerprintCallback. stopAuth marks a cancel as
 * self-made so the error callback it triggers stays silent.
 */
package nl.torbevel.snotes;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * The annotation only quiets lint about API 23 calls such as FingerprintManager and
 * KeyGenParameterSpec; it adds no runtime check, so this class must only be used on API 23 or
 * later.
 */
@TargetApi(23)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    static final String LOG_TAG         = "safenotes+.FingrptHndlr";

    /**
     * Signal for the running scan; stopAuth nulls it, so a second stopAuth does nothing until
     * startAuth creates a new one.
     */
    private CancellationSignal cancellationSignal;
    private Context context;
    private FingerprintCallback callback = null;
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * True once stopAuth has cancelled the scan, so onAuthenticationError ignores the cancellation
     * error that follows; startAuth clears it.
     */
    private boolean selfCancelled;
    /**
     * Action chosen in startAuth and read again in onAuthenticationSucceeded; the initial 0
     * matches neither FINGERPRINT_GETKEY nor FINGERPRINT_STOREKEY.
     */
    private int actionType=0;

    /**
     * Alias under which createKey generates the key and under which both cipher builders look it
     * up, so stored ciphertext only decrypts while the key that made it is still under this alias.
     */
    private static final String KEY_NAME = "octet_snotes";
    /**
     * AES in CBC mode with PKCS7 padding; block mode and padding must match those allowed in
     * createKey or Cipher.init rejects the key.
     */
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/"
            + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String CHARSET_NAME = "UTF-8";

    public FingerprintHandler(Context mContext, FingerprintCallback mCallback) {
        context = mContext;
        callback = mCallback;
    }

    /**
     * type is FINGERPRINT_GETKEY or FINGERPRINT_STOREKEY; any other value, or a missing
     * USE_FINGERPRINT permission, returns without a scan and without calling the callback.
     */
    public void startAuth(FingerprintManager manager, int type)
    {
        Cipher cipher;

        // The signal is created before the permission check, so stopAuth has something to cancel
        // even when authentication never starts. A new session reports its own errors again.
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
            return;

        actionType = type;
        if (type == Globals.FINGERPRINT_GETKEY) {
            cipher = getDecryptCipher();
            mCryptoObject = new FingerprintManager.CryptoObject(cipher);
        }
        else if (type == Globals.FINGERPRINT_STOREKEY) {    // use random seed and create key
            // The encrypt cipher is initialised before the scan; its random IV is read back in
            // putPasswordInKeystore after authentication.
            cipher = getEncryptCipher();
            mCryptoObject = new FingerprintManager.CryptoObject(cipher);
        }
        else {
            return;
        }
        // Without a cipher (no password stored yet, or the key is gone) there is nothing to scan for.
        if (cipher == null) {
            callback.fingerPrintOnError("No key for fingerprint authentication");
            return;
        }

        // Flags 0 and a null handler; results arrive through this object's overridden callback
        // methods.
        manager.authenticate(mCryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopAuth( ) {
        if (cancellationSignal != null) {
            // Set before cancel so the cancellation error then delivered to onAuthenticationError
            // is ignored rather than shown.
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
            Log.i(LOG_TAG, "Fingerprint Authentication cancelled");
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Real errors are shown, the session is dropped and the message passed to the callback;
        // errors after our own cancel are skipped entirely.
        if (!selfCancelled) {
            Log.e(LOG_TAG, "Fingerprint Authentication error " + errString);
            update("Fingerprint Authentication error\n" + errString, false);
            stopAuth();
            callback.fingerPrintOnError((String) errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages only show a toast; the scan keeps running.
        Log.i(LOG_TAG, "Fingerprint Authentication help");
        update("Fingerprint Authentication help\n" + helpString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that does not match shows the password prompt and ends the scan, so there is no
        // second try in this session and the callback is not called.
        Log.e(LOG_TAG, "Fingerprint Authentication failed");
        update(context.getString(R.string.fingerprintGivePassword), false);
        stopAuth();
     }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        String password;

        Log.i(LOG_TAG, "Fingerprint Authentication succeeded");
        try {
            // The cipher in the result is the one passed to authenticate, now unlocked because the
            // key requires user authentication for each use.
            mCryptoObject = result.getCryptoObject();
            if (actionType == Globals.FINGERPRINT_GETKEY) {
                // getPasswordFromKeystore returns null on any failure, which becomes an error
                // callback here.
                password = getPasswordFromKeystore(mCryptoObject.getCipher());
                if (password != null) callback.fingerPrintOnSuccess(password);
                else callback.fingerPrintOnError("Get key from store failed");
            }else if (actionType == Globals.FINGERPRINT_STOREKEY) {
                // Storing has no value to return, so the callback gets an empty string; a failed
                // store is reported as an error.
                if (putPasswordInKeystore(Globals.password.getLogonPassword(), mCryptoObject.getCipher()))
                    callback.fingerPrintOnSuccess("");
                else callback.fingerPrintOnError("Error putting password in keystore");
            }
            else {
                // No callback is made for an unknown action, so the caller hears nothing.
                update("Invalid action in onAuthenticationSucceeded", false);
                Log.e(LOG_TAG,"Invalid action in onAuthenticationSucceeded");
            }
	        }
        catch ( Exception e) {
            // An exception only produces a toast and a log line; the callback is not called.
            update("Get key from store failed",false);
            Log.e(LOG_TAG,"Failed to get key from store " + e.getMessage());
        }
     }

    /**
     * The success flag is ignored; every message becomes a short toast on the stored context.
     */
    public void update(String message, Boolean success) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Encrypts the UTF-8 bytes with the authenticated cipher and saves Base64 ciphertext and IV;
     * returns false after a toast and log if any step throws. Example: a 10-byte password pads to
     * one 16-byte block, and 16 bytes encode to 24 Base64 characters.
     */
    private boolean putPasswordInKeystore(String password, Cipher cipher) {
        boolean stored = true;
        try {
            // The IV must be stored with the ciphertext, since CBC decryption in getDecryptCipher
            // needs the same one.
            byte[] encryptionIv = cipher.getIV();
            byte[] passwordBytes = password.getBytes(CHARSET_NAME);
            byte[] encrypted = cipher.doFinal(passwordBytes);
            String encryptedPassword = Base64.encodeToString(encrypted, Base64.DEFAULT);
            String encryptionIvString = Base64.encodeToString(encryptionIv, Base64.DEFAULT);
            SharedPreferences.Editor editor = BaseActivity.prefs.edit();
            editor.putString("fppassword", encryptedPassword);
            editor.putString("fpencryptionIv", encryptionIvString);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
            Log.i(LOG_TAG, "Key stored in keystore");
        }
        catch (Exception e) {
            Toast toast = Toast.makeText(context, "Error putting password in keystore", Toast.LENGTH_LONG );
            toast.show();
            e.printStackTrace();
            Log.e(LOG_TAG, "Error putting password in keystore " + e.getMessage());
            stored = false;
        }
        return stored;
    }

    /**
     * Generates the AES key inside AndroidKeyStore; with user authentication required and no
     * validity period, each cipher operation needs its own successful fingerprint. Returns null
     * after a toast on failure.
     */
    private SecretKey createKey() {
        KeyGenerator keyGenerator;
        SecretKey key;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            key = keyGenerator.generateKey();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to create a symmetric key " + e.getMessage());
            Toast toast = Toast.makeText(context, "Failed to create a symmetric key " + e.getMessage(),Toast.LENGTH_LONG);
            toast.show();
            key = null;
        }
        return key;
    }

    /**
     * Rebuilds the decrypt cipher from the stored IV and the keystore key; any failure is toasted
     * and logged and null is returned, which startAuth turns into an error callback.
     */
    private Cipher getDecryptCipher() {
        Cipher cipher = null;
        try {
            SecretKey key;
            String encryptionIvString = BaseActivity.prefs.getString("fpencryptionIv", null);
            byte[] encryptionIv = Base64.decode(encryptionIvString, Base64.DEFAULT);
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            // getEntry yields null for an absent alias, which fails on the next line and lands in
            // the catch.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry(KEY_NAME, null);
            key = secretKeyEntry.getSecretKey();
            cipher = Cipher.getInstance(TRANSFORMATION);
            // A different IV than the one saved at encryption would garble the first decrypted
            // block.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptionIv));
        } catch (Exception e) {
            update("GetDecryptCipher exception " + e.getMessage(), false);
            e.printStackTrace();
            Log.e(LOG_TAG, "GetDecryptCipher exception " + e.getMessage());
        }
        return cipher ;
    }

    /**
     * Generates a new key, then fetches it from the keystore by alias rather than using
     * createKey's return value; the cipher stays null if anything throws.
     */
    private Cipher getEncryptCipher() {
        Cipher cipher = null;
        SecretKey key;
        try {
            key = createKey();
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider picks a random one.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            update("GetEncryptCipher exception " + e.getMessage(), false);
            e.printStackTrace();
            Log.e(LOG_TAG, "GetEncryptCipher exception " + e.getMessage());
        }
        return cipher;
    }


    /**
     * Decrypts the Base64 ciphertext saved by putPasswordInKeystore and decodes it as UTF-8; any
     * exception, such as a padding failure when key or IV does not match, yields null after a
     * toast.
     */
    private String getPasswordFromKeystore(Cipher cipher) {
        String password;

        try {
            String encryptedpassword = BaseActivity.prefs.getString("fppassword", null);
            byte[] encryptionRead = Base64.decode(encryptedpassword, Base64.DEFAULT);
            byte[] decryptedBytes = cipher.doFinal(encryptionRead);
            password = new String(decryptedBytes, CHARSET_NAME);
        } catch (Exception e) {
            update("Get key from store exception " + e.getMessage(), false);
            e.printStackTrace();
            Log.e(LOG_TAG, "Get key from store exception " + e.getMessage());
            password = null;
        }
        return password;
    }
}
