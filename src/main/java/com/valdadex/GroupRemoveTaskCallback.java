package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Same shape as GroupJoinTaskCallback, but routes to startGroupRemoveTask instead. Keep the two
 * distinct, because swapping them changes which dispatch path the message takes.
 */
final class GroupRemoveTaskCallback implements Handler.Callback {
  private final HashMap params;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  /**
   * The params map is held by reference, so changes made before dispatch are seen by
   * startGroupRemoveTask.
   */
  private GroupRemoveTaskCallback(AuthManager owner, HashMap params, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.params = params;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * This factory exists because the constructor is private.
   */
  public static Handler.Callback create(AuthManager owner, HashMap params, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new GroupRemoveTaskCallback(owner, params, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Returns the dispatcher's consumed flag unchanged.
    return this.owner.startGroupRemoveTask(this.params, this.callback, this.fallbackCallback, msg);
  }
}
