package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Captures a params map and two callbacks for AuthManager.startGroupAddMemberTask. The map is
 * shared by reference rather than copied, so mutations after create are visible when the message
 * arrives.
 */
final class GroupAddMemberTaskCallback implements Handler.Callback {
  private final HashMap params;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  /**
   * Nothing is copied or validated, so a null params map reaches startGroupAddMemberTask as null.
   */
  private GroupAddMemberTaskCallback(AuthManager owner, HashMap params, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.params = params;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * The constructor is private. Arguments keep the order owner, params, callback,
   * fallbackCallback.
   */
  public static Handler.Callback create(AuthManager owner, HashMap params, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new GroupAddMemberTaskCallback(owner, params, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Returns the dispatcher's result as Handler's consumed flag.
    return this.owner.startGroupAddMemberTask(this.params, this.callback, this.fallbackCallback, msg);
  }
}
