/*
 * Defers a key pair request until a Handler delivers a message. create stores the owner, two keys
 * and one callback. handleMessage then passes them, along with the Message, to the owner's
 * requestAppKeyPair, and that call's boolean becomes the handled flag.
 */
package com.valdadex;

import android.os.Handler;
import android.os.Message;

/**
 * Like GroupDetailsTaskCallback but with a single callback and no fallback. It routes through
 * AuthManager.requestAppKeyPair.
 */
final class AppKeyPairCallback implements Handler.Callback {
  private final String firstKey;
  private final String secondKey;
  private final Handler.Callback callback;
  private final AuthManager owner;

  private AppKeyPairCallback(AuthManager owner, String firstKey, String secondKey, Handler.Callback callback) {
    this.owner = owner;
    this.firstKey = firstKey;
    this.secondKey = secondKey;
    this.callback = callback;
  }

  /**
   * Each call builds a new instance typed only as the interface, so two calls with equal arguments
   * give distinct callbacks.
   */
  public static Handler.Callback create(AuthManager owner, String firstKey, String secondKey, Handler.Callback callback) {
    return new AppKeyPairCallback(owner, firstKey, secondKey, callback);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The keys go out in the same order create received them.
    return this.owner.requestAppKeyPair(this.firstKey, this.secondKey, this.callback, msg);
  }
}
