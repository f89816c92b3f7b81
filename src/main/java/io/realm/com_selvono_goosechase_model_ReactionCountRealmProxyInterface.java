/*
 * Accessor pairs for a reaction tally on a submission. It holds an int reaction type, an int
 * count, a link to the Submission, ids and an update time.
 */
package io.realm;

public interface com_selvono_goosechase_model_ReactionCountRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    /**
     * reactionType and count are primitive ints, so neither can be null.
     */
    public int realmGet$reactionType();
    public void realmSet$reactionType(int value);
    public int realmGet$count();
    public void realmSet$count(int value);
    public com.selvono.goosechase.model.Submission realmGet$submission();
    public void realmSet$submission(com.selvono.goosechase.model.Submission value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
}
