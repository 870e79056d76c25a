/*
 * Holds the arguments of decryptWithEmployeeKey until authentication completes, then passes them
 * to decryptEmployeeKey, which reads the employee private key and decrypts.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Runs after authentication in decryptWithEmployeeKey. The callbacks arrive here in the swapped
 * order that decryptWithEmployeeKey uses.
 */
final class DecryptWithEmployeeKeyCallback implements Handler.Callback {

    private final GroupOperations groupOps;
    /**
     * Receives the encrypted group key from decryptWithEmployeeKey.
     */
    private final String groupId;
    /**
     * Receives the encrypted kek that goes with that group key.
     */
    private final String employeeId;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private DecryptWithEmployeeKeyCallback(GroupOperations factory, String groupId, String employeeId, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupOps = factory;
        this.groupId = groupId;
        this.employeeId = employeeId;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Arguments pass through in their stored order. decryptEmployeeKey sends the decrypted key
        // to its errorCallback parameter, which is this class's errorCallback field and the
        // caller's success callback.
        return groupOps.decryptEmployeeKey(groupId, employeeId, callback, errorCallback,msg);
    }

    public static Handler.Callback create(GroupOperations factory, String groupId, String employeeId, Handler.Callback callback, Handler.Callback errorCallback) {
        return new DecryptWithEmployeeKeyCallback(factory, groupId, employeeId, callback, errorCallback);
    }
    
}
