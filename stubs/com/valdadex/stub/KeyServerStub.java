// A stand-in for the library's key server, used by the tests and the example: an in-memory HTTP
// server on 127.0.0.1 (a free port) that stores what the library sends and answers from what it
// stored. It never decrypts anything; the client does all the cryptography. See shared/SERVER.md.
package com.valdadex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeyServerStub {

    /** A second factor, set up outside the library with values the test computed itself. */
    public static class SecondFactor {
        public String userId;
        public String userAuthSalt;
        public String userKeySalt;
        /** Null when the user has no passphrase. */
        public String passphraseHash;
        public String encryptedUserPrivateKey;
        /** questionId ("1".."5") -> question text. */
        public Map<String, String> questions = new TreeMap<>();
        public Map<String, String> answerAuthSalts = new TreeMap<>();
        public Map<String, String> answerKeySalts = new TreeMap<>();
        public Map<String, String> answerHashes = new TreeMap<>();
        public Map<String, String> encryptedKeyParts = new TreeMap<>();
        /** The lockbox pair that replaces the app's wrapped employee private key. */
        public String employeePrivateKey;
        public String employeePrivateKeyOuterKek;
        /** The app whose lockbox the pair replaces; null: every app of the employee. */
        public String appId;
    }

    private static final String PUBLIC = "Company-Public";
    private static final Type MAP = new TypeToken<LinkedHashMap<String, Object>>() {}.getType();

    private static final class Company {
        final String name;
        String id;                       // null until /createFirstEmployeeAndCompany
        String encryptionType = "RSA_AES";
        String ghostId;
        KeyPair ghost;
        String ghostType;
        String mode = "CBC", policy = "Company", keyGeneration = "Envelope", statsSyncTime = "0";
        String adminPublicKey;
        Map<String, Object> request = new LinkedHashMap<>();
        final Map<String, Employee> employees = new LinkedHashMap<>();

        Company(String name) { this.name = name; }
    }

    private static final class Employee {
        final Company company;
        final String companyEmployeeId, id;
        String status, authHash, authSalt, keySalt, publicKey;
        String companyKey, companyKeyKek, employeeKey, employeeKeyKek;
        Map<String, Object> request;
        final Map<String, EmployeeApp> apps = new LinkedHashMap<>();
        SecondFactor secondFactor;
        int encryptions, decryptions, statisticsPosts;
        String lastOperationTime;

        Employee(Company c, String companyEmployeeId, String id) {
            company = c;
            this.companyEmployeeId = companyEmployeeId;
            this.id = id;
        }
    }

    private static final class EmployeeApp {
        final String id, appId;
        String status, publicKey, privateKey, wrappedEmployeePrivateKey, innerKek;
        Map<String, Object> device = new LinkedHashMap<>();

        EmployeeApp(String id, String appId) { this.id = id; this.appId = appId; }
    }

    /** What a token (auth or two-factor) stands for, and until when (milliseconds). */
    private record Session(String token, Employee employee, EmployeeApp app, long expiry) {}

    private static final class Group {
        final String id, name, type;
        final Company company;
        String companyKeyEncryptedGroupKey;
        final Map<Employee, String[]> members = new LinkedHashMap<>();   // -> {wrapped key, kek}

        Group(String id, String name, String type, Company c) {
            this.id = id;
            this.name = name;
            this.type = type;
            company = c;
        }
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> apps = new HashMap<>();
    private final Map<String, Company> companies = new LinkedHashMap<>();
    private final Map<String, Session> authTokens = new HashMap<>();
    private final Map<String, Session> twoFaTokens = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private long tokenLifetimeMillis = 60 * 60 * 1000L;
    private int nextId = 1000;
    private HttpServer server;

    public KeyServerStub() {}

    // ---------------------------------------------------------------- life cycle

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:PORT", the endpoint the library is pointed at. */
    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- set-up calls of a test

    public synchronized void addApp(String appId, String appSecret) {
        apps.put(appId, appSecret);
    }

    /** "RSA_AES" (the default) or "ECC"; set it before the company is created. */
    public synchronized void setEncryptionType(String companyName, String type) {
        company(companyName).encryptionType = "ECC".equals(type) ? "ECC" : "RSA_AES";
    }

    /** The defaults /employeeClientData sends: mode (CBC, ECB, CBC-HMAC), policy (None, Company,
     *  Employee), key generation (Static, Envelope, Chain). */
    public synchronized void setDefaultPolicies(String companyName, String encryptionMode, String encryptionPolicy,
                                                String keyGenerationPolicy) {
        Company c = company(companyName);
        c.mode = encryptionMode;
        c.policy = encryptionPolicy;
        c.keyGeneration = keyGenerationPolicy;
    }

    /** Minutes between statistics posts sent as statsSyncTime; 0 (the default) posts after each lock or unlock. */
    public synchronized void setStatsSyncTime(String companyName, int minutes) {
        company(companyName).statsSyncTime = String.valueOf(minutes);
    }

    public synchronized void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    /** Makes every auth and two-factor token issued so far stale. */
    public synchronized void expireTokens() {
        long past = System.currentTimeMillis() - 1;
        authTokens.replaceAll((token, s) -> new Session(token, s.employee(), s.app(), past));
        twoFaTokens.replaceAll((token, s) -> new Session(token, s.employee(), s.app(), past));
    }

    /** Approves a Registered employee and stores the company key wrapped for it (nulls allowed). */
    public synchronized void approveEmployee(String companyName, String companyEmployeeId, String companyKey,
                                             String companyKeyKek) {
        Employee e = existingEmployee(companyName, companyEmployeeId);
        e.status = "Approved";
        e.companyKey = companyKey;
        e.companyKeyKek = companyKeyKek;
    }

    /** Admin, Approved, Registered, Cancelled or Promoted. */
    public synchronized void setEmployeeStatus(String companyName, String companyEmployeeId, String status) {
        existingEmployee(companyName, companyEmployeeId).status = status;
    }

    /** Marks an employee's app Linked (as an admin would). */
    public synchronized void linkApp(String companyName, String companyEmployeeId, String appId) {
        existingApp(companyName, companyEmployeeId, appId).status = "Linked";
    }

    /** Marks an app Linked and gives its lockbox the employee private key wrapped for that app
     *  (what /createEmployeeApp cannot carry). */
    public synchronized void linkApp(String companyName, String companyEmployeeId, String appId,
                                     String employeePrivateKey, String employeePrivateKeyInnerKek) {
        EmployeeApp a = existingApp(companyName, companyEmployeeId, appId);
        a.status = "Linked";
        a.wrappedEmployeePrivateKey = employeePrivateKey;
        a.innerKek = employeePrivateKeyInnerKek;
    }

    /** Sets (or with null removes) the employee's second factor. */
    public synchronized void setSecondFactor(String companyName, String companyEmployeeId, SecondFactor secondFactor) {
        existingEmployee(companyName, companyEmployeeId).secondFactor = secondFactor;
    }

    // ---------------------------------------------------------------- what a test may read

    public synchronized String ghostEmployeeId(String companyName) {
        return ghost(company(companyName)).ghostId;
    }

    /** Base64 of the X.509 encoding, as /employeeInfo sends it. */
    public synchronized String ghostPublicKey(String companyName) {
        return b64(ghost(company(companyName)).ghost.getPublic().getEncoded());
    }

    /** Base64 of the PKCS#8 encoding, so a test can check what the library wrapped for the ghost. */
    public synchronized String ghostPrivateKey(String companyName) {
        return b64(ghost(company(companyName)).ghost.getPrivate().getEncoded());
    }

    /** The company as stored: companyId, companyName, encryptionType, adminPublicKey, ghostEmployeeId
     *  and every field /createFirstEmployeeAndCompany sent (e.g. ghostEmployeeCompanyKey(_kek),
     *  adminCompanyLockBoxRequest); empty when the company does not exist. */
    public synchronized Map<String, Object> companyInfo(String companyName) {
        Company c = companies.get(companyName);
        Map<String, Object> r = new LinkedHashMap<>();
        if (c != null && c.id != null) {
            r.putAll(c.request);
            r.putAll(map("companyId", c.id, "companyName", c.name, "encryptionType", c.encryptionType,
                    "adminPublicKey", c.adminPublicKey, "ghostEmployeeId", c.ghostId));
        }
        return r;
    }

    /** The employee as stored: every field of its create request, then employeeId, employeeStatus,
     *  authPasswordHash, employeePublicKey, companyKey(_kek), employeeKey(_kek); null when unknown. */
    public synchronized Map<String, Object> employee(String companyName, String companyEmployeeId) {
        Employee e = employeeOrNull(companyName, companyEmployeeId);
        if (e == null) return null;
        Map<String, Object> r = new LinkedHashMap<>(e.request);
        r.putAll(map("employeeId", e.id, "employeeStatus", e.status, "authPasswordHash", e.authHash,
                "employeePublicKey", e.publicKey, "companyKey", e.companyKey, "companyKey_kek", e.companyKeyKek,
                "employeeKey", e.employeeKey, "employeeKey_kek", e.employeeKeyKek));
        return r;
    }

    /** One app of an employee as stored: employeeAppId, appId, employeeAppStatus, publicKey, privateKey
     *  (the app key as the client encrypted it), employeePrivateKey + employeePrivateKeyInner_kek (the
     *  employee private key wrapped for this app), device; null when unknown. */
    public synchronized Map<String, Object> lockBox(String companyName, String companyEmployeeId, String appId) {
        Employee e = employeeOrNull(companyName, companyEmployeeId);
        EmployeeApp a = e == null ? null : e.apps.get(appId);
        return a == null ? null : map("employeeAppId", a.id, "appId", a.appId, "employeeAppStatus", a.status,
                "publicKey", a.publicKey, "privateKey", a.privateKey, "employeePrivateKey", a.wrappedEmployeePrivateKey,
                "employeePrivateKeyInner_kek", a.innerKek, "device", new LinkedHashMap<>(a.device));
    }

    /** {encryptionCount, decryptionCount} summed over every /employeeStatistics post. */
    public synchronized int[] statistics(String companyName, String companyEmployeeId) {
        Employee e = existingEmployee(companyName, companyEmployeeId);
        return new int[]{e.encryptions, e.decryptions};
    }

    /** How many times /employeeStatistics was posted for the employee. */
    public synchronized int statisticsPosts(String companyName, String companyEmployeeId) {
        return existingEmployee(companyName, companyEmployeeId).statisticsPosts;
    }

    /** Every group: id, groupName, groupType, companyName, companyKeyEncryptedGroupKey and members
     *  ("companyName/companyEmployeeId" strings). */
    public synchronized List<Map<String, Object>> groups() {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Group g : groups.values()) {
            List<String> members = new ArrayList<>();
            g.members.keySet().forEach(e -> members.add(e.company.name + "/" + e.companyEmployeeId));
            r.add(map("id", g.id, "groupName", g.name, "groupType", g.type, "companyName", g.company.name,
                    "companyKeyEncryptedGroupKey", g.companyKeyEncryptedGroupKey, "members", members));
        }
        return r;
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), ex, body);
        } catch (Fail f) {
            status = f.status;
            answer = map("errorMessage", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = map("errorMessage", "Bad request: " + e);
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(String call, HttpExchange ex, String body) {
        switch (call) {
            case "POST /employeeInfo": return employeeInfo(ex, json(body));
            case "POST /createFirstEmployeeAndCompany": return createCompany(ex, json(body));
            case "POST /createEmployee": return createEmployee(ex, json(body));
            case "POST /createEmployeeApp": return createEmployeeApp(ex, json(body));
            case "POST /authenticateEmployee": return authenticateEmployee(ex, json(body));
            case "POST /employeeClientData": return clientData(auth(ex), json(body));
            case "GET /employeeLockBox": return lockBox(auth(ex));
            case "POST /changePassword": return changePassword(auth(ex), json(body));
            case "POST /employeeStatistics": return statistics(auth(ex), params(body));
            case "GET /twofa/twoFAData": return twoFaData(twoFa(ex));
            case "POST /twofa/validatePassphrase": return validatePassphrase(twoFa(ex), json(body));
            case "POST /twofa/validateSecurityQuestions": return validateQuestions(twoFa(ex), json(body));
            case "GET /employeePublicKey": return employeePublicKey(auth(ex), query(ex));
            case "POST /group/create": return createGroup(auth(ex), json(body));
            case "GET /group/myGroups": return myGroups(auth(ex));
            case "GET /group/unjoined": return unjoinedGroups(auth(ex));
            case "GET /group/groupKey": return groupKey(auth(ex), query(ex).get("groupId"));
            case "GET /group/public/groupKey": return publicGroupKey(auth(ex), query(ex).get("groupId"));
            case "POST /group/joinPublicGroup": return joinPublicGroup(auth(ex), json(body));
            case "POST /group/addMember": return addMember(auth(ex), json(body));
            case "POST /group/removeMember": return removeMember(auth(ex), json(body));
            case "POST /group/leave": return leaveGroup(auth(ex), query(ex).get("groupId"));
            case "POST /group/delete": return deleteGroup(auth(ex), query(ex).get("groupId"));
            case "GET /group/groupById": return groupById(auth(ex), query(ex).get("groupId"));
            default: throw new Fail(404, "No such path: " + call);
        }
    }

    // ---------------------------------------------------------------- login and linking

    private Object employeeInfo(HttpExchange ex, JsonObject b) {
        String appId = app(ex, str(b, "appId"));
        Company c = company(required(str(b, "companyName")));
        Employee e = c.employees.get(required(str(b, "companyEmployeeId")));
        EmployeeApp a = e == null ? null : e.apps.get(appId);
        SecondFactor sf = e == null ? null : e.secondFactor;
        ghost(c);
        return map("encryptionType", c.encryptionType,
                "employeeAuthSalt", e == null ? "" : orEmpty(e.authSalt),
                "employeeKeySalt", e == null ? "" : orEmpty(e.keySalt),
                "userAuthSalt", sf == null ? "" : orEmpty(sf.userAuthSalt),
                "userKeySalt", sf == null ? "" : orEmpty(sf.userKeySalt),
                "companyId", orEmpty(c.id), "employeeId", e == null ? "" : e.id,
                "ghostEmployeeId", c.ghostId, "ghostEmployeePublicKey", b64(c.ghost.getPublic().getEncoded()),
                "adminPublicKey", orEmpty(c.adminPublicKey),
                "employeeAppStatus", a == null ? "EmployeeAppNotExist" : a.status,
                "employeeAppId", a == null ? "" : a.id);
    }

    private Object createCompany(HttpExchange ex, JsonObject b) {
        String appId = app(ex, str(b, "appId"));
        Company c = company(required(str(b, "companyName")));
        if (c.id != null) throw new Fail(400, "Company with the given name already exists");
        ghost(c);
        c.id = newId();
        c.request = gson.fromJson(b, MAP);
        c.adminPublicKey = str(object(b, "adminKeyPairRequest"), "publicKey");
        Employee e = newEmployee(c, b, appId, "Admin");
        return tokenAnswer(newSession(authTokens, e, e.apps.get(appId)));
    }

    private Object createEmployee(HttpExchange ex, JsonObject b) {
        String appId = app(ex, str(b, "appId"));
        Company c = existingCompany(str(b, "companyName"));
        if (c.employees.containsKey(required(str(b, "companyEmployeeId")))) {
            throw new Fail(400, "Employee with the given employeeId already exists in the company");
        }
        Employee e = newEmployee(c, b, appId, "Registered");
        return tokenAnswer(newSession(authTokens, e, e.apps.get(appId)));
    }

    private Employee newEmployee(Company c, JsonObject b, String appId, String status) {
        Employee e = new Employee(c, required(str(b, "companyEmployeeId")), newId());
        e.status = status;
        e.request = gson.fromJson(b, MAP);
        e.authHash = str(b, "authPasswordHash");
        e.authSalt = str(b, "employeeAuthSalt");
        e.keySalt = str(b, "employeeKeySalt");
        e.publicKey = str(object(b, "employeeKeyPairRequest"), "publicKey");
        JsonObject lockBox = object(b, "employeeLockBoxRequest");
        e.companyKey = str(lockBox, "companyKey");
        e.companyKeyKek = str(lockBox, "companyKey_kek");
        e.employeeKey = str(lockBox, "employeeKey");
        e.employeeKeyKek = str(lockBox, "employeeKey_kek");
        EmployeeApp a = newApp(e, appId, b, "Linked");
        JsonObject appLockBox = object(b, "baseEmployeeAppLockBoxRequest");
        a.wrappedEmployeePrivateKey = str(appLockBox, "employeePrivateKey");
        a.innerKek = str(appLockBox, "employeePrivateKeyInner_kek");
        c.employees.put(e.companyEmployeeId, e);
        return e;
    }

    private EmployeeApp newApp(Employee e, String appId, JsonObject b, String status) {
        EmployeeApp a = new EmployeeApp(newId(), appId);
        a.status = status;
        JsonObject keyPair = object(b, "employeeAppKeyPairRequest");
        a.publicKey = str(keyPair, "publicKey");
        a.privateKey = str(keyPair, "privateKey");
        e.apps.put(appId, a);
        return a;
    }

    private Object createEmployeeApp(HttpExchange ex, JsonObject b) {
        String appId = app(ex, str(b, "appId"));
        Employee e = existingEmployee(str(b, "companyName"), str(b, "companyEmployeeId"));
        checkPassword(e, str(b, "authPasswordHash"));
        if (e.apps.containsKey(appId)) throw new Fail(400, "EmployeeApp key pair already exists");
        EmployeeApp a = newApp(e, appId, b, "Unlinked");
        Map<String, Object> r = tokenAnswer(newSession(authTokens, e, a));
        r.put("status", "Success");
        return r;
    }

    private Object authenticateEmployee(HttpExchange ex, JsonObject b) {
        String appId = app(ex, str(b, "appId"));
        Employee e = existingEmployee(str(b, "companyName"), str(b, "companyEmployeeId"));
        checkPassword(e, str(b, "authPasswordHash"));
        if ("Cancelled".equalsIgnoreCase(e.status)) throw new Fail(403, "Employee has been deactivated by Admin");
        EmployeeApp a = e.apps.get(appId);
        if (a == null || !"Linked".equals(a.status)) {
            throw new Fail(403, "App is not linked. Login to the Admin Panel/App and link the app");
        }
        Map<String, Object> r = tokenAnswer(newSession(authTokens, e, a));
        if (e.secondFactor != null) r.put("twoFAToken", newSession(twoFaTokens, e, a).token());
        return r;
    }

    private Object clientData(Session s, JsonObject b) {
        Employee e = s.employee();
        Company c = e.company;
        s.app().device = gson.fromJson(b, MAP);
        return map("defaultEncryptionMode", c.mode, "defaultEncryptionPolicy", c.policy,
                "defaultKeyGenerationPolicy", c.keyGeneration, "employeeAppPrivateKey", s.app().privateKey,
                "employeeStatus", e.status, "encryptionStatus", "true", "employeeId", e.id, "companyId", c.id,
                "statsSyncTime", c.statsSyncTime, "employeeKeySalt", e.keySalt);
    }

    private Object lockBox(Session s) {
        Employee e = s.employee();
        SecondFactor sf = e.secondFactor;
        boolean outer = sf != null && sf.employeePrivateKey != null
                && (sf.appId == null || sf.appId.equals(s.app().appId));
        return map("employeeStatus", e.status, "employeePublicKey", e.publicKey,
                "employeePrivateKey", outer ? sf.employeePrivateKey : s.app().wrappedEmployeePrivateKey,
                "employeePrivateKeyInner_kek", s.app().innerKek,
                "employeePrivateKeyOuter_kek", outer ? sf.employeePrivateKeyOuterKek : null,
                "companyKey", e.companyKey, "companyKey_kek", e.companyKeyKek,
                "employeeKey", e.employeeKey, "employeeKey_kek", e.employeeKeyKek, "expiry", s.expiry());
    }

    private Object changePassword(Session s, JsonObject b) {
        checkPassword(s.employee(), str(b, "oldAuthPasswordHash"));
        s.employee().authHash = required(str(b, "newAuthPasswordHash"));
        s.app().privateKey = str(b, "encryptedEmployeeAppPrivateKey");
        return map("success", "true");
    }

    private Object statistics(Session s, Map<String, String> form) {
        Employee e = s.employee();
        e.encryptions += toInt(form.get("encryptionCount"));
        e.decryptions += toInt(form.get("decryptionCount"));
        e.lastOperationTime = form.get("lastOperationTime");
        e.statisticsPosts++;
        return map();
    }

    // ---------------------------------------------------------------- second factor

    private Object twoFaData(Session s) {
        SecondFactor sf = secondFactor(s);
        List<Map<String, Object>> salts = new ArrayList<>();
        sf.answerAuthSalts.forEach((id, salt) -> salts.add(map("questionId", id, "authAnswerSalt", salt)));
        List<Map<String, Object>> questions = new ArrayList<>();
        sf.questions.forEach((id, text) -> questions.add(map("questionId", id, "questionText", text)));
        return map("answerAuthSalt", salts, "securityQuestions", questions, "userAuthSalt", sf.userAuthSalt,
                "isPassphraseActive", String.valueOf(sf.passphraseHash != null));
    }

    private Object validatePassphrase(Session s, JsonObject b) {
        SecondFactor sf = secondFactor(s);
        checkEmployeeApp(s, str(b, "employeeAppId"));
        if (sf.passphraseHash == null || !sf.passphraseHash.equals(str(b, "authPassphraseHash"))) {
            throw new Fail(400, "Incorrect Passphrase");
        }
        Map<String, Object> r = tokenAnswer(newSession(authTokens, s.employee(), s.app()));
        r.putAll(map("userKeySalt", sf.userKeySalt, "userPrivateKey", sf.encryptedUserPrivateKey, "userId", sf.userId));
        return r;
    }

    private Object validateQuestions(Session s, JsonObject b) {
        SecondFactor sf = secondFactor(s);
        checkEmployeeApp(s, str(b, "employeeAppId"));
        Map<String, String> given = new TreeMap<>();
        if (b.has("answerHashes") && b.get("answerHashes").isJsonArray()) {
            for (JsonElement el : b.getAsJsonArray("answerHashes")) {
                if (el.isJsonObject() && str(el.getAsJsonObject(), "questionId") != null
                        && !orEmpty(str(el.getAsJsonObject(), "authAnswerHash")).isEmpty()) {
                    given.put(str(el.getAsJsonObject(), "questionId"), str(el.getAsJsonObject(), "authAnswerHash"));
                }
            }
        }
        if (given.size() < 3) throw new Fail(400, "Minimum three answers needed");
        for (Map.Entry<String, String> answer : given.entrySet()) {
            if (!answer.getValue().equals(sf.answerHashes.get(answer.getKey()))) {
                throw new Fail(400, "One or more invalid answers");
            }
        }
        List<Map<String, Object>> salts = new ArrayList<>();
        List<Map<String, Object>> parts = new ArrayList<>();
        for (String id : given.keySet()) {
            salts.add(map("questionId", id, "keyAnswerSalt", sf.answerKeySalts.get(id)));
            parts.add(map("questionId", id, "encryptedUserPrivateKeyPart", sf.encryptedKeyParts.get(id)));
        }
        Map<String, Object> r = tokenAnswer(newSession(authTokens, s.employee(), s.app()));
        r.putAll(map("validQuestionIds", new ArrayList<>(given.keySet()), "answerKeySalts", salts,
                "userPrivateKeyParts", parts, "userId", sf.userId));
        return r;
    }

    private SecondFactor secondFactor(Session s) {
        if (s.employee().secondFactor == null) throw new Fail(400, "Invalid token");
        return s.employee().secondFactor;
    }

    private void checkEmployeeApp(Session s, String employeeAppId) {
        if (employeeAppId != null && !employeeAppId.isEmpty() && !employeeAppId.equals(s.app().id)) {
            throw new Fail(400, "EmployeeApp doesn't exist for given auth token");
        }
    }

    // ---------------------------------------------------------------- employees' keys and groups

    private Object employeePublicKey(Session s, Map<String, String> q) {
        return map("publicKey", existingEmployee(q.get("companyName"), q.get("companyEmployeeId")).publicKey);
    }

    private Object createGroup(Session s, JsonObject b) {
        String type = PUBLIC.equals(str(b, "groupType")) ? PUBLIC : "Private";
        Group g = new Group(newId(), str(b, "groupName"), type, s.employee().company);
        if (PUBLIC.equals(type)) g.companyKeyEncryptedGroupKey = str(b, "companyKeyEncryptedGroupKey");
        g.members.put(s.employee(), new String[]{str(b, "employeePublicKeyEncryptedGroupKey"),
                str(b, "employeePublicKeyEncryptedGroupKey_kek")});
        groups.put(g.id, g);
        return map("id", g.id);
    }

    private Object myGroups(Session s) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Group g : groups.values()) {
            String[] key = g.members.get(s.employee());
            if (key != null) {
                Map<String, Object> m = describe(g);
                m.put("groupKey", key[0]);
                m.put("groupKey_kek", key[1]);
                r.add(m);
            }
        }
        return r;
    }

    private Object unjoinedGroups(Session s) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Group g : groups.values()) {
            if (PUBLIC.equals(g.type) && g.company == s.employee().company && !g.members.containsKey(s.employee())) {
                Map<String, Object> m = describe(g);
                m.put("groupKey", g.companyKeyEncryptedGroupKey);
                r.add(m);
            }
        }
        return r;
    }

    private Object groupKey(Session s, String groupId) {
        String[] key = membership(group(groupId), s.employee());
        return map("employeePublicKeyEncryptedGroupKey", key[0], "employeePublicKeyEncryptedGroupKey_kek", key[1]);
    }

    private Object publicGroupKey(Session s, String groupId) {
        Group g = group(groupId);
        if (!PUBLIC.equals(g.type) || g.company != s.employee().company) {
            throw new Fail(400, "Given groupId does not correspond to a public group");
        }
        return map("companyKeyEncryptedGroupKey", g.companyKeyEncryptedGroupKey);
    }

    private Object joinPublicGroup(Session s, JsonObject b) {
        Group g = group(str(b, "groupId"));
        if (!PUBLIC.equals(g.type) || g.company != s.employee().company) {
            throw new Fail(400, "Given group is not public group. You cannot join this group");
        }
        if (g.members.containsKey(s.employee())) throw new Fail(400, "Given employee id already exists in the group");
        g.members.put(s.employee(), new String[]{str(b, "employeePublicKeyEncryptedGroupKey"),
                str(b, "employeePublicKeyEncryptedGroupKey_kek")});
        return map();
    }

    private Object addMember(Session s, JsonObject b) {
        Group g = group(str(b, "groupId"));
        membership(g, s.employee());
        Employee member = existingEmployee(str(b, "companyName"), str(b, "companyEmployeeId"));
        if (g.members.containsKey(member)) throw new Fail(400, "Given employee id already exists in the group");
        g.members.put(member, new String[]{str(b, "employeeKeyEncryptedGroupKey"),
                str(b, "employeeKeyEncryptedGroupKey_kek")});
        return map();
    }

    private Object removeMember(Session s, JsonObject b) {
        Group g = group(str(b, "groupId"));
        membership(g, s.employee());
        Employee member = employeeOrNull(str(b, "companyName"), str(b, "companyEmployeeId"));
        if (member == null) {
            throw new Fail(400, "Employee whom you want to remove does not exist for the given employee id");
        }
        if (g.members.remove(member) == null) throw new Fail(400, "Given employee id does not exist in the group");
        return map();
    }

    private Object leaveGroup(Session s, String groupId) {
        Group g = group(groupId);
        membership(g, s.employee());
        g.members.remove(s.employee());
        return map();
    }

    private Object deleteGroup(Session s, String groupId) {
        Group g = group(groupId);
        membership(g, s.employee());
        groups.remove(g.id);
        return map();
    }

    private Object groupById(Session s, String groupId) {
        Group g = group(groupId);
        if (!(PUBLIC.equals(g.type) && g.company == s.employee().company)) membership(g, s.employee());
        List<Map<String, Object>> members = new ArrayList<>();
        for (Employee e : g.members.keySet()) {
            members.add(map("companyEmployeeId", e.companyEmployeeId, "companyId", e.company.id,
                    "companyName", e.company.name));
        }
        Map<String, Object> r = describe(g);
        r.put("groupMembers", members);
        return r;
    }

    private Map<String, Object> describe(Group g) {
        return map("id", g.id, "groupName", g.name, "groupType", g.type);
    }

    private Group group(String groupId) {
        Group g = groupId == null ? null : groups.get(groupId);
        if (g == null) throw new Fail(400, "Group does not exist for the given group id");
        return g;
    }

    private String[] membership(Group g, Employee e) {
        String[] key = g.members.get(e);
        if (key == null) throw new Fail(400, "You are not the member of the given group");
        return key;
    }

    // ---------------------------------------------------------------- checks and lookups

    /** Checks application_id (or the body's appId) and app_secret; returns the app id. */
    private String app(HttpExchange ex, String bodyAppId) {
        String appId = ex.getRequestHeaders().getFirst("application_id");
        if (appId == null || appId.isEmpty()) appId = bodyAppId;
        String secret = appId == null ? null : apps.get(appId);
        if (secret == null) throw new Fail(400, "App does not exist for given app id");
        // 400, not 401, here and for "Invalid token": the JDK's HttpURLConnection reads no body of a 401 to a streamed POST.
        if (!secret.equals(ex.getRequestHeaders().getFirst("app_secret"))) throw new Fail(400, "Invalid App Secret");
        return appId;
    }

    private Session auth(HttpExchange ex) {
        return session(authTokens, ex.getRequestHeaders().getFirst("auth_token"));
    }

    private Session twoFa(HttpExchange ex) {
        return session(twoFaTokens, ex.getRequestHeaders().getFirst("twofa_token"));
    }

    private Session session(Map<String, Session> tokens, String token) {
        Session s = token == null ? null : tokens.get(token);
        if (s == null || s.expiry() <= System.currentTimeMillis()) throw new Fail(400, "Invalid token");
        return s;
    }

    private Session newSession(Map<String, Session> tokens, Employee e, EmployeeApp a) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Session s = new Session(token, e, a, System.currentTimeMillis() + tokenLifetimeMillis);
        tokens.put(token, s);
        return s;
    }

    private static Map<String, Object> tokenAnswer(Session s) {
        return map("authToken", s.token(), "authTokenExpiry", String.valueOf(s.expiry()));
    }

    private static void checkPassword(Employee e, String authPasswordHash) {
        if (e.authHash == null || !e.authHash.equals(authPasswordHash)) throw new Fail(400, "Incorrect Password");
    }

    private Company company(String name) {
        return companies.computeIfAbsent(name, Company::new);
    }

    private Company existingCompany(String name) {
        Company c = name == null ? null : companies.get(name);
        if (c == null || c.id == null) throw new Fail(400, "Company does not exist for the given company name");
        return c;
    }

    private Employee employeeOrNull(String companyName, String companyEmployeeId) {
        Company c = companyName == null ? null : companies.get(companyName);
        return c == null || companyEmployeeId == null ? null : c.employees.get(companyEmployeeId);
    }

    private Employee existingEmployee(String companyName, String companyEmployeeId) {
        existingCompany(companyName);
        Employee e = employeeOrNull(companyName, companyEmployeeId);
        if (e == null) throw new Fail(400, "Employee does not exist for given company employee id and company name");
        return e;
    }

    private EmployeeApp existingApp(String companyName, String companyEmployeeId, String appId) {
        EmployeeApp a = existingEmployee(companyName, companyEmployeeId).apps.get(appId);
        if (a == null) throw new IllegalArgumentException("No app " + appId + " for " + companyEmployeeId);
        return a;
    }

    /** The company's ghost employee: an id and a key pair of the company's encryption type. */
    private Company ghost(Company c) {
        if (c.ghostId == null) c.ghostId = newId();
        if (c.ghost == null || (c.id == null && !c.encryptionType.equals(c.ghostType))) {
            try {
                KeyPairGenerator generator;
                if ("ECC".equals(c.encryptionType)) {
                    generator = KeyPairGenerator.getInstance("EC");
                    generator.initialize(new ECGenParameterSpec("secp256r1"), random);
                } else {
                    generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048, random);
                }
                c.ghost = generator.generateKeyPair();
                c.ghostType = c.encryptionType;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return c;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonObject json(String body) {
        if (body == null || body.trim().isEmpty()) return new JsonObject();
        JsonElement el = JsonParser.parseString(body);
        return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || el.isJsonNull()) return null;
        return el.isJsonPrimitive() ? el.getAsString() : el.toString();
    }

    private static String required(String value) {
        if (value == null || value.isEmpty()) throw new Fail(400, "Invalid Credentials");
        return value;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> r = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String part : encoded.split("&")) {
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                r.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return r;
    }

    /** A JSON object from key, value, key, value...; null values are left out of the JSON. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
