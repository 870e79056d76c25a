package com.valdadex;

/**
 * This is a stateless singleton, so one shared instance starts the group sync each time it is
 * posted.
 */
final class FlushStatsRunnable implements Runnable {

    private static final FlushStatsRunnable INSTANCE = new FlushStatsRunnable();

    private FlushStatsRunnable() {
    }

    @Override
    public void run() {
        AuthManager.startGroupSync();
    }

    public static Runnable instance() {
        return INSTANCE;
    }

}
