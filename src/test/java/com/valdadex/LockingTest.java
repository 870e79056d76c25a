package com.valdadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import com.valdadex.constants.BayunError;
import com.valdadex.crypto.LockedObject;
import com.valdadex.crypto.ThriftCodec;
import com.valdadex.util.KeyDeriver;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Locking and unlocking text, data, files and JSON through BayunCore, with their policies, modes and error paths. */
public class LockingTest extends SessionTestBase {
    private static final String TEXT = "Hello, wörld – 0123456789abcdef";

    @Test
    public void textRoundTripsWithStoredDefaults() throws Exception {
        signInNewAdmin();
        String locked = lockText(TEXT);
        assertEquals(BayunCore.ENCRYPTION_POLICY_COMPANY, header(locked).getEncryptionPolicy());
        assertEquals(BayunCore.KEY_GENERATION_POLICY_ENVELOPE, header(locked).getKeyGenerationPolicy());
        assertEquals(TEXT, unlockText(locked));
    }

    @Test
    public void dataRoundTripsWithStoredDefaults() {
        signInNewAdmin();
        byte[] data = {0, (byte) 0xff, (byte) 0xc3, 0x28, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 42};
        Outcome o = new Outcome();
        core.lockData(data, o.success, o.failure);
        byte[] locked = await(o).assertSucceeded().getByteArray("lockedData");
        assertFalse(Arrays.equals(data, locked));
        Outcome u = new Outcome();
        core.unlockData(locked, u.success, u.failure);
        assertArrayEquals(data, await(u).assertSucceeded().getByteArray("unlockedData"));
    }

    @Test
    public void fileIsLockedInPlaceAndUnlocked() throws Exception {
        signInNewAdmin();
        File file = File.createTempFile("locking", ".bin");
        file.deleteOnExit();
        byte[] content = "file content\n\u0001\u0002 end".getBytes("UTF-8");
        Files.write(file.toPath(), content);

        Outcome o = new Outcome();
        core.lockFile(file.getPath(), o.success, o.failure);
        await(o).assertSucceeded();
        byte[] locked = Files.readAllBytes(file.toPath());
        assertFalse(Arrays.equals(content, locked));

        Outcome u = new Outcome();
        core.unlockFile(file.getPath(), u.success, u.failure);
        await(u).assertSucceeded();
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("file left open", file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void binaryPlaintextUnlocksAsBase64OfItsBytes() {
        signInNewAdmin();
        byte[] data = {0, (byte) 0xff, (byte) 0xc3, 0x28};
        Outcome o = new Outcome();
        core.lockData(data, o.success, o.failure);
        String locked = Base64.encodeToString(await(o).assertSucceeded().getByteArray("lockedData"), Base64.DEFAULT);
        assertArrayEquals(data, Base64.decode(unlockText(locked), Base64.DEFAULT));
    }

    @Test
    public void lockWithNoKnownPolicyFails() throws Exception {
        signInNewAdmin();
        File file = File.createTempFile("locking", ".bin");
        file.deleteOnExit();
        int none = BayunCore.ENCRYPTION_POLICY_NONE, keys = BayunCore.KEY_GENERATION_POLICY_STATIC;
        List<Consumer<Outcome>> calls = List.of(
                o -> core.lockText(TEXT, none, keys, null, o.success, o.failure),
                o -> core.lockData(new byte[]{1, 2}, none, keys, null, o.success, o.failure),
                o -> core.lockFile(file.getPath(), none, keys, null, o.success, o.failure));
        for (Consumer<Outcome> call : calls) {
            assertEquals(BayunError.ERROR_ENCRYPTION_FAILED, run(call).error());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonFieldsNamedByKeyFormatRoundTrip() {
        signInNewAdmin();
        HashMap<String, String> json = new HashMap<>(Map.of("secret", TEXT, "plain", "visible"));
        HashMap<String, String> keyFormat = new HashMap<>(Map.of("secret", ""));
        Outcome o = new Outcome();
        core.encryptJson(json, keyFormat, o.success, o.failure);
        HashMap<String, String> locked = (HashMap<String, String>) await(o).assertSucceeded().getSerializable("lockedJson");
        assertEquals("visible", locked.get("plain"));
        assertNotEquals(TEXT, locked.get("secret"));

        Outcome u = new Outcome();
        core.decryptJson(locked, keyFormat, u.success, u.failure);
        assertEquals(json, await(u).assertSucceeded().getSerializable("unlockedJson"));
    }

    @Test
    public void explicitEncryptionAndKeyGenerationPoliciesAreUsed() throws Exception {
        signInNewAdmin();
        int[][] cases = {
                {BayunCore.ENCRYPTION_POLICY_COMPANY, BayunCore.KEY_GENERATION_POLICY_STATIC},
                {BayunCore.ENCRYPTION_POLICY_EMPLOYEE, BayunCore.KEY_GENERATION_POLICY_ENVELOPE},
                {BayunCore.ENCRYPTION_POLICY_COMPANY, BayunCore.KEY_GENERATION_POLICY_CHAIN}};
        for (int[] c : cases) {
            String locked = lockText(TEXT, c[0], c[1], null);
            LockedObject header = header(locked);
            assertEquals(c[0], header.getEncryptionPolicy());
            assertEquals(c[1], header.getKeyGenerationPolicy());
            assertEquals(c[1] == BayunCore.KEY_GENERATION_POLICY_ENVELOPE, header.getEncryptedDEK() != null);
            assertEquals(c[1] == BayunCore.KEY_GENERATION_POLICY_CHAIN, header.getIterationNumber() > 0);
            assertEquals(TEXT, unlockText(locked));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void groupPolicyFetchesTheGroupKeyWhenNotCached() throws Exception {
        signInNewAdmin();
        String name = unique("group");
        Outcome created = new Outcome();
        core.createGroup(name, BayunCore.GroupType.PRIVATE, created.success, created.failure);
        await(created).assertSucceeded();
        String groupId = SERVER.groups().stream().filter(g -> name.equals(g.get("groupName")))
                .map(g -> (String) g.get("id")).findFirst().orElseThrow();

        new KeyDeriver().setGroupKey("", groupId);
        String locked = lockText(TEXT, BayunCore.ENCRYPTION_POLICY_GROUP, BayunCore.KEY_GENERATION_POLICY_DEFAULT, groupId);
        assertEquals(BayunCore.ENCRYPTION_POLICY_GROUP, header(locked).getEncryptionPolicy());
        assertEquals(groupId, header(locked).getGroupId());
        new KeyDeriver().setGroupKey("", groupId);
        assertEquals(TEXT, unlockText(locked));
    }

    @Test
    public void storedModesCbcEcbAndCbcHmac() throws Exception {
        String block = "0123456789abcdef";
        for (String mode : new String[]{"CBC", "ECB", "CBC-HMAC"}) {
            signInAdmin(mode, "Company", "Static", "RSA_AES");
            String locked = lockText(block + block);
            byte[] data = header(locked).getEncryptedData();
            boolean sameBlocks = Arrays.equals(Arrays.copyOfRange(data, 0, 16), Arrays.copyOfRange(data, 16, 32));
            assertEquals(mode, "ECB".equals(mode), sameBlocks);
            assertEquals(mode, "CBC-HMAC".equals(mode) ? 48 + 32 : 48, data.length);
            assertEquals(block + block, unlockText(locked));
        }
    }

    @Test
    public void eccCompanyLocksAndUnlocks() throws Exception {
        signInAdmin("CBC", "Employee", "Envelope", "ECC");
        assertEquals(TEXT, unlockText(lockText(TEXT)));
    }

    @Test
    public void cbcHmacTextFailsForAnotherEmployeeAndWhenTampered() throws Exception {
        signInAdmin("CBC-HMAC", "Employee", "Static", "RSA_AES");
        String locked = lockText(TEXT);

        LockedObject tampered = header(locked);
        tampered.getEncryptedData()[0] ^= 1;
        assertNotNull(unlockTextError(Base64.encodeToString(new ThriftCodec().serialize(tampered), Base64.DEFAULT)));

        signInAdmin("CBC-HMAC", "Employee", "Static", "RSA_AES");
        assertNotNull(unlockTextError(locked));
    }

    @Test
    public void textThatIsNotBase64Fails() {
        signInNewAdmin();
        assertNotNull(unlockTextError("not *Base64* at all!"));
    }

    @Test
    public void encryptJsonReportsMissingInput() {
        signInNewAdmin();
        HashMap<String, String> json = new HashMap<>(Map.of("a", "1"));
        HashMap<String, String> keyFormat = new HashMap<>(Map.of("b", ""));
        assertEquals(BayunError.ERROR_NO_INPUT_JSON, encryptJsonError(null, keyFormat));
        assertEquals(BayunError.ERROR_NO_KEY_FORMAT_HASHMAP, encryptJsonError(json, null));
        assertEquals(BayunError.ERROR_KEY_NOT_FOUND_IN_JSON, encryptJsonError(json, keyFormat));
    }

    private void signInAdmin(String mode, String policy, String keyGeneration, String encryptionType) {
        String company = unique("company");
        SERVER.setEncryptionType(company, encryptionType);
        SERVER.setDefaultPolicies(company, mode, policy, keyGeneration);
        signIn(credentials(company, unique("admin"), PASSWORD), true).assertSucceeded();
    }

    private String unlockTextError(String locked) {
        Outcome o = new Outcome();
        core.unlockText(locked, o.success, o.failure);
        return await(o).error();
    }

    private String encryptJsonError(HashMap<String, String> json, HashMap<String, String> keyFormat) {
        Outcome o = new Outcome();
        core.encryptJson(json, keyFormat, o.success, o.failure);
        return await(o).error();
    }

    private static LockedObject header(String locked) throws Exception {
        return new ThriftCodec().deserialize(Base64.decode(locked, Base64.DEFAULT));
    }
}
