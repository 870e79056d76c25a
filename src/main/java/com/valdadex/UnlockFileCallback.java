/*
 * Replays a stored file path into BayunOperations.onFileDecrypted when handleMessage runs.
 * checkFileAccess creates it and either runs it directly or hands it to authentication or a
 * group-key fetch.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Binds a file path so that onFileDecrypted can decrypt it once access is confirmed.
 */
final class UnlockFileCallback implements Handler.Callback
{
    private final BayunOperations owner;
    /**
     * text holds the file path, not file contents; decryptFile reads the file again when this
     * callback runs.
     */
    private final String text;
    private final Handler.Callback successCallback;
    private final Handler.Callback errorCallback;

    private UnlockFileCallback(BayunOperations owner, String text, Handler.Callback successCallback, Handler.Callback errorCallback)
    {
        this.owner = owner;
        this.text = text;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The result is always false because onFileDecrypted returns false on every path.
        return owner.onFileDecrypted(text, successCallback, errorCallback, msg);
    }

    public static Handler.Callback create(BayunOperations owner, String text, Handler.Callback successCallback, Handler.Callback errorCallback)
    {
        return new UnlockFileCallback(owner, text, successCallback, errorCallback);
    }
}
