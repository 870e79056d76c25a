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
    private KeyDeriver keyManager;

    /**
     * Default Constructor
     */
    GroupOperations() {
        // One deriver per instance; every key lookup and group-key generation in this class goes
        // through it.
        keyManager = new KeyDeriver();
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
    void getGroups(final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        BayunCore.auth.authenticateAndCallback(successCallback, errorCallback);
    }

    /**
     * get groups of the employee
     *
     * @param successCallback
     * @param errorCallback
     */
    void getEmployeeGroups(final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        BayunCore.auth.authenticateDual(successCallback, errorCallback);
    }

    /**
     * Share group with a company
     *
     * @param extraInfo
     * @param successCallback
     * @param errorCallback
     */
    void getCompanyGroups(final HashMap<String, String> extraInfo, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // The map is not checked here; shareGroupWithCompany checks it after authentication.
        SecurityUtil.authenticate(CompanyGroupCallback.create(this, extraInfo, successCallback, errorCallback), errorCallback);
    }

    /**
     * get group details for specific group ids
     *
     * @param params
     * @param successCallback
     * @param errorCallback
     */
    void getGroupByIds(final HashMap<String, String> params, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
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
                    BayunCore.auth.authenticateWithParamsRetry(groupIds, successCallback, errorCallback);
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
     * get group key of group
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     */
    void getGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty()) {
            BayunCore.auth.authenticateWithKey(groupId, successCallback, errorCallback);
        } else {
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
        }
    }

    /**
     * get group members of the provided groupId
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     */
    void getGroupMembers(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // Null and empty ids are treated the same and never reach the fetch.
        if (null == groupId || groupId.isEmpty()) {
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
            return;
        }
        BayunCore.auth.authenticateWithName(groupId, successCallback, errorCallback);
    }

    /**
     * get group key for the specified groupId
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     */
    void getGroupKeyAsync(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty()) {
            // Once authenticated, wrapGroupKeyForEmployee re-wraps the key for the current
            // employee.
            SecurityUtil.authenticate(GroupKeyCallback.create(this, groupId, successCallback, errorCallback), errorCallback);
        }else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
    }

    void getServerGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty()) {
            // The server employee id comes from the local store; it is not checked for null here.
            String serverEmpId = SecurityUtil.store.getString("server_employee_id");
            BayunCore.auth.authenticateWithKeys(groupId, serverEmpId, successCallback, errorCallback);
        }else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
    }

    /**
     * get group Information for the provided groupId
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback   error callback
     */
    void getGroupInfo(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        if (groupId != null && !groupId.isEmpty())
            BayunCore.auth.authenticateWithKeyFallback(groupId, successCallback, errorCallback);
        else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorCallback);
    }

    /**
     * get group details for the provided group Id
     *
     * @param groupId
     * @param handler
     * @param errorHandler
     */
    private void getGroupDetails(final String groupId, final Handler.Callback handler, final Handler.Callback errorHandler) {
        if (groupId != null && !groupId.isEmpty()) {
            BayunCore.auth.authenticateWithNameFallback(groupId, handler, errorHandler);
        } else
            BayunCore.auth.reportError("BayunErrorGroupIdCannotBeNull", errorHandler);
    }

    /**
     * share groupKey(of specified groupId) with employee
     *
     * @param groupId
     * @param employeeId
     * @param successCallback
     * @param errorCallback
     */
    void shareGroupKey(final String groupId, final String employeeId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // The error and success callbacks are passed to the factory in reverse order compared with
        // the other operations. decryptEmployeeKey receives them in that swapped order.
        SecurityUtil.authenticate(ShareGroupKeyCallback.create(this, groupId, employeeId, errorCallback, successCallback), errorCallback);
    }

    /**
     * request group key for the specified groupId
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     */
    void requestGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback) {
        // Once authenticated, decryptGroupKey is run for this id.
        SecurityUtil.authenticate(GroupKeyRequestCallback.create(this, groupId, successCallback, errorCallback), errorCallback);
    }

    /**
     * Decrypts the group key
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    boolean decryptGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback,
                            Message securityContextMessage) {
        String response;
        try {
            String deryptedKey = "", companyKey = "";
            // An empty company key means one is not yet loaded. Authentication is requested with a
            // retry that starts requestGroupKey again, and the retry reports the result.
            companyKey = keyManager.getCompanyKey();
            if (null == companyKey || companyKey.isEmpty()) {
                // retrieve company key
                Handler.Callback authRetryCallback = RetryGroupKeyCallback.create(this, groupId, successCallback, errorCallback);
                BayunCore.auth.authenticate(authRetryCallback, errorCallback);
                return false;
            } else {
                // The company key, together with the stored company name, is used to decrypt the
                // value passed as groupId.
                deryptedKey = JnCryptorUtil.decrypt(groupId, companyKey, SecurityUtil.store.getString("company_name"));
            }
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.setData(bundle);
            // The bundle key is spelled "deryptedKey", and callers read it under that exact name.
            bundle.putString("deryptedKey", deryptedKey);
            successCallback.handleMessage(message);
        } catch (BayunException e) {
            response = "BayunErrorSomethingWentWrong";
            BayunCore.auth.reportError(response, errorCallback);
        }
        // Returning false marks the message as not fully handled by this Handler.Callback.
        return false;
    }

    /**
     * Retries requestGroupKey.
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     * @param authContextMessage
     * @return
     */
    final boolean retryRequestGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback,
                                       Message authContextMessage) {
        // The whole request, including authentication, is run again from the start.
        requestGroupKey(groupId, successCallback, errorCallback);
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
            // When no group key is cached, group details are fetched first. WrapGroupKeyCallback
            // then retries through getGroupKeyAsync.
            String groupKey = keyManager.getGroupKey(groupId);
            Handler.Callback getGroupDetailscallback = WrapGroupKeyCallback.create(this, groupId, successCallback, errorCallback);
            if (null == groupKey || groupKey.isEmpty()) {
                BayunCore.groupService.getGroupDetails(groupId, getGroupDetailscallback, errorCallback);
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
                    BayunCore.auth.authenticateWithParams(params, successCallback, errorCallback);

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
     * Retries getGroupKeyAsync call.
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     * @param authContextMessage
     * @return
     */
    final boolean retryWrapGroupKey(final String groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback,
                                    Message authContextMessage) {
        // The retry goes back through getGroupKeyAsync, so the id is checked again and
        // authentication runs again.
        getGroupKeyAsync(groupId, successCallback, errorCallback);
        return false;
    }

    /**
     * Decrypts the when employee try to share the group key.
     *
     * @param groupId
     * @param employeeId
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    boolean decryptEmployeeKey(final String groupId, final String employeeId, final Handler.Callback successCallback,
                               final Handler.Callback errorCallback, Message securityContextMessage) {
        String response;
        try {
            String deryptedKey = "", emppvkey = "";
            // The employee private key is read from KeyVault. When it is absent, authentication is
            // requested and, once it has loaded the key, the share is started again.
            emppvkey = KeyVault.getInstance().get("employeePrivateKey");
            if (null == emppvkey || emppvkey.isEmpty()) {
                // retrieve employee private key
                BayunCore.auth.authenticate(msg -> {
                    shareGroupKey(groupId, employeeId, errorCallback, successCallback);
                    return false;
                }, successCallback);
                return false;
            } else {
                // The group id, the employee id, the private key and the stored employee id are
                // all passed to the dispatcher.
                deryptedKey = EncryptionDispatcher.encryptForSchemeString(groupId, employeeId, emppvkey, SecurityUtil.store.getString("employee_id"));
            }
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.setData(bundle);
            bundle.putString("deryptedKey", deryptedKey);
            errorCallback.handleMessage(message);
        } catch (BayunException e) {
            response = "BayunErrorSomethingWentWrong";
            BayunCore.auth.reportError(response, successCallback);
        }
        return false;
    }

    /**
     * Shares the group with company.
     *
     * @param groupId
     * @param successCallback
     * @param errorCallback
     * @param securityContextMessage
     * @return
     */
    boolean shareGroupWithCompany(final HashMap groupId, final Handler.Callback successCallback, final Handler.Callback errorCallback,
            Message securityContextMessage) {
        try {
            // This is an unchecked cast; the map's keys and values are assumed to be strings.
            final HashMap<String, String> data = groupId;
            final String COMPANYNAME = data.get("companyName");
            final String COMPANYEMPLOYEEEID = data.get("companyEmployeeId");
            String GROUPID = data.get("groupId");
            if (COMPANYNAME != null && !COMPANYNAME.isEmpty()) {
                if (COMPANYEMPLOYEEEID != null && !COMPANYEMPLOYEEEID.isEmpty()) {
                    if (GROUPID != null && !GROUPID.isEmpty()) {
                        // The group key is read before the call, and ShareKeyCallback holds it
                        // until the employee's public key arrives. A key that is not cached yet is
                        // fetched first, and the share then starts again.
                        final String GROUPKEY = keyManager.getGroupKey(GROUPID);
                        if (GROUPKEY.isEmpty()) {
                            getGroupInfo(GROUPID, CompanyGroupCallback.create(this, data, successCallback, errorCallback), errorCallback);
                            return false;
                        }
                        // The success path goes to shareKeyWithEmployee. Errors are turned into
                        // reportError calls through forwardError.
                        BayunCore.auth.fetchPublicKey(COMPANYEMPLOYEEEID, COMPANYNAME, ShareKeyCallback.create(GROUPKEY, COMPANYEMPLOYEEEID, COMPANYNAME, GROUPID, successCallback, errorCallback), ErrorForwardCallback.create(errorCallback));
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
            BayunCore.auth.authenticateWithParamsFallback(params, successMessageHandler, errorMessageHandler);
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
            String GROUPTYPE = "";
            // A new group key is generated for every attempt, including retries after
            // authentication.
            final String GROUPKEY = keyManager.generateKey();
            // Any type other than PUBLIC, including null, is sent as "Private".
            if (BayunCore.GroupType.PUBLIC.equals(groupType))
                GROUPTYPE = "Company-Public";
            else
                GROUPTYPE = "Private";
            params.put("groupType", GROUPTYPE);
            if (groupName != null && !groupName.isEmpty())
                params.put("groupName", groupName);
            //get company public key
            if (BayunCore.GroupType.PUBLIC.equals(groupType)) {
                String companykey = keyManager.getCompanyKey();
                // A public group needs the company key. If it is missing, authentication is
                // requested and the whole creation is retried, and nothing is sent now.
                if (null == companykey || companykey.isEmpty()) {
                    Handler.Callback authRetryCallback = RetryCreateGroupCallback.create(this, groupName, groupType, successCallback, errorCallback);
                    BayunCore.auth.authenticate(authRetryCallback, errorCallback);
                    return false;
                }
                // For a public group, the key is encrypted with the company key so the company can
                // recover it.
                String encryptedGroupKey = JnCryptorUtil.encrypt(GROUPKEY, companykey, SecurityUtil.store.getString("company_name"));
                if (!encryptedGroupKey.isEmpty())
                    params.put("companyKeyEncryptedGroupKey", encryptedGroupKey);
            }
            // encrypt groupkey with employee publickey
            HashMap<String, String> result = EncryptionDispatcher.encryptForScheme(GROUPKEY, SecurityUtil.store.getString("employeePublicKey"), SecurityUtil.store.getString("employee_id"));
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
