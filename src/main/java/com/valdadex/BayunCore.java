/*
 * Public entry point of the library: each instance method forwards to one of the static services
 * held here. Authentication calls go to auth, file, text and byte locking to cryptoService, JSON
 * field encryption to cryptoEngine and group calls to groupService. Apart from the two static
 * status queries, no method returns a result; each call reports through the success and failure
 * Handler.Callback objects it is given. The constructor initializes AuthManager with the context
 * and starts the background service. The service fields are static, so every instance of this
 * class uses the same services.
 */
package com.valdadex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.util.BayunException;

import java.util.ArrayList;
import java.util.HashMap;

public class BayunCore {
    public static Context appContext;
    /**
     * Each constant group below numbers its values from 0; they are plain ints, so the compiler
     * does not stop a value from one group being passed where another group is expected.
     */
    public static final int BayunEmployeeStatusUnknown = 0;
    public static final int BayunEmployeeStatusAdmin = 1;
    public static final int BayunEmployeeStatusRegistered = 2;
    public static final int BayunEmployeeStatusApproved = 3;
    public static final int BayunEmployeeStatusPromoted = 4;
    public static final int BayunEmployeeStatusCancelled = 5;
    /**
     * Encryption policy values 0 to 4, matching the encryptionPolicy parameter of the lock
     * overloads; this class passes the value on without checking its range.
     */
    public static final int ENCRYPTION_POLICY_NONE = 0;
    public static final int ENCRYPTION_POLICY_DEFAULT = 1;
    public static final int ENCRYPTION_POLICY_COMPANY = 2;
    public static final int ENCRYPTION_POLICY_EMPLOYEE = 3;
    public static final int ENCRYPTION_POLICY_GROUP = 4;
    public static final int ENCRYPTION_MODE_CBC = 0;
    public static final int ENCRYPTION_MODE_ECB = 1;
    public static final int ENCRYPTION_MODE_CBC_HMAC = 2;
    /**
     * Key generation policy values 0 to 3, matching the keyGenerationPolicy parameter of the lock
     * overloads, also forwarded unchecked.
     */
    public static final int KEY_GENERATION_POLICY_DEFAULT = 0;
    public static final int KEY_GENERATION_POLICY_STATIC = 1;
    public static final int KEY_GENERATION_POLICY_ENVELOPE = 2;
    public static final int KEY_GENERATION_POLICY_CHAIN = 3;
    /**
     * Shared by all instances; each forwarding method dereferences one of these, so a call throws
     * NullPointerException if the field it uses is still null.
     */
    static AuthManager auth;
    static GroupOperations groupService;
    static StatsScheduler statsScheduler;
    static BayunOperations cryptoService;
    static BayunCryptoEngine cryptoEngine;

    public BayunCore(Context context) {
        // Initialization runs first and synchronously; startService only queues the intent, and
        // the service starts afterwards.
        AuthManager.initialize(context);
        Intent backgroundService = new Intent(context, BayunBackgroundService.class);
        context.startService(backgroundService);
    }

    public static int employeeStatus() {
        return auth.getEmployeeStatus();
    }

    public static boolean isEmployeeActive() {
        return auth.isEmployeeActive();
    }

    public void authenticateWithCredentials(Activity activity,
                                            BasicBayunCredentials basicBayunCredentials,
                                            Handler.Callback securityQuestions,
                                            Handler.Callback passphrase,
                                            boolean autoCreateEmployee,
                                            Handler.Callback success,
                                            Handler.Callback failure) {
        auth.login(activity, basicBayunCredentials, securityQuestions,
                passphrase, autoCreateEmployee, success, failure);
    }

    public void validatePassphrase(String passphrase, Handler.Callback success, Handler.Callback failure) {
        // success is wrapped by auth.withPendingSignIn before it reaches
        // authenticateWithPassphrase, as in validateSecurityQuestions; authenticateWithCredentials
        // and changePassword pass their callbacks on unchanged.
        auth.authenticateWithPassphrase(passphrase, auth.withPendingSignIn(success), failure);
    }

    public void validateSecurityQuestions(ArrayList<HashMap<String, String>> securityAnswers, Handler.Callback success, Handler.Callback failure) {
        // Each map in securityAnswers holds one answer as string pairs; the list is forwarded as
        // given, with no check here.
        auth.verifyAnswers(securityAnswers, auth.withPendingSignIn(success), failure);
    }

    public void changePassword(String currentPassword, String newPassword, Handler.Callback success, Handler.Callback failure) {
        auth.changePassword(currentPassword, newPassword, success, failure);
    }

    public void deauthenticate() {
        auth.deauthenticate();
    }

    /**
     * Callers must handle BayunException for both lockFile overloads and the three-argument
     * lockText; the other lock and unlock methods declare no checked exception.
     */
    public void lockFile(String filePath, Handler.Callback success, Handler.Callback failure) throws BayunException {
        cryptoService.lockFile(filePath, success, failure);
    }

    public void lockFile(String filePath, int encryptionPolicy, int keyGenerationPolicy, String groupId, Handler.Callback success, Handler.Callback failure) throws BayunException {
        cryptoService.lockFile(filePath, encryptionPolicy, keyGenerationPolicy, groupId, success, failure);
    }

    public void unlockFile(String filePath, Handler.Callback success, Handler.Callback failure) {
        cryptoService.unlockFile(filePath, success, failure);
    }

    public void lockText(String text, Handler.Callback success, Handler.Callback failure) throws BayunException {
        cryptoService.lockText(text, success, failure);
    }

    /**
     * Same policy and group parameters as the lockFile overload, but unlike the three-argument
     * lockText it declares no checked exception.
     */
    public void lockText(String text, int encryptionPolicy, int keyGenerationPolicy, String groupId, Handler.Callback success, Handler.Callback failure) {
        cryptoService.lockText(text, encryptionPolicy, keyGenerationPolicy, groupId, success, failure);
    }

    public void unlockText(String text, Handler.Callback success, Handler.Callback failure) {
        cryptoService.unlockText(text, success, failure);
    }

    /**
     * Passes the caller's array reference itself to the service; changing the array before the
     * callbacks fire affects what the service sees.
     */
    public void lockData(byte[] data, Handler.Callback success, Handler.Callback failure) {
        cryptoService.lockData(data, success, failure);
    }

    public void lockData(byte[] data, int encryptionPolicy, int keyGenerationPolicy, String groupId, Handler.Callback success, Handler.Callback failure) {
        cryptoService.lockData(data, encryptionPolicy, keyGenerationPolicy, groupId, success, failure);
    }

    public void unlockData(byte[] data, Handler.Callback success, Handler.Callback failure) {
        cryptoService.unlockData(data, success, failure);
    }

    public void encryptJson(HashMap<String, String> json, HashMap<String, String> keyFormat, Handler.Callback success, Handler.Callback failure) {
        // JSON calls go to cryptoEngine, not cryptoService; keyFormat travels alongside json
        // unchanged.
        cryptoEngine.encryptJsonFields(json, keyFormat, success, failure);
    }

    public void decryptJson(HashMap<String, String> json, HashMap<String, String> keyFormat, Handler.Callback success, Handler.Callback failure) {
        cryptoEngine.decryptJsonFields(json, keyFormat, success, failure);
    }

    public void createGroup(String groupName, GroupType groupType, Handler.Callback success, Handler.Callback failure) {
        // groupType takes the GroupType enum declared at the end of this class, which callers
        // reach through this class.
        groupService.createGroup(groupName, groupType, success, failure);
    }

    public void getMyGroups(Handler.Callback success, Handler.Callback failure) {
        groupService.getMyGroups(success, failure);
    }

    public void getUnjoinedPublicGroups(Handler.Callback success, Handler.Callback failure) {
        groupService.getUnjoinedPublicGroups(success, failure);
    }

    public void addGroupMember(HashMap<String, String> parameters, Handler.Callback success, Handler.Callback failure) {
        // Member additions and removals take a string map whose keys are read by groupService, not
        // here.
        groupService.addGroupMember(parameters, success, failure);
    }

    public void removeGroupMember(HashMap<String, String> parameters, Handler.Callback success, Handler.Callback failure) {
        groupService.removeGroupMember(parameters, success, failure);
    }

    public void leaveGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupService.leaveGroup(groupId, success, failure);
    }

    public void deleteGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupService.deleteGroup(groupId, success, failure);
    }

    public void joinPublicGroup(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupService.joinPublicGroup(groupId, success, failure);
    }

    public void getGroupById(String groupId, Handler.Callback success, Handler.Callback failure) {
        groupService.getGroupById(groupId, success, failure);
    }

    public enum GroupType {
        PUBLIC,
        PRIVATE
    }
}
