/*
 * Changes the password of a freshly signed-in admin (admin holds {company, employee}), then checks
 * that signing in again succeeds with the new password and that the old one now gets
 * ERROR_INVALID_PASSWORD.
 */
package com.valdadex;

import static org.junit.Assert.assertEquals;

import com.valdadex.constants.BayunError;

import org.junit.Test;

/** changePassword, through BayunCore against the stand-in. */
public class PasswordChangeTest extends SessionTestBase {

    @Test
    public void newPasswordSignsInAndOldOneIsRefused() {
        String[] admin = signInNewAdmin();
        String newPassword = "New" + PASSWORD;
        Outcome changed = new Outcome();
        core.changePassword(PASSWORD, newPassword, changed.success, changed.failure);
        await(changed).assertSucceeded();

        signIn(credentials(admin[0], admin[1], newPassword), false).assertSucceeded();
        assertEquals(BayunError.ERROR_INVALID_PASSWORD, signIn(credentials(admin[0], admin[1], PASSWORD), false).error());
    }
}
