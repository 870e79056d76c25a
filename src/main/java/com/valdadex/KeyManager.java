/*
 * Builds maps of wrapped keys and creates key pairs on demand. The build methods take plain
 * private keys from KeyVault or a KeyDeriver, wrap each with a public key read from
 * SecurityUtil.store through EncryptionDispatcher.encryptForScheme, and copy the returned
 * encryptedText and encryptedKek entries under the names callers expect. requestKey gives
 * SecurityUtil.authenticate a KeyResultCallback whose handleMessage calls handleKeyResult, which
 * generates a pair, puts the private half in KeyVault and writes the public half to the store.
 * deriveKeyPair reads back the same public key names that handleKeyResult writes for each type.
 */
package com.valdadex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valdadex.util.BayunException;
import com.valdadex.util.EncryptionDispatcher;
import com.valdadex.util.JnCryptorUtil;
import com.valdadex.util.KeyDeriver;
import com.valdadex.util.KeyVault;
import com.valdadex.util.SecurityUtil;

import java.util.HashMap;

// Handles key generation, derivation, and builds encrypted key maps for different user types.
class KeyManager  {

    /**
     * Source of the company key, and in buildEmployeeKeyBundle of the employee private key; each
     * KeyManager creates its own KeyDeriver.
     */
    private KeyDeriver secureStore = new KeyDeriver();

    /**
     * Build the key map holding the employee private key encrypted with the admin public key.
     */
    HashMap<String, String> buildEmployeeKeys() throws BayunException {
        // Stays empty unless both wrapped parts come back, so callers get either both entries or
        // none.
        HashMap<String, String> keyMap = new HashMap<>();

        // trim() runs before the emptiness check below, so a value made only of whitespace counts
        // as no admin key.
        String adminPublicKey = SecurityUtil.store.getString("adminPublicKey").trim();
        String encryptedPrivateKey = null;
        String encryptedKek = null;
        String employeePrivateKey = KeyVault.getInstance().get("employeePrivateKey");

        // If either key is empty, encryption is skipped and the method returns an empty map
        // without throwing.
        if(!adminPublicKey.isEmpty() && !employeePrivateKey.isEmpty()) {
            // The result's encryptedText and encryptedKek entries are stored below under
            // employeePrivateKey and employeePrivateKeyKEK; a null result leaves both null and the
            // map empty.
            HashMap<String, String> result = EncryptionDispatcher.encryptForScheme(employeePrivateKey, adminPublicKey, SecurityUtil.store.getString("employee_id"));
            if (result != null) {
                encryptedPrivateKey = result.get("encryptedText");
                encryptedKek = result.get("encryptedKek");
            }
        }

        if(encryptedPrivateKey != null && encryptedKek != null) {
            keyMap.put("employeePrivateKey", encryptedPrivateKey);
            keyMap.put("employeePrivateKeyKEK", encryptedKek);
        }

        return keyMap;
    }

    /**
     * Build company keys map which contains the company key encrypted with the admin public key.
     */
    HashMap<String, String> buildCompanyKeys() throws BayunException {
        HashMap<String, String> keyMap = new HashMap<>();

        // encrypt company private key with admin's public key
        String companyPrivateKey = secureStore.getCompanyKey();
        // Same wrapping as buildEmployeeKeys, with the company key from the KeyDeriver in place of
        // the employee key and employee_id as the third argument.
        HashMap<String, String> result = EncryptionDispatcher.encryptForScheme(companyPrivateKey, SecurityUtil.store.getString("adminPublicKey").trim(), SecurityUtil.store.getString("employee_id"));

        String encryptedCompanyKey = null;
        String employeeKekCompanyKey = null;

        if (result != null) {
            encryptedCompanyKey = result.get("encryptedText");
            employeeKekCompanyKey = result.get("encryptedKek");
        }

        // Both parts must be non-null and non-empty; a null result or an empty string for either
        // leaves the map empty.
        if(encryptedCompanyKey != null && !encryptedCompanyKey.isEmpty() && employeeKekCompanyKey != null && !employeeKekCompanyKey.isEmpty()) {
            keyMap.put("companyKey", encryptedCompanyKey);
            keyMap.put("companyKey_kek", employeeKekCompanyKey);
        }

        return keyMap;
    }

    /**
     * Build inner employee keys map used in certain flows.
     */
    HashMap<String, String> buildEmployeeInnerKeys() throws BayunException {
        HashMap<String, String> keyMap = new HashMap<>();

        String employeePrivateKey = KeyVault.getInstance().get("employeePrivateKey");
        // Wraps the employee private key for the key stored as emploeeAppPublicKey, the name
        // handleKeyResult writes for type 2, not for the admin key.
        HashMap<String, String> result = EncryptionDispatcher.encryptForScheme(employeePrivateKey, SecurityUtil.store.getString("emploeeAppPublicKey").trim(), SecurityUtil.store.getString("employee_id"));
        String encryptedEmployeeKey = null;
        String employeeKek = null;

        if (result != null) {
            encryptedEmployeeKey = result.get("encryptedText");
            employeeKek = result.get("encryptedKek");
        }

        // Only encryptedText is tested, so employeePrivateKeyInner_kek can be stored as null, and
        // an empty encryptedText is still stored.
        if(encryptedEmployeeKey != null) {
            keyMap.put("employeePrivateKey", encryptedEmployeeKey);
            keyMap.put("employeePrivateKeyInner_kek", employeeKek);
        }

        return keyMap;
    }

    /**
     * Build the employee key bundle for an admin/owner to use to provision an employee
     *
     * @param isAdminApp flag indicating whether to include admin related keys also.
     */
    HashMap<String, String> buildEmployeeKeyBundle(boolean isAdminApp) throws BayunException {
        HashMap<String, String> keyMap = new HashMap<>();
        String employeePublicKey = SecurityUtil.store.getString("employeePublicKey").trim();

        String encryptedEmployeeKey = null;
        String employeeAppKekData = null;

        // First step: wrap the employee private key from the KeyDeriver for the stored
        // employeePublicKey; its encryptedKek later becomes employeeKey_kek.
        HashMap<String, String> firstStepResult = EncryptionDispatcher.encryptForScheme(secureStore.getEmployeePrivateKey(), employeePublicKey, SecurityUtil.store.getString("employee_id"));

        String employeeId = SecurityUtil.store.getString("employee_id");
        if (firstStepResult != null) {
            encryptedEmployeeKey = firstStepResult.get("encryptedText");

            employeeAppKekData = firstStepResult.get("encryptedKek");
        }

        // Without a non-empty wrapped employee key the method returns an empty map, whatever
        // isAdminApp is.
        if(encryptedEmployeeKey != null && !encryptedEmployeeKey.isEmpty()) {
            // For the admin app the company key and the admin private key are also wrapped for the
            // same employee public key. All six entries are written together only when the company
            // and admin ciphertexts and the admin kek are non-empty; companyKey_kek and
            // employeeKey_kek are not checked and may be null.
            if(isAdminApp) {
                String companyPrivateKey = secureStore.getCompanyKey();
                String adminPrivateKey = KeyVault.getInstance().get("adminPrivateKey");

                String companyKeyKekEncryptedWithEmployeeKey = null;
                String employeeKeyKekEncryptedWithEmployeeKey = null;
                String adminKeyKekEncryptedWithEmployeeKey = null;
                String employeeKekData = null;

                HashMap<String, String> secondStepResult = EncryptionDispatcher.encryptForScheme(companyPrivateKey, employeePublicKey, employeeId);
                if (secondStepResult != null) {
                    companyKeyKekEncryptedWithEmployeeKey = secondStepResult.get("encryptedText");
                    employeeKeyKekEncryptedWithEmployeeKey = secondStepResult.get("encryptedKek");
                }

                HashMap<String, String> thirdStepResult = EncryptionDispatcher.encryptForScheme(adminPrivateKey, employeePublicKey, employeeId);
                if (thirdStepResult != null) {
                    adminKeyKekEncryptedWithEmployeeKey = thirdStepResult.get("encryptedText");
                    employeeKekData = thirdStepResult.get("encryptedKek");
                }

                if(adminKeyKekEncryptedWithEmployeeKey != null && !adminKeyKekEncryptedWithEmployeeKey.isEmpty() && companyKeyKekEncryptedWithEmployeeKey != null && !companyKeyKekEncryptedWithEmployeeKey.isEmpty() && employeeKekData != null && !employeeKekData.isEmpty()) {

                    keyMap.put("companyKey", companyKeyKekEncryptedWithEmployeeKey);
                    keyMap.put("companyKey_kek", employeeKeyKekEncryptedWithEmployeeKey);
                    keyMap.put("employeeKey", encryptedEmployeeKey);
                    keyMap.put("employeeKey_kek", employeeAppKekData);
                    keyMap.put("adminPrivateKey", adminKeyKekEncryptedWithEmployeeKey);
                    keyMap.put("adminPrivateKey_kek", employeeKekData);
                }

            } else {
                // The non-admin branch writes the same six names, with company and admin entries
                // set to null, so the key set matches the admin case.
                keyMap.put("companyKey", null);
                keyMap.put("companyKey_kek", null);
                keyMap.put("employeeKey", encryptedEmployeeKey);
                keyMap.put("employeeKey_kek", employeeAppKekData);
                keyMap.put("adminPrivateKey", null);
                keyMap.put("adminPrivateKey_kek", null);
            }
        }

        return keyMap;
    }

    /**
     * Authenticate, then generate and store a key pair of the given type.
     */
    void requestKey( int type, Handler.Callback callback, Handler.Callback errorCallback)  {
        // Returns at once; the KeyResultCallback built here passes type, callback and
        // errorCallback unchanged to handleKeyResult when it is invoked.
        SecurityUtil.authenticate(KeyResultCallback.create(type, callback, errorCallback), errorCallback);
    }

    /**
     * Derive or return public key depending on type & password.
     */
    HashMap<String, String> deriveKeyPair(int type, String password) throws BayunException {
        // Type 0 reads adminPublicKey, 1 employeePublicKey and 2 emploeeAppPublicKey, the same
        // names handleKeyResult writes for those numbers.
        if(type == 0) {
            String adminPublicKey = SecurityUtil.store.getString("adminPublicKey").trim();
            // password is not used for types 0 and 1; an empty stored key falls through to the
            // final return null.
            if(!adminPublicKey.isEmpty()) {
                HashMap<String, String> keyPair = new HashMap<>();
                keyPair.put("publicKey", adminPublicKey);
                return keyPair;
            }
        }
        else if(type == 1) {
            String employeePublicKey = SecurityUtil.store.getString("employeePublicKey").trim();
            if(!employeePublicKey.isEmpty()) {
                HashMap<String, String> keyPair = new HashMap<>();
                keyPair.put("publicKey", employeePublicKey);
                return keyPair;
            }
        }
        else if(type == 2) {
            // Type 2 encrypts the plain app private key from KeyVault under the password, with the
            // stored emp_key_salt and employee_id.
            String employeeAppPublicKey = SecurityUtil.store.getString("emploeeAppPublicKey").trim();
            HashMap<String, String> keyPair = new HashMap<>();
            String employeeAppplainPrivatekey = KeyVault.getInstance().get("employeeAppplainPrivateKey");
            if(!employeeAppPublicKey.isEmpty() && !employeeAppplainPrivatekey.isEmpty()) {
                String encryptedPrivateKey = JnCryptorUtil.encryptWithCredentials(employeeAppplainPrivatekey, password, SecurityUtil.store.getString("emp_key_salt"), SecurityUtil.store.getString("employee_id"));
                // The encrypted key is written to the store before its emptiness is checked, so an
                // empty result still overwrites encryptedEmployeeAppPrivateKey.
                SecurityUtil.store.putString("encryptedEmployeeAppPrivateKey", encryptedPrivateKey);
                if (!encryptedPrivateKey.isEmpty()) {
                    keyPair.put("privateKey", encryptedPrivateKey);
                    keyPair.put("publicKey", employeeAppPublicKey);
                }
            }

            // For type 2 the map comes back empty when either key is missing or encryption yields
            // an empty string, and with privateKey and publicKey otherwise.
            return keyPair;
        }

        // Reached for types 0 and 1 with no stored key, and for any other type value, for example
        // 3.
        return null;
    }

    /**
     * Generate and store a key pair of the given type, then invoke the success or error callback.
     */
    static boolean handleKeyResult(int type, Handler.Callback callback, Handler.Callback errorCallback, Message msg) {
        // msg is not read; a type other than 0, 1 or 2 generates nothing but still reports success
        // through callback.
        try {
            if(type == 0) {
                // Each branch generates a fresh pair, so a second call for the same type replaces
                // both the vault private key and the stored public key.
                HashMap<String, String> keys = SecurityUtil.generateKeyPairs();
                String adminPrivateKey = keys.get("privateKey");
                String adminPublicKey = keys.get("publicKey");
                KeyVault.getInstance().put("adminPrivateKey", adminPrivateKey);

                SecurityUtil.store.putString("adminPublicKey", adminPublicKey);
            } else if(type == 1) {
                HashMap<String, String> keys = SecurityUtil.generateKeyPairs();
                String employeePrivateKey = keys.get("privateKey");
                String employeePublicKey = keys.get("publicKey");
                KeyVault.getInstance().put("employeePrivateKey", employeePrivateKey);

                SecurityUtil.store.putString("employeePublicKey", employeePublicKey);
            } else if(type == 2) {
                HashMap<String, String> keys = SecurityUtil.generateKeyPairs();
                String employeeAppPrivateKey = keys.get("privateKey");
                String employeeAppPublicKey = keys.get("publicKey");
                // The plain type 2 private key goes under employeeAppplainPrivateKey, the name
                // deriveKeyPair reads before encrypting it with a password.
                KeyVault.getInstance().put("employeeAppplainPrivateKey", employeeAppPrivateKey);

                SecurityUtil.store.putString("emploeeAppPublicKey", employeeAppPublicKey);
            }
            // Reached only if no BayunException was thrown; the success callback receives a null
            // message.
            callback.handleMessage(null);
         } catch (BayunException e) {
            if (errorCallback != null) {
                // The error reaches errorCallback as a Message whose data Bundle maps BayunError
                // to BayunErrorSomethingWentWrong; the exception's own detail is not passed on,
                // and with a null errorCallback nothing is reported.
                Message errorMsg = Message.obtain();
                Bundle data = new Bundle();
                errorMsg.setData(data);
                data.putString("BayunError", "BayunErrorSomethingWentWrong");
                errorCallback.handleMessage(errorMsg);
            }
        }
        // Returns false whether generation succeeded or failed.
        return false;
    }
}
