package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Binds a name string and two callbacks for AuthManager.startGroupDeleteTask. It is structurally
 * identical to GroupLeaveTaskCallback but targets a different dispatch method.
 */
final class GroupDeleteTaskCallback implements Handler.Callback {
  private final String name;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  /**
   * Values are stored as passed, and name is not checked for null or empty.
   */
  private GroupDeleteTaskCallback(AuthManager owner, String name, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.name = name;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * The constructor is private, so every instance is built by this factory.
   */
  public static Handler.Callback create(AuthManager owner, String name, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new GroupDeleteTaskCallback(owner, name, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Returns the dispatcher's consumed flag to Handler.
    return this.owner.startGroupDeleteTask(this.name, this.callback, this.fallbackCallback, msg);
  }
}
