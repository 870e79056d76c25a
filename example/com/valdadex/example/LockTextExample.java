package com.valdadex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valdadex.BayunCore;
import com.valdadex.EmptyActivity;
import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.stub.KeyServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * How an app uses the library: sign in a new company's first employee, lock a text and unlock it.
 * Robolectric plays the device and the key-server stand-in plays the server.
 * Run: mvn -B -q test -Dtest=LockTextExample -Dtext="Hello, world"
 */
@RunWith(RobolectricTestRunner.class)
public class LockTextExample {
    /**
     * One-slot holder the callback lambdas can write to. A null value means the pending call has
     * not reported yet.
     */
    private final Bundle[] result = new Bundle[1];

    @Test
    public void lockAndUnlock() {
        KeyServerStub server = new KeyServerStub();
        server.addApp("example-app", "example-secret");
        server.start();
        System.setProperty("bayun.endpoint", server.url());

        Application app = RuntimeEnvironment.getApplication();
        // Robolectric reports no secure lock screen by default; this makes KeyguardManager report
        // one.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BayunCore core = new BayunCore(app);

        BasicBayunCredentials credentials = new BasicBayunCredentials("example-app", "Example Company",
                "first.employee", "correct horse battery staple", "example-secret");
        core.authenticateWithCredentials(activity, credentials, null, null, true, done(), failed());
        waitFor(app);

        core.lockText(System.getProperty("text", "Hello, world"), done(), failed());
        String locked = waitFor(app).getString("lockedText");
        // Newlines are removed so the locked text prints on one line.
        System.out.println("Locked:   " + locked.replace("\n", ""));

        core.unlockText(locked, done(), failed());
        System.out.println("Unlocked: " + waitFor(app).getString("unlockedText"));
        server.stop();
    }

    /**
     * Clears the slot before each call starts, so waitFor waits for this call and not the previous
     * result.
     */
    private Handler.Callback done() {
        result[0] = null;
        return message -> {
            // A null message still counts as done: it is stored as an empty Bundle.
            result[0] = message == null ? new Bundle() : message.getData();
            return false;
        };
    }

    private Handler.Callback failed() {
        return message -> {
            // Throwing here fails the test with the library's "BayunError" text.
            throw new IllegalStateException(message.getData().getString("BayunError"));
        };
    }

    /** Plays the user until the call reports: confirms the device credential and the success dialog. */
    private Bundle waitFor(Application app) {
        // Loops until done() fills the slot. Each pass runs the main looper's pending tasks.
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && EmptyActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Builds the started EmptyActivity and answers its own result request with
                // RESULT_OK, as a user confirming the credential would.
                ShadowActivity screen = shadowOf(Robolectric.buildActivity(EmptyActivity.class, started).setup().get());
                screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            }
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                dialog.dismiss();
            }
            // Lets other threads run between passes.
            Thread.yield();
        }
        return result[0];
    }
}
