/*
 * Checks sign-in through authenticateWithCredentials and what it leaves on SERVER. The first
 * employee of a new company becomes Admin with keys and a linked lockbox. A later employee stays
 * Registered until approved. A returning employee gets its keys back, and a known employee on a
 * new app must have that app linked first. The remaining tests map bad input to BayunError
 * strings: blank credentials, an insecure device, a cancelled credential screen, a wrong password
 * or secret, and an unknown employee or company. They also check that nothing was created on the
 * server.
 */
package com.valdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;

import com.valdadex.credentials.BasicBayunCredentials;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Signing in through BayunCore.authenticateWithCredentials, and the errors it reports. */
public class SignInTest extends SessionTestBase {

    @Test
    public void firstEmployeeOfNewCompanyBecomesAdmin() {
        String[] ids = signInNewAdmin();
        // await already clicked the Authentication Successful dialog, so the latest dialog must be
        // closed.
        assertFalse("success dialog still shown", ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(BayunCore.BayunEmployeeStatusAdmin, BayunCore.employeeStatus());
        assertTrue(BayunCore.isEmployeeActive());
        Map<String, Object> employee = SERVER.employee(ids[0], ids[1]);
        assertEquals("Admin", employee.get("employeeStatus"));
        // Keys the library sent when creating the company and the admin, as SERVER stored them.
        for (String key : new String[]{"employeePublicKey", "companyKey", "companyKey_kek", "employeeKey", "employeeKey_kek"}) {
            assertNotNull(key, employee.get(key));
        }
        Map<String, Object> lockBox = SERVER.lockBox(ids[0], ids[1], APP_ID);
        assertEquals("Linked", lockBox.get("employeeAppStatus"));
        for (String key : new String[]{"publicKey", "privateKey", "employeePrivateKey", "employeePrivateKeyInner_kek"}) {
            assertNotNull(key, lockBox.get(key));
        }
        // Not a stored column but a field of the /createFirstEmployeeAndCompany request, which
        // companyInfo passes on.
        assertNotNull(SERVER.companyInfo(ids[0]).get("ghostEmployeeCompanyKey"));
    }

    @Test
    public void secondEmployeeIsRegisteredAndSignsInOnceApproved() {
        String company = signInNewAdmin()[0];
        String employee = unique("employee");
        // With autoCreate, the unknown employee is created through /createEmployee, which SERVER
        // stores as Registered, yet the sign-in reports the employee as inactive.
        assertEquals("BayunErrorUserInActive", signIn(credentials(company, employee, PASSWORD), true).error());
        assertEquals("Registered", SERVER.employee(company, employee).get("employeeStatus"));
        assertEquals("Linked", SERVER.lockBox(company, employee, APP_ID).get("employeeAppStatus"));
        assertEquals(BayunCore.BayunEmployeeStatusRegistered, BayunCore.employeeStatus());
        assertFalse(BayunCore.isEmployeeActive());

        // Null company key and kek: the approval alone is enough for the next sign-in to succeed.
        SERVER.approveEmployee(company, employee, null, null);
        signIn(credentials(company, employee, PASSWORD), false).assertSucceeded();
        assertEquals(BayunCore.BayunEmployeeStatusApproved, BayunCore.employeeStatus());
        assertTrue(BayunCore.isEmployeeActive());
    }

    @Test
    public void returningEmployeeGetsKeysBackFromLockBox() {
        String[] ids = signInNewAdmin();
        // Locked in the first session and unlocked after a new sign-in, so the keys came back from
        // the lockbox.
        String text = lockText("kept across sessions");

        signIn(credentials(ids[0], ids[1], PASSWORD), false).assertSucceeded();
        assertEquals(BayunCore.BayunEmployeeStatusAdmin, BayunCore.employeeStatus());
        assertEquals("kept across sessions", unlockText(text));
    }

    @Test
    public void knownEmployeeOnNewAppMustBeLinkedFirst() {
        SERVER.addApp("app-second", "secret-second");
        String[] ids = signInNewAdmin();
        // app-second is registered on SERVER, but the employee has no lockbox for it yet.
        Outcome outcome = signIn(new BasicBayunCredentials("app-second", ids[0], ids[1], PASSWORD, "secret-second"), false);
        assertEquals("BayunErrorAppNotLinked", outcome.error());
        Map<String, Object> app = SERVER.lockBox(ids[0], ids[1], "app-second");
        assertEquals("Unlinked", app.get("employeeAppStatus"));
        assertNotNull(app.get("publicKey"));
    }

    @Test
    public void emptyCredentialOrInsecureDeviceIsRefused() {
        // Blanks one constructor argument per round, in this order: app id, company, employee,
        // password, app secret.
        for (int field = 0; field < 5; field++) {
            String[] v = {APP_ID, unique("company"), unique("employee"), PASSWORD, APP_SECRET};
            v[field] = "";
            BasicBayunCredentials empty = new BasicBayunCredentials(v[0], v[1], v[2], v[3], v[4]);
            assertEquals("field " + field, "BayunErrorCredentialsCannotBeNull", signIn(empty, true).error());
        }
        // From here on, the keyguard reports a device that is not secure.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        String company = unique("company");
        assertEquals("BayunErrorDevicePasscodeNotSet", signIn(credentials(company, unique("e"), PASSWORD), true).error());
        // An empty map means SERVER holds no created company by that name.
        assertTrue(SERVER.companyInfo(company).isEmpty());
    }

    @Test
    public void cancelledDeviceCredentialStopsSignIn() {
        deviceCredentialResult = Activity.RESULT_CANCELED;
        String company = unique("company");
        assertEquals("BayunErrorDeviceAuthenticationRequired", signIn(credentials(company, unique("e"), PASSWORD), true).error());
        assertTrue(SERVER.companyInfo(company).isEmpty());
    }

    @Test
    public void wrongPasswordOrAppSecretIsRejected() {
        String[] ids = signInNewAdmin();
        // Same employee with a wrong password, so SERVER rejects the password hash.
        assertEquals("BayunErrorInvalidPassword", signIn(credentials(ids[0], ids[1], "Wrong#1"), false).error());
        BasicBayunCredentials badSecret = new BasicBayunCredentials(APP_ID, ids[0], ids[1], PASSWORD, "wrong-secret");
        assertEquals("BayunErrorInvalidAppSecret", signIn(badSecret, false).error());
    }

    @Test
    public void unknownEmployeeOrCompanyWithoutAutoCreate() {
        String company = signInNewAdmin()[0];
        String stranger = unique("stranger");
        // Without autoCreate nothing is added, as the null lookup below confirms.
        assertEquals("BayunErrorEmployeeDoesNotExistsInGivenCompany", signIn(credentials(company, stranger, PASSWORD), false).error());
        assertNull(SERVER.employee(company, stranger));
        String noCompany = unique("nocompany");
        assertEquals("BayunErrorCompanyDoesNotExist", signIn(credentials(noCompany, stranger, PASSWORD), false).error());
        assertTrue(SERVER.companyInfo(noCompany).isEmpty());
    }
}
