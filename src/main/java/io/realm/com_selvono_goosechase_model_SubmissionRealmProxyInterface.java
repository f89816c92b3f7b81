/*
 * Declares the accessor pair Realm uses for each stored field of a submission record: a realmGet$
 * method reads the field and the realmSet$ method with the same name and type writes it. Besides
 * scalar fields, a submission links to one GPS, one text and one media submission object, and to
 * its owning team and mission. Status flags such as deleted, approved, submitted, uploaded and
 * uploadFailed are primitive booleans, so they can never be null.
 */
package io.realm;

import com.selvono.goosechase.model.GPSSubmission;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.TextSubmission;

import java.util.Date;

public interface com_selvono_goosechase_model_SubmissionRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$shareKey();
    public String realmGet$clientId();
    public String realmGet$resourceUri();
    public Date realmGet$timestamp();
    /**
     * Each kind of submission content is a separate link, and nothing in this interface requires
     * that only one of them is set.
     */
    public GPSSubmission realmGet$gpsSubmission();
    public TextSubmission realmGet$textSubmission();
    public MediaSubmission realmGet$mediaSubmission();
    public Team realmGet$team();
    public Mission realmGet$mission();
    public boolean realmGet$deleted();
    public String realmGet$deleteReason();
    public boolean realmGet$approved();
    public boolean realmGet$submitted();
    public String realmGet$notes();
    /**
     * type is a primitive int, unlike the boxed Integer type on sync records, so it cannot be
     * null.
     */
    public int realmGet$type();
    public boolean realmGet$feed();
    public boolean realmGet$uploaded();
    public boolean realmGet$uploadFailed();
    public Date realmGet$lastUpdated();
    public String realmGet$shortUrl();
    public void realmSet$id(String value);
    public void realmSet$shareKey(String value);
    public void realmSet$clientId(String value);
    public void realmSet$resourceUri(String value);
    public void realmSet$timestamp(Date value);
    public void realmSet$gpsSubmission(GPSSubmission value);
    public void realmSet$textSubmission(TextSubmission value);
    public void realmSet$mediaSubmission(MediaSubmission value);
    public void realmSet$team(Team value);
    public void realmSet$mission(Mission value);
    public void realmSet$deleted(boolean value);
    public void realmSet$deleteReason(String value);
    public void realmSet$approved(boolean value);
    public void realmSet$submitted(boolean value);
    public void realmSet$notes(String value);
    public void realmSet$type(int value);
    public void realmSet$feed(boolean value);
    public void realmSet$uploaded(boolean value);
    public void realmSet$uploadFailed(boolean value);
    public void realmSet$lastUpdated(Date value);
    public void realmSet$shortUrl(String value);
}
