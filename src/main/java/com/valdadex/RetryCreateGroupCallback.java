/*
 * Built by createGroupRequest when a public group is requested but no company key is loaded.
 * Authentication calls it, and retryCreateGroup restarts createGroup from the top, checking the
 * type again and authenticating again before the keys are rebuilt.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

final class RetryCreateGroupCallback implements Handler.Callback {

    private final GroupOperations groupOps;
    private final String groupName;
    private final BayunCore.GroupType groupType;
    private final Handler.Callback callback;
    private final Handler.Callback errorCallback;

    /**
     * Takes the name before the type, the reverse of CreateGroupCallback's constructor, to match
     * the parameter order of retryCreateGroup.
     */
    private RetryCreateGroupCallback(GroupOperations factory, String name, BayunCore.GroupType type, Handler.Callback callback, Handler.Callback errorCallback) {
        this.groupOps = factory;
        this.groupName = name;
        this.groupType = type;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return groupOps.retryCreateGroup(groupName, groupType, callback, errorCallback, msg);
    }

    public static Handler.Callback create(GroupOperations factory, String name, BayunCore.GroupType type, Handler.Callback callback, Handler.Callback errorCallback) {
        return new RetryCreateGroupCallback(factory, name, type, callback, errorCallback);
    }
}
