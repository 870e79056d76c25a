package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Carries the caller's map of company name, employee id and group id through authentication. It
 * then starts shareGroupKeyWithMember.
 */
final class AddGroupMemberCallback implements Handler.Callback {

    private final GroupOperations groupOps;
    /**
     * The map is a raw type; it is cast to a string map inside shareGroupKeyWithMember.
     */
    private final HashMap companyInfo;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    /**
     * The parameter named factory is the GroupOperations that does the work. Build through create;
     * this constructor is private.
     */
    private AddGroupMemberCallback(GroupOperations factory, HashMap companyInfo, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupOps = factory;
        this.companyInfo = companyInfo;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The Message from authentication is passed last, and shareGroupKeyWithMember's result
        // becomes this handler's handled flag.
        return groupOps.shareGroupKeyWithMember(companyInfo, callback, errorCallback,msg);
    }

    public static Handler.Callback create(GroupOperations factory, HashMap companyInfo, Handler.Callback callback, Handler.Callback errorCallback) {
        return new AddGroupMemberCallback(factory, companyInfo, callback, errorCallback);
    }

}
