/*
 * Maps a bonus JSON payload onto a Realm-persisted record linked to its game, its team and an
 * optional submission. parse reuses a stored row whose server id matches, or creates one keyed by
 * a random client UUID. loadData then fills the fields and resolves each linked object by resource
 * URI, falling back to that model's generateFromResourceUri. It writes the result back with
 * copyToRealmOrUpdate. Realm requires an open write transaction around createObject and
 * copyToRealmOrUpdate, so callers must run parse inside one.
 */
package com.selvono.goosechase.model;

import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Bonus extends RealmObject {

    @Index
    private String id;

    private String resourceUri;

    /**
     * clientId is the Realm primary key and is generated locally, while the server id is only
     * indexed, so looking a record up by server id goes through a query.
     */
    @PrimaryKey
    @Required
    private String clientId;

    public Date lastUpdated;

    private Long points;

    private Game game;

    private Team team;

    private String message;

    private Submission submission;

    private boolean deleted;

    public Date timestamp;

    public Bonus() {
        super();
    }


    public static Bonus parse(JSONObject response, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        Bonus newBonus = null;
        String id = response.optString("id");
        if (id != null){
            newBonus = realm.where(Bonus.class).equalTo("id", id).findFirst();
        }
        if (newBonus == null) {
            // A new row gets its defaults from init before loadData runs, so points stays 0 and
            // deleted stays false if parsing stops before reaching them.
            newBonus = realm.createObject(Bonus.class, UUID.randomUUID().toString());
            newBonus.init();
        }
        newBonus.loadData(response, realm);
        return newBonus;
    }


    public void init(){
        this.points = 0L;
        this.deleted = false;
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public Long getPoints() {
        return points;
    }

    public String getMessage() {
        return message;
    }

    public Game getGame() {
        return game;
    }

    public Team getTeam() {
        return team;
    }

    public Submission getSubmission() {
        return submission;
    }

    public void loadData(JSONObject response, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        // Keys read with getString, getLong or getBoolean are required. A missing one throws
        // JSONException, which is logged; fields assigned before it stay set and the save is
        // skipped. For example, without "team", id through game are set, but team onward and
        // copyToRealmOrUpdate are not.
        try{
            this.id = response.getString("id");

            this.resourceUri = response.getString("resource_uri");

            this.lastUpdated = DateUtil.getDate(response.optString("last_updated"));

            String gameUri = response.getString("game");
            this.game = realm.where(Game.class).equalTo("resourceUri", gameUri).findFirst();
            if (this.game == null) {
                this.game = Game.generateFromResourceUri(gameUri, realm);
            }

            String teamUri = response.getString("team");
            this.team = realm.where(Team.class).equalTo("resourceUri", teamUri).findFirst();
            if (this.team == null) {
                this.team = Team.generateFromResourceUri(teamUri, realm);
            }

            // The submission is linked only when the parsed URI is non-empty; otherwise the field
            // keeps its prior value.
            String submissionUri = Util.safeParseString(response.getString("submission"));
            if (submissionUri.length() > 0) {
                this.submission = realm.where(Submission.class).equalTo("resourceUri", submissionUri).findFirst();
                if (this.submission == null) {
                    this.submission = Submission.generateFromResourceUri(submissionUri, realm);
                }
            }

            this.message = response.getString("message");

            this.points = response.getLong("points");

            this.deleted = response.getBoolean("deleted");

            this.timestamp = DateUtil.getDate(response.getString("timestamp"));

            realm.copyToRealmOrUpdate(this);
        }
        catch (JSONException e){
            Util.logCaughtException(e);
        }
    }

}
