/*
 * Stores the arguments of one lockFile call in final fields and replays them into
 * BayunOperations.handleLockFilePolicy each time handleMessage runs. The constructor is private,
 * so create is the only way to build one. The object keeps no other state, so invoking it twice
 * repeats the same policy decision with the same values.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Binds the arguments of a lockFile call so that, after authentication, they go to
 * handleLockFilePolicy. The incoming Message is passed along unchanged.
 */
final class LockFilePolicyCallback implements Handler.Callback
{
    private final BayunOperations owner;
    /**
     * data holds the file path and extra the group id, in the positions lockFile passes them.
     */
    private final String data;
    private final String extra;
    private final Handler.Callback successCallback;
    private final Handler.Callback errorCallback;
    private final int encryptionPolicy;
    private final int keyPolicy;

    private LockFilePolicyCallback(BayunOperations owner, int encryptionPolicy, int keyPolicy, String data, String extra, Handler.Callback successCallback, Handler.Callback errorCallback)
    {
        this.owner = owner;
        this.encryptionPolicy = encryptionPolicy;
        this.keyPolicy = keyPolicy;
        this.data = data;
        this.extra = extra;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The returned value is handleLockFilePolicy's, which is false on every path.
        return owner.handleLockFilePolicy(encryptionPolicy, keyPolicy, data, extra, successCallback, errorCallback, msg);
    }

    public static Handler.Callback create(BayunOperations owner, int encryptionPolicy, int keyPolicy, String data, String extra, Handler.Callback successCallback, Handler.Callback errorCallback)
    {
        return new LockFilePolicyCallback(owner, encryptionPolicy, keyPolicy, data, extra, successCallback, errorCallback);
    }
}
