/*
 * Accessor pairs for a chat message. It holds a body and timestamp, a sender User, a recipient
 * Team, ids, a deleted flag and an update time.
 */
package io.realm;

public interface com_selvono_goosechase_model_MessageRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    /**
     * The sender is a User while the recipient is a Team, so a message goes from one user to a
     * whole team.
     */
    public com.selvono.goosechase.model.User realmGet$sender();
    public void realmSet$sender(com.selvono.goosechase.model.User value);
    public com.selvono.goosechase.model.Team realmGet$recipient();
    public void realmSet$recipient(com.selvono.goosechase.model.Team value);
    public java.util.Date realmGet$timestamp();
    public void realmSet$timestamp(java.util.Date value);
    public String realmGet$body();
    public void realmSet$body(String value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
}
