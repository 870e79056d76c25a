/*
 * Drives sign-in, second-factor checks, session refresh, password change, usage-stat upload and
 * group requests. Per-session values live in the preference store held by SecurityUtil, and
 * secrets live in the KeyVault singleton. A login validates the credentials and fetches employee
 * info in LoginTask, then branches to a linked sign-in, app creation or employee registration. On
 * success, ProfileSyncTask decrypts the employee app key, and authenticate runs EmployeeSyncTask,
 * which unwraps the employee, company and employee keys and arms an expiry timer. Most other
 * operations pass through SecurityUtil.authenticate, then start an AsyncTask that calls the REST
 * API and reports through a Handler.Callback pair, with failures sent as an error code string in
 * the message bundle.
 */
package com.valdadex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdadex.credentials.BasicBayunCredentials;
import com.valdadex.http.BayunApi;
import com.valdadex.http.RestAdapters;
import com.valdadex.http.model.ErrorInfo;
import com.valdadex.util.BayunException;
import com.valdadex.util.HashUtil;
import com.valdadex.util.UiUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
    Contains methods responsible for login, reauth, logout and group operations
*/
class AuthManager {
    /**
     * Set by login and used later for dialogs, runOnUiThread and the device id in buildDeviceInfo,
     * so those paths need a login on this instance first.
     */
    private Activity activity;
    /**
     * Main-looper handler holding the pending expiry callback; it stays null until the first
     * scheduleExpiry, and cancelExpiry removes the callback from it.
     */
    private Handler expiryHandler = null;
    /**
     * Fixed in the constructor and kept as one instance, so removeCallbacks can find the copy that
     * was posted earlier.
     */
    private Runnable expiryRunnable;
    /**
     * Credentials from the latest login call, stored only after the null and empty checks pass.
     */
    BasicBayunCredentials credentials;
    /**
     * Static, so it is replaced on each initialize and shared by every instance and inner task; it
     * receives the company, employee and per-group keys once they are unwrapped.
     */
    private static com.valdadex.util.KeyDeriver keyStore;
    /**
     * Static key helper; registration asks it for a key with requestKey and reads results with
     * deriveKeyPair or the build methods only inside the callback that requestKey invokes.
     */
    private static KeyManager requestBuilder;
    // the rest of a sign-in that handed its second factor to the app's own callback
    private Handler.Callback pendingSignInSuccess;
    /**
     * Stored and cleared together with pendingSignInSuccess; only the success half is read back,
     * in withPendingSignIn.
     */
    private Handler.Callback pendingSignInFailure;

    /**
     * The runnable is a method reference to the static startKeySync, so each firing of the expiry
     * timer starts a new key sync task.
     */
    AuthManager() {
        this.expiryRunnable = AuthManager::startKeySync;
    }

    /**
     * Fills the static fields of the core class with fresh service objects and gives SecurityUtil
     * a store over the private preference file. Every other method reads SecurityUtil.store, so
     * this has to run first; calling it again replaces the stored AuthManager and both static key
     * helpers.
     */
    static void initialize(Context appContext) {
        BayunCore.appContext = appContext;
        BayunCore.auth = new AuthManager();
        BayunCore.statsScheduler = new StatsScheduler();
        BayunCore.cryptoService = new BayunOperations();
        BayunCore.cryptoEngine = new BayunCryptoEngine();
        BayunCore.groupService = new GroupOperations();
        SharedPreferences sharedPrefName = BayunCore.appContext.getSharedPreferences("BayunSDK", Context.MODE_PRIVATE);
        com.valdadex.util.SecurityUtil.store = new com.valdadex.util.PreferencesStore(sharedPrefName);
        keyStore = new com.valdadex.util.KeyDeriver();
        requestBuilder = new KeyManager();
    }

    void login(Activity activity, BasicBayunCredentials bayunCredentials, Handler.Callback securityQuestions, Handler.Callback passphrase, boolean autoCreateEmployee, Handler.Callback success, Handler.Callback failure) {
        // Refuses to start without a device lock, and does so before anything is cleared, so a
        // failed check leaves the previous session's stored values in place.
        if (!com.valdadex.util.SecurityUtil.isDeviceSecure()) {
            reportError("BayunErrorDevicePasscodeNotSet", failure);
            return;
        }
        // Wipes every stored value from any earlier session before the new credentials are
        // checked, so an empty field below still leaves the store empty.
        com.valdadex.util.SecurityUtil.store.clear();
        String companyName = bayunCredentials.getCompanyName();
        String employeeId = bayunCredentials.getEmployeeId();
        String password = bayunCredentials.getPassword();
        String appId = bayunCredentials.getAppId();
        String appSecret = bayunCredentials.getAppSecret();

        // All five values must be non-null and non-empty; one error code covers every failing
        // field, and the failing field is not named.
        if (companyName == null || companyName.isEmpty() || employeeId == null || employeeId.isEmpty() ||
                password == null || password.isEmpty() || appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            reportError("BayunErrorCredentialsCannotBeNull", failure);
            return;
        }

        // When the LoginTask chain reports success, this lambda carries the sign-in on into
        // startProfileSync, which decrypts the employee app key with the same password and then
        // runs the session sync.
        Handler.Callback profileSync = msg -> startProfileSync(activity, companyName, employeeId, success, failure, password, msg);
        this.activity = activity;
        this.credentials = bayunCredentials;
        // The argument order matches the order LoginTask.doInBackground reads params: credentials,
        // the auto-create flag, then the success (here profileSync), failure, questions and
        // passphrase callbacks.
        new LoginTask().execute(bayunCredentials, autoCreateEmployee, profileSync, failure, securityQuestions, passphrase);
    }

    void authenticateWithPassphrase(String passphrase, Handler.Callback onSuccess, Handler.Callback onFailure) {
        // Only null is rejected here; an empty string would go on to be hashed and sent. The
        // passphrase dialog filters empty input in onPassphraseConfirmed before it reaches this
        // point.
        if (passphrase != null) {
            new PassphraseAuthTask().execute(passphrase, onSuccess, onFailure);
        } else {
            reportError("BayunErrorPassphraseCannotBeNull", onFailure);
        }
    }

    /**
     * Hands off to AnswerSubmitTask, which hashes the answers and calls the server on a worker
     * thread; both lists keep the caller's order.
     */
    private void submitAnswers(ArrayList<com.valdadex.model.SecurityAnswer> securityAnswers, ArrayList<HashMap<String, String>> answerSaltList, Handler.Callback onSuccess, Handler.Callback onFailure) {
        new AnswerSubmitTask().execute(securityAnswers, answerSaltList, onSuccess, onFailure);
    }

    /**
     * Entry point for answers collected by the app's own UI. Each map must carry questionId and
     * answer keys. For example, a single map with questionId 2 and answer Blue becomes one
     * SecurityAnswer for question 2.
     */
    void verifyAnswers(ArrayList<HashMap<String, String>> securityResponseList, Handler.Callback onSuccess, Handler.Callback onFailure) {
        ArrayList<com.valdadex.model.SecurityAnswer> answerList = new ArrayList<>();
        Iterator i = securityResponseList.iterator();

        while (i.hasNext()) {
            HashMap<String, String> eachResponse = (HashMap<String, String>) i.next();
            com.valdadex.model.SecurityAnswer securityAnswer = new com.valdadex.model.SecurityAnswer(eachResponse.get("questionId"), eachResponse.get("answer"));
            answerList.add(securityAnswer);
        }

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        // Reads back the per-question auth salts that SecurityQuestionsTask saved as a JSON array,
        // so that task must have stored them earlier in this session.
        ArrayList<HashMap<String, String>> answerSaltList = gson.fromJson(com.valdadex.util.SecurityUtil.store.getString("auth_answer_salts"), type);

        submitAnswers(answerList, answerSaltList, onSuccess, onFailure);
    }

    /** The check's own success, then the pending sign-in goes on as it does from the dialogs. */
    Handler.Callback withPendingSignIn(Handler.Callback onSuccess) {
        // With no sign-in waiting, the caller's callback is returned unchanged, so wrapping has no
        // effect outside a sign-in.
        Handler.Callback signIn = pendingSignInSuccess;
        if (signIn == null) {
            return onSuccess;
        }
        // Both pending fields are cleared before any callback runs, so the held sign-in continues
        // at most once even if the wrapper is invoked again. The wrapper returns the sign-in
        // callback's own result, not the caller's.
        return msg -> {
            pendingSignInSuccess = null;
            pendingSignInFailure = null;
            if (onSuccess != null) {
                onSuccess.handleMessage(msg);
            }
            return signIn.handleMessage(msg);
        };
    }

    void changePassword(String currentPassword, String newPassword, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        // The passwords reach PasswordChangeTask only after SecurityUtil.authenticate reports
        // success; an authentication failure goes straight to errorCallback.
        com.valdadex.util.SecurityUtil.authenticate(msg -> startPasswordChange(currentPassword, newPassword, keyCallback, errorCallback, msg), errorCallback);
    }

    void deauthenticate() {
        // A non-empty source makes syncStats clear the whole store whether the upload succeeds or
        // fails; the periodic uploads and the expiry timer are then stopped.
        syncStats("deauthenticate");
        BayunCore.statsScheduler.cancelSync();
        cancelExpiry();
    }

    /**
     * Arms the main-looper timer that restarts the key sync shortly before the stored session
     * expiry, replacing any earlier timer so that only one is pending.
     */
    private void scheduleExpiry() {
        // The expiry is stored as a double by EmployeeSyncTask and truncated to whole milliseconds
        // here; with nothing stored, the default from the display constants is used.
        long expiryTimeMillis = (long) com.valdadex.util.SecurityUtil.store.getDouble("expiration_time", com.valdadex.constants.DisplayConstants.zeroValue);
        long delay = expiryTimeMillis - System.currentTimeMillis() - 15000; // fire 15 seconds before the actual expiry time

        // Example: an expiry 60000 ms from now gives a delay of 45000 ms. A past expiry gives a
        // negative delay, which the handler treats as already due.
        if (expiryHandler == null) {
            expiryHandler = new Handler(Looper.getMainLooper());
            expiryHandler.postDelayed(expiryRunnable, delay);
        } else {
            // The old callback is removed before a fresh handler is made; otherwise the earlier
            // timer would still fire alongside the new one.
            expiryHandler.removeCallbacks(expiryRunnable);
            expiryHandler = new Handler(Looper.getMainLooper());
            expiryHandler.postDelayed(expiryRunnable, delay);
        }
    }

    private void authenticateAndDecryptUserKey(String encryptedUserPrivateKey, String passphrase, final Handler.Callback keyCallback, final Handler.Callback errorCallback) {
        // Wraps decryptUserKey in SecurityUtil.authenticate, so the user key is decrypted only
        // after that check succeeds; a failure goes to errorCallback untouched.
        com.valdadex.util.SecurityUtil.authenticate(msg -> decryptUserKey(encryptedUserPrivateKey, passphrase, keyCallback, errorCallback, msg), errorCallback);
    }

    private void authenticateWithAnswers(ArrayList<LinkedTreeMap<String, String>> encryptedKeyParts, ArrayList<LinkedTreeMap<String, String>> answerList, ArrayList<String> selectedQuestions, ArrayList<com.valdadex.model.SecurityAnswer> answers, final Handler.Callback onSuccess, final Handler.Callback onFailure) {
        // The names are shuffled here. answerList holds the key salts from the server and answers
        // holds the typed answers, and combineKeyParts receives them in the order: parts, answers,
        // salts, selected ids.
        com.valdadex.util.SecurityUtil.authenticate(msg -> combineKeyParts(encryptedKeyParts, answers, answerList, selectedQuestions, onFailure, onSuccess, msg), onFailure);
    }

    /**
     * Decrypts the stored employee app private key with the login password, the key salt from the
     * profile response and the stored employee id. An empty result reports authentication failure.
     * A null or empty input calls neither callback.
     */
    private void decryptEmployeeAppKey(String encryptedKey, String password, String employeeKeySalt, Handler.Callback onSuccess, Handler.Callback onFailure) {
        if (encryptedKey != null && !encryptedKey.isEmpty()) {
            String plainText = com.valdadex.util.JnCryptorUtil.decryptWithCredentials(encryptedKey, password, employeeKeySalt, com.valdadex.util.SecurityUtil.store.getString("employee_id"));
            if (!plainText.isEmpty()) {
                // The plain key stays only in the in-memory vault; EmployeeSyncTask and
                // PasswordChangeTask read it back under this same key name.
                com.valdadex.util.KeyVault.getInstance().put("employeeAppplainPrivateKey", plainText);

                if (onSuccess != null) {
                    onSuccess.handleMessage(null);
                }
            } else {
                reportError("BayunErrorAuthenticationFailed", onFailure);
            }
        }
    }

    /**
     * Posts the password change. The server is sent the old and new auth hashes and the
     * re-encrypted key; the new key hash is never sent and is kept only locally once the server
     * agrees.
     */
    private void submitPasswordChange(String oldAuthHash, String newKeyHash, String newAuthHash, String encryptedPrivateKey, final Handler.Callback onSuccess, final Handler.Callback onFailure) {
        BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);

        HashMap<String, String> changePassobj = new HashMap<>();
        changePassobj.put("encryptedEmployeeAppPrivateKey", encryptedPrivateKey);
        changePassobj.put("newAuthPasswordHash", newAuthHash);
        changePassobj.put("oldAuthPasswordHash", oldAuthHash);

        bayunApi.changePassword(changePassobj, new Callback<JsonElement>() {
            @Override
            public void failure(RetrofitError error) {
                reportRetrofitError(error, onFailure);
            }

            @Override
            public void success(JsonElement jsonElement, Response response) {
                handleResponse(jsonElement, response);
            }

            public void handleResponse(JsonElement jsonElement, Response response) {
                JsonObject result = (JsonObject) jsonElement;
                // getAsString turns either a JSON string or a boolean into text. Anything other
                // than true, in any letter case, reports the generic error.
                String verified = result.get("success").getAsString();

                if (verified.equalsIgnoreCase("true")) {
                    // The three writes happen only together and only on success, so the local key
                    // hash, the vault auth hash and the stored encrypted key all match the
                    // server's new password.
                    com.valdadex.util.SecurityUtil.store.putString("key_password_hash", newKeyHash);
                    com.valdadex.util.KeyVault.getInstance().put("auth_password_hash", newAuthHash);
                    com.valdadex.util.SecurityUtil.store.putString("encryptedEmployeeAppPrivateKey", encryptedPrivateKey);

                    if (onSuccess != null) {
                        onSuccess.handleMessage(null);
                    }
                } else {
                    reportError("BayunErrorSomethingWentWrong", onFailure);
                }
            }
        });
    }

    /**
     * Runs synchronously on the PassphraseAuthTask worker thread. It sends the passphrase hash
     * with the stored employee app id, then keeps the returned token, expiry, user key salt and
     * user id before starting decryption.
     */
    private void validatePassphraseHash(String passphraseHash, String passphrase, Handler.Callback onSuccess, Handler.Callback onFailure) {
        String employeeAppId = com.valdadex.util.SecurityUtil.store.getString("employee_app_id");
        BayunApi bayunApi = RestAdapters.getTwoFaAdapter().create(BayunApi.class);
        HashMap<String, String> requestBody = new HashMap<>();
        requestBody.put("authPassphraseHash", passphraseHash);
        requestBody.put("employeeAppId", employeeAppId);

        try {
            HashMap response = bayunApi.validatePassphrase(requestBody);
            if (response != null) {
                // The session token goes to the in-memory vault, while its expiry goes to the
                // persistent store.
                com.valdadex.util.KeyVault.getInstance().put("auth_token", (String) response.get("authToken"));
                com.valdadex.util.SecurityUtil.store.putString("auth_expiration_time", (String) response.get("authTokenExpiry"));
                com.valdadex.util.SecurityUtil.store.putString("user_key_salt", (String) response.get("userKeySalt"));
                String userPrivateKey = (String) response.get("userPrivateKey");
                com.valdadex.util.SecurityUtil.store.putString("userId", (String) response.get("userId"));

                // This call comes last because decryptUserKey reads the user key salt and user id
                // just stored, rather than taking them as arguments.
                authenticateAndDecryptUserKey(userPrivateKey, passphrase, onSuccess, onFailure);
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }
        } catch (RetrofitError re) {
            reportRetrofitError(re, onFailure);
        }
    }

    /**
     * Coalesces concurrent requests. While one sync is running, later callers are only queued and
     * are answered when it finishes, through onAuthSuccess or onAuthError. Example: two calls made
     * during one sync each receive a single success callback with a null message.
     */
    void authenticate(Handler.Callback keyCallback, Handler.Callback errorCallback) {
        if (com.valdadex.util.SecurityUtil.isAuthInProgress()) {
            com.valdadex.util.SecurityUtil.addCallbacks(keyCallback, errorCallback);
        } else {
            com.valdadex.util.SecurityUtil.authenticate(msg -> startAuthFlow(keyCallback, errorCallback, msg), errorCallback);
        }
    }

    /**
     * Uploads the stored encryption and decryption counts along with the last operation time. An
     * empty source marks a periodic upload that resets the counters on success; a named source
     * clears the store instead.
     */
    void syncStats(final String source) {
        int totalEncryptionCount = 0;
        int totalDecryptionCount = 0;
        String statisticsOperationTime;
        final long now = System.currentTimeMillis();

        totalEncryptionCount += com.valdadex.util.SecurityUtil.store.getInt("EncryptionCount", 0);
        totalDecryptionCount += com.valdadex.util.SecurityUtil.store.getInt("DecryptionCount", 0);
        statisticsOperationTime = com.valdadex.util.SecurityUtil.store.getString("StatisticsOperationTime");

        BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);

        // An empty stored operation time is replaced by the current time before sending.
        if (statisticsOperationTime.equalsIgnoreCase("")) {
            statisticsOperationTime = String.valueOf(now);
        }

        // The upload is asynchronous, so syncStats returns before either outcome; deauthenticate
        // goes on to cancel the scheduler and timer without waiting.
        bayunApi.postEmployeeStatistics(String.valueOf(totalEncryptionCount), String.valueOf(totalDecryptionCount), statisticsOperationTime, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                handleResponse(response, response2);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure a named source still clears the store, so deauthenticate drops
                // session data even when the upload cannot be delivered.
                if (source != null && !source.isEmpty()) {
                    com.valdadex.util.SecurityUtil.store.clear();
                }

                try {
                    // Rethrowing the cause sorts it by type. Unreachable-host and TLS handshake
                    // errors return quietly. Other exceptions are ignored, including the
                    // NullPointerException that a null cause raises here. Any remaining Throwable
                    // is printed.
                    throw error.getCause();
                } catch (UnknownHostException | SSLHandshakeException ignored) {
                    return;
                } catch (Exception e) {

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            public void handleResponse(Response response, Response response2) {
                // an empty source is a periodic sync: reset the counters; otherwise clear the stored data
                if (source != null && source.isEmpty()) {
                    // The recorded sync time is the moment the upload was prepared, not the moment
                    // the reply arrived.
                    com.valdadex.util.SecurityUtil.store.putLong("last_stats_sync_time", now);
                    com.valdadex.util.SecurityUtil.store.putInt("EncryptionCount", 0);
                    com.valdadex.util.SecurityUtil.store.putInt("DecryptionCount", 0);
                } else {
                    com.valdadex.util.SecurityUtil.store.clear();
                }
            }
        });
    }

    void fetchPublicKey(String employeeId, String companyId, Handler.Callback successHandler, Handler.Callback errorHandler) {
        // Starts PublicKeyFetchTask without a prior SecurityUtil.authenticate, unlike the group
        // reads and writes below.
        new PublicKeyFetchTask().execute(employeeId, companyId, successHandler, errorHandler);
    }

    /**
     * Passphrase prompt used when no app callback takes the second factor. Its neutral button
     * swaps to the security-question dialog with the same list and callbacks, so the user can move
     * between the two.
     */
    private void showPassphraseDialog(final ArrayList<LinkedTreeMap<String, String>> qaList, final Handler.Callback onSuccess, final Handler.Callback onFailure, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enter Your Passphrase");
        builder.setCancelable(false);
        final EditText input = new EditText(activity);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setHint("Your passphrase");
        input.setGravity(Gravity.CENTER);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 0, 50, 0);
        layout.addView(input);
        builder.setView(layout);

        // Buttons get null listeners here and real ones after show(). AlertDialog has no buttons
        // to return before it is shown, and builder listeners would dismiss it on every tap.
        builder.setPositiveButton("Done", null);
        builder.setNegativeButton("Cancel", null);

        builder.setNeutralButton("Verify Questions", null); // Set up the buttons

        final AlertDialog dialog = builder.create();
        input.requestFocus();
        // The soft keyboard is asked to appear with the window, so the focused passphrase field is
        // ready for input at once.
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        //In order to center dialog title
        TextView dialogTitle = dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        if (dialogTitle != null) {
            dialogTitle.setGravity(Gravity.CENTER);
        }

        // The padding pushes the positive and neutral buttons apart on the shared button bar.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setPadding(0, 0, 20, 0);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setPadding(20, 0, 0, 0);

        // Cancel reports authentication failure, Done submits the text, and the neutral button
        // switches to the question dialog; each handler dismisses the dialog itself.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(view -> dismissPassphraseWithError(onFailure, input, dialog, view));
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> onPassphraseConfirmed(input, onSuccess, onFailure, dialog, view));
        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(view -> dismissAndShowQuestions(dialog, qaList, activity, onSuccess, onFailure, view));
    }

    /**
     * Shows the post-login confirmation on the activity stored by login. The caller's success
     * callback runs only when OK is tapped, after the checkbox choice is saved.
     */
    private void showAuthSuccess(String companyName, String employeeId, final Handler.Callback onSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Authentication Successful");
        builder.setCancelable(false);

        TextView welcomeMessage = new TextView(activity);
        welcomeMessage.setGravity(Gravity.CENTER);
        welcomeMessage.setText(Html.fromHtml("Successfully authenticated with <br/><b>CompanyName:</b> " + companyName + " and <br/><b>EmployeeId:</b> "+ employeeId));
        welcomeMessage.setTextColor(Color.parseColor("#000000"));
        welcomeMessage.setPadding(0,0,0, 30);
        builder.setCancelable(false);

        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setText("Do not show this popup again");
        checkBox.setTextColor(Color.parseColor("#000000"));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 0);
        layout.addView(welcomeMessage);
        layout.addView(checkBox);
        builder.setView(layout);

        // OK has a null builder listener and a click handler set after show(), so dismissal,
        // saving the choice and the callback all happen in that handler.
        builder.setPositiveButton("OK", null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        //In order to center dialog title
        TextView dialogTitle = dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        if (dialogTitle != null) {
            dialogTitle.setGravity(Gravity.CENTER);
        }

        // The dialog is dismissed before the preference is saved and the success callback runs, so
        // that callback starts with no confirmation left on screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.dismiss();
            saveDoNotShowPreference(checkBox, onSuccess, view);
        });
    }

    /**
     * Lists the five questions, by ids 1 to 5, each with an answer field. displayPassphraseButton
     * hides the neutral switch when false, which is how SecurityQuestionsTask opens it directly.
     */
    private void showSecurityQuestionsDialog(final ArrayList<LinkedTreeMap<String, String>> qaList, boolean displayPassphraseButton, Activity activity, final Handler.Callback onSuccess, final Handler.Callback onFailure) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Verify Security Questions");
        builder.setCancelable(false);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scroll.setLayoutParams(params);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 0, 50, 0);
        final ArrayList<EditText> securityQuestionInputs = new ArrayList<>();

        TextView title = new TextView(activity);
        title.setText("Please answer at least 3 questions");
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        // Question text is looked up by id in the server list, so a label depends on the server
        // having sent that id.
        for (int i = 1; i <= 5; i++) {
            TextView securityQuestion = new TextView(activity);
            securityQuestion.setText(findQuestionText("" + i, qaList));
            EditText input = new EditText(activity);
            input.setHint("Your answer");
            input.setTextSize(15);
            securityQuestionInputs.add(input);

            layout.addView(securityQuestion);
            layout.addView(input);
        }

        scroll.addView(layout);
        builder.setView(scroll);

        builder.setPositiveButton("Done", null);
        builder.setNegativeButton("Cancel", null);
        builder.setNeutralButton("Verify Passphrase", null);

        final AlertDialog dialog = builder.create();

        // Focus goes to the first answer before show(), so the keyboard requested on the window
        // opens on it.
        final EditText inputFocus = securityQuestionInputs.get(0);
        inputFocus.requestFocus();

        // Adjust-resize lets the scroll view shrink above the keyboard, so all five fields stay
        // reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setPadding(0, 0, 20, 0);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setPadding(20, 0, 0, 0);

        //In order to center dialog title
        TextView dialogTitle = dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        if (dialogTitle != null) {
            dialogTitle.setGravity(Gravity.CENTER);
        }

        // Hiding has to wait until after show(), because getButton returns the button only once
        // the dialog is shown.
        if (!displayPassphraseButton) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        }

        // Each handler closes the dialog itself. Cancel reports failure, Done checks the answer
        // count and submits, and the neutral button switches to the passphrase prompt.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(view -> dismissWithError(onFailure, securityQuestionInputs, dialog, view));
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> verifySecurityAnswers(securityQuestionInputs, dialog, onFailure, onSuccess, view));
        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(view -> dismissAndShowPassphrase(dialog, qaList, onSuccess, onFailure, activity, view));
    }

    /**
     * Collects the device fields sent with the profile request. It reads the activity stored by
     * login, so it may only run after login; the IMEI and serial slots are always sent as null.
     */
    private HashMap<String, String> buildDeviceInfo() {
        WifiManager manager = (WifiManager) BayunCore.appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String address = info.getMacAddress();
        String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        HashMap<String, String> device = new HashMap<>();
        device.put("androidDeviceId", android_id);
        device.put("board", Build.BOARD);
        device.put("bootloader", Build.BOOTLOADER);
        device.put("brand", Build.BRAND);
        device.put("display", Build.DISPLAY);
        device.put("fingerprint", Build.FINGERPRINT);
        device.put("hardware", Build.HARDWARE);
        device.put("host", Build.HOST);
        device.put("imeiNumber", null);
        device.put("macAddress", address);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("operatingSystem", "Android OS");
        device.put("serial", null);
        device.put("uniqueDeviceId", android_id);
        device.put("version", Build.VERSION.RELEASE);
        device.put("versionIncremental", Build.VERSION.INCREMENTAL);
        device.put("versionRelease", Build.VERSION.RELEASE);
        device.put("versionSdkNumber", "" + Build.VERSION.SDK_INT);

        return device;
    }

    private void cancelExpiry() {
        // Both fields must be set. Before the first scheduleExpiry the handler is null and there
        // is nothing to remove.
        if (expiryRunnable != null && expiryHandler != null) {
            expiryHandler.removeCallbacks(expiryRunnable);
        }
    }

    private void createEmployeeApp(String password, String appId, Handler.Callback onResult) {
        // Used when the server has no app record for this employee. After
        // SecurityUtil.authenticate it asks for a key and then creates the app. onResult serves as
        // both success and failure callback, and AppLinkTask ends every outcome with an error
        // through it.
        com.valdadex.util.SecurityUtil.authenticate(msg -> requestAppKeyPair(password, appId, onResult, msg), onResult);
    }

    /**
     * Registration path for an employee the server does not know. New auth and key salts are
     * stored and the auth password hash goes to the vault. Then chained key requests run:
     * requestKey(2) leads to onKeyPairRequest, requestKey(1) to onEmployeeKeysRequested, and from
     * there EmployeeLinkTask or buildEncryptedRequest.
     */
    private void registerEmployee(String companyName, String employeeId, String companyId, String password, String ghostEmployeeId, String ghostEmployeePublicKey, String appId, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase, Handler.Callback onSuccess, Handler.Callback onFailure) {
        String employeeAuthSalt = HashUtil.generateSalt();
        String employeeKeySalt = HashUtil.generateSalt();
        com.valdadex.util.SecurityUtil.store.putString("emp_key_salt", employeeKeySalt);
        com.valdadex.util.SecurityUtil.store.putString("emp_auth_salt", employeeAuthSalt);
        String passwordHash = com.valdadex.util.SecurityUtil.getHashSuffix(password, employeeAuthSalt);
        com.valdadex.util.KeyVault.getInstance().put("auth_password_hash", passwordHash);

        Handler.Callback internalCallback = msg -> onKeyPairRequest(password, passwordHash, employeeId, companyName, employeeAuthSalt, employeeKeySalt, appId, companyId, ghostEmployeeId, ghostEmployeePublicKey, onSecurityQuestions, onPassphrase, onSuccess, onFailure, msg);
        requestBuilder.requestKey(2, internalCallback, onFailure);
    }

    /**
     * Used when the company id is empty. A fresh company key is generated and kept in keyStore,
     * then encrypted for the ghost employee's public key. The cipher text and its wrapped key
     * travel into startAdminLinkTask once requestKey(0) calls back.
     */
    private void buildEncryptedRequest(HashMap<String, Object> baseHashRequest, String ghostEmployeeId, String ghostEmployeePublicKey, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase, Handler.Callback onSuccess, Handler.Callback onFailure) {
        String companyKey = keyStore.generateKey();
        keyStore.setCompanyKey(companyKey);

        HashMap<String, String> cipherPayload = com.valdadex.util.EncryptionDispatcher.encryptForScheme(companyKey, ghostEmployeePublicKey, ghostEmployeeId);
        Handler.Callback internalCallback = msg -> startAdminLinkTask(baseHashRequest, cipherPayload.get("encryptedText"), cipherPayload.get("encryptedKek"), ghostEmployeeId, onSecurityQuestions, onPassphrase, onSuccess, onFailure, msg);
        requestBuilder.requestKey(0, internalCallback, onFailure);
    }

    void createGroup(HashMap<String, String> baseHashString, Handler.Callback onSuccess, Handler.Callback onFailure) {
        // Unlike the other group calls, creation starts without SecurityUtil.authenticate.
        new GroupCreateTask().execute(baseHashString, onSuccess, onFailure);
    }

    void getMyGroups(Handler.Callback onComplete, Handler.Callback onError) {
        // Each group method from here on runs SecurityUtil.authenticate first and starts its task
        // only on success; on failure only the error callback is called.
        com.valdadex.util.SecurityUtil.authenticate(msg -> startJoinedGroupsTask(onComplete, onError, msg), onError);
    }

    void getUnjoinedGroups(Handler.Callback onComplete, Handler.Callback onError) {
        com.valdadex.util.SecurityUtil.authenticate(msg -> startUnjoinedGroupsTask(onComplete, onError, msg), onError);
    }

    void joinPublicGroup(HashMap params, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        // params is passed on as the request body unchanged.
        com.valdadex.util.SecurityUtil.authenticate(msg -> startGroupJoinTask(params, keyCallback, errorCallback, msg), errorCallback);
    }

    void removeGroupMember(HashMap<String, String> params, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        com.valdadex.util.SecurityUtil.authenticate(msg -> startGroupRemoveTask(params, keyCallback, errorCallback, msg), errorCallback);
    }

    void leaveGroup(String groupId, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        com.valdadex.util.SecurityUtil.authenticate(msg -> startGroupLeaveTask(groupId, keyCallback, errorCallback, msg), errorCallback);
    }

    void deleteGroup(String groupId, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        com.valdadex.util.SecurityUtil.authenticate(msg -> startGroupDeleteTask(groupId, keyCallback, errorCallback, msg), errorCallback);
    }

    void addGroupMember(HashMap<String, String> params, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        com.valdadex.util.SecurityUtil.authenticate(msg -> startGroupAddMemberTask(params, keyCallback, errorCallback, msg), errorCallback);
    }

    void getGroupById(String groupId, String employeeId, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        // The employeeId argument lands in the groupPrivateKey slot of startGroupDetailsTask and
        // is sent as the second argument of getGroupById.
        com.valdadex.util.SecurityUtil.authenticate(msg -> startGroupDetailsTask(groupId, employeeId, keyCallback, errorCallback, msg), errorCallback);
    }

    void fetchGroupKey(String groupId, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        com.valdadex.util.SecurityUtil.authenticate(msg -> startEmployeeGroupKeyTask(groupId, keyCallback, errorCallback, msg), errorCallback);
    }

    void fetchPublicGroupKey(String groupId, Handler.Callback keyCallback, Handler.Callback errorCallback) {
        com.valdadex.util.SecurityUtil.authenticate(msg -> startPublicGroupKeyTask(groupId, keyCallback, errorCallback, msg), errorCallback);
    }

    /**
     * Maps a failed request to an error code string. When the body parses as ErrorInfo with a
     * message, the message is matched case-insensitively against known server texts, several of
     * which share one code, and an unknown text gives the generic code. The HTTP status is checked
     * only without a usable body: 400 means access denied, 404 could-not-connect. A null error or
     * a missing response also gives the generic code.
     */
    private String toErrorCode(RetrofitError retrofitError) {
        if (retrofitError != null && retrofitError.getResponse() != null) { // there was a server response
            ErrorInfo errorInfo = (ErrorInfo) retrofitError.getBodyAs(ErrorInfo.class);
            if (errorInfo != null && errorInfo.getErrorMessage() != null) {
                if (errorInfo.getErrorMessage().equalsIgnoreCase("Invalid Credentials")) {
                    return "BayunErrorInvalidCredential";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Incorrect Password")) {
                    return "BayunErrorInvalidPassword";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Incorrect Passphrase")) {
                    return "BayunErrorInvalidPassphrase";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Employee has been deactivated by Admin")) {
                    return "BayunErrorUserInActive";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("App does not exist for given app id")){
                    return "BayunErrorInvalidAppId";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Company does not exist for the given company name")){
                    return "BayunErrorInvalidCompanyName";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Minimum three answers needed")) {
                    return "BayunErrorAtleastThreeAnswersRequired";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("One or more invalid answers")) {
                    return "BayunErrorOneOrMoreIncorrectAnswers";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Group does not exist for the given group id")) {
                    return "BayunErrorGroupDoesNotExistsForGroupId";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Employee does not exist for given employee id")) {
                    return "BayunErrorEmployeeDoesNotExist";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Employee does not exist for given company employee id and company name")) {
                    return "BayunErrorEmployeeDoesNotExist";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Given employee id does not exist in the group")) {
                    return "BayunErrorEmployeeDoesNotExistForGroupId";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Employee is not linked with the given group id")) {
                    return "BayunErrorEmployeeDoesNotExistForGroupId";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Employee is not linked with the given group")) {
                    return "BayunErrorEmployeeDoesNotExistForGroupId";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("You are not the member of the given group")) {
                    return "BayunErrorEmployeeDoesNotExistForGroupId";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Given employee id already exists in the group")) {
                    return "BayunErrorMemberAlreadyExistsInGroup";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Employee whom you want to remove does not exist for the given employee id")) {
                    return "BayunErrorEmployeeDoesNotExist";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Given group is not public group. You cannot join this group")) {
                    return "BayunErrorCannotJoinPrivateGroup";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Given groupId does not correspond to a public group")) {
                    return "BayunErrorCannotJoinPrivateGroup";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Tried to create duplicate entry")) {
                    return "BayunErrorDuplicateEntry";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Invalid App Secret")) {
                    return "BayunErrorInvalidAppSecret";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Invalid token")) {
                    // Invalid and expired tokens share the reauthentication code.
                    return "BayunErrorReauthenticationNeeded";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Expired token")) {
                    return "BayunErrorReauthenticationNeeded";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("App is not linked. Login to the Admin Panel/App and link the app")) {
                    return "BayunErrorAppNotLinked";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("EmployeeApp key pair already exists")) {
                    return "BayunErrorAppNotLinked";
                } else if (errorInfo.getErrorMessage().equalsIgnoreCase("EmployeeApp doesn't exist for given auth token")) {
                    return "BayunErrorAccessDenied";
                 } else if (errorInfo.getErrorMessage().equalsIgnoreCase("Employee doesn't exist for given employeeApp")) {
                    return "BayunErrorAccessDenied";
                }else {
                    return "BayunErrorSomethingWentWrong";
                }
            }
            else if (retrofitError.getResponse().getStatus() == -1009) {
                return "BayunErrorInternetConnection";
            } else if (retrofitError.getResponse().getStatus() == -1001) {
                return "BayunErrorRequestTimeOut";
            } else if (retrofitError.getResponse().getStatus() == 400) {
                return "BayunErrorAccessDenied";
            } else if (retrofitError.getResponse().getStatus() == 404) {
                return "BayunErrorCouldNotConnectToServer";
            } else {
                return "BayunErrorSomethingWentWrong";
            }
        } else {
            return "BayunErrorSomethingWentWrong";
        }
    }

    /**
     * Each report method builds a message whose bundle holds the code under the error key that
     * onAuthError reads back; a null callback is skipped. The bundle is attached before it is
     * filled, and the message keeps that same object, so the code is present when read.
     */
    void reportRetrofitError(RetrofitError retrofitError, Handler.Callback onFailure) {
        if (onFailure != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            bundle.putString("BayunError", toErrorCode(retrofitError));
            onFailure.handleMessage(msg);
        }
    }

    void reportError(String err, Handler.Callback onFailure) {
        if (onFailure != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            bundle.putString("BayunError", err);
            onFailure.handleMessage(msg);
        }
    }

    /**
     * Uses the exception message as the code; a null exception or null message falls back to the
     * generic code.
     */
    void reportBayunException(BayunException e, Handler.Callback onFailure) {
        if (onFailure != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            msg.setData(bundle);

            if (e != null && e.getMessage() != null) {
                bundle.putString("BayunError", e.getMessage());
            } else {
                bundle.putString("BayunError", "BayunErrorSomethingWentWrong");
            }

            onFailure.handleMessage(msg);
        }
    }

    /**
     * Wraps the list as a serializable bundle entry under the caller's key, such as the
     * joined-groups or unjoined-groups key.
     */
    private void sendList(ArrayList<HashMap<String, String>> hashList, String bundleKey, Handler.Callback onSuccess) {
        if (onSuccess != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putSerializable(bundleKey, hashList);
            msg.setData(bundle);
            onSuccess.handleMessage(msg);
        }
    }

    /**
     * Calls every queued success callback with a null message, skipping null entries, using the
     * vector's enumeration over the list from SecurityUtil.
     */
    private void notifyAllCallbacks(Vector<Handler.Callback> callbacks) {
        for (Enumeration e = callbacks.elements(); e.hasMoreElements(); ) {
            Object next = e.nextElement();
            if (next != null) {
                ((Handler.Callback) next).handleMessage(null);
            }
        }
    }

    /**
     * Sends the same error code to every non-null queued error callback.
     */
    private void notifyAllCallbacksWithError(Vector<Handler.Callback> callbacks, String err) {
        for (Enumeration e = callbacks.elements(); e.hasMoreElements(); ) {
            Object next = e.nextElement();

            if (next != null) {
                reportError(err, (Handler.Callback) next);
            }
        }
    }

    int getEmployeeStatus() {
        // Reads the status int written by setEmployeeStatus; the unknown status is the default
        // when none has been stored.
        return com.valdadex.util.SecurityUtil.store.getInt("employee_status", BayunCore.BayunEmployeeStatusUnknown);
    }

    boolean isEmployeeActive() {
        // Only admin and approved employees count as active; registered, cancelled, promoted and
        // unknown statuses do not.
        return getEmployeeStatus() == BayunCore.BayunEmployeeStatusAdmin || getEmployeeStatus() == BayunCore.BayunEmployeeStatusApproved;
    }

    /**
     * Matching is case-insensitive, and any unlisted value is stored as the unknown status.
     * Example: APPROVED stores the approved constant.
     */
    private void setEmployeeStatus(String status) {
        int r = BayunCore.BayunEmployeeStatusUnknown;

        if (status.equalsIgnoreCase("Admin")) {
            r = BayunCore.BayunEmployeeStatusAdmin;
        } else if (status.equalsIgnoreCase("Approved")) {
            r = BayunCore.BayunEmployeeStatusApproved;
        } else if (status.equalsIgnoreCase("Registered")) {
            r = BayunCore.BayunEmployeeStatusRegistered;
        } else if (status.equalsIgnoreCase("Cancelled")) {
            r = BayunCore.BayunEmployeeStatusCancelled;
        } else if (status.equalsIgnoreCase("Promoted")) {
            r = BayunCore.BayunEmployeeStatusPromoted;
        }

        com.valdadex.util.SecurityUtil.store.putInt("employee_status", r);
    }

    private void setEncryptionMode(String encryptionMode) {
        // Matching here is exact and case-sensitive, unlike setEmployeeStatus; -1 marks that
        // nothing matched.
        int r = -1;
        if ("CBC".equals(encryptionMode)) {
            r = BayunCore.ENCRYPTION_MODE_CBC;
        } else if ("ECB".equals(encryptionMode)) {
            r = BayunCore.ENCRYPTION_MODE_ECB;
        } else if ("CBC-HMAC".equals(encryptionMode)) {
            r = BayunCore.ENCRYPTION_MODE_CBC_HMAC;
        }

        // unknown modes leave the stored value unchanged
        if (r != -1) {
            com.valdadex.util.SecurityUtil.store.putInt("default_encryption_mode", r);
        }
    }

    private void setEncryptionPolicy(String encryptionPolicy) {
        // The same exact-match rule as setEncryptionMode, with -1 again meaning no match.
        int r = -1;
        if ("None".equals(encryptionPolicy)) {
            r = BayunCore.ENCRYPTION_POLICY_NONE;
        } else if ("Company".equals(encryptionPolicy)) {
            r = BayunCore.ENCRYPTION_POLICY_COMPANY;
        } else if ("Employee".equals(encryptionPolicy)) {
            r = BayunCore.ENCRYPTION_POLICY_EMPLOYEE;
        }

        // unknown policies leave the stored value unchanged
        if (r != -1) {
            com.valdadex.util.SecurityUtil.store.putInt("default_encryption_policy", r);
        }
    }

    /**
     * Unlike the mode and policy setters, an unknown or null value falls back to the static policy
     * and is always written.
     */
    private void setKeyGenerationPolicy(String keyGenerationPolicy) {
        int r = -1;
        if ("Static".equals(keyGenerationPolicy)) {
            r = BayunCore.KEY_GENERATION_POLICY_STATIC;
        } else if ("Envelope".equals(keyGenerationPolicy)) {
            r = BayunCore.KEY_GENERATION_POLICY_ENVELOPE;
        } else if ("Chain".equals(keyGenerationPolicy)) {
            r = BayunCore.KEY_GENERATION_POLICY_CHAIN;
        } else {
            r = BayunCore.KEY_GENERATION_POLICY_STATIC;
        }

        com.valdadex.util.SecurityUtil.store.putInt("default_key_generation_policy", r);
    }

    /**
     * The five lookups below each scan linearly, match the id case-insensitively, and return the
     * field from the first match, or null when none matches.
     */
    private String findAnswerByQuestionId(String questionId, ArrayList<com.valdadex.model.SecurityAnswer> answerList) {
        for (com.valdadex.model.SecurityAnswer answer : answerList) {
            if (questionId.equalsIgnoreCase(answer.getQuestionId())) {
                return answer.getAnswer();
            }
        }

        return null;
    }

    /**
     * Reads authAnswerSalt, the salt that AnswerSubmitTask uses to hash an answer for the server
     * check.
     */
    private String findAnswerSaltByQuestionId(String questionId, ArrayList<HashMap<String, String>> answerSaltList) {
        for (HashMap<String, String> answerSalt : answerSaltList) {
            if (questionId.equalsIgnoreCase(answerSalt.get("questionId"))) {
                return answerSalt.get("authAnswerSalt");
            }
        }

        return null;
    }

    /**
     * Reads keyAnswerSalt, a separate field from the auth salt, used to decrypt that question's
     * key part.
     */
    private String findKeySaltByQuestionId(String questionId, ArrayList<LinkedTreeMap<String, String>> answerSaltList) {
        for (LinkedTreeMap<String, String> answerSalt : answerSaltList) {
            if (questionId.equalsIgnoreCase(answerSalt.get("questionId"))) {
                return answerSalt.get("keyAnswerSalt");
            }
        }

        return null;
    }

    /**
     * Also serves the plain question lists, whose entries carry questionText under the same
     * questionId key.
     */
    private String findQuestionText(String questionId, ArrayList<LinkedTreeMap<String, String>> encryptedKeyParts) {
        for (LinkedTreeMap<String, String> encryptedKeyPart : encryptedKeyParts) {
            if (questionId.equalsIgnoreCase(encryptedKeyPart.get("questionId"))) {
                return encryptedKeyPart.get("questionText");
            }
        }

        return null;
    }

    private String findEncryptedKeyPart(String questionId, ArrayList<LinkedTreeMap<String, String>> encryptedKeyParts) {
        for (LinkedTreeMap<String, String> encryptedKeyPart : encryptedKeyParts) {
            if (questionId.equalsIgnoreCase(encryptedKeyPart.get("questionId"))) {
                return encryptedKeyPart.get("encryptedUserPrivateKeyPart");
            }
        }

        return null;
    }

    /**
     * The start helpers below are success continuations for SecurityUtil.authenticate. The message
     * is unused, the task runs in the background, and false is returned as the callback result.
     */
    boolean startPublicGroupKeyTask(String groupId, Handler.Callback onSuccess, Handler.Callback onFailure, Message msg) {
        new PublicGroupKeyTask().execute(groupId, onSuccess, onFailure);
        return false;
    }

    boolean startEmployeeGroupKeyTask(String employeeId, Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new EmployeeGroupKeyTask().execute(employeeId, keyCallback, errorCallback);
        return false;
    }

    boolean startGroupDetailsTask(String groupId, String groupPrivateKey, Handler.Callback successHandler, Handler.Callback errorHandler, Message msg) {
        new GroupDetailsTask().execute(groupId, groupPrivateKey, successHandler, errorHandler);
        return false;
    }

    boolean startGroupAddMemberTask(HashMap reqBody, Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new GroupAddMemberTask().execute(reqBody, keyCallback, errorCallback);
        return false;
    }

    boolean startGroupDeleteTask(String groupId, Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new GroupDeleteTask().execute(groupId, keyCallback, errorCallback);
        return false;
    }

    boolean startGroupLeaveTask(String groupId, Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new GroupLeaveTask().execute(groupId, keyCallback, errorCallback);
        return false;
    }

    boolean startGroupRemoveTask(HashMap reqBody, Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new GroupRemoveTask().execute(reqBody, keyCallback, errorCallback);
        return false;
    }

    boolean startGroupJoinTask(HashMap reqBody, Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new GroupJoinTask().execute(reqBody, keyCallback, errorCallback);
        return false;
    }

    boolean startUnjoinedGroupsTask(Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new UnjoinedGroupsTask().execute(keyCallback, errorCallback);
        return false;
    }

    boolean startJoinedGroupsTask(Handler.Callback keyCallback, Handler.Callback errorCallback, Message msg) {
        new JoinedGroupsTask().execute(keyCallback, errorCallback);
        return false;
    }

    /**
     * Builds the request that creates the first employee and the company. The base employee
     * request is copied, then the admin key pair and lock boxes, the ghost employee's encrypted
     * company key, its wrapped key and the employee lock box are added. It runs inside the
     * requestKey(0) callback, so deriveKeyPair(0, null) runs only after that request has called
     * back.
     */
    final boolean startAdminLinkTask(HashMap baseHashRequest, String ghostEmployeeCompanyKey, String ghostEmployeeCompanyKey_kek, String ghostEmployeeId, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase, Handler.Callback onSuccess, Handler.Callback onFailure, Message msg) {
        HashMap<String, String> adminKeyPairRequest = requestBuilder.deriveKeyPair(0, null);
        HashMap<String, String> adminCompanyLockBoxRequest = requestBuilder.buildCompanyKeys();
        HashMap<String, String> adminEmployeeLockBoxRequest = requestBuilder.buildEmployeeKeys();
        // This admin path passes true to buildEmployeeKeyBundle, while the employee-link path in
        // onEmployeeKeysRequested passes false.
        HashMap<String, String> employeeLockBoxRequest = requestBuilder.buildEmployeeKeyBundle(true);

        // add all the keys into request
        HashMap<String, Object> employeeAdminLinkingRequest = new HashMap<>(baseHashRequest);
        employeeAdminLinkingRequest.put("adminCompanyLockBoxRequest", adminCompanyLockBoxRequest);
        employeeAdminLinkingRequest.put("adminKeyPairRequest", adminKeyPairRequest);
        employeeAdminLinkingRequest.put("ghostEmployeeCompanyKey", ghostEmployeeCompanyKey);
        employeeAdminLinkingRequest.put("ghostEmployeeCompanyKey_kek", ghostEmployeeCompanyKey_kek);
        employeeAdminLinkingRequest.put("ghostEmployeeId", ghostEmployeeId);

        employeeAdminLinkingRequest.put("employeeLockBoxRequest", employeeLockBoxRequest);
        employeeAdminLinkingRequest.put("adminEmployeeLockBoxRequest", adminEmployeeLockBoxRequest);

        // The two second-factor callbacks go before success and failure, matching the order
        // AdminLinkTask reads its params.
        new AdminLinkTask().execute(employeeAdminLinkingRequest, onSecurityQuestions, onPassphrase, onSuccess, onFailure);
        return false;
    }

    /**
     * Second link in the registration chain. Once requestKey(2) has called back, it derives key
     * pair 2 from the password, then requests key 1 and passes the pair along.
     */
    private boolean onKeyPairRequest(String password, String passwordHash, String employeeId, String companyName, String employeeAuthSalt, String employeeKeySalt, String appId, String companyId, String ghostEmployeeId, String ghostEmployeePublicKey, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase, Handler.Callback onSuccess, Handler.Callback onFailure, Message msg) {
        HashMap<String, String> employeeAppKeyPair = requestBuilder.deriveKeyPair(2, password);
        Handler.Callback internalCallback = keyMsg -> onEmployeeKeysRequested(passwordHash, employeeId, companyName, employeeAppKeyPair, employeeAuthSalt, employeeKeySalt, appId, companyId, ghostEmployeeId, ghostEmployeePublicKey, onSecurityQuestions, onPassphrase, onSuccess, onFailure, keyMsg);
        requestBuilder.requestKey(1, internalCallback, onFailure);
        return false;
    }

    /**
     * Builds the shared request body from the auth hash, both salts, the employee and app key
     * pairs, lock boxes and identity fields. A non-empty company id sends it straight to employee
     * creation. An empty one goes on to build the company key for the ghost employee.
     */
    private boolean onEmployeeKeysRequested(String employeeAuthPasswordHash, String employeeId, String companyName, HashMap employeeAppKeyPair, String employeeAuthSalt, String employeeKeySalt, String appId, String companyId, String ghostEmployeeId, String ghostEmployeePublicKey, Handler.Callback onSecurityQuestions, Handler.Callback onPassphrase, Handler.Callback onSuccess, Handler.Callback onFailure, Message msg) {
        HashMap<String, String> employeeAdminLinkingKeyPair = requestBuilder.deriveKeyPair(1, null);
        HashMap<String, String> baseEmployeeAppHashRequest = requestBuilder.buildEmployeeInnerKeys();
        HashMap<String, String> adminEmployeeLockBoxRequest = requestBuilder.buildEmployeeKeys();

        // add all the keys into request
        HashMap<String, Object> baseHashRequest = new HashMap<>();
        baseHashRequest.put("adminEmployeeLockBoxRequest", adminEmployeeLockBoxRequest);
        baseHashRequest.put("authPasswordHash", employeeAuthPasswordHash);
        baseHashRequest.put("baseEmployeeAppLockBoxRequest", baseEmployeeAppHashRequest);
        baseHashRequest.put("companyEmployeeId", employeeId);
        baseHashRequest.put("companyName", companyName);
        baseHashRequest.put("employeeAppKeyPairRequest", employeeAppKeyPair);
        baseHashRequest.put("employeeAuthSalt", employeeAuthSalt);
        baseHashRequest.put("employeeKeySalt", employeeKeySalt);
        baseHashRequest.put("employeeKeyPairRequest", employeeAdminLinkingKeyPair);
        baseHashRequest.put("appId", appId);

        if (companyId != null && !companyId.isEmpty()) {
            baseHashRequest.put("employeeLockBoxRequest", requestBuilder.buildEmployeeKeyBundle(false));

            new EmployeeLinkTask().execute(baseHashRequest, onSecurityQuestions, onPassphrase, onSuccess, onFailure);
        } else {
            buildEncryptedRequest(baseHashRequest, ghostEmployeeId, ghostEmployeePublicKey, onSecurityQuestions, onPassphrase, onSuccess, onFailure);
        }

        return false;
    }

    /**
     * Asks the key helper for key 2 and continues in startAppLinkTask; onResult is also the error
     * path.
     */
    boolean requestAppKeyPair(String password, String appId, Handler.Callback onResult, Message message) {
        Handler.Callback callback = msg -> startAppLinkTask(password, appId, onResult, msg);
        requestBuilder.requestKey(2, callback, onResult);
        return false;
    }

    /**
     * Reads the auth hash from the vault and the company name and employee id from the store. All
     * were written by LoginTask and onAuthenticated, so this depends on that order.
     */
    boolean startAppLinkTask(String password, String appId, Handler.Callback onResult, Message msg) {
        HashMap<String, String> employeeAppKeyPair = requestBuilder.deriveKeyPair(2, password);

        HashMap<String, Object> baseHashRequest = new HashMap<>();
        baseHashRequest.put("authPasswordHash", com.valdadex.util.KeyVault.getInstance().get("auth_password_hash"));
        baseHashRequest.put("companyEmployeeId", com.valdadex.util.SecurityUtil.store.getString("employee_id"));
        baseHashRequest.put("companyName", com.valdadex.util.SecurityUtil.store.getString("company_name"));
        baseHashRequest.put("employeeAppKeyPairRequest", employeeAppKeyPair);
        baseHashRequest.put("appId", appId);

        new AppLinkTask().execute(baseHashRequest, onResult);
        return false;
    }


    /**
     * Switches from the question dialog to the passphrase dialog with the same list and callbacks,
     * so the user can switch back.
     */
    void dismissAndShowPassphrase(AlertDialog dialog, ArrayList qaList, Handler.Callback onSuccess, Handler.Callback onFailure, Activity activity, View view) {
        dialog.dismiss();
        showPassphraseDialog(qaList, onSuccess, onFailure, activity);
    }

    /**
     * Takes the five fields in order as answers to question ids 1 to 5 and counts the non-empty
     * ones; whether they are right is left to the server. Example: answers typed for 1, 2 and 4
     * give a count of 3 and are submitted, while two answers close the dialog with the
     * at-least-three error.
     */
    void verifySecurityAnswers(ArrayList securityQuestionInputs, AlertDialog dialog, Handler.Callback onFailure, Handler.Callback onSuccess, View view) {
        ArrayList<com.valdadex.model.SecurityAnswer> answerList = new ArrayList<>();
        answerList.add(new com.valdadex.model.SecurityAnswer("1", ((EditText) securityQuestionInputs.get(0)).getText().toString()));
        answerList.add(new com.valdadex.model.SecurityAnswer("2", ((EditText) securityQuestionInputs.get(1)).getText().toString()));
        answerList.add(new com.valdadex.model.SecurityAnswer("3", ((EditText) securityQuestionInputs.get(2)).getText().toString()));
        answerList.add(new com.valdadex.model.SecurityAnswer("4", ((EditText) securityQuestionInputs.get(3)).getText().toString()));
        answerList.add(new com.valdadex.model.SecurityAnswer("5", ((EditText) securityQuestionInputs.get(4)).getText().toString()));

        int correctAnswerCount = 0;

        for (int i = 1; i <= 5; i++) {
            String answer = findAnswerByQuestionId("" + i, answerList);
            if (answer != null && !answer.isEmpty()) {
                correctAnswerCount++;
            }
        }

        if (correctAnswerCount < 3) {
            UiUtil.hideKeyboard((EditText) securityQuestionInputs.get(0));
            dialog.dismiss();
            reportError("BayunErrorAtleastThreeAnswersRequired", onFailure);
        } else {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            // Uses the answer salts that SecurityQuestionsTask stored as JSON before this dialog
            // opened.
            ArrayList<HashMap<String, String>> answerSaltList = gson.fromJson(com.valdadex.util.SecurityUtil.store.getString("auth_answer_salts"), type);
            // Submission starts before the dialog closes; the task runs off the UI thread, so
            // dismissing here does not cut it short.
            submitAnswers(answerList, answerSaltList, onSuccess, onFailure);
            UiUtil.hideKeyboard((EditText) securityQuestionInputs.get(0));
            dialog.dismiss();
        }
    }

    /**
     * Cancel in the question dialog. It reports authentication failure, hides the keyboard using
     * the first field and closes the dialog.
     */
    static void dismissWithError(Handler.Callback onFailure, ArrayList securityQuestionInputs, AlertDialog dialog, View view) {
        if (onFailure != null) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            bundle.putString("BayunError", "BayunErrorAuthenticationFailed");
            onFailure.handleMessage(msg);
        }

        UiUtil.hideKeyboard((EditText) securityQuestionInputs.get(0));
        dialog.dismiss();
    }

    /**
     * Saves the checkbox state so handleCredentialsDialog skips the success dialog on later
     * logins, then calls the success callback with a null message.
     */
    static void saveDoNotShowPreference(CheckBox checkBox, Handler.Callback onSuccess, View view) {
        com.valdadex.util.SecurityUtil.store.putBoolean("doNotShowCredentialsDialogAgain", checkBox.isChecked());
        if (onSuccess != null) {
            onSuccess.handleMessage(null);
        }
    }

    void dismissAndShowQuestions(AlertDialog dialog, ArrayList qaVault, Activity activity, Handler.Callback onSuccess, Handler.Callback onFailure, View view) {
        dialog.dismiss();
        showSecurityQuestionsDialog(qaVault, true, activity, onSuccess, onFailure);
    }

    void onPassphraseConfirmed(EditText passphrase, Handler.Callback onSuccess, Handler.Callback onFailure, AlertDialog dialog, View view) {
        String passphrase2 = passphrase.getText().toString();

        // An empty entry closes the dialog and reports the null-passphrase error. Otherwise the
        // passphrase is sent and the dialog closes while the task runs.
        if (!passphrase2.equalsIgnoreCase("")) {
            authenticateWithPassphrase(passphrase2, onSuccess, onFailure);
            UiUtil.hideKeyboard(passphrase);
            dialog.dismiss();
        } else {
            UiUtil.hideKeyboard(passphrase);
            dialog.dismiss();
            reportError("BayunErrorPassphraseCannotBeNull", onFailure);
        }
    }

    /**
     * The passphrase dialog's counterpart to dismissWithError, hiding the keyboard from the
     * passphrase field.
     */
    static void dismissPassphraseWithError(Handler.Callback onFailure, EditText passphrase, AlertDialog dialog, View view) {
        if (onFailure != null) {
            Message msg =  Message.obtain();
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            bundle.putString("BayunError", "BayunErrorAuthenticationFailed");
            onFailure.handleMessage(msg);
        }
        UiUtil.hideKeyboard(passphrase);
        dialog.dismiss();
    }

    /**
     * Marks the sync as in progress and queues this caller's pair before starting
     * EmployeeSyncTask. Calls that arrive meanwhile then join the queue in authenticate instead of
     * starting a second sync.
     */
    boolean startAuthFlow(Handler.Callback onSuccess, Handler.Callback onFailure, Message m) {
        com.valdadex.util.SecurityUtil.setAuthInProgress(true);
        com.valdadex.util.SecurityUtil.addCallbacks(onSuccess, onFailure);
        final Handler.Callback internalFailureHandler = this::onAuthError;
        final Handler.Callback internalSuccessHandler = this::onAuthSuccess;
        // The task gets only the internal fan-out handlers, never the caller's callbacks, so every
        // queued caller is answered the same way.
        new EmployeeSyncTask().execute(internalSuccessHandler, internalFailureHandler);
        return false;
    }

    /**
     * Fans the error code out to every queued error callback, then clears the queue and the
     * in-progress flag, so the next authenticate starts a fresh sync.
     */
    boolean onAuthError(Message msg) {
        notifyAllCallbacksWithError(com.valdadex.util.SecurityUtil.getErrorCallbacks(), msg.getData().getString("BayunError"));
        com.valdadex.util.SecurityUtil.clearCallbacks();
        com.valdadex.util.SecurityUtil.setAuthInProgress(false);
        return false;
    }

    /**
     * Success counterpart of onAuthError; each queued success callback receives a null message.
     */
    boolean onAuthSuccess(Message msg) {
        notifyAllCallbacks(com.valdadex.util.SecurityUtil.getSuccessCallbacks());
        com.valdadex.util.SecurityUtil.clearCallbacks();
        com.valdadex.util.SecurityUtil.setAuthInProgress(false);
        return false;
    }

    /**
     * Rebuilds the user private key from the answered questions. For each id the server accepted,
     * it finds the key salt, typed answer and encrypted part. It decrypts the part with the answer
     * and salt, base64-decodes it, and stores it under the numeric id. Example: accepted ids 1, 3
     * and 5 give a map with keys 1, 3 and 5. If any of the three lists is null, neither callback
     * is called.
     */
    boolean combineKeyParts(ArrayList<LinkedTreeMap<String, String>> encryptedKeyParts, ArrayList<com.valdadex.model.SecurityAnswer> answerList, ArrayList<LinkedTreeMap<String, String>> answerSaltList, ArrayList<String> selectedQuestions, Handler.Callback onFailure, final Handler.Callback onSuccess, Message msg) {
        if (encryptedKeyParts != null && answerList != null && answerSaltList != null) {
            ArrayList<HashMap<String, String>> userKeyPartList = new ArrayList<>();
            Map<Integer, byte[]> C = new HashMap<>();

            for (String questionId : selectedQuestions) {
                String answerSalt = findKeySaltByQuestionId(questionId, answerSaltList);
                String answer = findAnswerByQuestionId(questionId, answerList);
                String encryptedKeyPart = findEncryptedKeyPart(questionId, encryptedKeyParts);
                // The question id is also passed to the decryptor, the same slot that other
                // decryptions in this class fill with a user or employee id.
                String plainUserKeyPartBase64 = com.valdadex.util.JnCryptorUtil.decryptWithCredentials(encryptedKeyPart, answer, answerSalt, questionId);
                byte[] plainUserKeyPart = new byte[]{0};  //in case decryption gave no result
                if (plainUserKeyPartBase64 != null) {
                    plainUserKeyPart = Base64.decode(plainUserKeyPartBase64, Base64.DEFAULT);
                }
                // The trimmed id is parsed as an Integer map key, so a non-numeric id throws
                // NumberFormatException here.
                C.put(Integer.valueOf(questionId.trim()), plainUserKeyPart);
            }

            // 3 of the 5 parts are needed to rebuild the key
            com.valdadex.util.secret.SecretCombiner shamirAsymmetric = com.valdadex.util.secret.SecretCombiner.create(5, 3);
            try {
                byte[] combinedSecret = shamirAsymmetric.combine(C);
                // The combined bytes are read as UTF-8 and trimmed, then kept under the same vault
                // name that decryptUserKey uses, so either second factor leaves the key in one
                // place.
                String plainUserPrivateKey = new String(combinedSecret, StandardCharsets.UTF_8).trim();
                com.valdadex.util.KeyVault.getInstance().put("userPlainPrivateKey", plainUserPrivateKey);
            } catch (Exception e) {
                // A failed combine reports its own code and returns before onSuccess is reached.
                reportError("BayunErrorCombiningParts", onFailure);
                e.printStackTrace();
                return false;
            }

            if (onSuccess != null) {
                onSuccess.handleMessage(null);
            }
        }

        return false;
    }

    /**
     * Decrypts the user private key with the passphrase, using the user key salt and user id that
     * validatePassphraseHash stored just before. Empty input calls neither callback; an empty
     * result reports authentication failure.
     */
    final boolean decryptUserKey(String encryptedPrivateKey, String password, Handler.Callback onSuccess, Handler.Callback onFailure, Message msg) {
        if (encryptedPrivateKey != null && !encryptedPrivateKey.isEmpty() && password != null && !password.isEmpty()) {
            String plainPrivateKey = com.valdadex.util.JnCryptorUtil.decryptWithCredentials(encryptedPrivateKey, password, com.valdadex.util.SecurityUtil.store.getString("user_key_salt"), com.valdadex.util.SecurityUtil.store.getString("userId"));

            if (plainPrivateKey != null && !plainPrivateKey.isEmpty()) {
                com.valdadex.util.KeyVault.getInstance().put("userPlainPrivateKey", plainPrivateKey);

                if (onSuccess != null) {
                    onSuccess.handleMessage(null);
                }
            } else {
                reportError("BayunErrorAuthenticationFailed", onFailure);
            }
        }

        return false;
    }

    final boolean startPasswordChange(String currentPassword, String newPassword, Handler.Callback onSuccess, Handler.Callback onFailure, Message msg) {
        new PasswordChangeTask().execute(currentPassword, newPassword, onSuccess, onFailure);
        return false;
    }

    /**
     * Continues a successful login. ProfileSyncTask decrypts the employee app key with the
     * password, and the callback built here fills that task's success slot, leading to
     * authenticate and then the confirmation dialog.
     */
    boolean startProfileSync(Activity act, String companyName, String employeeId, Handler.Callback onSuccess, Handler.Callback onFailure, String password, Message msg) {
        Handler.Callback internalFailureHandler = authMsg -> handleAuthMessage(act, companyName, employeeId, onSuccess, onFailure, authMsg);
        new ProfileSyncTask().execute(password, internalFailureHandler, onFailure);
        return false;
    }

    /**
     * Runs the full session sync through authenticate; its success goes to handleCredentialsDialog
     * and its failure to the login's failure callback.
     */
    boolean handleAuthMessage(Activity act, String companyName, String employeeId, Handler.Callback onSuccess, Handler.Callback onFailure, Message msg) {
        Handler.Callback cb = credentialsMsg -> handleCredentialsDialog(act, companyName, employeeId, onSuccess, credentialsMsg);
        authenticate(cb, onFailure);
        return false;
    }

    /**
     * Starts the periodic stat uploads, then shows the confirmation dialog on the UI thread unless
     * the user turned it off. onSuccess is passed only into that dialog.
     */
    boolean handleCredentialsDialog(Activity act, String companyName, String employeeId, Handler.Callback onSuccess, Message msg) {
        BayunCore.statsScheduler.scheduleSync();

        if (!com.valdadex.util.SecurityUtil.store.getBoolean("doNotShowCredentialsDialogAgain", false)) {
            act.runOnUiThread(() -> notifyAuthSuccess(companyName, employeeId, onSuccess));
        }

        return false;
    }

    void notifyAuthSuccess(String companyName, String employeeId, Handler.Callback successHandler) {
        showAuthSuccess(companyName, employeeId, successHandler);
    }

    /**
     * Static so the constructor can use it as the expiry runnable; each call starts a fresh
     * KeyTaskLoader.
     */
    static void startKeySync() {
        new KeyTaskLoader().execute();
    }

    /**
     * Refreshes the session keys. It needs the decrypted employee app key and an unexpired auth
     * token, then fetches the employee lock box and records the status. For an active status it
     * unwraps the employee private key and, with it, the company and employee keys, stores the
     * expiry and wrapped-key data, and arms the expiry timer. Each failed check has its own code:
     * no app key gives user-inactive, an expired token reauthentication, a null lock box access
     * denied, and a registered or cancelled status user-inactive.
     */
    private class EmployeeSyncTask extends AsyncTask<Handler.Callback, String, String> {
        @Override
        protected String doInBackground(Handler.Callback... callbacks) {
            Handler.Callback onSuccess = callbacks[0];
            Handler.Callback onFailure = callbacks[1];
            try {
                BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
                String employeeAppPrivateKey = com.valdadex.util.KeyVault.getInstance().get("employeeAppplainPrivateKey");
                long authExpiry = (long) com.valdadex.util.SecurityUtil.store.getDouble("auth_expiration_time",
                        com.valdadex.constants.DisplayConstants.zeroValue);
                // Relaxes StrictMode for this worker thread before the synchronous lock-box call
                // below.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                if (employeeAppPrivateKey != null && !employeeAppPrivateKey.isEmpty()) {
                    if (UiUtil.isFutureTime(authExpiry)) {
                        HashMap employeeInfo = bayunApi.getEmployeeLockBox();
                        String userPrivateKey = com.valdadex.util.KeyVault.getInstance().get("userPlainPrivateKey");
                        if (employeeInfo != null) {
                            String employeeStatus = (String) employeeInfo.get("employeeStatus");
                            // The status is stored before the active check, so a rejected
                            // employee's status is still readable through getEmployeeStatus.
                            setEmployeeStatus(employeeStatus);
                            if (!employeeStatus.equalsIgnoreCase("Registered") && !employeeStatus.equalsIgnoreCase("Cancelled")) {
                                if (employeeInfo.get("employeePublicKey") != null) {
                                    com.valdadex.util.SecurityUtil.store.putString("employeePublicKey",
                                            (String) employeeInfo.get("employeePublicKey"));
                                }
                                String employeePrivateKey = null;
                                String companyEmployeeId = com.valdadex.util.SecurityUtil.store.getString("employee_id");
                                String userId = com.valdadex.util.SecurityUtil.store.getString("userId");
                                if (employeeInfo.get("employeePrivateKey") != null) {
                                    // With no user key in the vault, only one layer is removed,
                                    // using the inner wrapped key and the employee app key.
                                    if (userPrivateKey.isEmpty()) {
                                        employeePrivateKey = com.valdadex.util.EncryptionDispatcher.decryptForScheme((String) employeeInfo.get("employeePrivateKey"),
                                                (String) employeeInfo.get("employeePrivateKeyInner_kek"), employeeAppPrivateKey, companyEmployeeId);
                                    } else {
                                        // the key is wrapped twice: first by the user key, then by the employee app key
                                        employeePrivateKey = com.valdadex.util.EncryptionDispatcher.decryptForScheme(
                                                com.valdadex.util.EncryptionDispatcher.decryptForScheme((String) employeeInfo.get("employeePrivateKey"),
                                                        (String) employeeInfo.get("employeePrivateKeyOuter_kek"), userPrivateKey, userId),
                                                (String) employeeInfo.get("employeePrivateKeyInner_kek"), employeeAppPrivateKey, companyEmployeeId);
                                    }
                                    // The unwrapped employee private key goes to the vault, where
                                    // the company-key and employee-key steps below and later
                                    // decryptions can find it.
                                    com.valdadex.util.KeyVault.getInstance().put("employeePrivateKey", employeePrivateKey);
                                }
                                // Company and employee keys are unwrapped only when the employee
                                // private key was obtained, because it is the key that decrypts
                                // them.
                                if (employeeInfo.get("companyKey") != null && employeePrivateKey != null) {
                                    String companyKeyKek = (String) employeeInfo.get("companyKey_kek");
                                    String companyKey = com.valdadex.util.EncryptionDispatcher.decryptForScheme((String) employeeInfo.get("companyKey"), companyKeyKek, employeePrivateKey, companyEmployeeId);
                                    keyStore.setCompanyKey(companyKey);
                                }
                                if (employeeInfo.get("employeeKey") != null && employeePrivateKey != null) {
                                    String employeeKey = com.valdadex.util.EncryptionDispatcher.decryptForScheme((String) employeeInfo.get("employeeKey"),
                                            (String) employeeInfo.get("employeeKey_kek"), employeePrivateKey, companyEmployeeId);
                                    keyStore.setEmployeeKey(employeeKey);
                                }
                                // An expiry of zero leaves the earlier stored expiry in place. The
                                // cast expects a Double, which is how Gson parses JSON numbers
                                // into a plain map.
                                if (((Double) employeeInfo.get("expiry")).doubleValue() != 0.0) {
                                    com.valdadex.util.SecurityUtil.store.putDouble("expiration_time",
                                            ((Double) employeeInfo.get("expiry")).doubleValue());
                                }
                                if (employeeInfo.get("employeePrivateKeyInner_kek") != null) {
                                    com.valdadex.util.SecurityUtil.store.putString("employeePrivateKeyInnerDEK",
                                            (String) employeeInfo.get("employeePrivateKeyInner_kek"));
                                }
                                if (employeeInfo.get("employeePrivateKeyOuter_kek") != null) {
                                    com.valdadex.util.SecurityUtil.store.putString("employeePrivateKeyOuterDEK",
                                            (String) employeeInfo.get("employeePrivateKeyOuter_kek"));
                                }
                                // Arming the timer reads the expiry just stored, so it must follow
                                // the write above.
                                scheduleExpiry();
                                if (onSuccess != null) {
                                    onSuccess.handleMessage(null);
                                }
                            } else {
                                // The registered and cancelled statuses reach this branch after
                                // their status has already been saved.
                                reportError("BayunErrorUserInActive", onFailure);
                            }
                        } else {
                            reportError("BayunErrorAccessDenied", onFailure);
                        }
                    } else {
                        reportError("BayunErrorReauthenticationNeeded", onFailure);
                    }
                } else {
                    reportError("BayunErrorUserInActive", onFailure);
                }
            } catch (BayunException e) {
                reportBayunException(e, onFailure);
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
            }
            return null;
        }
    }

    /**
     * Fetches the company-key-encrypted group key and hands it to the group service for
     * decryption; the result is cached in keyStore by group id.
     */
    class PublicGroupKeyTask extends AsyncTask<Object, String, String> {
        private PublicGroupKeyTask() {}

        @Override
        protected String doInBackground(Object... params) {
            String groupId = (String) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap response;
            try {
                response = bayunApi.getPublicGroupKey(groupId);
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                return null;
            }
            if (response != null) {
                String encryptedGroupKey = (String) response.get("companyKeyEncryptedGroupKey");
                Handler.Callback onKeyDecrypted = msg -> onGroupKeyDecrypted(groupId, onSuccess, onFailure, msg);
                // The group service reports back through onGroupKeyDecrypted, so this task returns
                // before the key is cached.
                BayunCore.groupService.decryptWithCompanyKey(encryptedGroupKey, onKeyDecrypted, onFailure);
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }
            return null;
        }

        boolean onGroupKeyDecrypted(String groupId, Handler.Callback onSuccess, Handler.Callback onFailure, Message message) {
            try {
                // The decrypted key is read under the key name the group service uses. An empty or
                // missing key is not cached, but success is still reported.
                String decryptedKey = message.getData().getString("deryptedKey");
                if (decryptedKey != null && !decryptedKey.isEmpty()) {
                    keyStore.setGroupKey(decryptedKey, groupId);
                }
                if (onSuccess != null) {
                    onSuccess.handleMessage(null);
                }
            } catch (BayunException e) {
                reportBayunException(e, onFailure);
            }
            return false;
        }
    }

    /**
     * Works like PublicGroupKeyTask, but the group key is wrapped for the employee's key, so its
     * wrapped key is passed along for decryption.
     */
    class EmployeeGroupKeyTask extends AsyncTask<Object, String, String> {
        private EmployeeGroupKeyTask() {}

        @Override
        protected String doInBackground(Object... params) {
            String groupId = (String) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap response;
            try {
                response = bayunApi.getGroupKey(groupId);
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                return null;
            }
            if (response != null) {
                String encryptedGroupKey = (String) response.get("employeePublicKeyEncryptedGroupKey");
                String encryptedGroupKeyKek = (String) response.get("employeePublicKeyEncryptedGroupKey_kek");
                Handler.Callback onKeyDecrypted = msg -> onGroupKeyDecrypted(groupId, onSuccess, onFailure, msg);
                BayunCore.groupService.decryptWithEmployeeKey(encryptedGroupKey, encryptedGroupKeyKek, onKeyDecrypted, onFailure);
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }
            return null;
        }

        boolean onGroupKeyDecrypted(String groupId, Handler.Callback onSuccess, Handler.Callback onFailure, Message message) {
            try {
                String decryptedKey = message.getData().getString("deryptedKey");
                if (decryptedKey != null && !decryptedKey.isEmpty()) {
                    keyStore.setGroupKey(decryptedKey, groupId);
                }
                if (onSuccess != null) {
                    onSuccess.handleMessage(null);
                }
            } catch (BayunException e) {
                reportBayunException(e, onFailure);
            }
            return false;
        }
    }

    /**
     * Fetches group details and replaces the member list with maps holding only the company
     * employee id, company id and company name. The whole response is then sent under the group
     * key. With a null success callback, nothing is sent.
     */
    private class GroupDetailsTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            String groupId = (String) params[0];
            String groupPrivateKey = (String) params[1];
            Handler.Callback onSuccess = (Handler.Callback) params[2];
            Handler.Callback onFailure = (Handler.Callback) params[3];
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap response;
            try {
                response = bayunApi.getGroupById(groupId, groupPrivateKey);
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                return null;
            }
            if (response != null) {
                if (onSuccess != null) {
                    ArrayList members = (ArrayList) response.get("groupMembers");
                    ArrayList memberList = new ArrayList<>();
                    for (LinkedTreeMap member : (ArrayList<LinkedTreeMap>) members) {
                        HashMap memberInfo = new HashMap<>();
                        memberInfo.put("companyEmployeeId", member.get("companyEmployeeId"));
                        memberInfo.put("companyId", member.get("companyId"));
                        memberInfo.put("companyName", member.get("companyName"));
                        memberList.add(memberInfo);
                    }
                    // The trimmed list replaces the raw member objects in the same response map
                    // that is sent below.
                    response.put("groupMembers", memberList);
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BayunGetGroup", response);
                    message.setData(bundle);
                    onSuccess.handleMessage(message);
                }
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }
            return null;
        }
    }

    /**
     * The five membership tasks below use Retrofit's asynchronous form: doInBackground returns at
     * once, the callback runs when the request completes, and success gets a null message.
     */
    private class GroupAddMemberTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap request = (HashMap) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            bayunApi.addGroupMember(request, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    if (onSuccess != null) {
                        onSuccess.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportRetrofitError(error, onFailure);
                }
            });
            return null;
        }
    }

    private class GroupDeleteTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            String groupId = (String) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            bayunApi.deleteGroup(groupId, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    if (onSuccess != null) {
                        onSuccess.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportRetrofitError(error, onFailure);
                }
            });
            return null;
        }
    }

    private class GroupLeaveTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            String groupId = (String) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            bayunApi.leaveGroup(groupId, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    if (onSuccess != null) {
                        onSuccess.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportRetrofitError(error, onFailure);
                }
            });
            return null;
        }
    }

    private class GroupRemoveTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap request = (HashMap) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            bayunApi.removeGroupMember(request, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    if (onSuccess != null) {
                        onSuccess.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportRetrofitError(error, onFailure);
                }
            });
            return null;
        }
    }

    private class GroupJoinTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap request = (HashMap) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            bayunApi.joinPublicGroup(request, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    if (onSuccess != null) {
                        onSuccess.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportRetrofitError(error, onFailure);
                }
            });
            return null;
        }
    }

    /**
     * Lists groups not yet joined and caches each group's key after decrypting it with the company
     * key. The failed flag is a one-element array so the lambdas can set it, and the loop stops
     * starting decryptions once it is set. The list is sent when the callback for the last index
     * runs, and an empty list is sent at once. Example: with three groups, the list goes out after
     * index 2 decrypts.
     */
    class UnjoinedGroupsTask extends AsyncTask<Handler.Callback, String, String> {
        private UnjoinedGroupsTask() {}

        @Override
        protected String doInBackground(Handler.Callback... callbacks) {
            Handler.Callback onSuccess = callbacks[0];
            Handler.Callback onFailure = callbacks[1];
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            boolean[] failed = {false};
            ArrayList groups;
            try {
                groups = bayunApi.getUnjoinedGroups();
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                return null;
            }
            if (groups != null) {
                // An empty list is sent straight away, since no decryption callback would ever
                // reach the last-index check.
                if (groups.size() == 0) {
                    sendList(groups, "BayunUnjoinedGroupsArray", onSuccess);
                } else {
                    for (int i = 0; i < groups.size() && !failed[0]; i++) {
                        HashMap group = (HashMap) groups.get(i);
                        final int index = i;
                        Handler.Callback onKeyDecrypted = msg -> onGroupKeyDecrypted(group, index, groups, onSuccess, failed, onFailure, msg);
                        Handler.Callback onKeyError = msg -> onGroupKeyError(failed, onFailure, msg);
                        BayunCore.groupService.decryptWithCompanyKey((String) group.get("groupKey"), onKeyDecrypted, onKeyError);
                    }
                }
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }
            return null;
        }

        boolean onGroupKeyError(boolean[] failed, Handler.Callback onFailure, Message message) {
            failed[0] = true;
            reportError(message.getData().getString("BayunError"), onFailure);
            return false;
        }

        boolean onGroupKeyDecrypted(HashMap group, int index, ArrayList groups, Handler.Callback onSuccess, boolean[] failed,
                Handler.Callback onFailure, Message message) {
            try {
                String decryptedKey = message.getData().getString("deryptedKey");
                if (decryptedKey != null && !decryptedKey.isEmpty()) {
                    keyStore.setGroupKey(decryptedKey, (String) group.get("id"));
                }
                // Completion is tied to the last index, not to a count of finished decryptions.
                if (index == groups.size() - 1) {
                    sendList(groups, "BayunUnjoinedGroupsArray", onSuccess);
                }
            } catch (BayunException e) {
                failed[0] = true;
                reportBayunException(e, onFailure);
            }
            return false;
        }
    }

    /**
     * Same flow for joined groups, using the employee key, and also collecting group ids in
     * callback order.
     */
    class JoinedGroupsTask extends AsyncTask<Handler.Callback, String, String> {
        private JoinedGroupsTask() {}

        @Override
        protected String doInBackground(Handler.Callback... callbacks) {
            Handler.Callback onSuccess = callbacks[0];
            Handler.Callback onFailure = callbacks[1];
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            boolean[] failed = {false};
            ArrayList groups;
            try {
                groups = bayunApi.getMyGroups();
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                return null;
            }
            if (groups != null) {
                ArrayList groupIds = new ArrayList<>();
                if (groups.size() == 0) {
                    sendList(groups, "BayunMyGroupsArray", onSuccess);
                } else {
                    for (int i = 0; i < groups.size() && !failed[0]; i++) {
                        HashMap group = (HashMap) groups.get(i);
                        final int index = i;
                        Handler.Callback onKeyDecrypted = msg -> onGroupKeyDecrypted(group, groupIds, index, groups, onSuccess, failed, onFailure, msg);
                        Handler.Callback onKeyError = msg -> onGroupKeyError(failed, onFailure, msg);
                        String groupKey = (String) group.get("groupKey");
                        String groupKeyKek = (String) group.get("groupKey_kek");
                        BayunCore.groupService.decryptWithEmployeeKey(groupKey, groupKeyKek, onKeyDecrypted, onKeyError);
                    }
                }
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }
            return null;
        }

        boolean onGroupKeyError(boolean[] failed, Handler.Callback onFailure, Message message) {
            failed[0] = true;
            reportError(message.getData().getString("BayunError"), onFailure);
            return false;
        }

        boolean onGroupKeyDecrypted(HashMap group, ArrayList groupIds, int index, ArrayList groups, Handler.Callback onSuccess,
                boolean[] failed, Handler.Callback onFailure, Message message) {
            try {
                String decryptedKey = message.getData().getString("deryptedKey");
                if (decryptedKey != null && !decryptedKey.isEmpty()) {
                    keyStore.setGroupKey(decryptedKey, (String) group.get("id"));
                }
                groupIds.add(group.get("id"));
                if (index == groups.size() - 1) {
                    // The ids are saved in the store when the last index finishes, just before the
                    // list is sent.
                    com.valdadex.util.SecurityUtil.store.putList("joined_groups_list", groupIds);
                    sendList(groups, "BayunMyGroupsArray", onSuccess);
                }
            } catch (BayunException e) {
                failed[0] = true;
                reportBayunException(e, onFailure);
            }
            return false;
        }
    }

    /**
     * Keeps the request and callbacks as fields so the Retrofit callback can reach them through
     * GroupCreateTask.this.
     */
    private class GroupCreateTask extends AsyncTask<Object, String, String> {
        private HashMap<String, String> groupRequest;
        private Handler.Callback onSuccess;
        private Handler.Callback onFailure;

        @Override
        protected String doInBackground(Object... params) {
            groupRequest = (HashMap) params[0];
            onSuccess = (Handler.Callback) params[1];
            onFailure = (Handler.Callback) params[2];
            RestAdapters.getAuthAdapter().create(BayunApi.class).createGroup(groupRequest, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    if (GroupCreateTask.this.onSuccess != null) {
                        GroupCreateTask.this.onSuccess.handleMessage(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportRetrofitError(error, GroupCreateTask.this.onFailure);
                }
            });
            return null;
        }
    }

    /**
     * Fetches an employee's public key by employee and company id and sends it under its bundle
     * key. A null response and a null success callback both report the generic error.
     */
    private class PublicKeyFetchTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            String employeeId = (String) params[0];
            String companyId = (String) params[1];
            Handler.Callback onSuccess = (Handler.Callback) params[2];
            Handler.Callback onFailure = (Handler.Callback) params[3];
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap response;
            try {
                response = bayunApi.getEmployeePublicKey(employeeId, companyId);
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                return null;
            }
            if (onSuccess != null && response != null) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("apiCallEmployeePublicKey", (String) response.get("publicKey"));
                message.setData(bundle);
                onSuccess.handleMessage(message);
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
            }
            return null;
        }
    }

    /**
     * Checks the security answers with the server, then rebuilds the user key. Answers are
     * lowercased and trimmed in place, so the same normalized text later decrypts the key parts.
     * Empty answers are skipped when hashing, and each hash uses its question's auth salt.
     * Example: answers to questions 1 and 4 yield two entries in answerHashes.
     */
    private class AnswerSubmitTask extends AsyncTask<Object, String, String> {
        ArrayList<com.valdadex.model.SecurityAnswer> answers = null;
        ArrayList<HashMap<String, String>> answerHashes = null;
        ArrayList<HashMap<String, String>> answerSalts = null;
        Handler.Callback onSuccess;
        Handler.Callback onFailure;
        HashMap<String, Object> requestBody = null;

        @Override
        protected String doInBackground(Object... params) {
            answers = (ArrayList) params[0];
            answerSalts = (ArrayList) params[1];
            onSuccess = (Handler.Callback) params[2];
            onFailure = (Handler.Callback) params[3];
            answerHashes = new ArrayList<>();
            for (com.valdadex.model.SecurityAnswer answer : answers) {
                if (answer != null && !answer.getAnswer().isEmpty()) {
                    answer.setAnswer(answer.getAnswer().toLowerCase().trim());
                }
            }
            for (com.valdadex.model.SecurityAnswer answer : answers) {
                if (answer != null && !answer.getAnswer().isEmpty()) {
                    HashMap<String, String> answerHash = new HashMap<>();
                    answerHash.put("questionId", answer.getQuestionId());
                    answerHash.put("authAnswerHash", com.valdadex.util.SecurityUtil.getHashSuffix(answer.getAnswer(),
                            findAnswerSaltByQuestionId(answer.getQuestionId(), answerSalts)));
                    answerHashes.add(answerHash);
                }
            }
            String employeeAppId = com.valdadex.util.SecurityUtil.store.getString("employee_app_id");
            requestBody = new HashMap<>();
            requestBody.put("answerHashes", answerHashes);
            requestBody.put("employeeAppId", employeeAppId);
            BayunApi bayunApi = RestAdapters.getTwoFaAdapter().create(BayunApi.class);
            HashMap response;
            try {
                // Sent to the two-factor adapter with the stored employee app id; the call is
                // synchronous on this worker thread.
                response = bayunApi.validateSecurityQuestions(requestBody);
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                // The error has already been reported, and no onPostExecute here reads the
                // returned string.
                return e.getMessage();
            }
            if (response != null) {
                // On success the token, expiry and user id are stored, and then
                // authenticateWithAnswers runs. A null response calls neither callback.
                com.valdadex.util.KeyVault.getInstance().put("auth_token", (String) response.get("authToken"));
                com.valdadex.util.SecurityUtil.store.putString("auth_expiration_time", (String) response.get("authTokenExpiry"));
                ArrayList validQuestionIds = (ArrayList) response.get("validQuestionIds");
                ArrayList answerKeySalts = (ArrayList) response.get("answerKeySalts");
                ArrayList userPrivateKeyParts = (ArrayList) response.get("userPrivateKeyParts");
                com.valdadex.util.SecurityUtil.store.putString("userId", (String) response.get("userId"));
                // The server's accepted ids decide which key parts are combined, so only answers
                // the server confirmed feed the rebuild.
                authenticateWithAnswers(userPrivateKeyParts, answerKeySalts, validQuestionIds, answers, onSuccess, onFailure);
            }
            return "Success";
        }
    }

    /**
     * Hashes the passphrase with the user auth salt stored by LoginTask or SecurityQuestionsTask,
     * then validates it on this worker thread through validatePassphraseHash.
     */
    private class PassphraseAuthTask extends AsyncTask<Object, String, String> {
        String passphraseHash;
        String passphrase;
        Handler.Callback onSuccess;
        Handler.Callback onFailure;

        @Override
        protected String doInBackground(Object... params) {
            passphrase = (String) params[0];
            onSuccess = (Handler.Callback) params[1];
            onFailure = (Handler.Callback) params[2];
            passphraseHash = com.valdadex.util.SecurityUtil.getHashSuffix(passphrase, com.valdadex.util.SecurityUtil.store.getString("user_auth_salt"));
            validatePassphraseHash(passphraseHash, passphrase, onSuccess, onFailure);
            return "Success";
        }
    }

    /**
     * Builds old and new hashes with both stored employee salts, re-encrypts the plain employee
     * app key with the new password and key salt, and submits. The old key hash is computed but
     * not sent.
     */
    private class PasswordChangeTask extends AsyncTask<Object, String, String> {
        String oldKeyHash;
        String oldAuthHash;
        String newKeyHash;
        String newAuthHash;
        String encryptedPrivateKey = "";
        Handler.Callback onSuccess;
        Handler.Callback onFailure;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            String oldPassword = (String) params[0];
            String newPassword = (String) params[1];
            onSuccess = (Handler.Callback) params[2];
            onFailure = (Handler.Callback) params[3];
            try {
                String keySalt = com.valdadex.util.SecurityUtil.store.getString("emp_key_salt");
                String authSalt = com.valdadex.util.SecurityUtil.store.getString("emp_auth_salt");
                oldKeyHash = com.valdadex.util.SecurityUtil.getHashSuffix(oldPassword, keySalt);
                oldAuthHash = com.valdadex.util.SecurityUtil.getHashSuffix(oldPassword, authSalt);
                newKeyHash = com.valdadex.util.SecurityUtil.getHashSuffix(newPassword, keySalt);
                newAuthHash = com.valdadex.util.SecurityUtil.getHashSuffix(newPassword, authSalt);
                // The plain key has to be in the vault, put there by decryptEmployeeAppKey during
                // login, for the re-encryption to have input.
                encryptedPrivateKey = com.valdadex.util.JnCryptorUtil.encryptWithCredentials(com.valdadex.util.KeyVault.getInstance().get("employeeAppplainPrivateKey"), newPassword, keySalt,
                        com.valdadex.util.SecurityUtil.store.getString("employee_id"));
                submitPasswordChange(oldAuthHash, newKeyHash, newAuthHash, encryptedPrivateKey, onSuccess, onFailure);
                return "Success";
            } catch (BayunException e) {
                reportBayunException(e, onFailure);
                return e.getMessage();
            }
        }
    }

    /**
     * Fetches the two-factor data and picks one of four routes. When the passphrase flag is true,
     * it uses the app's passphrase callback if given, else the passphrase dialog; otherwise the
     * app's question callback if given, else the question dialog. The answer salts and user auth
     * salt are stored first, because the answer and passphrase checks read them back.
     */
    class SecurityQuestionsTask extends AsyncTask<Object, String, String> {
        Handler.Callback onSuccess;
        Handler.Callback onFailure;
        Handler.Callback onQuestions;
        Handler.Callback onPassphrase;

        @Override
        protected String doInBackground(Object... params) {
            onSuccess = (Handler.Callback) params[0];
            onFailure = (Handler.Callback) params[1];
            onQuestions = (Handler.Callback) params[2];
            onPassphrase = (Handler.Callback) params[3];
            BayunApi bayunApi = RestAdapters.getTwoFaAdapter().create(BayunApi.class);
            try {
                HashMap response = bayunApi.getTwoFaData();
                if (response != null) {
                    ArrayList answerAuthSalts = (ArrayList) response.get("answerAuthSalt");
                    ArrayList securityQuestions = (ArrayList) response.get("securityQuestions");
                    String userAuthSalt = (String) response.get("userAuthSalt");
                    if (answerAuthSalts != null) {
                        String answerSaltsJson = new Gson().toJson(answerAuthSalts);
                        com.valdadex.util.SecurityUtil.store.putString("auth_answer_salts", answerSaltsJson);
                    }
                    com.valdadex.util.SecurityUtil.store.putString("user_auth_salt", userAuthSalt);
                    if (response.get("isPassphraseActive") != null
                            && Boolean.parseBoolean((String) response.get("isPassphraseActive"))) {
                        if (onPassphrase != null) {
                            // When an app callback takes over, the sign-in's callbacks are parked
                            // so withPendingSignIn can resume the sign-in after the app's own
                            // check.
                            pendingSignInSuccess = onSuccess;
                            pendingSignInFailure = onFailure;
                            onPassphrase.handleMessage(null);
                        } else {
                            activity.runOnUiThread(() -> showPassphrasePrompt(securityQuestions));
                        }
                    } else if (onQuestions != null) {
                        ArrayList questionList = new ArrayList<>();
                        // The app receives exactly five entries with ids 1 to 5, whose texts come
                        // from the server's question list.
                        for (int i = 1; i <= 5; i++) {
                            HashMap<String, String> question = new HashMap<>();
                            question.put("questionId", "" + i);
                            question.put("question", findQuestionText("" + i, securityQuestions));
                            questionList.add(question);
                        }
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        message.setData(bundle);
                        bundle.putSerializable("securityQuestions", questionList);
                        // Set before handing over, so a check started from inside the app callback
                        // already finds the sign-in waiting.
                        pendingSignInSuccess = onSuccess;
                        pendingSignInFailure = onFailure;
                        onQuestions.handleMessage(message);
                    } else {
                        activity.runOnUiThread(() -> showQuestions(securityQuestions));
                    }
                } else {
                    reportError("BayunErrorSomethingWentWrong", onFailure);
                }
                return null;
            } catch (BayunException e) {
                reportBayunException(e, onFailure);
                return e.getMessage();
            }
        }

        /**
         * Reached through runOnUiThread from the worker thread; the passphrase switch is hidden on
         * this first question dialog.
         */
        void showQuestions(ArrayList securityQuestions) {
            showSecurityQuestionsDialog(securityQuestions, false, activity, onSuccess, onFailure);
        }

        final void showPassphrasePrompt(ArrayList securityQuestions) {
            showPassphraseDialog(securityQuestions, onSuccess, onFailure, activity);
        }
    }

    /**
     * Sends the device info, then stores the server's encryption defaults, status, ids and the
     * optional sync time, and finally decrypts the employee app key with the password. A null
     * response calls neither callback.
     */
    private class ProfileSyncTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            String password = (String) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            try {
                HashMap response = bayunApi.getEmployeeClientData(buildDeviceInfo());
                if (response != null) {
                    setEncryptionMode((String) response.get("defaultEncryptionMode"));
                    setEncryptionPolicy((String) response.get("defaultEncryptionPolicy"));
                    setKeyGenerationPolicy((String) response.get("defaultKeyGenerationPolicy"));
                    String encryptedEmployeeAppPrivateKey = (String) response.get("employeeAppPrivateKey");
                    com.valdadex.util.SecurityUtil.store.putString("encryptedEmployeeAppPrivateKey", encryptedEmployeeAppPrivateKey);
                    setEmployeeStatus((String) response.get("employeeStatus"));
                    com.valdadex.util.SecurityUtil.store.putBoolean("is_encryption_enabled",
                            Boolean.parseBoolean((String) response.get("encryptionStatus")));
                    com.valdadex.util.SecurityUtil.store.putString("server_employee_id", (String) response.get("employeeId"));
                    com.valdadex.util.SecurityUtil.store.putString("server_compnay_id", (String) response.get("companyId"));
                    if (response.get("statsSyncTime") != null) {
                        // The sync time arrives as text and is stored as a double.
                        com.valdadex.util.SecurityUtil.store.putDouble("synctime",
                                Double.parseDouble((String) response.get("statsSyncTime")));
                    }
                    String employeeKeySalt = (String) response.get("employeeKeySalt");
                    // The success callback passed here is the one built in startProfileSync, so
                    // the session sync starts only after the app key is in the vault.
                    decryptEmployeeAppKey(encryptedEmployeeAppPrivateKey, password, employeeKeySalt, onSuccess, onFailure);
                }
                return null;
            } catch (BayunException e) {
                reportBayunException(e, onFailure);
                return e.getMessage();
            }
        }
    }

    /**
     * Signs in a linked employee app. This task reads success and failure at params 1 and 2, while
     * EmployeeLinkTask and AdminLinkTask read them at 3 and 4, after the two second-factor
     * callbacks.
     */
    class LinkedLoginTask extends AsyncTask<Object, String, String> {
        private LinkedLoginTask() {}

        /**
         * Exposes the outer instance to the callback object that receives this task.
         */
        final AuthManager owner = AuthManager.this;

        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap request = (HashMap) params[0];
            Handler.Callback onSuccess = (Handler.Callback) params[1];
            Handler.Callback onFailure = (Handler.Callback) params[2];
            Handler.Callback callback = (Handler.Callback) params[3];
            Handler.Callback callback2 = (Handler.Callback) params[4];
            bayunApi.authenticateEmployee(request, new LinkedLoginCallback(this, onSuccess, onFailure, callback, callback2));
            return null;
        }
    }

    class EmployeeLinkTask extends AsyncTask<Object, String, String> {
        private EmployeeLinkTask() {}

        final AuthManager owner = AuthManager.this;

        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap request = (HashMap) params[0];
            Handler.Callback callback = (Handler.Callback) params[1];
            Handler.Callback callback2 = (Handler.Callback) params[2];
            Handler.Callback onSuccess = (Handler.Callback) params[3];
            Handler.Callback onFailure = (Handler.Callback) params[4];
            // The callback object gets success and failure first, then the two second-factor
            // callbacks, the same order LinkedLoginTask uses.
            bayunApi.createEmployee(request, new EmployeeLinkCallback(this, onSuccess, onFailure, callback, callback2));
            return null;
        }
    }

    class AdminLinkTask extends AsyncTask<Object, String, String> {
        private AdminLinkTask() {}

        final AuthManager owner = AuthManager.this;

        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap request = (HashMap) params[0];
            Handler.Callback callback = (Handler.Callback) params[1];
            Handler.Callback callback2 = (Handler.Callback) params[2];
            Handler.Callback onSuccess = (Handler.Callback) params[3];
            Handler.Callback onFailure = (Handler.Callback) params[4];
            bayunApi.createFirstEmployeeAndCompany(request, new AdminLinkCallback(this, onSuccess, onFailure, callback, callback2));
            return null;
        }
    }

    /**
     * Creates the app record; a success status stores the token and expiry only when both are
     * non-empty.
     */
    private class AppLinkTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... params) {
            BayunApi bayunApi = RestAdapters.getAuthAdapter().create(BayunApi.class);
            HashMap request = (HashMap) params[0];
            Handler.Callback onResult = (Handler.Callback) params[1];
            bayunApi.createEmployeeApp(request, new Callback<HashMap<String, Object>>() {
                @Override
                public void success(HashMap<String, Object> result, Response response) {
                    if ("Success".equalsIgnoreCase((String) result.get("status"))) {
                        String authToken = (String) result.get("authToken");
                        String authTokenExpiry = (String) result.get("authTokenExpiry");
                        if (authToken != null && !authToken.isEmpty() && authTokenExpiry != null && !authTokenExpiry.isEmpty()) {
                            com.valdadex.util.KeyVault.getInstance().put("auth_token", authToken);
                            com.valdadex.util.SecurityUtil.store.putString("auth_expiration_time", authTokenExpiry);
                        }
                        // the app still has to be linked by an admin
                        reportError("BayunErrorAppNotLinked", onResult);
                    } else {
                        reportError("BayunErrorSomethingWentWrong", onResult);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    reportRetrofitError(error, onResult);
                }
            });
            return null;
        }
    }

    /**
     * First login step. It builds a client keyed by the app secret, stores the app id, company
     * name and employee id, and fetches employee info. On a response it clears the vault, stores
     * the salts, ids, admin public key and employee app id, and returns Success. onPostExecute
     * then runs SecurityUtil.authenticate on the main thread, and onAuthenticated chooses the
     * path.
     */
    class LoginTask extends AsyncTask<Object, String, String> {
        String companyName;
        String employeeId;
        String serverEmployeeId;
        String companyId;
        String password;
        String appSecret;
        String employeeAppStatus;
        String employeeAuthSalt;
        String employeeKeySalt;
        String ghostEmployeeId;
        String ghostEmployeePublicKey;
        String appId;
        BasicBayunCredentials credentials;
        Handler.Callback onSuccess;
        Handler.Callback onFailure;
        Handler.Callback onSecurityQuestions;
        Handler.Callback onPassphrase;
        boolean autoCreateEmployee;

        @Override
        protected String doInBackground(Object... params) {
            credentials = (BasicBayunCredentials) params[0];
            autoCreateEmployee = (Boolean) params[1];
            onSuccess = (Handler.Callback) params[2];
            onFailure = (Handler.Callback) params[3];
            onSecurityQuestions = (Handler.Callback) params[4];
            onPassphrase = (Handler.Callback) params[5];
            BayunApi bayunApi = RestAdapters.createAdapter(credentials.getAppSecret())
                    .create(BayunApi.class);
            password = credentials.getPassword();
            companyName = credentials.getCompanyName();
            employeeId = credentials.getEmployeeId();
            appId = credentials.getAppId();
            appSecret = credentials.getAppSecret();
            // Stored before the request, so these values remain even when the lookup fails.
            com.valdadex.util.SecurityUtil.store.putString("app_id", appId);
            com.valdadex.util.SecurityUtil.store.putString("company_name", companyName);
            com.valdadex.util.SecurityUtil.store.putString("employee_id", employeeId);
            HashMap response;
            try {
                HashMap<String, String> requestBody = new HashMap<>();
                requestBody.put("companyEmployeeId", employeeId);
                requestBody.put("companyName", companyName);
                requestBody.put("appId", appId);
                response = bayunApi.getEmployeeInfo(requestBody);
            } catch (RetrofitError e) {
                reportRetrofitError(e, onFailure);
                return e.getMessage();
            }
            if (response != null) {
                try {
                    // The vault is cleared only after a response arrives, and is then refilled
                    // with the app secret.
                    com.valdadex.util.KeyVault.getInstance().clear();
                    com.valdadex.util.SecurityUtil.store.putString("encryptionType", (String) response.get("encryptionType"));
                    com.valdadex.util.KeyVault.getInstance().put("appSecret", appSecret);
                    employeeAuthSalt = (String) response.get("employeeAuthSalt");
                    employeeKeySalt = (String) response.get("employeeKeySalt");
                    String userAuthSalt = (String) response.get("userAuthSalt");
                    String userKeySalt = (String) response.get("userKeySalt");
                    companyId = (String) response.get("companyId");
                    serverEmployeeId = (String) response.get("employeeId");
                    ghostEmployeeId = (String) response.get("ghostEmployeeId");
                    ghostEmployeePublicKey = (String) response.get("ghostEmployeePublicKey");
                    // User salts are stored only when both are present and non-empty.
                    if (userAuthSalt != null && !userAuthSalt.isEmpty() && userKeySalt != null && !userKeySalt.isEmpty()) {
                        com.valdadex.util.SecurityUtil.store.putString("user_key_salt", userKeySalt);
                        com.valdadex.util.SecurityUtil.store.putString("user_auth_salt", userAuthSalt);
                    }
                    com.valdadex.util.SecurityUtil.store.putString("server_employee_id", serverEmployeeId);
                    com.valdadex.util.SecurityUtil.store.putString("server_compnay_id", companyId);
                    com.valdadex.util.SecurityUtil.store.putString("adminPublicKey", (String) response.get("adminPublicKey"));
                    employeeAppStatus = (String) response.get("employeeAppStatus");
                    com.valdadex.util.SecurityUtil.store.putString("emp_key_salt", employeeKeySalt);
                    com.valdadex.util.SecurityUtil.store.putString("emp_auth_salt", employeeAuthSalt);
                    com.valdadex.util.SecurityUtil.store.putString("employee_app_id", (String) response.get("employeeAppId"));
                } catch (BayunException e) {
                    reportBayunException(e, onFailure);
                    return e.getMessage();
                }
            } else {
                reportError("BayunErrorSomethingWentWrong", onFailure);
                return null;
            }
            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the Success result continues; the other results have already reported their
            // failure.
            if ("Success".equalsIgnoreCase(result)) {
                com.valdadex.util.SecurityUtil.authenticate(this::onAuthenticated, onFailure);
            }
        }

        /**
         * A non-empty server employee id means a sign-in: the password is hashed with the employee
         * auth salt and kept in the vault. The app status then picks the route: Linked signs in,
         * Unlinked reports not-linked, and a missing app starts app creation. Without a server id,
         * auto-create registers; otherwise the error depends on whether a company id came back.
         * Any other app status reports nothing.
         */
        boolean onAuthenticated(Message message) {
            if (serverEmployeeId != null && !serverEmployeeId.isEmpty()) {
                String passwordHash = com.valdadex.util.SecurityUtil.getHashSuffix(password, employeeAuthSalt);
                com.valdadex.util.KeyVault.getInstance().put("auth_password_hash", passwordHash);
                if ("Linked".equalsIgnoreCase(employeeAppStatus)) {
                    HashMap<String, String> request = new HashMap<>();
                    request.put("authPasswordHash", passwordHash);
                    request.put("companyEmployeeId", employeeId);
                    request.put("companyName", companyName);
                    request.put("appId", appId);
                    new LinkedLoginTask().execute(request, onSuccess, onFailure, onSecurityQuestions, onPassphrase);
                } else if ("Unlinked".equalsIgnoreCase(employeeAppStatus)) {
                    reportError("BayunErrorAppNotLinked", onFailure);
                } else if ("EmployeeAppNotExist".equalsIgnoreCase(employeeAppStatus)) {
                    // Only the failure callback is passed, since app creation ends in an error in
                    // every outcome.
                    createEmployeeApp(password, appId, onFailure);
                }
            } else if (autoCreateEmployee) {
                registerEmployee(companyName, employeeId, companyId, password, ghostEmployeeId, ghostEmployeePublicKey, appId, onSecurityQuestions, onPassphrase, onSuccess, onFailure);
            } else if (companyId != null && !companyId.isEmpty()) {
                reportError("BayunErrorEmployeeDoesNotExistsInGivenCompany", onFailure);
            } else {
                reportError("BayunErrorCompanyDoesNotExist", onFailure);
            }
            return false;
        }
    }
}
