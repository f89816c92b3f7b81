/*
 * Holds the text answer of a submission as a Realm row, read from server JSON and turned back into
 * an upload map. Rows are found by server id or created under a random clientId, as in Team.parse.
 * The link to the parent Submission is set only through setSubmission, never from JSON.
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
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class TextSubmission extends RealmObject {

    @PrimaryKey
    @Required
    private String clientId;

    @Index
    private String id;

    private String resourceUri;
    private Submission submission;
    public Date lastUpdated;

    private String answer;

    public TextSubmission(){}

    /**
     * Gives the unmanaged object its own clientId before loadData copies it into the default
     * realm; the copy, not this object, becomes the stored row, and outside a write transaction
     * the failure is only logged.
     */
    public TextSubmission(JSONObject json){
        super();
        clientId = UUID.randomUUID().toString();
        init();
        loadData(json, null);
    }

    public static TextSubmission parse(JSONObject json, Realm connectedRealm) {
        if (connectedRealm == null) connectedRealm = Realm.getDefaultInstance();
        String id = json.optString("id");
        TextSubmission textSubmission = null;
        if (id != null)
            textSubmission = connectedRealm.where(TextSubmission.class).equalTo("id", id).findFirst();
        if (textSubmission == null) {
            textSubmission = connectedRealm.createObject(TextSubmission.class, UUID.randomUUID().toString());
            textSubmission.init();
        }
        textSubmission.loadData(json, connectedRealm);
        return textSubmission;
    }

    public void init(){
        setAnswer("");
    }

    public String getId(){
        return this.id;
    }

    public String getResourceUri(){
        return resourceUri;
    }

    public String getAnswer(){
        return this.answer;
    }

    public void setAnswer(String answer){
        this.answer = answer;
    }

    public Submission getSubmission(){
        return this.submission;
    }

    public void setSubmission(Submission submission){
        this.submission = submission;
    }

    /**
     * The answer is always sent, even when empty; id and resourceUri only when known.
     */
    public HashMap<String, Object> convertToPostHashmap(){
        HashMap<String, Object> hashMap = new HashMap<>();
        if(getId() != null)
            hashMap.put("id", getId());
        if(getResourceUri() != null)
            hashMap.put("resourceUri", getResourceUri());
        hashMap.put("answer", getAnswer());
        return hashMap;
    }

    public void loadData(JSONObject json, Realm connectedRealm){
        if (connectedRealm == null) connectedRealm = Realm.getDefaultInstance();

        try {
            this.id = json.getString("id");
            this.resourceUri = json.getString("resource_uri");
            this.lastUpdated = DateUtil.getDate(json.optString("last_updated"));
            setAnswer(json.getString("answer"));
            connectedRealm.copyToRealmOrUpdate(this);
        } catch(Exception e) {
            Util.logCaughtException(e);
        }
    }

}
