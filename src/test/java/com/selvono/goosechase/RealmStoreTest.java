/*
 * Robolectric tests check the Realm-backed model layer against the StandInServer that the Server
 * rule provides. They cover mission sorting, membership lookups after removal, one Sync row per
 * key combination, models built from JSON, reaction counts and Game comparison. Most tests sign in
 * through AppTestSupport, sync with data() and awaitSync, then query or change Realm's default
 * instance inside transactions. Several assertions reuse a RealmResults taken before a write, so
 * they rely on Realm updating those live results in place.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.awaitSync;
import static com.selvono.goosechase.AppTestSupport.data;
import static com.selvono.goosechase.AppTestSupport.login;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.ReactionCount;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.Sync;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.User;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

/** The store's rules, through the models' own queries and lookups, on data fetched from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RealmStoreTest {

    /**
     * JUnit applies this rule around every test, so each test starts against the server that
     * AppTestSupport.Server sets up.
     */
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /**
     * Keeps the iteration order of the results, so a sort can be checked as one list of id
     * strings.
     */
    private static List<String> missionIds(List<Mission> missions) {
        List<String> ids = new ArrayList<>();
        for (Mission mission : missions) {
            ids.add(mission.getId());
        }
        return ids;
    }

    @Test
    public void missionSortBreaksTiesOnTheFollowingFields() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        // The number passed to awaitSync matches the one given to fetchMissions, and the wait
        // returns only once the missions are stored.
        awaitSync(8, () -> data().fetchMissions(8, false));

        Realm realm = Realm.getDefaultInstance();
        // `sorted` is a live RealmResults. The second assertion reads it again after the
        // transaction without a new query, so it depends on Realm re-sorting it in place.
        RealmResults<Mission> sorted = Mission.sortMissions(realm.where(Mission.class).equalTo("game.id", "1").findAll());
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), missionIds(sorted));

        // Every order the same: points decide, then the name (Goose Selfie before Honk Video at 100 points).
        realm.beginTransaction();
        for (Mission mission : realm.where(Mission.class).equalTo("game.id", "1").findAll()) {
            mission.setOrder(1);
        }
        realm.where(Mission.class).equalTo("id", "2").findFirst().setPoints(100);
        realm.commitTransaction();
        assertEquals(Arrays.asList("9", "4", "10", "6", "7", "1", "2", "3", "5", "8"), missionIds(sorted));
    }

    @Test
    public void memberLookupsFollowRemovalFromAGame() throws Exception {
        loginWithMemberships("bob", "bobpass");
        Realm realm = Realm.getDefaultInstance();
        User bob = app().getCurrentUser();
        // A live list, checked again after the removal: its size drops from 2 to 1 without a new
        // query.
        RealmResults<TeamMember> myMembers = bob.getMyMembers();
        assertEquals(2, myMembers.size());
        Game campusQuest = realm.where(Game.class).equalTo("id", "1").findFirst();
        TeamMember member = campusQuest.getMyMember();
        Team team = member.getTeam();
        assertEquals("Blue Herons", team.getName());
        RealmResults<TeamMember> teamMembers = team.getMembers();
        assertEquals(1, teamMembers.size());

        // Only the Realm effects of the removal are checked here.
        member.removeFromGame(null, realm, false, false);

        assertNull(campusQuest.getMyMember());
        assertEquals(0, teamMembers.size());
        // Bob's other membership remains, and it belongs to game 4.
        assertEquals(1, myMembers.size());
        assertEquals("4", myMembers.first().getTeam().getGame().getId());
    }

    @Test
    public void syncRowsAreKeptOnePerCombinationWithNullKeys() {
        Realm realm = Realm.getDefaultInstance();
        // The first and third calls share every key, including the null ones, so the third one
        // updates that row instead of adding one: two rows in all, and that row holds 3000.
        Sync.parse(6, null, "2", null, new Date(1000), realm);
        Sync.parse(6, "1", "2", null, new Date(2000), realm);
        Sync.parse(6, null, "2", null, new Date(3000), realm);

        assertEquals(2, realm.where(Sync.class).count());
        assertEquals(new Date(3000), Sync.getLastSync(6, null, "2", null, realm).lastUpdated);
        assertEquals(new Date(2000), Sync.getLastSync(6, "1", "2", null, realm).lastUpdated);
        // The first argument is part of the key: with 7 instead of 6 no row matches, and the
        // result is null.
        assertNull(Sync.getLastSync(7, null, "2", null, realm));
    }

    @Test
    public void modelsBuiltFromJsonAreStoredWithTheirServerTimes() throws Exception {
        login("alice", "alicepass");
        Realm realm = Realm.getDefaultInstance();
        // Both constructors run inside the transaction, and the lookups below find the objects by
        // id without any copy call.
        realm.beginTransaction();
        new Mission(new JSONObject().put("id", "901").put("resource_uri", "/api/v1/missions/901/").put("type", 0)
                .put("feed_visibility", 0).put("name", "Honk").put("points", 5).put("description", "")
                .put("deleted", false).put("game", "/api/v1/games/1/").put("status", 1)
                .put("camera_roll_uploads_enabled", false));
        // The submission names its mission by resource URI and its team by an embedded object with
        // only an id.
        new Submission(new JSONObject().put("id", "902").put("resource_uri", "/api/v1/submissions/902/")
                .put("team", new JSONObject().put("id", "1")).put("mission", "/api/v1/missions/901/")
                .put("timestamp", "2026-03-01T12:00:00.250000"));
        realm.commitTransaction();

        assertEquals("Honk", realm.where(Mission.class).equalTo("id", "901").findFirst().getName());
        Submission stored = realm.where(Submission.class).equalTo("id", "902").findFirst();
        // The timestamp has six fractional digits and no zone. It is read as UTC with millisecond
        // precision: .250000 becomes 250 ms.
        assertEquals(Date.from(Instant.parse("2026-03-01T12:00:00.250Z")), stored.getTimestamp());
    }

    @Test
    public void aCountOfAnotherReactionLeavesTheLikeCountAlone() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Creates submission 77 from its URI inside the open transaction; the parsed count below
        // refers to it by the same URI.
        Submission submission = Submission.generateFromResourceUri("/api/v1/submissions/77/", realm);
        // The "likes" row has type 1 and count 3, and getReactionLikeCount must keep returning it.
        ReactionCount likes = realm.createObject(ReactionCount.class, "likes");
        likes.setReactionType(1);
        likes.setCount(3);
        likes.setSubmission(submission);
        // A count of reaction type 2 gets its own row with id 9: two rows in all, and the like
        // count stays at 3.
        ReactionCount.parse(new JSONObject().put("id", "9").put("resource_uri", "/api/v1/reaction_counts/9/")
                .put("reaction_type", 2).put("count", 1).put("submission", "/api/v1/submissions/77/"), realm);
        realm.commitTransaction();

        assertEquals(3, submission.getReactionLikeCount().getCount());
        assertEquals(2, realm.where(ReactionCount.class).count());
    }

    @Test
    public void aGameWithoutMyMembershipAsksNoReviewAndGamesWithoutEndsCompareEqual() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        awaitSync(8, () -> data().fetchMissions(8, false));
        Realm realm = Realm.getDefaultInstance();
        Game game = realm.where(Game.class).equalTo("id", "1").findFirst();
        // After this call getMyMember returns null, which is the case qualifiesForReview is
        // checked in.
        game.getMyMember().removeFromGame(null, realm, false, false);

        assertFalse(game.qualifiesForReview(false, false));
        // Two new Games have no end time set, and compareTo treats them as equal.
        assertEquals(0, new Game().compareTo(new Game()));
    }
}
