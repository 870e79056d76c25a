package com.valdadex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.valdadex.constants.BayunError;
import com.valdadex.crypto.LockedObject;
import com.valdadex.crypto.ThriftCodec;
import com.valdadex.util.AesCipher;
import com.valdadex.util.BayunException;
import com.valdadex.util.KeyDeriver;
import com.valdadex.util.SecurityUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.thrift.TException;

/**
 * Locks and unlocks data as Thrift-serialized LockedObjects, and the chosen fields of a JSON map.
 * <p>
 * The base key comes from the encryption policy (2 company key, 3 employee key, 4 group key); the
 * data key from the key generation policy: 1 static (HMAC of the base key), 2 envelope (random,
 * stored in encryptedDEK under AES-CBC with a key derived from the base key and the object's iv),
 * 3 chain (an HMAC chain seeded by the base key and chainKGPRandomNo, iterationNumber links long).
 * Mode 0 is AES-CBC, 1 AES-ECB, 2 AES-CBC followed by an HMAC-SHA256 tag over iv + ciphertext; the
 * 32-byte tag is appended to encryptedData, and the AES and MAC keys are derived separately from
 * the data key.
 */
public class BayunCryptoEngine {
    /**
     * Written into every LockedObject; decrypt does not read it.
     */
    private static final int VERSION = 1;
    /**
     * Length in bytes of envelope data keys, the same as the HMAC-SHA256 output used for the other
     * policies.
     */
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;
    /**
     * HMAC-SHA256 output size. In mode 2, decrypt strips this many bytes from the end.
     */
    private static final int TAG_LENGTH = 32;
    /**
     * Chain objects use 1 to 64 extra HMAC links, so chainKey does at most 65 HMACs.
     */
    private static final int MAX_CHAIN_ITERATIONS = 64;

    /**
     * One SecureRandom supplies ivs, envelope keys and chain values.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * HMAC-SHA256 of data under key (both UTF-8), as its first 32 hex digits, so that the UTF-8
     * bytes of the result make an AES-256 key.
     */
    public static String hmacSha256(String key, String data) {
        byte[] mac = hmac(key.getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // 16 bytes give 32 hex digits. For example, a first byte 0x0a becomes "0a".
        for (int i = 0; i < 16; i++) {
            hex.append(String.format("%02x", mac[i]));
        }
        return hex.toString();
    }

    /**
     * Locks data and returns the serialized LockedObject.
     *
     * @param encryptionPolicy    2 company, 3 employee, 4 group key of groupId
     * @param keyGenerationPolicy 1 static, 2 envelope, 3 chain
     * @param mode                0 CBC, 1 ECB, 2 CBC with HMAC-SHA256
     * @throws BayunException BayunErrorEncryptionFailed, also for a missing key or an unknown policy
     */
    public byte[] encrypt(byte[] data, int encryptionPolicy, int keyGenerationPolicy, int mode, String groupId) {
        try {
            // Fetched first, so a missing key fails before any random values are drawn.
            byte[] baseKey = baseKey(encryptionPolicy, groupId, BayunError.ERROR_ENCRYPTION_FAILED);
            // In envelope mode, the same iv serves both the DEK wrap and the data.
            byte[] iv = randomBytes(IV_LENGTH);

            LockedObject lockedObject = new LockedObject();
            lockedObject.setVersion(VERSION);
            lockedObject.setEncryptionPolicy(encryptionPolicy);
            lockedObject.setEncryptionMode(mode);
            lockedObject.setIv(iv);
            // Left unset when null. decrypt then passes getGroupId() to baseKey, which needs one
            // only for the group policy.
            if (groupId != null) {
                lockedObject.setGroupId(groupId);
            }
            lockedObject.setKeyGenerationPolicy(keyGenerationPolicy);

            byte[] dataKey;
            switch (keyGenerationPolicy) {
                case BayunCore.KEY_GENERATION_POLICY_STATIC:
                    dataKey = staticKey(baseKey);
                    break;
                case BayunCore.KEY_GENERATION_POLICY_ENVELOPE:
                    dataKey = randomBytes(KEY_LENGTH);
                    lockedObject.setEncryptedDEK(AesCipher.encryptAes(iv, envelopeKey(baseKey), dataKey, BayunCore.ENCRYPTION_MODE_CBC));
                    break;
                case BayunCore.KEY_GENERATION_POLICY_CHAIN:
                    long chainRandomNo = random.nextLong();
                    // nextInt(64) gives 0..63, so iterationNumber is 1..64 and never 0.
                    int iterationNumber = 1 + random.nextInt(MAX_CHAIN_ITERATIONS);
                    // Both values are stored so decrypt can rebuild the same chain. Only the base
                    // key is kept out of the object.
                    lockedObject.setChainKGPRandomNo(chainRandomNo);
                    lockedObject.setIterationNumber(iterationNumber);
                    dataKey = chainKey(baseKey, chainRandomNo, iterationNumber);
                    break;
                default:
                    throw new BayunException(BayunError.ERROR_ENCRYPTION_FAILED);
            }

            lockedObject.setEncryptedData(encryptData(data, dataKey, iv, mode));
            return new ThriftCodec().serialize(lockedObject);
        } catch (BayunException e) {
            // Rethrown unchanged, so a code from hmac survives. Every other failure becomes
            // encryption failed.
            throw e;
        } catch (TException | GeneralSecurityException | RuntimeException e) {
            throw new BayunException(BayunError.ERROR_ENCRYPTION_FAILED);
        }
    }

    /**
     * Unlocks a serialized LockedObject with the policies, key and values it carries.
     *
     * @throws BayunException BayunErrorDecryptionFailed for a missing or wrong key, malformed input or
     *                        a bad CBC-HMAC tag
     */
    public byte[] decrypt(byte[] lockedBytes) {
        try {
            LockedObject lockedObject = new ThriftCodec().deserialize(lockedBytes);
            byte[] iv = lockedObject.getIv();
            // Policies come from the object, not from the stored defaults, so data locked under
            // other default settings still unlocks.
            byte[] baseKey = baseKey(lockedObject.getEncryptionPolicy(), lockedObject.getGroupId(), BayunError.ERROR_DECRYPTION_FAILED);

            byte[] dataKey;
            switch (lockedObject.getKeyGenerationPolicy()) {
                case BayunCore.KEY_GENERATION_POLICY_STATIC:
                    dataKey = staticKey(baseKey);
                    break;
                case BayunCore.KEY_GENERATION_POLICY_ENVELOPE:
                    dataKey = AesCipher.decryptAes(iv, envelopeKey(baseKey), lockedObject.getEncryptedDEK(), BayunCore.ENCRYPTION_MODE_CBC);
                    break;
                case BayunCore.KEY_GENERATION_POLICY_CHAIN:
                    // An iterationNumber of 0 or less yields link 0 itself, since chainKey's loop
                    // does not run.
                    dataKey = chainKey(baseKey, lockedObject.getChainKGPRandomNo(), lockedObject.getIterationNumber());
                    break;
                default:
                    throw new BayunException(BayunError.ERROR_DECRYPTION_FAILED);
            }

            return decryptData(lockedObject.getEncryptedData(), dataKey, iv, lockedObject.getEncryptionMode());
        } catch (BayunException e) {
            throw e;
        } catch (TException | GeneralSecurityException | RuntimeException e) {
            throw new BayunException(BayunError.ERROR_DECRYPTION_FAILED);
        }
    }

    /**
     * Locks the fields of json named by the keys of keyFormat with the stored default policies
     * (values become Base64.DEFAULT of the LockedObject). The other fields are copied unchanged;
     * the new map goes to success in the Bundle under "lockedJson".
     */
    public void encryptJsonFields(HashMap<String, String> json, HashMap<String, String> keyFormat, Handler.Callback success, Handler.Callback failure) {
        if (!checkJsonInput(json, keyFormat, failure)) {
            return;
        }
        // A missing default reads as 0. For the two policies that matches no listed value, so
        // encrypt fails; mode 0 is CBC.
        int encryptionPolicy = SecurityUtil.store.getInt("default_encryption_policy", 0);
        int keyGenerationPolicy = SecurityUtil.store.getInt("default_key_generation_policy", 0);
        int mode = SecurityUtil.store.getInt("default_encryption_mode", 0);

        // The copy keeps fields not named in keyFormat; json itself is never changed.
        HashMap<String, String> lockedJson = new HashMap<String, String>(json);
        try {
            // Only keyFormat's keys are used; its values are ignored. The first failing field
            // stops the loop, and success gets nothing.
            for (String field : keyFormat.keySet()) {
                // groupId is null, so a stored group policy default always fails in baseKey.
                byte[] locked = encrypt(json.get(field).getBytes(StandardCharsets.UTF_8), encryptionPolicy, keyGenerationPolicy, mode, null);
                // Base64.DEFAULT inserts a newline every 76 characters; Base64.decode accepts
                // them.
                lockedJson.put(field, Base64.encodeToString(locked, Base64.DEFAULT));
            }
        } catch (BayunException e) {
            BayunCore.auth.reportError(e.getMessage(), failure);
            return;
        }
        sendJson("lockedJson", lockedJson, success);
    }

    /**
     * Unlocks the fields of json named by the keys of keyFormat (Base64.DEFAULT of a LockedObject).
     * The other fields are copied unchanged; the new map goes to success in the Bundle under
     * "unlockedJson".
     */
    public void decryptJsonFields(HashMap<String, String> json, HashMap<String, String> keyFormat, Handler.Callback success, Handler.Callback failure) {
        if (!checkJsonInput(json, keyFormat, failure)) {
            return;
        }
        HashMap<String, String> unlockedJson = new HashMap<String, String>(json);
        try {
            for (String field : keyFormat.keySet()) {
                byte[] lockedBytes;
                try {
                    // Android's Base64.decode throws IllegalArgumentException on bad input. It is
                    // reported like any other unreadable field.
                    lockedBytes = Base64.decode(json.get(field), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    throw new BayunException(BayunError.ERROR_DECRYPTION_FAILED);
                }
                unlockedJson.put(field, new String(decrypt(lockedBytes), StandardCharsets.UTF_8));
            }
        } catch (BayunException e) {
            BayunCore.auth.reportError(e.getMessage(), failure);
            return;
        }
        sendJson("unlockedJson", unlockedJson, success);
    }

    /**
     * Reports a missing json, a missing keyFormat or a named field that json lacks (or holds null).
     */
    private boolean checkJsonInput(HashMap<String, String> json, HashMap<String, String> keyFormat, Handler.Callback failure) {
        // Checked in this order, so with both inputs missing the caller hears only
        // ERROR_NO_INPUT_JSON.
        if (json == null || json.isEmpty()) {
            BayunCore.auth.reportError(BayunError.ERROR_NO_INPUT_JSON, failure);
            return false;
        }
        if (keyFormat == null || keyFormat.isEmpty()) {
            BayunCore.auth.reportError(BayunError.ERROR_NO_KEY_FORMAT_HASHMAP, failure);
            return false;
        }
        for (String field : keyFormat.keySet()) {
            // A key present with a null value counts as missing.
            if (json.get(field) == null) {
                BayunCore.auth.reportError(BayunError.ERROR_KEY_NOT_FOUND_IN_JSON, failure);
                return false;
            }
        }
        return true;
    }

    private void sendJson(String bundleKey, HashMap<String, String> result, Handler.Callback success) {
        // With a null success callback the result is dropped.
        if (success != null) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putSerializable(bundleKey, result);
            message.setData(bundle);
            success.handleMessage(message);
        }
    }

    /**
     * The UTF-8 bytes of the policy's key; an unknown policy or an empty key throws errorCode.
     */
    private byte[] baseKey(int encryptionPolicy, String groupId, String errorCode) {
        KeyDeriver keyDeriver = new KeyDeriver();
        String key;
        switch (encryptionPolicy) {
            case BayunCore.ENCRYPTION_POLICY_COMPANY:
                key = keyDeriver.getCompanyKey();
                break;
            case BayunCore.ENCRYPTION_POLICY_EMPLOYEE:
                key = keyDeriver.getPrivateKey();
                break;
            case BayunCore.ENCRYPTION_POLICY_GROUP:
                if (groupId == null || groupId.isEmpty()) {
                    throw new BayunException(errorCode);
                }
                key = keyDeriver.getGroupKey(groupId);
                break;
            default:
                throw new BayunException(errorCode);
        }
        // A null or empty key counts as missing and fails with errorCode.
        if (key == null || key.isEmpty()) {
            throw new BayunException(errorCode);
        }
        return key.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] staticKey(byte[] baseKey) {
        return hmac(baseKey, label("static"));
    }

    private static byte[] envelopeKey(byte[] baseKey) {
        return hmac(baseKey, label("envelope"));
    }

    /**
     * Link 0 is HMAC(base key, "chain" + random number); each next link is HMAC(previous link,
     * "chain"); the key is link iterationNumber.
     */
    private static byte[] chainKey(byte[] baseKey, long chainRandomNo, int iterationNumber) {
        // 5 bytes of "chain" plus 8 for the long, which ByteBuffer writes big-endian by default.
        byte[] link = hmac(baseKey, ByteBuffer.allocate(5 + 8).put(label("chain")).putLong(chainRandomNo).array());
        // With iterationNumber 3 this gives link 0 then three more HMACs, four in all.
        for (int i = 0; i < iterationNumber; i++) {
            link = hmac(link, label("chain"));
        }
        return link;
    }

    private static byte[] encryptData(byte[] data, byte[] dataKey, byte[] iv, int mode) throws GeneralSecurityException {
        switch (mode) {
            case BayunCore.ENCRYPTION_MODE_CBC:
            case BayunCore.ENCRYPTION_MODE_ECB:
                return AesCipher.encryptAes(iv, dataKey, data, mode);
            case BayunCore.ENCRYPTION_MODE_CBC_HMAC:
                // Distinct labels derive separate AES and MAC keys, so mode 2 never uses the data
                // key directly.
                byte[] cipherText = AesCipher.encryptAes(iv, hmac(dataKey, label("encryption")), data, BayunCore.ENCRYPTION_MODE_CBC);
                // The tag covers iv and ciphertext, so changing either fails the check in decrypt.
                byte[] tag = hmac(hmac(dataKey, label("authentication")), concat(iv, cipherText));
                return concat(cipherText, tag);
            default:
                throw new BayunException(BayunError.ERROR_ENCRYPTION_FAILED);
        }
    }

    private static byte[] decryptData(byte[] encryptedData, byte[] dataKey, byte[] iv, int mode) throws GeneralSecurityException {
        switch (mode) {
            case BayunCore.ENCRYPTION_MODE_CBC:
            case BayunCore.ENCRYPTION_MODE_ECB:
                return AesCipher.decryptAes(iv, dataKey, encryptedData, mode);
            case BayunCore.ENCRYPTION_MODE_CBC_HMAC:
                // Input shorter than 32 bytes makes copyOfRange throw, which decrypt reports as
                // decryption failed.
                byte[] cipherText = Arrays.copyOfRange(encryptedData, 0, encryptedData.length - TAG_LENGTH);
                byte[] tag = Arrays.copyOfRange(encryptedData, encryptedData.length - TAG_LENGTH, encryptedData.length);
                byte[] expectedTag = hmac(hmac(dataKey, label("authentication")), concat(iv, cipherText));
                // The tag is checked before decrypting, so a changed ciphertext never reaches AES.
                if (!MessageDigest.isEqual(tag, expectedTag)) {
                    throw new BayunException(BayunError.ERROR_DECRYPTION_FAILED);
                }
                return AesCipher.decryptAes(iv, hmac(dataKey, label("encryption")), cipherText, BayunCore.ENCRYPTION_MODE_CBC);
            default:
                throw new BayunException(BayunError.ERROR_DECRYPTION_FAILED);
        }
    }

    /**
     * HMAC-SHA256. An empty key is HMAC's all-zero padded key, which SecretKeySpec cannot hold
     * as such, so it is given as one zero byte (the same padded key).
     */
    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            // A fresh Mac per call, so concurrent callers share no Mac state.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Reports ERROR_SOMETHING_WENT_WRONG, which encrypt and decrypt pass on unchanged.
            throw new BayunException(BayunError.ERROR_SOMETHING_WENT_WRONG);
        }
    }

    private static byte[] label(String label) {
        return label.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // copyOf pads first with zeros to the full length, and the second array then fills the
        // tail.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
