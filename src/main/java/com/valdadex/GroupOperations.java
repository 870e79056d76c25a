package com.valdadex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valdadex.util.BayunException;
import com.valdadex.util.EncryptionDispatcher;
import com.valdadex.util.JnCryptorUtil;
import com.valdadex.util.KeyDeriver;
import com.valdadex.util.KeyVault;
import com.valdadex.util.SecurityUtil;

import java.util.HashMap;

/**
 * Contains the implementation details of group-related operations
 * such as group creation and group key sharing
 */
class GroupOperations {

    //KeyDeriver instance
    private KeyDeriver keyDeriver;

    /**
     * Default Constructor
     */
    GroupOperations() {
        // One deriver per instance; every key lookup and group-key generation in this class goes
        // through it.
        keyDeriver = new KeyDeriver();
    }

    /**
     * create group for specific employee
     *
     * @param groupName
     * @param groupType - private or public
     * @param successCallback
     * @param errorCallback
     */
    void createGroup(final String groupName, final BayunCore.GroupType groupType, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        //check user authentication
        if (null != groupType) {
            // The group is built only after authentication succeeds; CreateGroupCallback then
            // calls createGroupRequest with the type and name captured here.
            SecurityUtil.authenticate(CreateGroupCallback.create(this, groupType, groupName, successCallback, errorCallback), errorCallback);
        } else {
            // A null type is rejected before any authentication, so no request is sent for it.
            BayunCore.auth.reportError("BayunGroupTypeCannotBeNull", errorCallback);
        }
    }

    /**
     * get groups
     *
     * @param successCallback
     * @param errorCallback
     */
    void getMyGroups(final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        BayunCore.auth.getMyGroups(successCallback, errorCallback);
    }

    /**
     * get the public groups of the company that the employee has not joined
     *
     * @param successCallback
     * @param errorCallback
     */
    void getUnjoinedPublicGroups(final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        BayunCore.auth.getUnjoinedGroups(successCallback, errorCallback);
    }

    /**
     * add a member to a group by sharing the group key with that employee
     *
     * @param extraInfo
     * @param successCallback
     * @param errorCallback
     */
    void addGroupMember(final HashMap<String, String> extraInfo, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // The map is not checked here; shareGroupKeyWithMember checks it after authentication.
        SecurityUtil.authenticate(AddGroupMemberCallback.create(this, extraInfo, successCallback, errorCallback), errorCallback);
    }

    /**
     * remove a member from a group
     *
     * @param params
     * @param successCallback
     * @param errorCallback
     */
    void removeGroupMember(final HashMap<String, String> params, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // All three keys must be present and non-empty. The first missing one, checked in the
        // order company name, employee id, group id, is the only error reported.
        String companyName = params.get("companyName");
        String companyEmployeeId = params.get("companyEmployeeId");
        String groupId = params.get("groupId");
        if (companyName != null && !companyName.isEmpty()) {
            if (companyEmployeeId != null && !companyEmployeeId.isEmpty()) {
                if (groupId != null && !groupId.isEmpty()) {
                    // A fresh map carries just the three checked keys, so any other entries in
                    // params are not forwarded.
                    final HashMap<String, String> groupIds = new HashMap<>();
                    groupIds.put("companyEmployeeId", companyEmployeeId);
                    groupIds.put("companyName", companyName);
                    groupIds.put("groupId", groupId);
                    BayunCore.auth.removeGroupMember(groupIds, successCallback, errorCallback);
                } else {
                    BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
                }
            } else {
                BayunCore.auth.reportError("BayunErrorCompanyEmployeeIdCannotBeNull", errorCallback);
            }
        } else {
            BayunCore.auth.reportError("BayunErrorCompanyNameCannotBeNull", errorCallback);
        }
    }

    /**
     * leave a group
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     */
    void leaveGroup(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty()) {
            BayunCore.auth.leaveGroup(groupId, successCallback, errorCallback);
        } else {
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
        }
    }

    /**
     * delete a group
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     */
    void deleteGroup(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // Null and empty ids are treated the same and never reach the fetch.
        if (null == groupId || groupId.isEmpty()) {
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
            return;
        }
        BayunCore.auth.deleteGroup(groupId, successCallback, errorCallback);
    }

    /**
     * join a public group
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     */
    void joinPublicGroup(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty()) {
            // Once authenticated, wrapGroupKeyForEmployee re-wraps the key for the current
            // employee.
            SecurityUtil.authenticate(JoinPublicGroupCallback.create(this, groupId, successCallback, errorCallback), errorCallback);
        }else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
    }

    void getGroupById(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty()) {
            // The server employee id comes from the local store; it is not checked for null here.
            String serverEmpId = SecurityUtil.store.getString("server_employee_id");
            BayunCore.auth.getGroupById(groupId, serverEmpId, successCallback, errorCallback);
        }else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
    }

    /**
     * fetch the employee's key of the provided group, to be decrypted and cached
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback   error callback
     */
    void fetchGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty())
            BayunCore.auth.fetchGroupKey(groupId, successCallback, errorCallback);
        else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
    }

    /**
     * fetch the company-wrapped key of the provided public group, to be decrypted and cached
     *
     * @param groupId
     * @param handler
     * @param errorHandler
     */
    private void fetchPublicGroupKey(final String groupId, final Handler.Callback handler, final Handler.Callback errorHandler) {
        if (groupId != null && !groupId.isEmpty()) {
            BayunCore.auth.fetchPublicGroupKey(groupId, handler, errorHandler);
        } else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorHandler);
    }

    /**
     * decrypt a group key wrapped with the employee's public key
     *
     * @param encryptedGroupKey
     * @param encryptedGroupKeyKek
     * @param successCallback
     * @param errorCallback
     */
    void decryptWithEmployeeKey(final String encryptedGroupKey, final String encryptedGroupKeyKek, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // The error and success callbacks are passed to the factory in reverse order compared with
        // the other operations. decryptEmployeeKey receives them in that swapped order.
        SecurityUtil.authenticate(DecryptWithEmployeeKeyCallback.create(this, encryptedGroupKey, encryptedGroupKeyKek, errorCallback, successCallback), errorCallback);
    }

    /**
     * decrypt a group key wrapped with the company key
     *
     * @param encryptedGroupKey
     * @param successCallback
     * @param errorCallback
     */
    void decryptWithCompanyKey(final String encryptedGroupKey, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // Once authenticated, decryptGroupKey is run for this id.
        SecurityUtil.authenticate(DecryptWithCompanyKeyCallback.create(this, encryptedGroupKey, successCallback, errorCallback), errorCallback);
    }

    /**
     * Decrypts the group key
     *
     * @param encryptedGroupKey
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    boolean decryptGroupKey(final String encryptedGroupKey, final Handler.Callback successCallback, final Handler.Callback errorCallback,
                            Message securityContextMessage) {
        try {
            String decryptedKey = "", companyKey = "";
            // An empty company key means one is not yet loaded. Authentication is requested with a
            // retry that starts decryptWithCompanyKey again, and the retry reports the result.
            companyKey = keyDeriver.getCompanyKey();
            if (null == companyKey || companyKey.isEmpty()) {
                // retrieve company key
                Handler.Callback authRetryCallback = RetryGroupKeyCallback.create(this, encryptedGroupKey, successCallback, errorCallback);
                BayunCore.auth.authenticate(authRetryCallback, errorCallback);
                return false;
            } else {
                // The company key, together with the stored company name, is used to decrypt the
                // group key.
                decryptedKey = JnCryptorUtil.decrypt(encryptedGroupKey, companyKey, SecurityUtil.store.getString("company_name"));
            }
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.setData(bundle);
            // The bundle key is spelled "deryptedKey", and callers read it under that exact name.
            bundle.putString("deryptedKey", decryptedKey);
            successCallback.handleMessage(message);
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorCallback);
        }
        // Returning false marks the message as not fully handled by this Handler.Callback.
        return false;
    }

    /**
     * Retries decryptWithCompanyKey.
     *
     * @param encryptedGroupKey
     * @param successCallback
     * @param errorCallback
     * @param authContextMessage
     * @return
     */
    final boolean retryDecryptWithCompanyKey(final String encryptedGroupKey, final Handler.Callback successCallback, final Handler.Callback errorCallback,
                                       Message authContextMessage) {
        // The whole request, including authentication, is run again from the start.
        decryptWithCompanyKey(encryptedGroupKey, successCallback, errorCallback);
        return false;
    }

    /**
     * Wraps the Group Key for the employee.
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    final boolean wrapGroupKeyForEmployee(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback,
                                          Message securityContextMessage) {
        try {
            // With no cached group key, the public group key is fetched first. WrapGroupKeyCallback
            // then retries through joinPublicGroup.
            String groupKey = keyDeriver.getGroupKey(groupId);
            Handler.Callback retryCallback = WrapGroupKeyCallback.create(this, groupId, successCallback, errorCallback);
            if (null == groupKey || groupKey.isEmpty()) {
                BayunCore.groupService.fetchPublicGroupKey(groupId, retryCallback, errorCallback);
            } else {
                // encrypt groupkey with employee publickey
                HashMap<String, String> result = EncryptionDispatcher.encryptForScheme(groupKey, SecurityUtil.store.getString("employeePublicKey"), SecurityUtil.store.getString("employee_id"));
                String encryptedGroupKey = null;
                String kekEncryptedGroupKey = null;
                // A null result from the encryptor leaves both values null, and the empty-text
                // check below then reports an error.
                if (null != result) {
                    encryptedGroupKey = result.get("encryptedText");
                    kekEncryptedGroupKey = result.get("encryptedKek");
                }
                if (null != encryptedGroupKey && !encryptedGroupKey.isEmpty()) {
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("employeePublicKeyEncryptedGroupKey", encryptedGroupKey);
                    // The KEK part may be null even when the encrypted text is present; it is sent
                    // as is.
                    params.put("employeePublicKeyEncryptedGroupKey_kek", kekEncryptedGroupKey);
                    params.put("groupId", groupId);
                    BayunCore.auth.joinPublicGroup(params, successCallback, errorCallback);

                } else {
                    BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorCallback);
                }
            }
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorCallback);
        }
        return false;
    }

    /**
     * Retries joinPublicGroup call.
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     * @param authContextMessage
     * @return
     */
    final boolean retryWrapGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback,
                                    Message authContextMessage) {
        // The retry goes back through joinPublicGroup, so the id is checked again and
        // authentication runs again.
        joinPublicGroup(groupId, successCallback, errorCallback);
        return false;
    }

    /**
     * Decrypts a group key wrapped with the employee's public key.
     *
     * @param encryptedGroupKey
     * @param encryptedGroupKeyKek
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    boolean decryptEmployeeKey(final String encryptedGroupKey, final String encryptedGroupKeyKek, final Handler.Callback successCallback,
                               final Handler.Callback errorCallback, Message securityContextMessage) {
        try {
            String decryptedKey = "", employeePrivateKey = "";
            // The employee private key is read from KeyVault. When it is absent, authentication is
            // requested and, once it has loaded the key, the share is started again.
            employeePrivateKey = KeyVault.getInstance().get("employeePrivateKey");
            if (null == employeePrivateKey || employeePrivateKey.isEmpty()) {
                // retrieve employee private key
                BayunCore.auth.authenticate(msg -> {
                    decryptWithEmployeeKey(encryptedGroupKey, encryptedGroupKeyKek, errorCallback, successCallback);
                    return false;
                }, successCallback);
                return false;
            } else {
                // The group key, its kek, the private key and the stored employee id are all passed
                // to the dispatcher.
                decryptedKey = EncryptionDispatcher.decryptForScheme(encryptedGroupKey, encryptedGroupKeyKek, employeePrivateKey, SecurityUtil.store.getString("employee_id"));
            }
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.setData(bundle);
            bundle.putString("deryptedKey", decryptedKey);
            errorCallback.handleMessage(message);
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", successCallback);
        }
        return false;
    }

    /**
     * Shares the group key with the employee to be added to the group.
     *
     * @param params
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    boolean shareGroupKeyWithMember(final HashMap params, final Handler.Callback successCallback, final Handler.Callback errorCallback,
            Message securityContextMessage) {
        try {
            // This is an unchecked cast; the map's keys and values are assumed to be strings.
            final HashMap<String, String> data = params;
            final String companyName = data.get("companyName");
            final String companyEmployeeId = data.get("companyEmployeeId");
            String groupId = data.get("groupId");
            if (companyName != null && !companyName.isEmpty()) {
                if (companyEmployeeId != null && !companyEmployeeId.isEmpty()) {
                    if (groupId != null && !groupId.isEmpty()) {
                        // The group key is read before the call, and ShareKeyCallback holds it
                        // until the employee's public key arrives. A key that is not cached yet is
                        // fetched first, and the share then starts again.
                        final String groupKey = keyDeriver.getGroupKey(groupId);
                        if (groupKey.isEmpty()) {
                            fetchGroupKey(groupId, AddGroupMemberCallback.create(this, data, successCallback, errorCallback), errorCallback);
                            return false;
                        }
                        // The success path goes to shareKeyWithEmployee. Errors are turned into
                        // reportError calls through forwardError.
                        BayunCore.auth.fetchPublicKey(companyEmployeeId, companyName, ShareKeyCallback.create(groupKey, companyEmployeeId, companyName, groupId, successCallback, errorCallback), ErrorForwardCallback.create(errorCallback));
                    } else {
                        BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
                    }
                } else {
                    BayunCore.auth.reportError("BayunErrorCompanyEmployeeIdCannotBeNull", errorCallback);
                }
            } else {
                BayunCore.auth.reportError("BayunErrorCompanyNameCannotBeNull", errorCallback);
            }
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorCallback);
        }
        return false;
    }

    /**
     * Forward errors.
     *
     * @param errorMesageHandler
     * @param message
     * @return
     */
    static boolean forwardError(final Handler.Callback errorMesageHandler, Message message) {
        // When the message has no "BayunError" entry, an empty error name is reported.
        BayunCore.auth.reportError(message.getData().getString("BayunError", ""), errorMesageHandler);
        return false;
    }

    /**
     * To share key with an employee
     *
     * @param groupKey
     * @param employeeId
     * @param companyName
     * @param groupId
     * @param successMessageHandler
     * @param errorMessageHandler
     * @param message
     * @return
     */
    static boolean shareKeyWithEmployee(final String groupKey, final String employeeId, final String companyName, final String groupId, final Handler.Callback successMessageHandler, final Handler.Callback errorMessageHandler, Message message) {
        // The server response is expected to carry the employee public key under this name. If it
        // is missing or empty, or the key cannot be encrypted for it, nothing is submitted and the
        // error is reported.
        String employeePublicKey = message.getData().getString("apiCallEmployeePublicKey");
        if (employeePublicKey != null && !employeePublicKey.isEmpty()) {
            // encrypt groupkey with employee publickey
            HashMap<String, String> result = EncryptionDispatcher.encryptForScheme(groupKey, employeePublicKey, employeeId);
            String encryptedGroupKey = null;
            String kekEncryptedGroupKey = null;
            if (null != result) {
                encryptedGroupKey = result.get("encryptedText");
                kekEncryptedGroupKey = result.get("encryptedKek");
            }
            if (null == encryptedGroupKey || encryptedGroupKey.isEmpty()) {
                BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorMessageHandler);
                return false;
            }
            final HashMap<String, String> params = new HashMap<>();
            params.put("companyEmployeeId", employeeId);
            params.put("companyName", companyName);
            params.put("employeeKeyEncryptedGroupKey", encryptedGroupKey);
            params.put("employeeKeyEncryptedGroupKey_kek", kekEncryptedGroupKey);
            params.put("groupId", groupId);
            BayunCore.auth.addGroupMember(params, successMessageHandler, errorMessageHandler);
        } else {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorMessageHandler);
        }
        return false;
    }

    /**
     * Creates a new group request
     *
     * @param groupType
     * @param groupName
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    boolean createGroupRequest(final BayunCore.GroupType groupType, final String groupName, final Handler.Callback successCallback, final Handler.Callback errorCallback, final Message securityContextMessage) {
        try {
            final HashMap<String, String> params = new HashMap<>();
            String groupTypeName = "";
            // A new group key is generated for every attempt, including retries after
            // authentication.
            final String groupKey = keyDeriver.generateKey();
            // Any type other than PUBLIC, including null, is sent as "Private".
            if (BayunCore.GroupType.PUBLIC.equals(groupType))
                groupTypeName = "Company-Public";
            else
                groupTypeName = "Private";
            params.put("groupType", groupTypeName);
            if (groupName != null && !groupName.isEmpty())
                params.put("groupName", groupName);
            //get company public key
            if (BayunCore.GroupType.PUBLIC.equals(groupType)) {
                String companykey = keyDeriver.getCompanyKey();
                // A public group needs the company key. If it is missing, authentication is
                // requested and the whole creation is retried, and nothing is sent now.
                if (null == companykey || companykey.isEmpty()) {
                    Handler.Callback authRetryCallback = RetryCreateGroupCallback.create(this, groupName, groupType, successCallback, errorCallback);
                    BayunCore.auth.authenticate(authRetryCallback, errorCallback);
                    return false;
                }
                // For a public group, the key is encrypted with the company key so the company can
                // recover it.
                String encryptedGroupKey = JnCryptorUtil.encrypt(groupKey, companykey, SecurityUtil.store.getString("company_name"));
                if (!encryptedGroupKey.isEmpty())
                    params.put("companyKeyEncryptedGroupKey", encryptedGroupKey);
            }
            // encrypt groupkey with employee publickey
            HashMap<String, String> result = EncryptionDispatcher.encryptForScheme(groupKey, SecurityUtil.store.getString("employeePublicKey"), SecurityUtil.store.getString("employee_id"));
            String encryptedGroupKey = null;
            String kekEncryptedGroupKey = null;
            if (null != result) {
                encryptedGroupKey = result.get("encryptedText");
                kekEncryptedGroupKey = result.get("encryptedKek");
            }
            // The employee-encrypted key is added only when encryption produced text. Otherwise
            // no group is created, as its creator would have no copy of its key.
            if (null != encryptedGroupKey && !encryptedGroupKey.isEmpty()) {
                params.put("employeePublicKeyEncryptedGroupKey", encryptedGroupKey);
                params.put("employeePublicKeyEncryptedGroupKey_kek", kekEncryptedGroupKey);
            } else {
                BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorCallback);
                return false;
            }
            BayunCore.auth.createGroup(params, successCallback, errorCallback);
        } catch (BayunException e) {
            BayunCore.auth.reportError("BayunErrorSomethingWentWrong", errorCallback);
        }
        return false;
    }

    /**
     * Retries the group creation
     *
     * @param groupName
     * @param groupType
     * @param successCallback
     * @param errorCallback
     * @param authContextMessage
     * @return
     */
    boolean retryCreateGroup(final String groupName, final BayunCore.GroupType groupType, final Handler.Callback successCallback, final Handler.Callback errorCallback, Message authContextMessage) {
        // The retry goes back through createGroup, so the null-type check and authentication run
        // again.
        createGroup(groupName, groupType, successCallback, errorCallback);
        return false;
    }
}
