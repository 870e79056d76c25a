package com.valdadex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service that BayunCore's constructor starts. It is a started service only, so
 * nothing can bind to it.
 */
public class BayunBackgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request.
        return null;
    }
}
