/*
 * Checks the statistics posts the library sends to SERVER. One post arrives after sign-in. With
 * statsSyncTime 1, the counts go out when the main looper's clock moves a minute; with the default
 * 0, they go out after each lock. deauthenticate sends what is left and ends the session. Counts
 * are {encryptions, decryptions}, summed by SERVER over all posts.
 */
package com.valdadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

/** Lock and unlock statistics: counted per operation, sent by StatsScheduler and by deauthenticate. */
public class SessionStatisticsTest extends SessionTestBase {

    @Before
    public void noSyncPending() {
        // statsScheduler is static, so a sync left scheduled by an earlier test is cancelled
        // first.
        BayunCore.statsScheduler.cancelSync();
    }

    @Test
    public void countsAreSentEveryInterval() {
        String company = unique("company");
        String employee = unique("admin");
        // Set before sign-in because SERVER hands statsSyncTime to the library in
        // /employeeClientData.
        SERVER.setStatsSyncTime(company, 1);
        signIn(credentials(company, employee, PASSWORD), true).assertSucceeded();
        awaitPosts(company, employee, 1);
        unlockText(lockText("one"));
        lockText("two");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitPosts(company, employee, 2);
        // Two locks (one, two) and one unlock since the post after sign-in.
        assertArrayEquals(new int[]{2, 1}, SERVER.statistics(company, employee));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        awaitPosts(company, employee, 3);
        // Nothing happened in the second minute, so the third post adds zero to SERVER's sums.
        assertArrayEquals(new int[]{2, 1}, SERVER.statistics(company, employee));
    }

    @Test
    public void zeroIntervalSendsAfterEachOperation() {
        String[] ids = signInNewAdmin();
        awaitPosts(ids[0], ids[1], 1);
        lockText("one");
        // With statsSyncTime 0, the single lock is posted right away.
        awaitPosts(ids[0], ids[1], 2);
        assertArrayEquals(new int[]{1, 0}, SERVER.statistics(ids[0], ids[1]));
    }

    @Test
    public void deauthenticateSendsCountsAndEndsSession() {
        String[] ids = {unique("company"), unique("admin")};
        SERVER.setStatsSyncTime(ids[0], 1);
        signIn(credentials(ids[0], ids[1], PASSWORD), true).assertSucceeded();
        awaitPosts(ids[0], ids[1], 1);
        unlockText(lockText("one"));
        lockText("two");

        core.deauthenticate();
        long deadline = System.currentTimeMillis() + 10000;
        while (BayunCore.employeeStatus() != BayunCore.BayunEmployeeStatusUnknown && System.currentTimeMillis() < deadline) {
            settle(20);
        }
        assertEquals(BayunCore.BayunEmployeeStatusUnknown, BayunCore.employeeStatus());
        // The post after sign-in, plus the one deauthenticate sent carrying {2, 1}.
        assertEquals(2, SERVER.statisticsPosts(ids[0], ids[1]));
        assertArrayEquals(new int[]{2, 1}, SERVER.statistics(ids[0], ids[1]));
        Outcome after = new Outcome();
        core.lockText("after", after.success, after.failure);
        assertEquals("BayunErrorReauthenticationNeeded", await(after).error());
    }

    /** Waits until the server has the posts and the library has taken the answer to the last. */
    private void awaitPosts(String company, String employee, int posts) {
        long deadline = System.currentTimeMillis() + 10000;
        while (SERVER.statisticsPosts(company, employee) < posts) {
            if (System.currentTimeMillis() > deadline) {
                fail("statistics post " + posts + " did not arrive");
            }
            settle(20);
        }
        // Equality also fails the test when more posts arrived than expected.
        assertEquals(posts, SERVER.statisticsPosts(company, employee));
        settle(300);
    }
}
