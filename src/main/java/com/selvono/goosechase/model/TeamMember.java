/*
 * Stores one user's membership in a team as a Realm row filled from server JSON. parse finds the
 * row by server id or creates one, and loadData runs the nested team and user through their own
 * parse methods, so loading a member also creates or updates those rows. removeFromGame marks the
 * membership deleted and no longer the current user's, clears the game's my-games flag and can
 * send the app back to MyGamesActivity.
 */
package com.selvono.goosechase.model;

import android.app.Activity;
import android.content.Intent;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.activities.MyGamesActivity;
import com.selvono.goosechase.notifications.NotificationController;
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

@SuppressWarnings("WeakerAccess")
public class TeamMember extends RealmObject {

    @PrimaryKey
    @Required
    private String clientId;

    @Index
    private String id;

    private String resourceUri;

    private User user;
    private Team team;
    private boolean deleted;
    private int undisplayedNotifications;
    /**
     * Set by loadData when the member's user id equals the current user's; Team.isMyTeam counts
     * rows that have it set.
     */
    private boolean isMyMember;
    public Date lastUpdated;

    public TeamMember(){}

    /**
     * Same lookup-or-create flow as Team.parse, and it also needs an open write transaction.
     */
    public static TeamMember parse(JSONObject json, Realm connectedRealm) {
        if (connectedRealm == null) connectedRealm = Realm.getDefaultInstance();
        String id = json.optString("id");
        TeamMember teamMember = null;
        if (id != null)
            teamMember = connectedRealm.where(TeamMember.class).equalTo("id", id).findFirst();
        if (teamMember == null) {
            teamMember = connectedRealm.createObject(TeamMember.class, UUID.randomUUID().toString());
            teamMember.init();
        }
        teamMember.loadData(json, connectedRealm);
        return teamMember;
    }

    public void init(){
        this.deleted = false;
    }

    public String getId(){
        return this.id;
    }

    public String getResourceUri(){
        return resourceUri;
    }

    public User getUser(){
        return this.user;
    }

    public Team getTeam(){
        return this.team;
    }

    public boolean isDeleted(){
        return this.deleted;
    }

    public int getUndisplayedNotifications(){
        return this.undisplayedNotifications;
    }

    public void setUndisplayedNotifications(int numUndisplayed){
        this.undisplayedNotifications = numUndisplayed;
    }

    /**
     * Saves only when every required key parses; a JSONException is logged and the save skipped. A
     * current user with a non-null id must exist, since that id is compared without a null check.
     */
    public void loadData(JSONObject json, Realm connectedRealm){
        if (connectedRealm == null) connectedRealm = Realm.getDefaultInstance();

        try {
            this.id = json.getString("id");
            this.resourceUri = json.getString("resource_uri");
            this.lastUpdated = DateUtil.getDate(json.optString("last_updated"));
            this.team = Team.parse(json.getJSONObject("team"), connectedRealm);
            this.user = User.parse(json.getJSONObject("user"), connectedRealm);
            this.isMyMember = GooseChaseApplication.getInstance().getCurrentUser().getId().equals(getUser().getId());
            this.deleted = json.getBoolean("deleted");
            this.undisplayedNotifications = json.getInt("undisplayed_notifications");
            connectedRealm.copyToRealmOrUpdate(this);
        } catch (JSONException e) {
            Util.logCaughtException(e);
        }
    }

    /**
     * When the team or its game is missing, it returns before clearing notifications, writing or
     * navigating.
     */
    public void removeFromGame(Activity currentActivity, Realm connectedRealm, boolean returnToMyGames, boolean showAlert) {
        boolean isRealmOpenedHere = connectedRealm == null;
        if (connectedRealm == null) connectedRealm = Realm.getDefaultInstance();
        if (getTeam() == null || getTeam().getGame() == null) return;

        NotificationController.getInstance().clearAllLocalNotificationsForMember(getId());

        // Joins a caller's open transaction instead of starting its own, so the three writes
        // commit together with the caller's work; otherwise they get a transaction of their own.
        boolean isAlreadyInTransaction = connectedRealm.isInTransaction();
        if(!isAlreadyInTransaction) connectedRealm.beginTransaction();
        this.isMyMember = false;
        this.deleted = true;
        getTeam().getGame().setMyGamesFlag(false);
        if(!isAlreadyInTransaction) connectedRealm.commitTransaction();
        // A realm opened here is closed again when the transaction was opened here too; a caller's
        // realm stays open.
        if(!isAlreadyInTransaction && isRealmOpenedHere) connectedRealm.close();

        // On MyGamesActivity no new screen starts and the booted alert shows only if showAlert is
        // set; from any other screen MyGamesActivity starts on a cleared task, with extras naming
        // the removed member and the game.
        if (returnToMyGames) {
            if (currentActivity instanceof MyGamesActivity) {
                if (showAlert) {
                    ((MyGamesActivity) currentActivity).showBootedAlert(getTeam().getGame().getName());
                }

            } else {
                Intent newIntent = new Intent(currentActivity, MyGamesActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                newIntent.putExtra("memberRemoved", true);
                newIntent.putExtra("showAlert", showAlert);
                newIntent.putExtra("memberId", getId());
                newIntent.putExtra("gameName", getTeam().getGame().getName());
                currentActivity.startActivity(newIntent);
            }
        }
    }
}
