/*
 * Accessor pairs for a GPS submission's stored fields. It holds a coordinate pair, ids and an
 * update time, and links back to its Submission.
 */
package io.realm;

public interface com_selvono_goosechase_model_GPSSubmissionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    /**
     * Both coordinates are boxed Double, so either may be null when no position is stored.
     */
    public Double realmGet$latitude();
    public void realmSet$latitude(Double value);
    public Double realmGet$longitude();
    public void realmSet$longitude(Double value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
    public com.selvono.goosechase.model.Submission realmGet$submission();
    public void realmSet$submission(com.selvono.goosechase.model.Submission value);
}
