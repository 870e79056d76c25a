/*
 * Turns a later Handler message into a call on the owner. The name and both callbacks are fixed at
 * creation, and each delivered Message is passed with them to startPublicGroupKeyTask.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Binds a name and two callbacks to AuthManager.startPublicGroupKeyTask. It differs from
 * GroupDeleteTaskCallback only in its dispatch target.
 */
final class PublicGroupKeyTaskCallback implements Handler.Callback {
  private final String name;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  private PublicGroupKeyTaskCallback(AuthManager owner, String name, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.name = name;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * Returns a fresh instance per call, exposed only through the Handler.Callback interface.
   */
  public static Handler.Callback create(AuthManager owner, String name, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new PublicGroupKeyTaskCallback(owner, name, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The Message is handed on as received, and the owner's boolean result is returned unchanged
    // as the handled flag.
    return this.owner.startPublicGroupKeyTask(this.name, this.callback, this.fallbackCallback, msg);
  }
}
