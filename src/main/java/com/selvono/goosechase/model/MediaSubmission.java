/*
 * Keeps one photo or video of a Submission as a Realm object, linking a server copy (id,
 * resourceUri, S3 URLs) to files on the device. Server JSON comes in through parse, which reuses
 * the stored row with the same server id or creates one, and loadData then fills and saves that
 * row. convertToPostHashmap turns the object back into an upload payload, adding the in-memory
 * metadata when it is set. getMediaPath and getMediaThumbPath choose S3 or local paths by the
 * parent Submission's upload state, and deleteLocalFiles removes the local copies.
 */
package com.selvono.goosechase.model;

import android.os.AsyncTask;

import com.selvono.goosechase.constants.Constants;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class MediaSubmission extends RealmObject {

    /**
     * Local primary key, a random UUID made on this device; it is separate from the server id
     * below.
     */
    @PrimaryKey
    @Required
    private String clientId;

    /**
     * Server-side id, indexed because parse looks stored rows up by it.
     */
    @Index
    private String id;
    private String resourceUri;
    public Date lastUpdated;

    private String s3Url;

    private String s3UrlThumb;

    private Submission submission;

    private boolean processed;

    private int mediaSource;

    // Not persisted by Realm
    @Ignore private MediaSubmissionMetadata metadata;

    private String localFilePath;

    private String localThumbnailFilePath;

    private MediaSubmissionComposition composition;

    public MediaSubmission() {
        super();
    }

    public MediaSubmission(JSONObject json) {
        super();
        clientId = UUID.randomUUID().toString();
        init();
        loadData(json, null);
    }

    /**
     * Reuses the stored row whose id matches the JSON "id"; otherwise it creates a managed row
     * keyed by a new UUID and empties its S3 URLs. Either way loadData then overwrites the row
     * from the JSON. createObject needs an open write transaction on that Realm, so the caller
     * must start one. A null realm means the default instance.
     */
    public static MediaSubmission parse(JSONObject json, Realm realm) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        String mediaSubmissionId = json.optString("id");

        MediaSubmission mediaSubmission = null;
        if (mediaSubmissionId != null) {
            mediaSubmission = realm.where(MediaSubmission.class).equalTo("id", mediaSubmissionId).findFirst();
        }

        if (mediaSubmission == null) {
            mediaSubmission = realm.createObject(MediaSubmission.class, UUID.randomUUID().toString());
            mediaSubmission.init();
        }

        mediaSubmission.loadData(json, realm);

        return mediaSubmission;
    }

    public void init() {
        setS3Url("");
        setS3UrlThumb("");
    }

    // Getters and Setters

    public MediaSubmissionComposition getComposition() {
        return composition;
    }

    public void setComposition(MediaSubmissionComposition composition) {
        this.composition = composition;
    }

    public String getId() {
        return id;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setS3Url(String s3Url) {
        this.s3Url = s3Url;
    }

    public void setS3UrlThumb(String s3UrlThumb) {
        this.s3UrlThumb = s3UrlThumb;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public String getLocalThumbnailFilePath() {
        return localThumbnailFilePath;
    }

    public void setLocalThumbnailFilePath(String localThumbnailFilePath) {
        this.localThumbnailFilePath = localThumbnailFilePath;
    }

    /**
     * Returns the S3 URL once the parent Submission reports itself uploaded, and the local file
     * path otherwise, including when there is no parent Submission.
     */
    public String getMediaPath() {
        if (getSubmission() != null && getSubmission().isUploaded()) {
            return s3Url;
        } else {
            return localFilePath;
        }
    }

    public String getMediaThumbPath() {
        if (getSubmission() != null && getSubmission().isUploaded()) {
            return s3UrlThumb;
        } else {
            return localThumbnailFilePath;
        }
    }

    public Submission getSubmission() {
        return submission;
    }

    public void setSubmission(Submission submission) {
        this.submission = submission;
    }

    public int getMediaSource() {
        return mediaSource;
    }

    public void setMediaSource(int mediaSource) {
        this.mediaSource = mediaSource;
    }

    public MediaSubmissionMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(MediaSubmissionMetadata metadata) {
        this.metadata = metadata;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    // Utils

    public HashMap<String, Object> convertToPostHashmap() {
        // id and resourceUri go in only once they are known, while both S3 URLs and source are
        // always sent. Metadata is ignored by Realm, so objects read back from Realm carry none
        // and the "metadata" key is left out.
        HashMap<String, Object> data = new HashMap<String, Object>();

        if (id != null) {
            data.put("id", id);

        }

        if (resourceUri != null) {
            data.put("resourceUri", resourceUri);
        }

        data.put("s3_url", s3Url);
        data.put("s3_url_thumb", s3UrlThumb);

        data.put("source", mediaSource);

        if (metadata != null) {
            data.put("metadata", metadata.convertToPostHashmap());
        }

        return data;
    }

    public boolean isResubmit() {
        Mission mission = getSubmission().getMission();

        if (mission != null
                && mission.getMySubmission() != null) {
            return true;
        }

        return false;
    }

    /**
     * id, resource_uri, s3_url and source are required keys, and last_updated and s3_url_thumb are
     * optional. Both S3 paths get the media host in front before the object is saved with
     * copyToRealmOrUpdate. A missing required key throws, and the exception is logged. For
     * example, JSON without "source" still sets id, resourceUri, lastUpdated and both URLs on this
     * object, but the save is skipped.
     */
    public void loadData(JSONObject json, Realm realm) {
        Realm targetRealm = (realm == null) ? Realm.getDefaultInstance() : realm;

        try {
            id = json.getString("id");
            resourceUri = json.getString("resource_uri");

            lastUpdated = DateUtil.getDate(json.optString("last_updated"));

            setS3Url(Constants.mediaHost() + json.getString("s3_url"));
            setS3UrlThumb(Constants.mediaHost() + Util.safeParseString(json.optString("s3_url_thumb")));

            setMediaSource(json.getInt("source"));

            targetRealm.copyToRealmOrUpdate(this);

        } catch (Exception e) {
            Util.logCaughtException(e);
        }
    }

    // Deletes the local files in the background, then clears the stored paths
    public void deleteLocalFiles(Realm realm) {

        // Deletion runs on a background thread. The paths are passed to the task when it starts,
        // before the fields are cleared below, so clearing the fields does not wait for the files
        // to be gone.
        AsyncTask<String, String, Void> task = new AsyncTask<String, String, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(String... paths) {
                String mediaPath = paths[0];
                String mediaThumbPath = paths[1];

                if (mediaPath != null) {
                    MissionUtil.deleteFile(mediaPath);
                }

                if (mediaThumbPath != null) {
                    MissionUtil.deleteFile(mediaThumbPath);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void u) {
            }
        };

        task.execute(getLocalFilePath(), getLocalThumbnailFilePath());

        boolean isRealmProvidedToFunction = (realm != null);
        Realm targetRealm = (isRealmProvidedToFunction) ? realm : Realm.getDefaultInstance();

        // Joins a transaction the caller already has open, and commits only a transaction it
        // started itself.
        boolean isAlreadyInTransaction = targetRealm.isInTransaction();
        if (!isAlreadyInTransaction) {
            targetRealm.beginTransaction();
        }

        setLocalFilePath(null);
        setLocalThumbnailFilePath(null);

        if (!isAlreadyInTransaction) {
            targetRealm.commitTransaction();
        }

        // Closes only the instance this method opened; a Realm that was passed in stays open for
        // the caller.
        if (!isRealmProvidedToFunction) {
            targetRealm.close();
        }
    }
}
