/*
 * Defers group creation until authentication finishes. createGroup hands this callback to
 * SecurityUtil.authenticate, and when it fires, the stored type, name and callbacks go to
 * createGroupRequest, which builds and submits the group keys.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class CreateGroupCallback implements Handler.Callback {

    private final GroupOperations groupOps;
    private final BayunCore.GroupType groupType;
    private final String groupName;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    private CreateGroupCallback(GroupOperations factory, BayunCore.GroupType type, String name, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupOps = factory;
        this.groupType = type;
        this.groupName = name;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns whatever createGroupRequest returns, which is false on every path, and passes
        // the authentication message on unchanged.
        return groupOps.createGroupRequest(groupType, groupName, callback, errorCallback,msg);
    }

    public static Handler.Callback create(GroupOperations factory, BayunCore.GroupType type, String name, Handler.Callback callback, Handler.Callback errorCallback) {
        return new CreateGroupCallback(factory, type, name, callback, errorCallback);
    }
}
