/*
 * Carries a group key and the target member's details across the public key fetch in
 * shareGroupKeyWithMember. When the server replies, shareKeyWithEmployee reads
 * "apiCallEmployeePublicKey" from the message, encrypts the group key for it and submits the
 * add-member request.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class ShareKeyCallback implements Handler.Callback {

    /**
     * The plain group key, read from the cache before the fetch; this object holds it until the
     * reply arrives.
     */
    private final String groupKey;
    private final String employeeId;
    private final String companyName;
    private final String groupId;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private ShareKeyCallback(String groupKey, String employeeId, String companyName, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupKey = groupKey;
        this.employeeId = employeeId;
        this.companyName = companyName;
        this.groupId = groupId;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A static call: no GroupOperations instance is needed, because every input is held in
        // this object or carried in msg.
        return GroupOperations.shareKeyWithEmployee(groupKey, employeeId, companyName, groupId, callback, errorCallback, msg);
    }

    public static Handler.Callback create(String groupKey, String employeeId, String companyName, String groupId, Handler.Callback callback, Handler.Callback errorCallback) {
        return new ShareKeyCallback(groupKey, employeeId, companyName, groupId, callback, errorCallback);
    }

}
