/*
 * Static helpers shared across the library: file reads and writes, hashing, key-pair generation,
 * device-lock checks and the device-authentication handshake. authenticate either starts
 * EmptyActivity to confirm the device credential, parking the caller's callbacks in the public
 * static fields, or asks KeyVault for the last result and calls the matching callback directly.
 * store must be assigned before getEncryptionType, generateKeyPairs or the header helpers in
 * RestAdapters are used, because they all read from it. Two separate lists collect further success
 * and error callbacks, and clearCallbacks drops both lists.
 */
package com.valdadex.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.valdadex.BayunCore;
import com.valdadex.EmptyActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Vector;

public class SecurityUtil {

    /**
     * Preference storage read for the app id and the encryption type; it is null until assigned,
     * and any read through it before then throws NullPointerException.
     */
    public static PreferencesStore store;

    /**
     * Set only by launchAuthActivity and never invoked in this class; each launch overwrites the
     * previous pair.
     */
    public static volatile Handler.Callback successCallback;
    public static volatile Handler.Callback errorCallback;

    // true while the device credential is still to be confirmed: authenticate then shows it, and
    // EmptyActivity clears the flag once it is confirmed
    private static volatile boolean deviceCredentialPending = true;

    /**
     * Changed only through the setter below; nothing in this class sets it on its own.
     */
    private static volatile boolean authInProgress = false;

    /**
     * Created lazily on the first add and set back to null by clearCallbacks, so the getters may
     * return null.
     */
    private static volatile Vector<Handler.Callback> successCallbacks;
    private static volatile Vector<Handler.Callback> errorCallbacks;


    /**
     * Synchronized on the class lock, like authenticate, so reading or changing the flag waits for
     * an authenticate call already running to finish.
     */
    public static synchronized boolean isDeviceCredentialPending() {
        return deviceCredentialPending;
    }

    public static synchronized void setDeviceCredentialPending(boolean deviceCredentialPending) {
        SecurityUtil.deviceCredentialPending = deviceCredentialPending;
    }

    public static boolean isAuthInProgress() {
        return authInProgress;
    }

    public static void setAuthInProgress(boolean authInProgress) {
        SecurityUtil.authInProgress = authInProgress;
    }

    public static Vector<Handler.Callback> getSuccessCallbacks() {
        return successCallbacks;
    }

    public static void addSuccessCallback(Handler.Callback callback) {
        if (successCallbacks == null) {
            // Starts with capacity 1 and grows by one slot for each extra callback.
            successCallbacks = new Vector<Handler.Callback>(1, 1);
        }
        successCallbacks.addElement(callback);
    }

    public static Vector<Handler.Callback> getErrorCallbacks() {
        return errorCallbacks;
    }

    public static void addErrorCallback(Handler.Callback callback) {
        if (errorCallbacks == null) {
            errorCallbacks = new Vector<Handler.Callback>(1, 1);
        }
        errorCallbacks.addElement(callback);
    }

    public static void addCallbacks(Handler.Callback successCallback, Handler.Callback errorCallback) {
        addSuccessCallback(successCallback);
        addErrorCallback(errorCallback);
    }

    public static void clearCallbacks() {
        SecurityUtil.successCallbacks = null;
        SecurityUtil.errorCallbacks = null;
    }


    /**
     * Writes the bytes to a file and notifies the callback on success.
     *
     * @param bytes    data to write
     * @param filePath path to the file
     * @param algo     unused
     */
    public static synchronized File writeFile(byte[] bytes, String filePath, String algo,
                                              Handler.Callback callback) {
        File cachedImage = null;
        try {
            cachedImage = new File(filePath);
            // FileOutputStream truncates an existing file, so its old contents are replaced rather
            // than appended to.
            try (FileOutputStream fos = new FileOutputStream(cachedImage)) {
                fos.write(bytes);
            }

            // The callback runs only after the stream has closed, and it receives a null Message.
            if (callback != null) {
                callback.handleMessage(null);
            }
        } catch (IOException e) {
            // Any IOException, such as a missing parent directory, is reported as a BayunException
            // with a fixed code, and the callback is skipped.
            throw new BayunException("BayunErrorSomethingWentWrong");
        }

        return cachedImage;
    }

    /**
     * Reads a file into a byte array.
     *
     * @param path the path
     * @return the byte array of file
     */
    public static byte[] readFile(String path) {
        // Starts empty, so a file that cannot be opened gives back a zero-length array instead of
        // null.
        byte[] bytes = new byte[0];
        File file = new File(path);
        try (FileInputStream fis = new FileInputStream(file)) {
            // The array is sized from file.length() before the read; if the read then fails, the
            // allocated array is returned as it stands.
            bytes = new byte[(int) file.length()];
            fis.read(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Derives a hash value from a passphrase and a salt.
     *
     * @param passPhrase
     * @param salt       the salt of the hash
     * @return The last 32 characters of the hash, or an empty string.
     */
    public static String getHashSuffix(String passPhrase, String salt) {
        String hashSuffix = HashUtil.hash(passPhrase, salt);
        if (hashSuffix == null || hashSuffix.length() == 0) {
            return "";
        } else {
            // Keeps the last 32 characters: a 64-character hash yields the characters at indexes
            // 32 to 63, while a hash shorter than 32 characters makes substring throw
            // StringIndexOutOfBoundsException.
            hashSuffix = hashSuffix.substring(hashSuffix.length() - 32);

            return hashSuffix;
        }
    }

    public static boolean isValidUtf8(byte[] input) {
        // newDecoder reports malformed input rather than replacing it, so decode throws on the
        // first bad sequence. An empty array counts as valid.
        CharsetDecoder cs = Charset.forName("UTF-8").newDecoder();
        try {
            cs.decode(ByteBuffer.wrap(input));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    public static HashMap<String, String> generateKeyPairs() {
        KeyPairGenerator kpg = null;
        HashMap<String, String> keyPairs = new HashMap<String, String>();

        // Only the two known types produce keys; for any other stored type the map is returned
        // empty.
        if (getEncryptionType().equals(EncryptionType.RSA_AES)) {
            try {
                kpg = KeyPairGenerator.getInstance("RSA");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // 2048-bit RSA. getEncoded gives the standard PKCS#8 private and X.509 public
            // encodings, and each is Base64-encoded as a single line.
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            PrivateKey prk = kp.getPrivate();
            PublicKey puk = kp.getPublic();

            String privKeyString = Base64.encodeToString(prk.getEncoded(), Base64.NO_WRAP);
            String pubKeyString = Base64.encodeToString(puk.getEncoded(), Base64.NO_WRAP);

            keyPairs.put("publicKey", pubKeyString);
            keyPairs.put("privateKey", privKeyString);
        } else if (getEncryptionType().equals(EncryptionType.ECC)) {
            keyPairs = EccCrypto.generateKeyPairs();
        }

        return keyPairs;
    }

    public static byte[] generateRandomBytes() {
        SecureRandom srand = new SecureRandom();

        // 16 bytes, that is 128 bits, drawn from SecureRandom.
        byte[] khBytes = new byte[16];
        srand.nextBytes(khBytes);

        return khBytes;
    }

    public static boolean isDeviceSecure() {
        // Needs BayunCore.appContext to be set; the result is true when the device is protected by
        // a PIN, pattern or password.
        KeyguardManager keyguardManager = (KeyguardManager) BayunCore.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }

    public static synchronized void authenticate(final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // This method would call UI code , thus calling needs to have moved to UI thread if needed
        if (isDeviceCredentialPending()) {
            // While the flag is set, KeyVault is not consulted at all; the credential screen is
            // always shown first.
            launchAuthActivity(successCallback, errorCallback);
        } else {
            try {
                String result = KeyVault.getInstance().getAuthResult();
                // This one code is handled by showing the credential screen rather than by calling
                // errorCallback; the match ignores case.
                if ("BayunErrorDeviceAuthenticationRequired".equalsIgnoreCase(result)) {
                    launchAuthActivity(successCallback, errorCallback);
                } else {
                    // Other BayunError codes reach errorCallback with the code as given. A result
                    // that is neither an error nor "Success" is only logged, and neither callback
                    // runs.
                    if (result.startsWith("BayunError")) {
                        notifyError(result, errorCallback);
                    } else if ("Success".equalsIgnoreCase(result)) {
                        if(successCallback!= null) {
                            successCallback.handleMessage(null);
                        }
                    } else {
                        Log.d("msg", "checking user authentication failed. Result was - " + result);
                    }
                }
            } catch (BayunException e) {
                // A BayunException from KeyVault reaches errorCallback in the same message shape,
                // with the exception message as the code.
                notifyError(e.getMessage(), errorCallback);
            }
        }
    }

    private static void launchAuthActivity(Handler.Callback success, Handler.Callback error) {
        successCallback = success;
        errorCallback = error;
        Intent intent_auth = new Intent(BayunCore.appContext, EmptyActivity.class);
        // Starting an activity from the application context rather than from an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
        intent_auth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BayunCore.appContext.startActivity(intent_auth);
    }

    private static void notifyError(String code, Handler.Callback callback) {
        if(callback!= null) {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            // The Bundle is attached before it is filled; this works because the Message keeps
            // that same Bundle object, so the put below is visible to the callback.
            message.setData(data);
            data.putString("BayunError", code);
            callback.handleMessage(message);
        }
    }

    public static EncryptionType getEncryptionType() {
        // Read from storage on every call, and mapped to the enum by EncryptionType.fromValue.
        return EncryptionType.fromValue(store.getString("encryptionType"));
    }

}
