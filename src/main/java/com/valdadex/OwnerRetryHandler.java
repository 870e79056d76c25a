package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Carries only the AuthManager instance and routes to onAuthSuccess rather than
 * onAuthError.
 */
final class OwnerRetryHandler implements Handler.Callback {
  private final AuthManager owner;

  private OwnerRetryHandler(AuthManager owner) {
    this.owner = owner;
  }

  public static Handler.Callback create(AuthManager owner) {
    return new OwnerRetryHandler(owner);
  }

  @Override
  public boolean handleMessage(Message msg) {
    return this.owner.onAuthSuccess(msg);
  }
}
