/*
 * Passes text that is ready to be locked, together with its resolved policies and group id, into
 * BayunOperations.onTextEncrypted when handleMessage runs. handleLockTextPolicy builds it after
 * default substitution, so the policies stored here are final. That method then runs it directly
 * or hands it to authentication or a group-key fetch.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class LockTextCallback implements Handler.Callback
{
    private final BayunOperations owner;
    private final String text;
    private final Handler.Callback successCallback;
    private final Handler.Callback errorCallback;
    private final int encryptionPolicy;
    private final int keyPolicy;
    /**
     * extra is forwarded as onTextEncrypted's groupId argument.
     */
    private final String extra;

    private LockTextCallback(BayunOperations owner, String text, int encryptionPolicy, int keyPolicy, String extra, Handler.Callback successCallback, Handler.Callback errorCallback)
    {
        this.owner = owner;
        this.text = text;
        this.encryptionPolicy = encryptionPolicy;
        this.keyPolicy = keyPolicy;
        this.extra = extra;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The incoming msg is passed through, but onTextEncrypted does not read it, and the result
        // is always false.
        return owner.onTextEncrypted(text, encryptionPolicy, keyPolicy, extra, successCallback, errorCallback, msg);
    }

    /**
     * Argument order is text before the policies, which differs from LockFilePolicyCallback.create.
     */
    public static Handler.Callback create(BayunOperations owner, String text, int encryptionPolicy, int keyPolicy, String extra, Handler.Callback successCallback, Handler.Callback errorCallback)
    {
        return new LockTextCallback(owner, text, encryptionPolicy, keyPolicy, extra, successCallback, errorCallback);
    }
}
