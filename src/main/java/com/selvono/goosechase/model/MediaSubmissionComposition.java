/*
 * Stores, as a Realm object, the time window and crop rectangle chosen for a video, copied from a
 * VideoComposition. instanceWith creates a managed row under a random UUID key inside its own
 * write transaction and fills it through load. The getters and setters give plain access to the
 * six values.
 */
package com.selvono.goosechase.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.UUID;

public class MediaSubmissionComposition extends RealmObject {
    @PrimaryKey
    @Required
    private String clientId;

    private double startTime;
    private double endTime;

    /**
     * x and y are the top-left corner of the crop; width and height give its size, not its right
     * and bottom edges.
     */
    private float x;
    private float y;
    private float width;
    private float height;

    public MediaSubmissionComposition() {}

    /**
     * Opens its own transaction on the default Realm. It cannot be called while that Realm already
     * has one open on this thread. The Realm is left open, since the returned object belongs to it.
     */
    static public MediaSubmissionComposition instanceWith(VideoComposition videoComposition) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        MediaSubmissionComposition mediaSubmissionComposition = realm.createObject(MediaSubmissionComposition.class, UUID.randomUUID().toString());

        mediaSubmissionComposition.load(videoComposition);

        realm.commitTransaction();

        return mediaSubmissionComposition;
    }

    /**
     * Copies the start and end times and the crop rect's left, top, width and height into the
     * fields. On a managed object this must run inside a write transaction, as it does in
     * instanceWith.
     */
    public void load(VideoComposition videoComposition) {
        setStartTime(videoComposition.getStartTime());
        setEndTime(videoComposition.getEndTime());

        setX(videoComposition.getCropRect().left);
        setY(videoComposition.getCropRect().top);

        setWidth(videoComposition.getCropRect().width());
        setHeight(videoComposition.getCropRect().height());
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
