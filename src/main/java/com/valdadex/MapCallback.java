package com.valdadex;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * 把消息委托给静态方法 {@link DialogControllerStepE#saveTokenAndNotify}。
 */
final class MapCallback implements Handler.Callback {

    /**
     * No host instance is kept, because the target method is static.
     */
    private final HashMap map;
    private final Handler.Callback callback;

    private MapCallback(HashMap map, Handler.Callback callback) {
        this.map = map;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The map is held by reference and passed through as is, together with the message.
        return DialogControllerStepE.saveTokenAndNotify(map, callback, message);
    }

    public static Handler.Callback create(HashMap map, Handler.Callback callback) {
        return new MapCallback(map, callback);
    }
}
