package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Binds one String key and two callbacks so a later Handler message can be routed through
 * AuthManager.startGroupLeaveTask without the caller keeping that state.
 */
final class GroupLeaveTaskCallback implements Handler.Callback {
  private final String key;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  /**
   * Values are stored unchanged, and every field is final, so none can be reassigned.
   */
  private GroupLeaveTaskCallback(AuthManager owner, String key, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.key = key;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * This factory exists because the constructor is private.
   */
  public static Handler.Callback create(AuthManager owner, String key, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new GroupLeaveTaskCallback(owner, key, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The key is passed exactly as stored, and any null handling is left to the dispatcher.
    return this.owner.startGroupLeaveTask(this.key, this.callback, this.fallbackCallback, msg);
  }
}
