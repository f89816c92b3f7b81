/*
 * Accessor pairs for a per-member notification. It links a Notification to a TeamMember and keeps
 * displayed and read flags, a deleted flag and ids.
 */
package io.realm;

public interface com_selvono_goosechase_model_MemberNotificationRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
    /**
     * These two links tie one shared notification to one team member.
     */
    public com.selvono.goosechase.model.Notification realmGet$notification();
    public void realmSet$notification(com.selvono.goosechase.model.Notification value);
    public com.selvono.goosechase.model.TeamMember realmGet$member();
    public void realmSet$member(com.selvono.goosechase.model.TeamMember value);
    /**
     * displayed and read are separate primitive flags, so a notification can be shown without
     * being marked read.
     */
    public boolean realmGet$displayed();
    public void realmSet$displayed(boolean value);
    public boolean realmGet$read();
    public void realmSet$read(boolean value);
}
