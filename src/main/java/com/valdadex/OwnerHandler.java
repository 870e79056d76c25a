package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Carries only the AuthManager instance. Every message is handled by
 * AuthManager.onAuthError.
 */
final class OwnerHandler implements Handler.Callback {
  private final AuthManager owner;

  private OwnerHandler(AuthManager owner) {
    this.owner = owner;
  }

  public static Handler.Callback create(AuthManager owner) {
    return new OwnerHandler(owner);
  }

  @Override
  public boolean handleMessage(Message msg) {
    return this.owner.onAuthError(msg);
  }
}
