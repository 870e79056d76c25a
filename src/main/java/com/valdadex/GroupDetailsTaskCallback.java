package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Captures two string keys plus primary and fallback callbacks for
 * AuthManager.startGroupDetailsTask. Argument order matters: firstKey and secondKey must not be
 * swapped at create or dispatch.
 */
final class GroupDetailsTaskCallback implements Handler.Callback {
  private final String firstKey;
  private final String secondKey;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  /**
   * Both keys are Strings, so a swapped pair compiles. The constructor keeps the same order as
   * create.
   */
  private GroupDetailsTaskCallback(AuthManager owner, String firstKey, String secondKey, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.firstKey = firstKey;
    this.secondKey = secondKey;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * This factory exists because the constructor is private, and it passes the keys through in the
   * same order.
   */
  public static Handler.Callback create(AuthManager owner, String firstKey, String secondKey, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new GroupDetailsTaskCallback(owner, firstKey, secondKey, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The keys are forwarded in declaration order, first then second.
    return this.owner.startGroupDetailsTask(this.firstKey, this.secondKey, this.callback, this.fallbackCallback, msg);
  }
}
