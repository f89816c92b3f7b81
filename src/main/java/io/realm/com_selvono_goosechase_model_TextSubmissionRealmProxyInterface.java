/*
 * Declares accessor pairs for a text answer record that links back to its owning Submission, the
 * counterpart of the textSubmission link that submissions hold, and stores the answer as a String.
 */
package io.realm;

import com.selvono.goosechase.model.Submission;

import java.util.Date;

public interface com_selvono_goosechase_model_TextSubmissionRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$resourceUri();
    public Date realmGet$lastUpdated();
    public Submission realmGet$submission();
    public String realmGet$answer();
    public String realmGet$clientId();
    public void realmSet$id(String value);
    public void realmSet$resourceUri(String value);
    public void realmSet$lastUpdated(Date value);
    public void realmSet$submission(Submission value);
    public void realmSet$answer(String value);
    public void realmSet$clientId(String value);
}
