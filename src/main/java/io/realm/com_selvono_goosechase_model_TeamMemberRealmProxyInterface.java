/*
 * Declares paired getters and setters for a team membership record that links one Team to one User
 * and carries a deleted flag, a count of undisplayed notifications and an isMyMember flag.
 */
package io.realm;

import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.model.User;

import java.util.Date;

public interface com_selvono_goosechase_model_TeamMemberRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$resourceUri();
    public String realmGet$clientId();
    public Date realmGet$lastUpdated();
    public Team realmGet$team();
    public User realmGet$user();
    public boolean realmGet$deleted();
    /**
     * The count is a primitive int, so it cannot be null.
     */
    public int realmGet$undisplayedNotifications();
    public boolean realmGet$isMyMember();
    public void realmSet$id(String value);
    public void realmSet$resourceUri(String value);
    public void realmSet$clientId(String value);
    public void realmSet$lastUpdated(Date value);
    public void realmSet$team(Team value);
    public void realmSet$user(User value);
    public void realmSet$deleted(boolean value);
    public void realmSet$undisplayedNotifications(int value);
    public void realmSet$isMyMember(boolean value);
}
