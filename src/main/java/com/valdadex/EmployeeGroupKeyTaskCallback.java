/*
 * Wraps a group key request as a Handler.Callback. The factory stores the owner, one key string
 * and two callbacks, and every message the Handler delivers is forwarded with them to the owner's
 * startEmployeeGroupKeyTask.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Binds a key and two callbacks to AuthManager.startEmployeeGroupKeyTask. It differs from
 * GroupLeaveTaskCallback only in which dispatcher it calls.
 */
final class EmployeeGroupKeyTaskCallback implements Handler.Callback {
  private final String key;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  private EmployeeGroupKeyTaskCallback(AuthManager owner, String key, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.key = key;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * The constructor is private, so instances come only from here, each one new.
   */
  public static Handler.Callback create(AuthManager owner, String key, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new EmployeeGroupKeyTaskCallback(owner, key, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Whatever startEmployeeGroupKeyTask returns tells the Handler whether the message was
    // consumed.
    return this.owner.startEmployeeGroupKeyTask(this.key, this.callback, this.fallbackCallback, msg);
  }
}
