/*
 * Accessor pairs for one user's reaction. It links a User to a Submission with an int reaction
 * type, and keeps ids, a deleted flag and an update time.
 */
package io.realm;

public interface com_selvono_goosechase_model_ReactionRealmProxyInterface {
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    /**
     * Together the user link and the submission link record who reacted to which submission.
     * ReactionCount holds the tallied totals separately.
     */
    public com.selvono.goosechase.model.User realmGet$user();
    public void realmSet$user(com.selvono.goosechase.model.User value);
    public int realmGet$reactionType();
    public void realmSet$reactionType(int value);
    public com.selvono.goosechase.model.Submission realmGet$submission();
    public void realmSet$submission(com.selvono.goosechase.model.Submission value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
}
