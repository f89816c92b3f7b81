/*
 * Accessor pairs for a media submission's stored fields. It holds local file and thumbnail paths,
 * remote s3 URLs for the full file and the thumbnail, a media source code, a processed flag, and
 * links to its Submission and an optional composition.
 */
package io.realm;

public interface com_selvono_goosechase_model_MediaSubmissionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    /**
     * The local paths and the s3 URLs are separate fields, so a record can carry either or both.
     */
    public String realmGet$localFilePath();
    public void realmSet$localFilePath(String value);
    public String realmGet$localThumbnailFilePath();
    public void realmSet$localThumbnailFilePath(String value);
    /**
     * mediaSource is a primitive int code. processed is a primitive boolean and can never be null.
     */
    public int realmGet$mediaSource();
    public void realmSet$mediaSource(int value);
    public boolean realmGet$processed();
    public void realmSet$processed(boolean value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
    public com.selvono.goosechase.model.Submission realmGet$submission();
    public void realmSet$submission(com.selvono.goosechase.model.Submission value);
    public String realmGet$s3Url();
    public void realmSet$s3Url(String value);
    public String realmGet$s3UrlThumb();
    public void realmSet$s3UrlThumb(String value);
    /**
     * The composition link points to a MediaSubmissionComposition object holding the crop
     * rectangle and time range.
     */
    public com.selvono.goosechase.model.MediaSubmissionComposition realmGet$composition();
    public void realmSet$composition(com.selvono.goosechase.model.MediaSubmissionComposition value);
}
