/*
 * Runs key derivation and then AuthManager.authenticate with two null arguments on a background
 * thread, using fresh AuthManager and KeyDeriver instances on each run; the string parameters are
 * not read.
 */
package com.valdadex;

import android.os.AsyncTask;

import com.valdadex.util.KeyDeriver;

/**
 * Handles asynchronous key loading/derivation.
 */
class KeyTaskLoader extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground( String... params ) {
        AuthManager manager = new AuthManager();
        KeyDeriver kd = new KeyDeriver();
        kd.deriveKeys();
        manager.authenticate(null,null);
        return null;
    }
}
