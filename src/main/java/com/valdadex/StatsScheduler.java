package com.valdadex;

import android.os.Handler;
import android.os.Looper;

import com.valdadex.constants.DisplayConstants;
import com.valdadex.util.SecurityUtil;

/**
 * StatsScheduler is responsible to send the encryption and decryption counts to the server
 * in a definite intervals.
 */
class StatsScheduler {
    /**
     * The handler is static, so it is shared by all schedulers. A non-null value means a sync is
     * already scheduled, which stops duplicate posts.
     */
    private static Handler mainHandler = null;//Handler instance
    private Handler delayedHandler = null;//delay handler instance

    /**
     * This method will increment the encryption count in the local datastore
     * along with the updated time and schedule a job to save the same to server.
     */
    void recordEncryption() {
        // The count starts at 0 when nothing is stored. Each call adds one and saves the count
        // with the current time in milliseconds.
        int encryptionCount = SecurityUtil.store.getInt("EncryptionCount", 0);
        encryptionCount++;
        String operationTime = String.valueOf(System.currentTimeMillis());

        SecurityUtil.store.putInt("EncryptionCount", encryptionCount);
        SecurityUtil.store.putString("StatisticsOperationTime", operationTime);

        // Scheduling does nothing if a sync is already pending.
        scheduleSync();
    }

    /**
     * This method will increment the decryption count in the local datastore
     * along with the updated time and schedule a job to save the same to server.
     */
    void recordDecryption() {
        int operationCount = SecurityUtil.store.getInt("DecryptionCount", 0);
        String operationTime = String.valueOf(System.currentTimeMillis());

        // The new count and time are stored before the sync is scheduled, so a sync that runs
        // right away sees them.
        operationCount++;
        SecurityUtil.store.putString("StatisticsOperationTime", operationTime);
        SecurityUtil.store.putInt("DecryptionCount", operationCount);

        scheduleSync();
    }

    /**
     * Synchronisation interval scheduling for the encryption and decryption counts.
     * Sync will be done based on the updated interval.
     * */
    void scheduleSync() {
        // Both stored values are doubles truncated to long. The last sync time is in milliseconds,
        // and synctime is in minutes.
        long lastSyncTime = (long) SecurityUtil.store.getDouble("last_stats_sync_time", DisplayConstants.zeroValue);
        long timeIntervalToSync = (long) SecurityUtil.store.getDouble("synctime", DisplayConstants.zeroValue);
        long actualTime, timeRemaining;

        // A last sync time of zero means no sync has happened yet, so stats are sent immediately.
        if (lastSyncTime != 0) {
            // The elapsed time is in whole minutes. For example, 150000 ms since the last sync
            // gives 2.
            actualTime = (System.currentTimeMillis() - lastSyncTime) / 60000;

            // With a zero interval, any elapsed time qualifies, so the sync is posted at once.
            if (actualTime >= timeIntervalToSync) {
                if (null == mainHandler) {
                    mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(syncRunnable);
                }
            } else {
                if (null == mainHandler) {
                    timeRemaining = timeIntervalToSync - actualTime;

                    // A one-off send is scheduled for the rest of the current interval. It is
                    // skipped when none of the interval has passed yet. For example, with an
                    // interval of 10 and 3 minutes elapsed, it runs after 7 minutes.
                    if (timeRemaining > 0 && timeRemaining != timeIntervalToSync) {
                        delayedHandler = new Handler(Looper.getMainLooper());
                        delayedHandler.postDelayed(remainderRunnable, 60000 * timeRemaining);
                    }
                    mainHandler = new Handler(Looper.getMainLooper());
                    // The repeating sync starts a full interval from now, on top of the one-off
                    // send above.
                    mainHandler.postDelayed(syncRunnable, 60000 * timeIntervalToSync);
                }
            }
        } else {
            if (null == mainHandler) {
                mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(syncRunnable);
            }
        }
    }

    /**
     * Runnable(syncRunnable) to send the encryption and decryption counts to the server
     * in definite intervals.
     *
     */
    private Runnable syncRunnable = new Runnable() {

        @Override
        public void run() {
            // After each send, the job posts itself again while synctime is non-zero. A zero
            // interval ends the repetition and clears the handler, so the next operation
            // schedules a sync again.
            BayunCore.auth.syncStats("");
            long timeIntervalToSync = (long) SecurityUtil.store.getDouble("synctime", DisplayConstants.zeroValue);

            if (timeIntervalToSync != 0)
                mainHandler.postDelayed(syncRunnable, 60000 * timeIntervalToSync);
            else
                mainHandler = null;
        }
    };

    /**
     * One-off runnable that sends the counts once the remaining interval has passed.
     */
    private Runnable remainderRunnable = new Runnable() {

        @Override
        public void run() {
            BayunCore.auth.syncStats("");
            // The runnable removes any copies of itself that are still pending, so it sends only
            // once.
            delayedHandler.removeCallbacks(remainderRunnable);
        }
    };

    /**
     * Remove sync job from the statistics schedular.
     *
     */
    void cancelSync() {
        if (syncRunnable != null) {
            if (mainHandler != null) {
                // Clearing mainHandler lets the next scheduleSync call schedule a new job.
                mainHandler.removeCallbacks(syncRunnable);
                mainHandler = null;
            }
        }
        if (remainderRunnable != null) {
            if (delayedHandler != null) {
                delayedHandler.removeCallbacks(remainderRunnable);
                delayedHandler = null;
            }
        }
    }
}
