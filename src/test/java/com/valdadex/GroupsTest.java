/*
 * Drives BayunCore's group calls from a signed-in session and checks their effect both in the call
 * results and in the group records from SERVER.groups(). Most tests sign in a new admin, create a
 * group with createGroup, whose id is found on the server by its unique name, and then act on it.
 * Tests needing a second member sign in a colleague from the admin's company, approved with the
 * company key wrapped under the colleague's public key. Locking as one employee and unlocking as
 * another shows whether the second session obtained the group key, and the refusal tests compare
 * the error string each call reports.
 */
package com.valdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdadex.BayunCore.GroupType;
import com.valdadex.util.EncryptionDispatcher;
import com.valdadex.util.JnCryptorUtil;
import com.valdadex.util.KeyDeriver;
import com.valdadex.util.KeyVault;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The group calls of BayunCore against the key-server stand-in. */
public class GroupsTest extends SessionTestBase {

    /**
     * A unique name lets the new group be found among all server groups; the id comes from that
     * server record, not from the call's result. Throws AssertionError if no record has the name.
     */
    private String createGroup(GroupType type) {
        String name = unique("group");
        run(o -> core.createGroup(name, type, o.success, o.failure)).assertSucceeded();
        for (Map<String, Object> g : SERVER.groups()) {
            if (name.equals(g.get("groupName"))) return (String) g.get("id");
        }
        throw new AssertionError("group not on the server");
    }

    /**
     * Scans every server group for the id; null means no such group, which
     * deleteGroupRemovesItFromTheServer checks.
     */
    private static Map<String, Object> serverGroup(String id) {
        for (Map<String, Object> g : SERVER.groups()) {
            if (id.equals(g.get("id"))) return g;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<String> members(String id) {
        // Fails with a message before the cast if the group is gone, rather than a
        // NullPointerException on get. Entries are company/employee strings, as the assertions
        // built from admin[0] + "/" + admin[1] show.
        assertNotNull("group gone from the server", serverGroup(id));
        return (List<String>) serverGroup(id).get("members");
    }

    /**
     * Runs the call, requires success, reads the list stored in the result bundle under bundleKey
     * and keeps each group map's id in listed order.
     */
    private List<String> ids(String bundleKey, Consumer<Outcome> call) {
        List<String> ids = new ArrayList<>();
        for (Object g : (ArrayList<?>) run(call).assertSucceeded().getSerializable(bundleKey)) {
            ids.add((String) ((Map<?, ?>) g).get("id"));
        }
        return ids;
    }

    private List<String> myGroups() {
        return ids("BayunMyGroupsArray", o -> core.getMyGroups(o.success, o.failure));
    }

    /**
     * Locks for groupId with the group encryption policy and static key generation; tests unlock
     * the result in another session to see whether it has the group key.
     */
    private String lock(String text, String groupId) {
        return lockText(text, BayunCore.ENCRYPTION_POLICY_GROUP, BayunCore.KEY_GENERATION_POLICY_STATIC, groupId);
    }

    /**
     * The map taken by addGroupMember and removeGroupMember; the refusal tests put "" in one field
     * to reach that field's check.
     */
    private static HashMap<String, String> member(String company, String employee, String groupId) {
        HashMap<String, String> m = new HashMap<>();
        m.put("companyName", company);
        m.put("companyEmployeeId", employee);
        m.put("groupId", groupId);
        return m;
    }

    /** Creates an approved second employee of the admin's company (the admin signed in), leaves it signed in. */
    private String signInColleague(String company) {
        // Read before the colleague signs in, so it is the key the admin's session holds.
        String companyKey = new KeyDeriver().getCompanyKey();
        String employee = unique("employee");
        // This sign-in's outcome is not checked; after it the server holds the new employee's
        // public key, which the next line reads.
        signIn(credentials(company, employee, PASSWORD), true);
        String publicKey = (String) SERVER.employee(company, employee).get("employeePublicKey");
        // Wraps the company key under the employee's public key; the encryptedText and
        // encryptedKek pair is what approveEmployee stores, after which the second sign-in must
        // succeed.
        HashMap<String, String> wrapped = EncryptionDispatcher.encryptForScheme(companyKey, publicKey, employee);
        SERVER.approveEmployee(company, employee, wrapped.get("encryptedText"), wrapped.get("encryptedKek"));
        signIn(credentials(company, employee, PASSWORD), false).assertSucceeded();
        return employee;
    }

    @Test
    public void createGroupStoresTypeAndWrappedKeys() {
        String[] admin = signInNewAdmin();
        Map<String, Object> pub = serverGroup(createGroup(GroupType.PUBLIC));
        Map<String, Object> priv = serverGroup(createGroup(GroupType.PRIVATE));
        // A public group is stored as Company-Public with a copy of its key wrapped by the company
        // key; a private group has no such copy and lists only its creator.
        assertEquals("Company-Public", pub.get("groupType"));
        assertEquals("Private", priv.get("groupType"));
        assertNotNull(pub.get("companyKeyEncryptedGroupKey"));
        assertNull(priv.get("companyKeyEncryptedGroupKey"));
        assertEquals(List.of(admin[0] + "/" + admin[1]), priv.get("members"));
    }

    @Test
    public void myGroupsUnwrapsKeysForGroupLocks() {
        String[] admin = signInNewAdmin();
        String pub = createGroup(GroupType.PUBLIC);
        String priv = createGroup(GroupType.PRIVATE);
        // Empties the employee private key in KeyVault before listing; the listing still returns
        // both groups in creation order and leaves usable keys, the public one equal to its server
        // copy unwrapped with the company key.
        KeyVault.getInstance().put("employeePrivateKey", "");
        assertEquals(List.of(pub, priv), myGroups());
        // admin[0] is passed as the third argument when unwrapping the server copy.
        String companyCopy = JnCryptorUtil.decrypt((String) serverGroup(pub).get("companyKeyEncryptedGroupKey"),
                new KeyDeriver().getCompanyKey(), admin[0]);
        assertEquals(companyCopy, new KeyDeriver().getGroupKey(pub));
        assertEquals("for the group", unlockText(lock("for the group", priv)));
    }

    @Test
    public void unjoinedPublicGroupsListsOnlyPublicGroupsOfOthers() {
        String[] admin = signInNewAdmin();
        String pub = createGroup(GroupType.PUBLIC);
        createGroup(GroupType.PRIVATE);
        // The admin's only public group is its own, so nothing is unjoined yet.
        assertTrue(ids("BayunUnjoinedGroupsArray", o -> core.getUnjoinedPublicGroups(o.success, o.failure)).isEmpty());
        signInColleague(admin[0]);
        // Clears the colleague's cached company key before asking; the check below shows a key for
        // pub is cached after the call all the same.
        new KeyDeriver().setCompanyKey("");
        // A kept Outcome instead of run lets its call count be read after a wait: settle(500)
        // leaves time for a late second callback, and calls() must stay 1.
        Outcome unjoined = new Outcome();
        core.getUnjoinedPublicGroups(unjoined.success, unjoined.failure);
        // The first entry must be the admin's public group, not the private one.
        assertEquals(pub, ((Map<?, ?>) ((List<?>) await(unjoined).assertSucceeded().getSerializable("BayunUnjoinedGroupsArray")).get(0)).get("id"));
        assertFalse(new KeyDeriver().getGroupKey(pub).isEmpty());
        settle(500);
        assertEquals(1, unjoined.calls());
    }

    @Test
    public void joinPublicGroupLetsColleagueUnlockItsTexts() {
        String[] admin = signInNewAdmin();
        String id = createGroup(GroupType.PUBLIC);
        myGroups();
        String locked = lock("public news", id);
        // Leaves the colleague signed in, so joinPublicGroup acts for the colleague.
        String colleague = signInColleague(admin[0]);
        run(o -> core.joinPublicGroup(id, o.success, o.failure)).assertSucceeded();
        assertTrue(members(id).contains(admin[0] + "/" + colleague));
        // The colleague signs in again after joining, and the text the admin locked earlier must
        // then unlock.
        signIn(credentials(admin[0], colleague, PASSWORD), false).assertSucceeded();
        assertEquals("public news", unlockText(locked));
    }

    @Test
    public void addedMemberSeesGroupAndUnlocksItsTexts() {
        String[] admin = signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        myGroups();
        String locked = lock("private note", id);
        String colleague = signInColleague(admin[0]);
        // signInColleague leaves the colleague signed in, so this switches back to make the admin
        // the one adding the member.
        signIn(credentials(admin[0], admin[1], PASSWORD), false).assertSucceeded();
        run(o -> core.addGroupMember(member(admin[0], colleague, id), o.success, o.failure)).assertSucceeded();
        signIn(credentials(admin[0], colleague, PASSWORD), false).assertSucceeded();
        // The colleague now sees just this group, and the text locked by the admin before the add
        // unlocks.
        assertEquals(List.of(id), myGroups());
        assertEquals("private note", unlockText(locked));
    }

    @Test
    public void removeGroupMemberDropsTheMember() {
        String[] admin = signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        String colleague = signInColleague(admin[0]);
        signIn(credentials(admin[0], admin[1], PASSWORD), false).assertSucceeded();
        myGroups();
        run(o -> core.addGroupMember(member(admin[0], colleague, id), o.success, o.failure)).assertSucceeded();
        run(o -> core.removeGroupMember(member(admin[0], colleague, id), o.success, o.failure)).assertSucceeded();
        // After adding and removing the colleague, only the creator remains.
        assertEquals(List.of(admin[0] + "/" + admin[1]), members(id));
    }

    @Test
    public void leaveGroupEndsMembership() {
        signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        run(o -> core.leaveGroup(id, o.success, o.failure)).assertSucceeded();
        // The creator leaving its private group empties the member list, while the group itself
        // stays, since members() still finds it.
        assertEquals(List.of(), members(id));
    }

    @Test
    public void deleteGroupRemovesItFromTheServer() {
        signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        run(o -> core.deleteGroup(id, o.success, o.failure)).assertSucceeded();
        // A deleted group is no longer among the server's groups.
        assertNull(serverGroup(id));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getGroupByIdListsMembers() {
        String[] admin = signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        // The bundle holds the group as a map under BayunGetGroup; groupMembers has one map per
        // member, here only the creator.
        Map<String, Object> group = (Map<String, Object>) run(o -> core.getGroupById(id, o.success, o.failure))
                .assertSucceeded().getSerializable("BayunGetGroup");
        assertEquals(id, group.get("id"));
        List<Map<String, Object>> members = (List<Map<String, Object>>) group.get("groupMembers");
        assertEquals(1, members.size());
        assertEquals(admin[1], members.get(0).get("companyEmployeeId"));
        assertEquals(admin[0], members.get(0).get("companyName"));
    }

    @Test
    public void nullGroupTypeIsRefused() {
        signInNewAdmin();
        // A null GroupType is refused with its own error string.
        assertEquals("BayunGroupTypeCannotBeNull", run(o -> core.createGroup(unique("group"), null, o.success, o.failure)).error());
    }

    @Test
    public void emptyGroupIdIsRefused() {
        String[] admin = signInNewAdmin();
        // Each call gets "" as the group id; the member maps name the signed-in admin, so only the
        // id is empty.
        List<Consumer<Outcome>> calls = List.of(
                o -> core.joinPublicGroup("", o.success, o.failure),
                o -> core.leaveGroup("", o.success, o.failure),
                o -> core.deleteGroup("", o.success, o.failure),
                o -> core.getGroupById("", o.success, o.failure),
                o -> core.addGroupMember(member(admin[0], admin[1], ""), o.success, o.failure),
                o -> core.removeGroupMember(member(admin[0], admin[1], ""), o.success, o.failure));
        for (Consumer<Outcome> call : calls) {
            assertEquals("BayunErrorGroupIdCannotBeNull", run(call).error());
        }
    }

    @Test
    public void memberMapsNeedCompanyAndEmployee() {
        String[] admin = signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        myGroups();
        // An empty company name or employee id each gives its own error, for add and remove alike.
        assertEquals("BayunErrorCompanyNameCannotBeNull",
                run(o -> core.addGroupMember(member("", admin[1], id), o.success, o.failure)).error());
        assertEquals("BayunErrorCompanyEmployeeIdCannotBeNull",
                run(o -> core.addGroupMember(member(admin[0], "", id), o.success, o.failure)).error());
        assertEquals("BayunErrorCompanyNameCannotBeNull",
                run(o -> core.removeGroupMember(member("", admin[1], id), o.success, o.failure)).error());
        assertEquals("BayunErrorCompanyEmployeeIdCannotBeNull",
                run(o -> core.removeGroupMember(member(admin[0], "", id), o.success, o.failure)).error());
    }

    @Test
    public void addingAMemberTwiceIsRefused() {
        String[] admin = signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        myGroups();
        // The creator is already a member of its private group, so adding it again is refused.
        assertEquals("BayunErrorMemberAlreadyExistsInGroup",
                run(o -> core.addGroupMember(member(admin[0], admin[1], id), o.success, o.failure)).error());
    }

    @Test
    public void joiningAPrivateGroupIsRefused() {
        signInNewAdmin();
        String id = createGroup(GroupType.PRIVATE);
        // joinPublicGroup refuses a private group, here even for its own creator.
        assertEquals("BayunErrorCannotJoinPrivateGroup", run(o -> core.joinPublicGroup(id, o.success, o.failure)).error());
    }
}
