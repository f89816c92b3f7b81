package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.awaitSync;
import static com.selvono.goosechase.AppTestSupport.data;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvono.goosechase.factories.RealmMigrationFactory;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.Sync;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

/** The store's rules, through the models' own queries and lookups, on data fetched from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RealmStoreTest {

    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    private static List<String> submissionIds(List<Submission> submissions) {
        List<String> ids = new ArrayList<>();
        for (Submission submission : submissions) {
            ids.add(submission.getId());
        }
        return ids;
    }

    private static List<String> missionIds(List<Mission> missions) {
        List<String> ids = new ArrayList<>();
        for (Mission mission : missions) {
            ids.add(mission.getId());
        }
        return ids;
    }

    @Test
    public void feedQueryFollowsLinkPathsAndItsLiveResultHearsACommit() throws Exception {
        loginWithMemberships("bob", "bobpass");
        app().setCurrentGameId("4");
        awaitSync(7, () -> data().fetchFeed(7, false));
        app().setCurrentGameId("1");
        awaitSync(7, () -> data().fetchFeed(7, false));

        Realm realm = Realm.getDefaultInstance();
        // team.game.id keeps each game's feed apart; newest first.
        RealmResults<Submission> feed = Submission.getFeedQuery(realm, "1").findAllSorted("timestamp", Sort.DESCENDING);
        assertEquals(Arrays.asList("3", "2", "1"), submissionIds(feed));
        assertEquals(Arrays.asList("5"), submissionIds(Submission.getFeedQuery(realm, "4").findAll()));

        final AtomicInteger changes = new AtomicInteger();
        feed.addChangeListener(results -> changes.incrementAndGet());
        realm.beginTransaction();
        feed.get(0).setDeleted(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changes.get());
        realm.commitTransaction();
        waitFor(() -> changes.get() == 1);
        // The result kept from before the write sees it.
        assertEquals(Arrays.asList("2", "1"), submissionIds(feed));
    }

    @Test
    public void missionSortBreaksTiesOnTheFollowingFields() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        awaitSync(8, () -> data().fetchMissions(8, false));

        Realm realm = Realm.getDefaultInstance();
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
        RealmResults<TeamMember> myMembers = bob.getMyMembers();
        assertEquals(2, myMembers.size());
        Game campusQuest = realm.where(Game.class).equalTo("id", "1").findFirst();
        TeamMember member = campusQuest.getMyMember();
        Team team = member.getTeam();
        assertEquals("Blue Herons", team.getName());
        RealmResults<TeamMember> teamMembers = team.getMembers();
        assertEquals(1, teamMembers.size());

        // A second fetch updates the stored rows by key instead of adding new ones.
        loginWithMemberships("bob", "bobpass");
        assertEquals(2, realm.where(TeamMember.class).count());
        assertEquals(1, realm.where(Team.class).equalTo("id", "2").count());
        assertSame(member, campusQuest.getMyMember());

        final AtomicReference<List<String>> changedFields = new AtomicReference<>();
        member.addChangeListener((RealmObjectChangeListener<RealmModel>) (object, changeSet) ->
                changedFields.set(Arrays.asList(changeSet.getChangedFields())));
        member.removeFromGame(null, realm, false, false);
        waitFor(() -> changedFields.get() != null);
        assertTrue(changedFields.get().containsAll(Arrays.asList("deleted", "isMyMember")));

        assertNull(campusQuest.getMyMember());
        assertEquals(0, teamMembers.size());
        assertEquals(1, myMembers.size());
        assertEquals("4", myMembers.first().getTeam().getGame().getId());
    }

    @Test
    public void syncRowsAreKeptOnePerCombinationWithNullKeys() {
        Realm realm = Realm.getDefaultInstance();
        Sync.parse(6, null, "2", null, new Date(1000), realm);
        Sync.parse(6, "1", "2", null, new Date(2000), realm);
        Sync again = Sync.parse(6, null, "2", null, new Date(3000), realm);

        assertEquals(2, realm.where(Sync.class).count());
        assertSame(again, Sync.getLastSync(6, null, "2", null, realm));
        assertEquals(new Date(3000), Sync.getLastSync(6, null, "2", null, realm).lastUpdated);
        assertEquals(new Date(2000), Sync.getLastSync(6, "1", "2", null, realm).lastUpdated);
        assertNull(Sync.getLastSync(7, null, "2", null, realm));
    }

    @Test
    public void storedDataIsThereAfterARestart() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        awaitSync(8, () -> data().fetchMissions(8, false));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Team.class).equalTo("id", "1").findFirst().setPosition(2);
        realm.commitTransaction();

        // A new process: Realm.init over the same files folder, configured as the Application does.
        Realm.init(app());
        RealmMigrationFactory migrationFactory = new RealmMigrationFactory();
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(migrationFactory.schemaVersion)
                .migration(migrationFactory.makeMigration())
                .build());

        assertTrue(data().checkSavedLogin());
        User alice = app().getCurrentUser();
        assertEquals("alice", alice.getUsername());
        TeamMember member = alice.getMyMembers().first();
        assertEquals("Red Geese", member.getTeam().getName());
        assertEquals("Campus Quest", member.getTeam().getGame().getName());
        Realm reopened = Realm.getDefaultInstance();
        assertEquals(10, reopened.where(Mission.class).equalTo("game.id", "1").count());
        // @Ignore fields are not stored.
        assertNull(reopened.where(Team.class).equalTo("id", "1").findFirst().getPosition());
    }
}
