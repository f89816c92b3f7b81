/*
 * Keeps a locally stored user record, backed by a Realm database, and fills it from server JSON.
 * parse looks up an existing record by the server id or creates one keyed by a random UUID, then
 * loadData copies the JSON fields in and saves with copyToRealmOrUpdate. generateFromResourceUri
 * creates a placeholder that holds only an id and a resource URI. Realm's createObject and
 * copyToRealmOrUpdate must run inside a write transaction on the given Realm.
 */
package com.selvono.goosechase.model;

import android.util.Log;

import com.selvono.goosechase.constants.Constants;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends RealmObject {
    public User(){}

    /**
     * Local primary key, set once to a random UUID when the record is created; it is separate from
     * the server id.
     */
    @PrimaryKey
    @Required
    private String clientId;
    @Index
    private String id;

    private String resourceUri;
    public Date lastUpdated;
    public String username;
    public String displayPicture;
    public String email;
    public String access_token;
    public String fbid;
    public String firebaseToken;
    public boolean guestAccount;
    public String apiKey;

    /**
     * Set true only by loadData when the JSON carries a non-empty api_key, and nothing shown sets
     * it back to false.
     */
    public boolean isMe;

    /**
     * A null realmGoosechase falls back to the default instance, and an existing record with the
     * same server id is updated rather than duplicated.
     */
    public static User parse(JSONObject data, Realm realmGoosechase){
        // Fetch or Create User if it doesnt yet exist
        String id = data.optString("id");
        User user = null;
        if(realmGoosechase == null) {
            realmGoosechase = Realm.getDefaultInstance();
        }
        if(id != null) {
            user = realmGoosechase.where(User.class).equalTo("id", id).findFirst();
        }
        if(user == null) {
            // The server id is still unset here, because loadData fills it from the JSON below.
            user = realmGoosechase.createObject(User.class, UUID.randomUUID().toString());
            user.init();
        }
        user.loadData(data, realmGoosechase);

        return user;
    }

    /**
     * Makes no lookup for an existing id, so calling it twice with the same URI creates two
     * records.
     */
    public static User generateFromResourceUri(String resource_uri, Realm realmGoosechase){
        User user = realmGoosechase.createObject(User.class, UUID.randomUUID().toString());
        user.init();
        user.id = String.valueOf(Util.getId(resource_uri));
        user.resourceUri = resource_uri;
        return user;
    }

    /**
     * Gives username and displayPicture empty strings so new records hold no nulls before data
     * arrives.
     */
    public void init(){
        username = "";
        displayPicture = "";
    }


    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccessToken() {
        return access_token;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    public String getDisplayPicture() {
        return displayPicture;
    }

    public void setDisplayPicture(String display_picture) {
        this.displayPicture = display_picture;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getFbid() {
        return fbid;
    }

    public void setFbid(String fbid) {
        this.fbid = fbid;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public boolean isGuestAccount() {
        return guestAccount;
    }

    /**
     * Any missing key read with getString (id, resource_uri, username, guest_account, fb_id,
     * access_token) throws JSONException. The catch logs it and skips the save, and fields
     * assigned before the failure keep their new values.
     */
    public void loadData(JSONObject information, Realm realmGoosechase){
        if(realmGoosechase == null) {
            realmGoosechase = Realm.getDefaultInstance();
        }

        try {
            id = information.getString("id");
            resourceUri = information.getString("resource_uri");
            lastUpdated = DateUtil.getDate(information.optString("last_updated"));
            username = information.getString("username");
            guestAccount = information.getBoolean("guest_account");

            displayPicture = Util.safeParseString(information.optString("display_picture"));
            // Relative paths get the picture host prepared: "abc.jpg" becomes
            // Constants.pictureHost() + "abc.jpg". A path that already contains the host, or an
            // empty one, is left unchanged.
            if(displayPicture.length() > 0 && !displayPicture.contains(Constants.pictureHost())){
                displayPicture = Constants.pictureHost()+ displayPicture;
            }

            // Email, fb_id, access_token and api_key are written only when non-empty, so a blank
            // value keeps the stored one.
            if(Util.safeParseString(information.optString("email")).length() > 0) {
                email = information.getString("email");
            }
            if(Util.safeParseString(information.getString("fb_id")).length() > 0) {
                fbid = information.getString("fb_id");
            }
            if(Util.safeParseString(information.getString("access_token")).length() > 0) {
                access_token = Util.safeParseString(information.getString("access_token"));
            }
            if(Util.safeParseString(information.optString("api_key")).length() > 0) {
                apiKey = information.getString("api_key");
                isMe = true;
            }
            // Merges into the stored record by its clientId primary key.
            realmGoosechase.copyToRealmOrUpdate(this);
        }
        catch (JSONException e){
            Log.i("User", "Exception: " + e);

            Util.logCaughtException(e);
        }
    }

    /**
     * Queries the default instance for non-deleted TeamMember rows whose user has this server id.
     */
    public RealmResults<TeamMember> getMyMembers(){
        return Realm.getDefaultInstance().where(TeamMember.class).equalTo("user.id", getId()).equalTo("deleted", false).findAll();
    }
}
