/*
 * Base for the Robolectric tests that drive BayunCore over HTTP. One KeyServerStub is started when
 * the class loads, with APP_ID registered and its URL published as the bayun.endpoint system
 * property. Every test shares that server, so tests keep apart through unique names. Before each
 * test, setUpDevice marks the device secure, resets SecurityUtil's state and makes a new Activity
 * and BayunCore. A test passes an Outcome's two callbacks into a BayunCore call and then calls
 * await. await pumps the main looper, answers the device credential screen and confirms the
 * success dialog until a callback fires.
 */
package com.valdadex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.stub.KeyServerStub;
import com.valdadex.util.SecurityUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Drives BayunCore against the key-server stand-in, playing the device: it answers the device
 * credential screen and confirms the "Authentication Successful" dialog as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTestBase {
    protected static final String APP_ID = "app-main";
    protected static final String APP_SECRET = "secret-main";
    protected static final String PASSWORD = "Password#1";
    /**
     * Created once when the class loads, so every test in the run talks to the same server and
     * sees the same data.
     */
    protected static final KeyServerStub SERVER = startServer();
    /**
     * Counter behind unique.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    protected Application app;
    protected Activity activity;
    protected BayunCore core;
    /** The answer the "user" gives on the device credential screen. */
    protected int deviceCredentialResult = Activity.RESULT_OK;
    /** Whether the "user" confirms the "Authentication Successful" dialog. */
    protected boolean confirmSuccessDialog = true;
    /**
     * Identity-based, so each dialog object is clicked at most once even while it stays the latest
     * showing dialog.
     */
    private final Set<AlertDialog> confirmed = Collections.newSetFromMap(new IdentityHashMap<>());

    private static KeyServerStub startServer() {
        KeyServerStub server = new KeyServerStub();
        server.addApp(APP_ID, APP_SECRET);
        // The server binds port 0, so the real port is chosen at start and is known only through
        // url().
        server.start();
        System.setProperty("bayun.endpoint", server.url());
        return server;
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's keyguard reports a secure device; SignInTest turns this off to check the
        // refusal.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // These are static setters, so the state they reset would otherwise carry over from the
        // previous test.
        SecurityUtil.setDeviceCredentialPending(true);
        SecurityUtil.clearCallbacks();
        SecurityUtil.setAuthInProgress(false);
        // A created, started and resumed Activity for the calls that take one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new BayunCore per test; static members such as employeeStatus and statsScheduler are
        // not renewed by this.
        core = new BayunCore(app);
    }

    /** A company or employee name no other test uses. */
    protected static String unique(String prefix) {
        // For example, unique("company") gives company-N-T, where N is the next counter value and
        // T the current nanoTime.
        return prefix + "-" + NAMES.incrementAndGet() + "-" + System.nanoTime();
    }

    protected static BasicBayunCredentials credentials(String company, String employee, String password) {
        return new BasicBayunCredentials(APP_ID, company, employee, password, APP_SECRET);
    }

    /** Signs in and waits for the outcome. */
    protected Outcome signIn(BasicBayunCredentials credentials, boolean autoCreateEmployee) {
        Outcome outcome = new Outcome();
        // Null questions and passphrase callbacks, so a second-factor prompt shows as a dialog, as
        // SecondFactorTest relies on.
        core.authenticateWithCredentials(activity, credentials, null, null, autoCreateEmployee, outcome.success, outcome.failure);
        return await(outcome);
    }

    /** Signs in a new company's first employee, and asserts that it worked. */
    protected String[] signInNewAdmin() {
        String company = unique("company");
        String employee = unique("admin");
        signIn(credentials(company, employee, PASSWORD), true).assertSucceeded();
        // {company, employee}, the order the subclasses read with [0] and [1].
        return new String[]{company, employee};
    }

    /** Makes the call with a fresh outcome and waits for it. */
    protected Outcome run(Consumer<Outcome> call) {
        Outcome o = new Outcome();
        // The call must pass o.success and o.failure to the library; await then waits for either
        // one.
        call.accept(o);
        return await(o);
    }

    protected String lockText(String text) {
        Outcome o = new Outcome();
        core.lockText(text, o.success, o.failure);
        // Fails the test on an error callback; otherwise returns the text stored under lockedText.
        return await(o).assertSucceeded().getString("lockedText");
    }

    protected String lockText(String text, int policy, int keyGeneration, String groupId) {
        Outcome o = new Outcome();
        core.lockText(text, policy, keyGeneration, groupId, o.success, o.failure);
        return await(o).assertSucceeded().getString("lockedText");
    }

    protected String unlockText(String locked) {
        Outcome o = new Outcome();
        core.unlockText(locked, o.success, o.failure);
        return await(o).assertSucceeded().getString("unlockedText");
    }

    /**
     * Runs the main looper until the outcome arrives, answering the device credential screen and
     * the success dialog on the way.
     */
    protected Outcome await(Outcome outcome) {
        // A wall-clock deadline of 60 s for the whole wait.
        long deadline = System.currentTimeMillis() + 60000;
        while (!outcome.done()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no callback within 60 s");
            }
            // Runs the tasks queued on the main looper, then answers any credential screen and
            // success dialog they opened.
            shadowOf(Looper.getMainLooper()).idle();
            answerDeviceCredential();
            confirmSuccessDialog();
            // Sleeps 5 ms so work on other threads can progress between rounds.
            sleep();
        }
        // One more idle runs tasks posted after the callback.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    /** Runs the main looper for a while, for work that reports to no callback. */
    protected void settle(long millis) {
        // Unlike await, it stops on time rather than on a callback and leaves the success dialog
        // alone.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            answerDeviceCredential();
            sleep();
        }
    }

    private void answerDeviceCredential() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so an intent that is
        // not for EmptyActivity is dropped here.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || started.getComponent() == null
                || !EmptyActivity.class.getName().equals(started.getComponent().getClassName())) {
            return;
        }
        // Setting up EmptyActivity with the started intent is expected to start the credential
        // request for result; that request is answered with deviceCredentialResult and no data.
        EmptyActivity screen = Robolectric.buildActivity(EmptyActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, deviceCredentialResult, null);
    }

    private void confirmSuccessDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (confirmSuccessDialog && dialog != null && dialog.isShowing()
                && "Authentication Successful".contentEquals(shadowOf(dialog).getTitle()) && confirmed.add(dialog)) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The success and failure callbacks of one call, and what reached them. */
    protected static final class Outcome {
        /**
         * volatile, with calls atomic, so values written by the thread that runs a callback are
         * seen by the waiting test thread.
         */
        private volatile Bundle data;
        private volatile String error;
        private volatile boolean succeeded;
        private final AtomicInteger calls = new AtomicInteger();

        /**
         * Pass these two to a BayunCore call; each records what reached it.
         */
        public final Handler.Callback success = this::onSuccess;
        public final Handler.Callback failure = this::onFailure;

        private boolean onSuccess(Message message) {
            // A null message still counts as success, with an empty bundle; otherwise the message
            // data is copied.
            data = message == null ? new Bundle() : new Bundle(message.getData());
            succeeded = true;
            calls.incrementAndGet();
            // Returning false lets the Handler go on to handle the message as usual.
            return false;
        }

        private boolean onFailure(Message message) {
            // The error code is read from the BayunError key of the message data.
            error = message.getData().getString("BayunError");
            calls.incrementAndGet();
            return false;
        }

        boolean done() {
            // True after either callback; calls() tells how many arrived in all.
            return calls.get() > 0;
        }

        public Bundle assertSucceeded() {
            // The assertion message names the error when a success was expected.
            assertNull("failed with " + error, error);
            assertNotNull(data);
            return data;
        }

        public String error() {
            assertNull("succeeded instead of failing", data);
            return error;
        }

        public int calls() {
            return calls.get();
        }
    }
}
