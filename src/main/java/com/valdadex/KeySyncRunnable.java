/*
 * One shared Runnable whose run delegates to AuthManager.startKeySync, so all callers of instance
 * get the same object.
 */
package com.valdadex;

final class KeySyncRunnable implements Runnable {

    private static final KeySyncRunnable INSTANCE = new KeySyncRunnable();

    private KeySyncRunnable() {
    }

    @Override
    public void run() {
        AuthManager.startKeySync();
    }

    public static Runnable instance() {
        return INSTANCE;
    }

}
