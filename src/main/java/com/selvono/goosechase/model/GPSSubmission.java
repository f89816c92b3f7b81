/*
 * Holds a latitude and longitude pair from a JSON payload as a Realm record. parse reuses a stored
 * row whose server id matches, or creates one with a random client UUID as its primary key.
 * loadData then copies the id, resource URI, last-updated date and coordinates, and saves them
 * with copyToRealmOrUpdate. convertToPostHashmap turns the fields back into a map.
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

public class GPSSubmission extends RealmObject {

    @Index
    private String id;

    private String resourceUri;

    @PrimaryKey
    @Required
    private String clientId;

    public Date lastUpdated;

    private Double latitude;

    private Double longitude;

    private Submission submission;

    public GPSSubmission() {

    }

    /**
     * Builds an unmanaged instance. The copyToRealmOrUpdate call in loadData stores a separate
     * managed copy, so this object itself stays unmanaged.
     */
    public GPSSubmission(JSONObject jsonObject) {   //constructor used if needing model from JSON
        clientId = UUID.randomUUID().toString();
        init();
        loadData(jsonObject, null);
    }

    public static GPSSubmission parse(JSONObject response, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        GPSSubmission gpsSubmission = null;
        String id = response.optString("id");
        if (id != null){
            gpsSubmission = realm.where(GPSSubmission.class).equalTo("id", id).findFirst();
        }
        if (gpsSubmission == null) {
            gpsSubmission = realm.createObject(GPSSubmission.class, UUID.randomUUID().toString());
            gpsSubmission.init();
        }
        gpsSubmission.loadData(response, realm);
        return gpsSubmission;
    }

    /**
     * These -999.0 values remain only if loadData fails before the coordinates are read.
     */
    public void init() {
        setLatitude(-999.0);
        setLongitude(-999.0);
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Submission getSubmission() {
        return submission;
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    /**
     * The id and resourceUri keys appear only when non-null, while latitude and longitude are
     * always put. For example, a default-constructed instance yields {latitude=null,
     * longitude=null}. The key is camelCase resourceUri, unlike the resource_uri key that loadData
     * reads.
     */
    public HashMap<String, Object> convertToPostHashmap() {
        HashMap<String, Object> info = new HashMap<String, Object>();
        if (getId() != null) {
            info.put("id", getId());
        }
        if (getResourceUri() != null) {
            info.put("resourceUri", getResourceUri());
        }
        info.put("latitude", getLatitude());
        info.put("longitude", getLongitude());
        return info;
    }

    public void loadData(JSONObject response, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        // The broad catch logs any exception, whether JSON or Realm. Fields assigned before the
        // failure stay in place and the save is skipped.
        try {
            this.id = response.getString("id");

            this.resourceUri = response.getString("resource_uri");

            this.lastUpdated = DateUtil.getDate(response.optString("last_updated"));

            this.latitude = response.getDouble("latitude");

            this.longitude = response.getDouble("longitude");

            realm.copyToRealmOrUpdate(this);
        } catch (Exception e) {
            Util.logCaughtException(e);
        }
    }
}
