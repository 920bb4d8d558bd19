/*
 * Password-based AES encryption in CBC mode with PKCS5 padding, kept in static state. openEncrypt
 * derives a key from a passphrase and a random salt, writes salt and IV as a hex header to a
 * stream, and leaves a cipher open for encrypt calls until closeEncrypt. openDecrypt reads that
 * header back and prepares the matching cipher for decrypt calls until closeDecrypt. The two sides
 * keep separate fields, so both can be open at once. A static initializer puts SpongyCastle first
 * among the security providers and removes the one named "BC".
 */
package nl.torbevel.snotes;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

class Crypto {

    final static String LOG_TAG = "safenotes+.crypto";
    static Provider provider;
    static {
        // use SC if security provider is present
        int rc = Security.insertProviderAt(new BouncyCastleProvider(),1);
        // insertProviderAt returns -1 when a provider of that name is already installed, and that
        // case is logged.
        if (rc == -1)
            Log.e(LOG_TAG, "Inserting SpongyCastle security provider failed: " + rc);

        // After this removal the key factory lookups below, which name no provider, are served by
        // the remaining providers, with SpongyCastle first in order.
        Security.removeProvider("BC");

        // Security.getProvider returns null when no provider is registered under "SC"; the open
        // methods log the provider only when it is non-null.
        provider = Security.getProvider("SC");

        // Records the name of whichever provider is now first in preference order.
        Globals.cryptoProvider = Security.getProviders()[0].getName();
    }

    /**
     * Logs each registered provider and, when showAlgorithms is true, the algorithm of every
     * service it offers; it changes no state.
     */
    static void providers(boolean showAlgorithms) {
        for (Provider provider : Security.getProviders()) {
            Log.i(LOG_TAG, "Provider: " + provider.getName());

            if(showAlgorithms)  {
                for (Provider.Service service : provider.getServices() ) {
                    Log.i(LOG_TAG, "  Algorithm: " + service.getAlgorithm());
                }
            }
        }
    }

    /**
     * Set by openEncrypt and cleared by closeEncrypt; both encrypt methods throw
     * GeneralSecurityException while any of the three is null.
     */
    static byte[]   enSalt = null;
    static byte[]   enIv = null;
    static Cipher   enCipher = null;

    static void closeEncrypt() {
        enCipher = null;
        enSalt = null;
        enIv = null;

        Log.i(LOG_TAG, "Encrypt closed");
    }



    /**
     * Must run before encrypt. The same passphrase, keySize and iterations must later go to
     * openDecrypt to derive the same key. Each call draws a fresh salt and IV, so the header
     * differs every time.
     */
    static void openEncrypt(String passphrase, int keySize, DataOutputStream outputStream, int iterations) throws
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchPaddingException, IOException {

        final int           SALT_LENGTH = 64;
        KeySpec             keySpec;
        Cipher              cipher;                                                                                         // For encryption
        SecureRandom random = null;

        if (provider != null)
            Log.i(LOG_TAG, "Provider: " + provider.getName());

        random = new SecureRandom();

        //  Create random salt
        enSalt = new byte[SALT_LENGTH];
        random.nextBytes(enSalt);

        // keySize is the derived key length in bits, and the same value picks the factory below.
        keySpec = new PBEKeySpec(passphrase.toCharArray(), enSalt, iterations, keySize);

        // Select the key factory for the key length

        SecretKeyFactory factory;
        Log.i(LOG_TAG, "openEncrypt " + keySize);

        // Any keySize other than 128, 192 or 256 throws an unchecked SecurityException, which is
        // not among the declared exceptions.
        if (keySize == 128) {
            factory =
                    SecretKeyFactory.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");

        } else if (keySize == 192) {
            factory =
                    SecretKeyFactory.getInstance("PBEWithSHAand192BitAES-CBC-BC");

        } else if (keySize == 256) {
            factory =
                    SecretKeyFactory.getInstance("PBEWithSHAand256BitAES-CBC-BC");
        } else
            throw new SecurityException("openEncrypt: Invalid keylength, should be 128, 192 or 256");

        Log.i(LOG_TAG,   "Keygen");

        byte[] encodedKey = factory.generateSecret(keySpec).getEncoded();                      // does the heavy lifting
        // The derived secret's encoded bytes are rewrapped as a plain AES key so the separate
        // AES/CBC cipher below can use them.
        SecretKey key = new SecretKeySpec(encodedKey, "AES");

        // Generate and write IV
        Log.i(LOG_TAG, "Getting cipher");

        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        enCipher = cipher;
        // The IV is one cipher block long, 16 bytes for AES.
        enIv = new byte[cipher.getBlockSize()];
        random.nextBytes(enIv);
        IvParameterSpec iv = new IvParameterSpec(enIv);

        // Setup cipher
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        // Header is hex salt, "]", hex IV, "]". A 64-byte salt and 16-byte IV give 128 + 1 + 32 +
        // 1 = 162 characters, written with writeUTF so openDecrypt reads it back with readUTF as
        // one unit.
        outputStream.writeUTF(toHex(enSalt) + "]" + toHex(enIv) + "]");

        Log.i(LOG_TAG, "Cipher initialized");
    }
        // no need to close, as the cypher is kept open

    static byte[] encrypt(byte[] plainBytes) throws GeneralSecurityException {

        // Each doFinal returns the cipher to its initialized state, so every call encrypts its
        // input as a separate message under the same key and IV, to be undone by a separate
        // decrypt call.
        if (enCipher == null || enSalt == null || enIv == null)
            throw new GeneralSecurityException("Encryption not open");

        return enCipher.doFinal(plainBytes);                                //  enciphers it
    }


    static String encrypt(String plainText) throws GeneralSecurityException {

        if (enCipher == null || enSalt == null || enIv == null)
            throw new GeneralSecurityException("encrypt: Encryption not open");

        // The string is encoded with the platform default charset, and the ciphertext is returned
        // as uppercase hex, two characters per byte, the form decrypt(String) accepts.
        byte[] enBytes = enCipher.doFinal(plainText.getBytes());                                //  enciphers it
        return toHex(enBytes);
    }


    /**
     * Set by openDecrypt and cleared by closeDecrypt; the decrypt methods check only deKeySpec and
     * deCipher.
     */
    static  byte[]                  deSalt = null;
    static KeySpec        deKeySpec = null;
    static Cipher                   deCipher = null;

    static void closeDecrypt() {
        deSalt = null;
        deKeySpec = null;
        deCipher = null;

        Log.i(LOG_TAG, "Decrypt closed");
    }

    /**
     * Reads the header from the stream's current position, so the stream must sit exactly where
     * openEncrypt wrote it. A wrong passphrase, keySize or iteration count still yields a cipher;
     * the mismatch appears only when decrypt runs, usually as a padding failure.
     */
    static void openDecrypt(String passphrase, int keySize, DataInputStream inputStream, int iterations)  throws
            IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {

        Cipher                  cipher;                                                                                         // For decryption

        String saltIvString = inputStream.readUTF();
        // split treats "]" as a literal and drops the trailing empty string, so "AB]CD]" gives
        // [AB, CD]; a header with no "]" leaves one element, and reading index 1 then throws
        // ArrayIndexOutOfBoundsException.
        String saltIvStrings[] = saltIvString.split("]");
        byte salt[] = toByte(saltIvStrings[0]);
        byte iv[]   = toByte(saltIvStrings[1]);

        if (provider != null)
            Log.i(LOG_TAG, "Provider: " + provider.getName());

        deKeySpec = new PBEKeySpec(passphrase.toCharArray(), salt , iterations, keySize);

        deSalt = salt;

        // Select the key factory for the key length
        SecretKeyFactory factory;
        Log.i(LOG_TAG, "openDecrypt " + keySize);

        if (keySize == 128) {
            factory =
                    SecretKeyFactory.getInstance("PBEWITHSHAAND128BITAES-CBC-BC");

        } else if (keySize == 192) {
            factory =
                    SecretKeyFactory.getInstance("PBEWithSHAand192BitAES-CBC-BC");

        } else if (keySize == 256) {
            factory =
                    SecretKeyFactory.getInstance("PBEWithSHAand256BitAES-CBC-BC");
        } else
            throw new SecurityException("openDecrypt: Invalid keylength, should be 128, 192 or 256");

        Log.i(LOG_TAG, "Keygen");

        byte[] encodedKey = factory.generateSecret(deKeySpec).getEncoded();                      // does the heavy lifting
        SecretKey key = new SecretKeySpec(encodedKey, "AES");

        Log.i(LOG_TAG, "Getting cipher");

        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
        deCipher = cipher;
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // Setup cipher
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec );

        Log.i(LOG_TAG, "Cipher initialized");
    }

    /**
     * Takes hex as produced by encrypt(String), upper or lower case, and decodes the plaintext as
     * UTF-8.
     */
    static String decrypt(String code) throws UnsupportedEncodingException, GeneralSecurityException {

        if (deKeySpec == null || deCipher == null)
            throw new GeneralSecurityException("Decryption not open");

        byte codeBytes[] = toByte(code);
        byte decodedBytes[] = deCipher.doFinal(codeBytes);                                //  deciphers it
        return new String(decodedBytes, "UTF-8");
    }

    /**
     * Counterpart of encrypt(byte[]); the whole array must be exactly one ciphertext.
     */
    static byte[] decrypt(byte[] cipher) throws UnsupportedEncodingException, GeneralSecurityException {

        if (deKeySpec == null || deCipher == null)
            throw new GeneralSecurityException("decrypt: Decryption not open");

        return deCipher.doFinal(cipher);                                //  deciphers it
    }


/* -------------------------------------------------------------------------------
 * Hex conversion
 * -------------------------------------------------------------------------------*/

    static String toHex( byte[] buf )
    {
        // A null array yields an empty string instead of an exception.
        if( buf == null )
            return "";
        StringBuffer result = new StringBuffer( 2*buf.length );
        for( int i = 0; i < buf.length; i++ )
        {
            appendHex( result, buf[i] );
        }
        return result.toString();
    }

    private final static String HEX = "0123456789ABCDEF";

    private static void appendHex( StringBuffer sb, byte b )
    {
        // Masking after the shift removes sign extension: for b = -1 (0xFF), b>>4 is -1 and -1 &
        // 0x0f is 15, so "FF" is appended.
        sb.append(HEX.charAt( (b>>4)&0x0f)).append(HEX.charAt( b&0x0f));
    }

    /**
     * Each pair of hex digits becomes one byte; an odd trailing character is ignored and a non-hex
     * pair throws NumberFormatException. "FF" parses to 255, which byteValue narrows to -1.
     */
    static byte[] toByte(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return bytes;
    }


}
