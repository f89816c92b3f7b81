/*
 * Keeps one Realm row per sync type, game, team and member, holding when that sync last ran.
 * getLastSync finds the row by all four keys, and parse creates it if absent and stamps the time
 * in its own transaction.
 */
package com.selvono.goosechase.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

public class Sync extends RealmObject {
    @PrimaryKey @Required private String clientId;
    @Required public Integer type;
    public String gameId;
    public String teamId;
    public String memberId;
    @Required public Date lastUpdated;
    public boolean requiresRefresh;

    /**
     * Null keys match only rows stored with that field null, so a call with a null teamId never
     * returns a row saved for a team.
     */
    public static Sync getLastSync(Integer type, String gameId, String teamId, String memberId, Realm realm) {
        return realm.where(Sync.class)
                .equalTo("type", type)
                .equalTo("gameId", gameId)
                .equalTo("teamId", teamId)
                .equalTo("memberId", memberId)
                .findFirst();
    }

    /**
     * Begins and commits its own transaction, so it must not run while the realm is already in
     * one; an existing row keeps its requiresRefresh flag, and a new row starts with it false.
     */
    public static Sync parse(int type, String gameId, String teamId, String memberId, Date lastUpdated, Realm realm) {
        Sync sync = getLastSync(type, gameId, teamId, memberId, realm);

        realm.beginTransaction();

        if (sync == null) {
            sync = realm.createObject(Sync.class, UUID.randomUUID().toString());
            sync.type = type;
            sync.gameId = gameId;
            sync.teamId = teamId;
            sync.memberId = memberId;
            sync.setRequiresRefresh(false);
        }

        sync.lastUpdated = lastUpdated;
        realm.copyToRealmOrUpdate(sync);
        realm.commitTransaction();

        return sync;
    }

    public Sync() { }

    public void setRequiresRefresh(boolean requiresRefresh) {
        this.requiresRefresh = requiresRefresh;
    }

    public boolean requiresRefresh() {
        return requiresRefresh;
    }
}
