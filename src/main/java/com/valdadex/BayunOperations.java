/*
 * Locks and unlocks files, text and byte arrays through a two-stage callback chain. Each entry
 * point builds a small Handler.Callback and passes it to SecurityUtil.authenticate; for lockFile
 * that callback is LockFilePolicyCallback, which forwards to handleLockFilePolicy. The policy and
 * access methods then decide how the needed key is obtained. Either the key is cached and the step
 * runs at once, or the step runs after BayunCore.auth.authenticate, or it runs after
 * BayunCore.groupService.fetchGroupKey. In each case they pass on a resume callback whose target
 * calls an on...Encrypted or on...Decrypted method, which does the work through
 * BayunCore.cryptoEngine and delivers a Bundle to the success callback. Caught failures are sent
 * to the failure callback through BayunCore.auth rather than thrown, and every handler method here
 * returns false.
 */
package com.valdadex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.valdadex.constants.DisplayConstants;
import com.valdadex.crypto.LockedObject;
import com.valdadex.crypto.ThriftCodec;
import com.valdadex.util.BayunException;
import com.valdadex.util.KeyDeriver;
import com.valdadex.util.SecurityUtil;
import com.valdadex.util.UiUtil;

import java.io.UnsupportedEncodingException;

import org.apache.thrift.TException;

class BayunOperations {

    /**
     * Runs the six-argument variant with the stored default policies.
     * @param filePath  File to be locked
     * @param success Handle success message
     * @param failure Handle failure message
     * @see #lockFile(String, int, int, String, Handler.Callback, Handler.Callback)
     */
    void lockFile(String filePath, Handler.Callback success, Handler.Callback failure)
    {
        // The stored defaults are read at call time, with 0 when a key is absent, and the group id
        // is passed as null.
        lockFile(filePath, SecurityUtil.store.getInt("default_encryption_policy", 0), SecurityUtil.store.getInt("default_key_generation_policy", 0), null, success, failure);
    }

    /**
     * @param filePath File to be locked
     * @param encryptionPolicy
     * @param keyPolicy
     * @param groupId
     * @param success Handle success message
     * @param failure Handle failure message
     */
    void lockFile(String filePath, int encryptionPolicy, int keyPolicy, String groupId, Handler.Callback success, Handler.Callback failure)
    {
        // LockFilePolicyCallback forwards to handleLockFilePolicy, so that method decides the next
        // step for this call.
        SecurityUtil.authenticate(LockFilePolicyCallback.create(this, encryptionPolicy, keyPolicy, filePath, groupId, success, failure), failure);
    }

    /**
     * @param filePath File to be unlocked
     * @param success Handle success message
     * @param failure Handle failure message
     */
    void unlockFile(String filePath, Handler.Callback success, Handler.Callback failure)
    {
        // No policy arguments are taken here; the access checks below read the encryption policy
        // and group id from the deserialized LockedObject instead.
        SecurityUtil.authenticate(FileAccessCallback.create(this, filePath, success, failure), failure);
    }

    /**
     * Runs the six-argument variant with the stored default policies.
     * @param text Input data
     * @param success Handle success message
     * @param failure Handle failure message
     *
     *@see #lockText(String, int, int, String, Handler.Callback, Handler.Callback)
     */
    void lockText(String text, Handler.Callback success, Handler.Callback failure)
    {
        // Same default lookup as the file variant, so a change to the stored defaults affects the
        // next call without any restart.
        lockText(text, SecurityUtil.store.getInt("default_encryption_policy", 0), SecurityUtil.store.getInt("default_key_generation_policy", 0), null, success, failure);
    }

    /**
     * @param text Input to be locked
     * @param encryptionPolicy
     * @param keyPolicy
     * @param groupId
     * @param success Handle success message
     * @param failure Handle failure message
     */
    void lockText(String text, int encryptionPolicy, int keyPolicy, String groupId, Handler.Callback success, Handler.Callback failure)
    {
        // Policies are passed as given; swapping a default marker for stored values happens in
        // handleLockTextPolicy, not here.
        SecurityUtil.authenticate(LockTextPolicyCallback.create(this, encryptionPolicy, keyPolicy, text, groupId, success, failure), failure);
    }

    /**
     * @param lockedText Input to be unlocked
     * @param success Handle success message
     * @param failure Handle failure message
     */
    void unlockText(String lockedText, Handler.Callback success, Handler.Callback failure)
    {
        // The locked text is expected in the Base64 form produced by encryptString, since
        // checkTextAccess and decryptString both Base64-decode it.
        SecurityUtil.authenticate(TextAccessCallback.create(this, lockedText, success, failure), failure);
    }

    /**
     * Runs the six-argument variant with the stored default policies.
     * @param data Data to be locked
     * @param success Handle success message
     * @param failure Handle failure message
     */
    void lockData(byte[] data, Handler.Callback success, Handler.Callback failure)
    {
        // Defaults and a null group id are filled in exactly as for lockFile and lockText.
        lockData(data, SecurityUtil.store.getInt("default_encryption_policy", 0), SecurityUtil.store.getInt("default_key_generation_policy", 0), null, success, failure);
    }

    /**
     * @param data Data to be locked
     * @param encryptionPolicy
     * @param keyPolicy
     * @param groupId
     * @param success Handle success message
     * @param failure Handle failure message
     */
    void lockData(byte[] data, int encryptionPolicy, int keyPolicy, String groupId, Handler.Callback success, Handler.Callback failure)
    {
        // The byte array is captured by reference in the callback, so changes the caller makes to
        // it before the callback runs would be seen at encryption time.
        SecurityUtil.authenticate(LockDataPolicyCallback.create(this, encryptionPolicy, keyPolicy, data, groupId, success, failure), failure);
    }

    /**
     * @param encryptedData Data to be unlocked
     * @param success Handle success message
     * @param failure Handle failure message
     */
    void unlockData(byte[] encryptedData, Handler.Callback success, Handler.Callback failure)
    {
        // The bytes are passed on unchanged; checkAndUnlockData expects raw Thrift bytes, in
        // contrast to the Base64 text taken by checkTextAccess.
        SecurityUtil.authenticate(DataAccessCallback.create(this, encryptedData, success, failure), failure);
    }

    /**
     * Encrypts text and returns the encrypted data.
     * @param data Data to be encrypted
     * @return returns the encrypted in Base64 String format
     * @throws BayunException in case encryption fails
     */
    private String encryptString(String data, int encryptionPolicy, int keyPolicy, String groupId) throws BayunException{

        // The algorithm is never a parameter; it always comes from default_encryption_mode in the
        // store, falling back to 0.
        int algorithm = SecurityUtil.store.getInt("default_encryption_mode", 0);
        String encryptedText = "";

        try{
            // Text is encoded as UTF-8 before encryption, and decryptString decodes with UTF-8 as
            // well, which keeps the round trip symmetric for valid text.
            byte[] encryptedData = BayunCore.cryptoEngine.encrypt(data.getBytes("UTF-8"), encryptionPolicy, keyPolicy, algorithm, groupId);

            // decryptString decodes with the same Base64.DEFAULT flag, so the output of this line
            // is the form it accepts.
            encryptedText = Base64.encodeToString(encryptedData,Base64.DEFAULT);
            // The counter is bumped only after both encryption and encoding have succeeded.
            BayunCore.statsScheduler.recordEncryption();

        }catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // Both exception types collapse into one error code, so the original cause is not
            // kept.
            throw new BayunException("BayunErrorEncryptionFailed");
        }
        return encryptedText;
    }

    /**
     * Decrypt the data.
     *
     * @param data Data to be Decrypted
     * @return returns the decrypted data in String format
     * @throws BayunException in case decryption fails
     */
    private String decryptString(String data) throws BayunException{

        String decryptedString = "";

        try
        {
            // Malformed Base64 throws IllegalArgumentException here, which the catch below turns
            // into BayunErrorDecryptionFailed.
            byte[] decodedData = Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] decryptedData = BayunCore.cryptoEngine.decrypt(decodedData);

            if(decryptedData != null)
            {
                //Check if decrypted data is converted to String in UTF-8 format. If yes, return String else return Base64 String.
                if(!SecurityUtil.isValidUtf8(decryptedData)){
                    // The caller receives a String in either case and cannot tell from the type
                    // alone whether it holds plain text or Base64 of raw bytes.
                    decryptedString = Base64.encodeToString(decryptedData, Base64.DEFAULT);
                }else {
                    decryptedString = new String(decryptedData, "UTF-8");
                }

                BayunCore.statsScheduler.recordDecryption();

            }else{
                // BayunException is not among the caught types below, so this error leaves the
                // method with its own code unchanged.
                throw new BayunException("BayunErrorDecryptionFailed");
            }
        }catch (IllegalArgumentException | UnsupportedEncodingException e)
        {
            throw new BayunException("BayunErrorDecryptionFailed");
        }

        return decryptedString;
    }

    /**
     * Reads the file, encrypts its content and hands the result to SecurityUtil.writeFile.
     * @param filePath file path
     * @throws BayunException in case encryption fails
     */
    private void encryptFile(String filePath, int encryptionPolicy, int keyPolicy, String groupId, Handler.Callback success) throws BayunException{

        // Same stored algorithm lookup as encryptString.
        int algorithm = SecurityUtil.store.getInt("default_encryption_mode", 0);
        byte[] content ;
        byte[] encrypted= null;

        // readFile runs outside the try, so a BayunException from reading leaves with its own code
        // instead of BayunErrorEncryptionFailed.
        content =  SecurityUtil.readFile(filePath);

        try{
            encrypted = BayunCore.cryptoEngine.encrypt(content, encryptionPolicy, keyPolicy, algorithm, groupId);

            // A null result skips the write and the stats update and raises nothing, so neither
            // callback is invoked in that case.
            if(encrypted != null)
            {
                // Success is not called here; it is handed to SecurityUtil.writeFile with the
                // "upload" tag, so delivery to the caller depends on that method.
                SecurityUtil.writeFile(encrypted, filePath, "upload",success );
                BayunCore.statsScheduler.recordEncryption();
            }
        }catch(BayunException ex){
            // Any BayunException from encrypt or from writeFile is replaced with
            // BayunErrorEncryptionFailed.
            throw new BayunException("BayunErrorEncryptionFailed");
        }
    }

    /**
     * Reads the file, decrypts its content and hands the result to SecurityUtil.writeFile.
     * @param filePath file path
     * @throws BayunException in case decryption fails
     */
    private void decryptFile(String filePath, Handler.Callback success) throws BayunException{

        byte[] content;
        byte[] decrypted= null;

        // As in encryptFile, a read failure escapes without being rewrapped.
        content = SecurityUtil.readFile(filePath);

        try{
            decrypted = BayunCore.cryptoEngine.decrypt(content);

            if(decrypted != null)
            {
                SecurityUtil.writeFile(decrypted, filePath, "download", success);
                BayunCore.statsScheduler.recordDecryption();
            }else{
                // This throw is caught by the catch just below and rethrown with the same code.
                throw new BayunException("BayunErrorDecryptionFailed");
            }
        }catch(BayunException ex)
        {
            // Errors from writeFile are also rewrapped here; onFileDecrypted then forwards this
            // exception itself to the failure callback.
            throw new BayunException("BayunErrorDecryptionFailed");
        }
    }

    /**
     * Encrypts the data and returns the encrypted bytes.
     * @param data Data to be encrypted
     * @return returns the encrypted data
     * @throws BayunException in case encryption fails
     */
    private byte[] encryptBytes(byte[] data, int encryptionPolicy, int keyPolicy, String groupId) throws BayunException{

        int algorithm = SecurityUtil.store.getInt("default_encryption_mode", 0);
        byte[] encryptedData = null;

        try{
            // A null from encrypt is returned as is and still counted; onDataEncrypted would then
            // put that null into the bundle.
            encryptedData = BayunCore.cryptoEngine.encrypt(data, encryptionPolicy, keyPolicy, algorithm, groupId);

            BayunCore.statsScheduler.recordEncryption();

        }catch(BayunException e){
            // Only BayunException is converted; unchecked exceptions from the engine pass through.
            throw new BayunException("BayunErrorEncryptionFailed");
        }
        return encryptedData;
    }

    /**
     * Decrypt the data.
     * @param data Data to be Decrypted
     * @return returns the decrypted data
     * @throws BayunException in case decryption fails
     */
    private byte[] decryptBytes(byte[] data) throws BayunException{

        byte[] decryptedData = null;

        try
        {
            // A null from decrypt is counted and returned without a check, and onDataDecrypted
            // then places it in the bundle.
            decryptedData = BayunCore.cryptoEngine.decrypt(data);
            BayunCore.statsScheduler.recordDecryption();

        }catch(BayunException ex)
        {
            throw new BayunException("BayunErrorDecryptionFailed");
        }
        return decryptedData;
    }

    /**
     * Decides whether unlocking bytes needs a login or a group-key fetch before
     * UnlockDataCallback decrypts. The encrypted bytes must be a raw Thrift-serialized
     * LockedObject, not Base64. It always returns false.
     */
    boolean checkAndUnlockData(byte[] encryptedData, Handler.Callback success, Handler.Callback failure, Message msg)
    {
        // The resume callback is built before any check. Every path that does not report an error
        // sends it to one of three places: it is run directly, run after authentication or run
        // after a group-key fetch.
        Handler.Callback resumeCallback = UnlockDataCallback.create(this, encryptedData, success, failure);

        try {
            // The stored value is a double cast to long, with
            // DisplayConstants.defaultExpirationTime when unset; a value of 0 forces
            // authentication on the non-group path.
            long expirationTime = (long) SecurityUtil.store.getDouble("expiration_time", DisplayConstants.defaultExpirationTime);

            KeyDeriver keyDeriver = new KeyDeriver();
            String groupKey;
            // Both keys are read before parsing, so a BayunException from KeyDeriver reaches the
            // outer catch before the payload is examined.
            String sharedKey = keyDeriver.getCompanyKey();
            String privateKey = keyDeriver.getPrivateKey();

            try {
                // Parse failures surface as TException or IndexOutOfBoundsException and are
                // reported by the inner catch with the same code as the outer one.
                LockedObject lockedObject = new ThriftCodec().deserialize(encryptedData);

                if (lockedObject != null) {
                    // policy 4 uses a group key
                    if (lockedObject.getEncryptionPolicy() == BayunCore.ENCRYPTION_POLICY_GROUP) {

                        // The group path ignores the expiration time and the company and private
                        // keys; a cached group key alone is enough to resume at once.
                        groupKey = keyDeriver.getGroupKey(lockedObject.getGroupId());
                        if (groupKey != null && !groupKey.isEmpty()) {
                            resumeCallback.handleMessage(null);
                        } else {
                            // fetchGroupKey receives the same resume callback, so decryption
                            // continues from there once the key is obtained.
                            BayunCore.groupService.fetchGroupKey(lockedObject.getGroupId(), resumeCallback, failure);
                        }
                    } else if (sharedKey != null && !sharedKey.isEmpty() && privateKey != null && !privateKey.isEmpty() && expirationTime != 0) {
                        // Reached only when both keys are present and the expiration is non-zero.
                        // For example, with both keys cached and an expiration in the future the
                        // callback runs directly, while a past expiration goes through
                        // authentication first.
                        if (!UiUtil.isFutureTime(expirationTime)) {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        } else {
                            resumeCallback.handleMessage(null);
                        }
                    } else {
                        // Any missing key or an expiration of 0 leads here.
                        BayunCore.auth.authenticate(resumeCallback, failure);
                    }
                }else{
                    // A null parse result is reported rather than treated as an exception.
                    BayunCore.auth.reportError("BayunErrorSomethingWentWrong",failure);
                }
            } catch (TException | IndexOutOfBoundsException e) {
                e.printStackTrace();
                BayunCore.auth.reportError("BayunErrorSomethingWentWrong", failure);
            }
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", failure);
        }
        return false;
    }

    /**
     * Decrypts the raw locked bytes with decryptBytes and delivers them under the "unlockedData"
     * key; msg is not read.
     */
    boolean onDataDecrypted(byte[] encryptedData, Handler.Callback success, Handler.Callback failure, Message msg)
    {
        try {
            byte[] decryptedData = decryptBytes(encryptedData);

            // With a null success callback the decryption still runs and is counted, but the
            // result is discarded.
            if(success != null) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                message.setData(bundle);
                bundle.putByteArray("unlockedData", decryptedData);
                success.handleMessage(message);
            }

        }catch(BayunException e)
        {
            // The specific code from decryptBytes is replaced with BayunErrorSomethingWentWrong.
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong",failure);
        }
        return false;
    }

    /**
     * Chooses how to obtain the key for locking bytes, then resumes with
     * LockDataCallback. An explicit policy of 1 or a key policy of 0 is replaced by the
     * stored defaults before it is captured.
     */
    boolean handleLockDataPolicy(int encryptionPolicy, int keyPolicy, byte[] text, String groupId, Handler.Callback success, Handler.Callback failure, Message msg)
    {
        int finalEncryptionPolicy = encryptionPolicy;
        int finalKeyGenerationPolicy = keyPolicy;

        // encryption policy 1 and key policy 0 fall back to the stored defaults
        if (BayunCore.ENCRYPTION_POLICY_DEFAULT == encryptionPolicy) {
            finalEncryptionPolicy = SecurityUtil.store.getInt("default_encryption_policy", 0);
        }

        if (BayunCore.KEY_GENERATION_POLICY_DEFAULT == keyPolicy) {
            finalKeyGenerationPolicy = SecurityUtil.store.getInt("default_key_generation_policy", 0);
        }

        // The resolved policies, not the raw arguments, are captured here, so the later encryption
        // uses the substituted defaults.
        Handler.Callback resumeCallback = LockDataCallback.create(this, text, finalEncryptionPolicy, finalKeyGenerationPolicy, groupId, success, failure);

        try {
            long expirationTime = (long) SecurityUtil.store.getDouble("expiration_time", DisplayConstants.defaultExpirationTime);

            KeyDeriver keyDeriver = new KeyDeriver();

            String sharedKey;
            String privateKey;
            String groupKey;

            // An expiration of 0, or one UiUtil.isFutureTime reports as past, sends every policy
            // through authentication, even a group policy whose key is cached; only an unexpired
            // session reaches the switch.
            if(expirationTime == 0 || !UiUtil.isFutureTime(expirationTime))
            {
                BayunCore.auth.authenticate(resumeCallback, failure);
            }else
            {
                // Only policies 2, 3 and 4 are handled. Any other value, such as a 0 default,
                // is reported as an encryption failure.
                switch (finalEncryptionPolicy)
                {
                    case BayunCore.ENCRYPTION_POLICY_COMPANY:
                        // For this policy only the company key is checked; a present key lets
                        // encryption proceed without authentication.
                        sharedKey = keyDeriver.getCompanyKey();
                        if(sharedKey != null && !sharedKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }else
                        {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        }
                        return false;

                    case BayunCore.ENCRYPTION_POLICY_EMPLOYEE:
                        // Only the private key is checked for this policy.
                        privateKey = keyDeriver.getPrivateKey();
                        if(privateKey != null && !privateKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }else
                        {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        }
                        return false;

                    case BayunCore.ENCRYPTION_POLICY_GROUP:
                        // The group id comes from the caller here, whereas the unlock checks take
                        // it from the LockedObject.
                        groupKey = keyDeriver.getGroupKey(groupId);

                        if(groupKey != null && !groupKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }
                        else
                        {
                            BayunCore.groupService.fetchGroupKey(groupId, resumeCallback, failure);
                        }
                        return false;

                    default:
                        BayunCore.auth.reportError("BayunErrorEncryptionFailed", failure);
                }
            }
        }catch (BayunException e)
        {
            // A BayunException from KeyDeriver is reported as BayunErrorSomethingWentWrong, while
            // handleLockFilePolicy reports BayunErrorEncryptionFailed for the same case.
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", failure);
        }
        return false;
    }

    /**
     * Encrypts with encryptBytes using the policies it is given and delivers the raw bytes under
     * "lockedData"; msg is not read. That output is the raw Thrift form that checkAndUnlockData
     * expects.
     */
    boolean onDataEncrypted(byte[] data, int encryptionPolicy, int keyPolicy, String groupId, Handler.Callback success, Handler.Callback failure, Message msg){

        try {
            byte[] outputData;

            outputData = encryptBytes(data, encryptionPolicy, keyPolicy, groupId);

            // A null success callback still lets the encryption run and be counted.
            if(success != null) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                message.setData(bundle);
                bundle.putByteArray("lockedData", outputData);
                success.handleMessage(message);
            }
        } catch (BayunException e) {
            // Any encryption error code is replaced with BayunErrorSomethingWentWrong.
            BayunCore.auth.reportError( "BayunErrorSomethingWentWrong",failure);
        }
        return false;
    }

    /**
     * Routes exactly as checkAndUnlockData does, but first Base64-decodes the text before the
     * Thrift parse and resumes with UnlockTextCallback.
     */
    boolean checkTextAccess(String encryptedData, Handler.Callback success, Handler.Callback failure, Message msg)
    {
        Handler.Callback resumeCallback = UnlockTextCallback.create(this, encryptedData, success, failure);

        try {
            long expirationTime = (long) SecurityUtil.store.getDouble("expiration_time", DisplayConstants.defaultExpirationTime);

            KeyDeriver keyDeriver = new KeyDeriver();
            String groupKey;
            String sharedKey = keyDeriver.getCompanyKey();
            String privateKey = keyDeriver.getPrivateKey();

            try {
                // getBytes with a charset name declares UnsupportedEncodingException, and bad
                // Base64 throws IllegalArgumentException; both are caught by the inner catch
                // below.
                byte[] decodedData = Base64.decode(encryptedData.getBytes("UTF-8"), Base64.DEFAULT);
                LockedObject lockedObject = new ThriftCodec().deserialize(decodedData);

                if (lockedObject != null) {
                    // policy 4 uses a group key
                    if (lockedObject.getEncryptionPolicy() == BayunCore.ENCRYPTION_POLICY_GROUP) {

                        // The group id comes from the decoded LockedObject, not from the caller.
                        groupKey = keyDeriver.getGroupKey(lockedObject.getGroupId());
                        if (groupKey != null && !groupKey.isEmpty()) {
                            resumeCallback.handleMessage(null);
                        } else {
                            BayunCore.groupService.fetchGroupKey(lockedObject.getGroupId(), resumeCallback, failure);
                        }
                    } else if (sharedKey != null && !sharedKey.isEmpty() && privateKey != null && !privateKey.isEmpty() && expirationTime != 0) {
                        // Same expiration rule as in checkAndUnlockData: an expiration that has
                        // passed forces authentication, while a future one resumes at once.
                        if (!UiUtil.isFutureTime(expirationTime)) {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        } else {
                            resumeCallback.handleMessage(null);
                        }
                    } else {
                        BayunCore.auth.authenticate(resumeCallback, failure);
                    }
                }else{
                    BayunCore.auth.reportError("BayunErrorSomethingWentWrong",failure);
                }
            } catch (TException | IndexOutOfBoundsException | UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                BayunCore.auth.reportError("BayunErrorSomethingWentWrong", failure);
            }
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", failure);
        }
        return false;
    }

    /**
     * Delivers decryptString's result under "unlockedText"; that value is Base64 when the
     * decrypted bytes did not pass the UTF-8 check.
     */
    boolean onTextDecrypted(String encryptedData, Handler.Callback success, Handler.Callback failure, Message msg)
    {
        try {
            String decryptedText = decryptString(encryptedData);

            if(success != null) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                message.setData(bundle);
                bundle.putString("unlockedText", decryptedText);
                success.handleMessage(message);
            }

        }catch(BayunException e)
        {
            // The specific decryption code is replaced with BayunErrorSomethingWentWrong.
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong",failure);
        }
        return false;
    }

    /**
     * Text counterpart of handleLockDataPolicy, with the same default substitution, expiration
     * gate and switch, but it resumes with LockTextCallback.
     */
    boolean handleLockTextPolicy(int encryptionPolicy, int keyPolicy, String text, String groupId, Handler.Callback success, Handler.Callback failure, Message msg)
    {
        int finalEncryptionPolicy = encryptionPolicy;
        int finalKeyGenerationPolicy = keyPolicy;

        // encryption policy 1 and key policy 0 fall back to the stored defaults
        if (BayunCore.ENCRYPTION_POLICY_DEFAULT == encryptionPolicy) {
            finalEncryptionPolicy = SecurityUtil.store.getInt("default_encryption_policy", 0);
        }

        if (BayunCore.KEY_GENERATION_POLICY_DEFAULT == keyPolicy) {
            finalKeyGenerationPolicy = SecurityUtil.store.getInt("default_key_generation_policy", 0);
        }

        // LockTextCallback.create takes the text before the policies, so argument order here
        // differs from the policy-callback factories.
        Handler.Callback resumeCallback = LockTextCallback.create(this, text, finalEncryptionPolicy, finalKeyGenerationPolicy, groupId, success, failure);

        try {
            long expirationTime = (long) SecurityUtil.store.getDouble("expiration_time", DisplayConstants.defaultExpirationTime);

            KeyDeriver keyDeriver = new KeyDeriver();

            String sharedKey;
            String privateKey;
            String groupKey;

            // As in the data variant, an expiration that is 0 or already past skips the key checks
            // entirely.
            if(expirationTime == 0 || !UiUtil.isFutureTime(expirationTime))
            {
                BayunCore.auth.authenticate(resumeCallback, failure);
            }else
            {
                // Policies other than 2, 3 and 4 fail, just as in handleLockDataPolicy.
                switch (finalEncryptionPolicy)
                {
                    case BayunCore.ENCRYPTION_POLICY_COMPANY:
                        sharedKey = keyDeriver.getCompanyKey();
                        if(sharedKey != null && !sharedKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }else
                        {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        }
                        return false;

                    case BayunCore.ENCRYPTION_POLICY_EMPLOYEE:
                        privateKey = keyDeriver.getPrivateKey();
                        if(privateKey != null && !privateKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }else
                        {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        }
                        return false;

                    case BayunCore.ENCRYPTION_POLICY_GROUP:
                        groupKey = keyDeriver.getGroupKey(groupId);

                        if(groupKey != null && !groupKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }
                        else
                        {
                            BayunCore.groupService.fetchGroupKey(groupId, resumeCallback, failure);
                        }
                        return false;

                    default:
                        BayunCore.auth.reportError("BayunErrorEncryptionFailed", failure);
                }
            }
        }catch (BayunException e)
        {
            // KeyDeriver failures are reported as BayunErrorSomethingWentWrong, matching the data
            // variant.
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", failure);
        }
        return false;
    }

    /**
     * Encrypts with encryptString and delivers Base64 text under "lockedText", which is the form
     * checkTextAccess and decryptString take back.
     */
    boolean onTextEncrypted(String text, int encryptionPolicy, int keyPolicy, String groupId, Handler.Callback success, Handler.Callback failure, Message msg){

        try {
            String outputText;

            outputText = encryptString(text, encryptionPolicy, keyPolicy, groupId);

            if(success != null) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                message.setData(bundle);
                bundle.putString("lockedText", outputText);
                success.handleMessage(message);
            }
        } catch (BayunException e) {
            // Encoding and encryption errors both reach the caller as
            // BayunErrorSomethingWentWrong.
            BayunCore.auth.reportError( "BayunErrorSomethingWentWrong",failure);
        }
        return false;
    }

    /**
     * File counterpart of checkAndUnlockData. The file is read and parsed here only to choose the
     * route, and decryptFile reads it again when UnlockFileCallback runs onFileDecrypted.
     */
    final boolean checkFileAccess(String file, Handler.Callback success, Handler.Callback failure, Message msg) {

        Handler.Callback resumeCallback = UnlockFileCallback.create(this, file, success, failure);

        try {

            long expirationTime = (long) SecurityUtil.store.getDouble("expiration_time", DisplayConstants.defaultExpirationTime);
            KeyDeriver keyDeriver = new KeyDeriver();

            String groupKey;
            String sharedKey = keyDeriver.getCompanyKey();
            String privateKey = keyDeriver.getPrivateKey();

            try {
                // A readFile failure is a BayunException, so it reaches the outer catch, which
                // reports BayunErrorDecryptionFailed rather than BayunErrorSomethingWentWrong.
                byte[] data = SecurityUtil.readFile(file);
                LockedObject lockedObject = new ThriftCodec().deserialize(data);

                if (lockedObject != null) {
                    // policy 4 uses a group key
                    if (lockedObject.getEncryptionPolicy() == BayunCore.ENCRYPTION_POLICY_GROUP) {
                        groupKey = keyDeriver.getGroupKey(lockedObject.getGroupId());

                        if (groupKey != null && !groupKey.isEmpty()) {
                            resumeCallback.handleMessage(null);
                        } else {
                            BayunCore.groupService.fetchGroupKey(lockedObject.getGroupId(), resumeCallback, failure);
                        }
                    } else if (sharedKey != null && !sharedKey.isEmpty() && privateKey != null && !privateKey.isEmpty() && expirationTime != 0) {
                        // Same expiration rule as the other access checks.
                        if (!UiUtil.isFutureTime(expirationTime)) {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        } else {
                            resumeCallback.handleMessage(null);
                        }
                    } else {
                        BayunCore.auth.authenticate(resumeCallback, failure);
                    }
                }else{
                    BayunCore.auth.reportError("BayunErrorSomethingWentWrong",failure);
                }
            } catch (TException | IndexOutOfBoundsException e) {
                e.printStackTrace();
                BayunCore.auth.reportError("BayunErrorSomethingWentWrong", failure);
            }
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorDecryptionFailed", failure);
        }
        return false;
    }

    /**
     * reportBayunException passes on the caught exception itself, so the code set in decryptFile
     * or readFile reaches failure. Success is not called here but inside writeFile.
     */
    final boolean onFileDecrypted(String filePath, Handler.Callback success, Handler.Callback failure, Message msg){
            try {
                decryptFile(filePath, success);
            } catch (BayunException e) {
                BayunCore.auth.reportBayunException(e, failure);
            }
        return false;
    }

    /**
     * Reached from lockFile through LockFilePolicyCallback. The routing matches handleLockTextPolicy,
     * but it resumes with LockFileCallback.
     */
    boolean handleLockFilePolicy(int encryptionPolicy, int keyPolicy, String filePath, String groupId, Handler.Callback success, Handler.Callback failure, Message msg)
    {
        int finalEncryptionPolicy = encryptionPolicy;
        int finalKeyGenerationPolicy = keyPolicy;

        // encryption policy 1 and key policy 0 fall back to the stored defaults
        if (BayunCore.ENCRYPTION_POLICY_DEFAULT == encryptionPolicy) {
            finalEncryptionPolicy = SecurityUtil.store.getInt("default_encryption_policy", 0);
        }

        if (BayunCore.KEY_GENERATION_POLICY_DEFAULT == keyPolicy) {
            finalKeyGenerationPolicy = SecurityUtil.store.getInt("default_key_generation_policy", 0);
        }

        // The resume step is LockFileCallback, built with the resolved policies and the file path.
        Handler.Callback resumeCallback = LockFileCallback.create(this, filePath, finalEncryptionPolicy, finalKeyGenerationPolicy, groupId, success, failure);

        try {
            long expirationTime = (long) SecurityUtil.store.getDouble("expiration_time", DisplayConstants.defaultExpirationTime);

            KeyDeriver keyDeriver = new KeyDeriver();

            String sharedKey;
            String privateKey;
            String groupKey;

            // The expiration gate is identical to the text and data variants.
            if(expirationTime == 0 || !UiUtil.isFutureTime(expirationTime))
            {
                BayunCore.auth.authenticate(resumeCallback, failure);
            }else
            {
                switch (finalEncryptionPolicy)
                {
                    case BayunCore.ENCRYPTION_POLICY_COMPANY:
                        sharedKey = keyDeriver.getCompanyKey();
                        if(sharedKey != null && !sharedKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }else
                        {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        }
                        return false;

                    case BayunCore.ENCRYPTION_POLICY_EMPLOYEE:
                        privateKey = keyDeriver.getPrivateKey();
                        if(privateKey != null && !privateKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }else
                        {
                            BayunCore.auth.authenticate(resumeCallback, failure);
                        }
                        return false;

                    case BayunCore.ENCRYPTION_POLICY_GROUP:
                        groupKey = keyDeriver.getGroupKey(groupId);

                        if(groupKey != null && !groupKey.isEmpty())
                        {
                            resumeCallback.handleMessage(null);
                        }
                        else
                        {
                            BayunCore.groupService.fetchGroupKey(groupId, resumeCallback, failure);
                        }
                        return false;

                    default:
                        BayunCore.auth.reportError("BayunErrorEncryptionFailed", failure);
                }
            }
        }catch (BayunException e)
        {
            // Unlike the data and text variants, KeyDeriver failures here are reported as
            // BayunErrorEncryptionFailed.
            BayunCore.auth.reportError("BayunErrorEncryptionFailed", failure);
        }
        return false;
    }

    /**
     * Success is passed down through encryptFile to writeFile; this method only reports failures,
     * always with the fixed code BayunErrorEncryptionFailed.
     */
    boolean onFileEncrypted(String filePath, int encryptionPolicy, int keyPolicy, String groupId, Handler.Callback success, Handler.Callback failure, Message msg){

        try {
            encryptFile(filePath, encryptionPolicy, keyPolicy, groupId, success);
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorEncryptionFailed", failure);
        }
        return false;
    }
}
