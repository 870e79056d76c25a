/*
 * Lets an authentication prompt run later on a Handler. create captures the owner, an Activity, a
 * title, a message text and two callbacks. Each delivered Message is forwarded with all of them to
 * the owner's handleAuthMessage, and its result is returned as the handled flag.
 */
package com.valdadex;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Captures an Activity, a title, a message text and two callbacks for
 * AuthManager.handleAuthMessage. The Activity reference is held until this handler is
 * released.
 */
final class AuthMessageCallback implements Handler.Callback {
  private final Activity activity;
  private final String title;
  private final String message;
  private final Handler.Callback callback;
  private final Handler.Callback fallbackCallback;
  private final AuthManager owner;

  private AuthMessageCallback(AuthManager owner, Activity activity, String title, String message, Handler.Callback callback, Handler.Callback fallbackCallback) {
    this.owner = owner;
    this.activity = activity;
    this.title = title;
    this.message = message;
    this.callback = callback;
    this.fallbackCallback = fallbackCallback;
  }

  /**
   * The two callbacks are kept in the order given here, so exchanging them at the call site
   * changes which one handleAuthMessage receives first.
   */
  public static Handler.Callback create(AuthManager owner, Activity activity, String title, String message, Handler.Callback callback, Handler.Callback fallbackCallback) {
    return new AuthMessageCallback(owner, activity, title, message, callback, fallbackCallback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The fields are final, so every message delivered to this instance reuses the same captured
    // values.
    return this.owner.handleAuthMessage(this.activity, this.title, this.message, this.callback, this.fallbackCallback, msg);
  }
}
