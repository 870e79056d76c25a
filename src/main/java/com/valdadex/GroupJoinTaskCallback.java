package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Forwards each message to AuthManager.startGroupJoinTask together with the params map and both
 * callbacks captured here. The map is held by reference, so later edits by the caller are seen at
 * dispatch time.
 */
final class GroupJoinTaskCallback implements Handler.Callback {
  private final HashMap params;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  /**
   * The map and both callbacks are stored without null checks.
   */
  private GroupJoinTaskCallback(AuthManager owner, HashMap params, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.params = params;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * This factory has the same signature as GroupRemoveTaskCallback.create, so choosing the wrong
   * class sends the message to the other dispatcher.
   */
  public static Handler.Callback create(AuthManager owner, HashMap params, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new GroupJoinTaskCallback(owner, params, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The result is passed straight back to Handler as the consumed flag.
    return this.owner.startGroupJoinTask(this.params, this.callback, this.fallbackCallback, msg);
  }
}
