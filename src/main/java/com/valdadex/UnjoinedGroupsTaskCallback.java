package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Handler.Callback that forwards every message to AuthManager.startUnjoinedGroupsTask with the two
 * callbacks captured at creation. It holds no logic of its own, so all routing changes belong in
 * AuthManager.
 */
final class UnjoinedGroupsTaskCallback implements Handler.Callback {
  private final Handler.Callback primaryCallback;
  private final Handler.Callback secondaryCallback;
  private final AuthManager owner;

  /**
   * The two callbacks share a type, so swapping them at create compiles and reverses their roles
   * in startUnjoinedGroupsTask.
   */
  private UnjoinedGroupsTaskCallback(AuthManager owner, Handler.Callback primaryCallback, Handler.Callback secondaryCallback) {
    this.owner = owner;
    this.primaryCallback = primaryCallback;
    this.secondaryCallback = secondaryCallback;
  }

  /**
   * This is the only factory, since the constructor is private. No argument is checked.
   */
  public static Handler.Callback create(AuthManager owner, Handler.Callback primaryCallback, Handler.Callback secondaryCallback) {
    return new UnjoinedGroupsTaskCallback(owner, primaryCallback, secondaryCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The return value is whatever the dispatcher returns, which tells Handler whether the message
    // was consumed.
    return this.owner.startUnjoinedGroupsTask(this.primaryCallback, this.secondaryCallback, msg);
  }
}
