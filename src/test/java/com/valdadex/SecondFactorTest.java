/*
 * Covers the second factor of a sign-in. setUpSecondFactor creates an admin and gives it, on
 * SERVER, a passphrase, five questions and a user key pair that the test computes itself;
 * startSignIn then begins authenticateWithCredentials. When a questions or passphrase callback is
 * given, the test waits for it and answers through validatePassphrase or
 * validateSecurityQuestions. With null callbacks it waits for the dialog with the matching title
 * and types into it instead. Success shows as the user private key in KeyVault plus a working lock
 * and unlock; failure shows as a BayunError code.
 */
package com.valdadex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.codahale.shamir.Scheme;
import com.valdadex.constants.BayunError;
import com.valdadex.stub.KeyServerStub;
import com.valdadex.util.EncryptionDispatcher;
import com.valdadex.util.JnCryptorUtil;
import com.valdadex.util.KeyVault;
import com.valdadex.util.SecurityUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The second factor (passphrase, security questions) of a sign-in, set up on the stand-in. */
public class SecondFactorTest extends SessionTestBase {
    /**
     * Used twice: hashed with userAuthSalt as the passphrase check, and as the credential that
     * encrypts the user private key in setUpSecondFactor.
     */
    private static final String PASSPHRASE = "blue harbour";
    /**
     * Slot 0 is null so that ANSWERS[i] is the answer to question id i for ids 1 to 5.
     */
    private static final String[] ANSWERS = {null, "red", "paris", "rex", "oak", "1990"};

    /**
     * Set by setUpSecondFactor and read by startSignIn and the key assertions, so each test calls
     * it first.
     */
    private String company;
    private String employee;
    private String userPrivateKey;

    @Test
    public void validatePassphraseUnwrapsUserKey() {
        setUpSecondFactor(true);
        Outcome asked = new Outcome();
        // Only the passphrase callback is given; await(asked) returns once it fires, and the
        // sign-in outcome is awaited only after validatePassphrase.
        Outcome signIn = startSignIn(null, asked.success);
        await(asked);
        Outcome validated = new Outcome();
        core.validatePassphrase(PASSPHRASE, validated.success, validated.failure);
        await(validated).assertSucceeded();
        // The key the library recovered must equal the one generated in setUpSecondFactor.
        assertEquals(userPrivateKey, KeyVault.getInstance().get("userPlainPrivateKey"));
        await(signIn).assertSucceeded();
        assertEquals("after passphrase", unlockText(lockText("after passphrase")));
    }

    @Test
    public void passphraseDialogCompletesSignIn() {
        setUpSecondFactor(true);
        Outcome signIn = startSignIn(null, null);
        // No callbacks, so the passphrase is typed into the dialog titled Enter Your Passphrase
        // and its positive button is clicked.
        answer(awaitDialog("Enter Your Passphrase"), PASSPHRASE);
        await(signIn).assertSucceeded();
        assertEquals(BayunCore.BayunEmployeeStatusAdmin, BayunCore.employeeStatus());
    }

    @Test
    public void validateSecurityQuestionsCombinesKeyParts() {
        setUpSecondFactor(false);
        Outcome asked = new Outcome();
        Outcome signIn = startSignIn(asked.success, null);
        await(asked);
        Outcome validated = new Outcome();
        // Questions 2, 3 and 5 give three of the five shares, the threshold passed to Scheme in
        // setUpSecondFactor, so their parts are enough to rebuild the user private key.
        core.validateSecurityQuestions(answers(2, 3, 5), validated.success, validated.failure);
        await(validated).assertSucceeded();
        assertEquals(userPrivateKey, KeyVault.getInstance().get("userPlainPrivateKey"));
        await(signIn).assertSucceeded();
        assertEquals("after answers", unlockText(lockText("after answers")));
    }

    @Test
    public void wrongOrTooFewAnswersAreRefused() {
        setUpSecondFactor(false);
        Outcome signIn = startSignIn(null, null);
        // Only the first two fields of the dialog are filled, one answer short of three.
        answer(awaitDialog("Verify Security Questions"), ANSWERS[1], ANSWERS[2]);
        assertEquals(BayunError.ERROR_AT_LEAST_THREE_ANSWERS_REQUIRED, await(signIn).error());

        Outcome asked = new Outcome();
        startSignIn(asked.success, null);
        await(asked);
        // Two answers through the API give the same error; SERVER's
        // /twofa/validateSecurityQuestions also refuses fewer than three answer hashes.
        assertEquals(BayunError.ERROR_AT_LEAST_THREE_ANSWERS_REQUIRED, validateAnswers(answers(1, 4)).error());
        ArrayList<HashMap<String, String>> wrong = answers(1, 2, 3);
        // wrong holds the maps for ids 1, 2 and 3, so index 1 is question 2; its answer becomes
        // london, whose hash cannot match the hash stored for question 2.
        wrong.get(1).put("answer", "london");
        assertEquals(BayunError.ERROR_INCORRECT_ANSWERS, validateAnswers(wrong).error());
    }

    @Test
    public void wrongOrEmptyPassphraseIsRefused() {
        setUpSecondFactor(true);
        Outcome asked = new Outcome();
        startSignIn(null, asked.success);
        await(asked);
        Outcome validated = new Outcome();
        // A changed passphrase hashes to something other than sf.passphraseHash.
        core.validatePassphrase("wrong " + PASSPHRASE, validated.success, validated.failure);
        assertEquals(BayunError.ERROR_INVALID_PASSPHRASE, await(validated).error());

        // A second sign-in with no callbacks, to reach the passphrase dialog.
        Outcome signIn = startSignIn(null, null);
        answer(awaitDialog("Enter Your Passphrase"), "");
        assertEquals(BayunError.ERROR_PASSPHRASE_CANNOT_BE_NULL, await(signIn).error());
    }

    /** A new company whose admin gets a second factor: passphrase (if asked), five questions, a user key pair. */
    private void setUpSecondFactor(boolean withPassphrase) {
        // signInNewAdmin leaves a company, an admin and its lockbox on SERVER; the outer wrapping
        // below reads that lockbox.
        String[] admin = signInNewAdmin();
        company = admin[0];
        employee = admin[1];
        // Its private key is what both second-factor paths must hand back, and its public key
        // receives the outer wrapping.
        HashMap<String, String> userKeys = SecurityUtil.generateKeyPairs();
        userPrivateKey = userKeys.get("privateKey");
        KeyServerStub.SecondFactor sf = new KeyServerStub.SecondFactor();
        sf.userId = unique("user");
        sf.userAuthSalt = "user-auth-salt";
        sf.userKeySalt = "user-key-salt";
        // Without a passphrase the hash stays null, so SERVER reports isPassphraseActive false and
        // refuses every passphrase.
        sf.passphraseHash = withPassphrase ? SecurityUtil.getHashSuffix(PASSPHRASE, sf.userAuthSalt) : null;
        sf.encryptedUserPrivateKey = JnCryptorUtil.encryptWithCredentials(userPrivateKey, PASSPHRASE, sf.userKeySalt, sf.userId);
        // Splits the key's UTF-8 bytes into five shares, any three of which rebuild it; the map is
        // keyed 1 to 5, matching the question ids below.
        Map<Integer, byte[]> parts = new Scheme(new SecureRandom(), 5, 3).split(userPrivateKey.getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i <= 5; i++) {
            String id = String.valueOf(i);
            sf.questions.put(id, "Question " + i);
            sf.answerAuthSalts.put(id, "auth-salt-" + i);
            sf.answerKeySalts.put(id, "key-salt-" + i);
            // SERVER compares this per-question hash with the one the library sends, and on a
            // match returns the key salt and encrypted part of that question.
            sf.answerHashes.put(id, SecurityUtil.getHashSuffix(ANSWERS[i], "auth-salt-" + i));
            // Each share is Base64 without line breaks, then encrypted with its answer, its key
            // salt and its question id.
            sf.encryptedKeyParts.put(id, JnCryptorUtil.encryptWithCredentials(
                    Base64.encodeToString(parts.get(i), Base64.NO_WRAP), ANSWERS[i], "key-salt-" + i, id));
        }
        // The employee private key as the library wrapped it for APP_ID during sign-in.
        String innerWrapped = (String) SERVER.lockBox(company, employee, APP_ID).get("employeePrivateKey");
        // Wrapped again for the user public key. Because sf.appId stays null, SERVER's
        // /employeeLockBox serves this outer pair, not the app's own, for every app of the
        // employee.
        HashMap<String, String> outer = EncryptionDispatcher.encryptForScheme(innerWrapped, userKeys.get("publicKey"), sf.userId);
        sf.employeePrivateKey = outer.get("encryptedText");
        sf.employeePrivateKeyOuterKek = outer.get("encryptedKek");
        // From now on SERVER's /authenticateEmployee also issues a twoFAToken.
        SERVER.setSecondFactor(company, employee, sf);
    }

    private Outcome startSignIn(Handler.Callback questions, Handler.Callback passphrase) {
        Outcome outcome = new Outcome();
        // autoCreateEmployee is false since the employee already exists; the method returns
        // without waiting so the test can answer prompts first.
        core.authenticateWithCredentials(activity, credentials(company, employee, PASSWORD), questions, passphrase,
                false, outcome.success, outcome.failure);
        return outcome;
    }

    private Outcome validateAnswers(ArrayList<HashMap<String, String>> answers) {
        Outcome outcome = new Outcome();
        core.validateSecurityQuestions(answers, outcome.success, outcome.failure);
        return await(outcome);
    }

    private static ArrayList<HashMap<String, String>> answers(int... questionIds) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int id : questionIds) {
            HashMap<String, String> answer = new HashMap<>();
            answer.put("questionId", String.valueOf(id));
            answer.put("answer", ANSWERS[id]);
            list.add(answer);
        }
        return list;
    }

    private AlertDialog awaitDialog(String title) {
        // 1200 rounds of settle(50) poll for about 60 s for the newest showing dialog with that
        // title.
        for (int i = 0; i < 1200; i++) {
            settle(50);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog \"" + title + "\"");
    }

    /** Types the texts into the dialog's first fields and clicks Done. */
    private static void answer(AlertDialog dialog, String... texts) {
        List<EditText> fields = new ArrayList<>();
        // Gathers the EditTexts depth first, which is the order in which texts fills them.
        collectFields(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) {
            // Passing more texts than there are fields makes get throw.
            fields.get(i).setText(texts[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void collectFields(View view, List<EditText> fields) {
        // The children of an EditText are not searched.
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
