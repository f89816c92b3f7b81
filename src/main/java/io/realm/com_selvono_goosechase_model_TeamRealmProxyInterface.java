/*
 * Declares the realmGet$ and realmSet$ pairs for a team record, which links to its Game and stores
 * the team name, password fields, member count, points and a display picture reference.
 */
package io.realm;

import com.selvono.goosechase.model.Game;

import java.util.Date;

public interface com_selvono_goosechase_model_TeamRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$resourceUri();
    public String realmGet$clientId();
    public Date realmGet$lastUpdated();
    public Game realmGet$game();
    public boolean realmGet$deleted();
    public String realmGet$name();
    public String realmGet$password();
    /**
     * hasPassword is stored apart from password, and no method here keeps the two in step.
     */
    public boolean realmGet$hasPassword();
    public boolean realmGet$isOrganizerCreated();
    /**
     * numMembers and points use the boxed Integer and Long types, so either may be null and
     * callers must check before unboxing.
     */
    public Integer realmGet$numMembers();
    public Long realmGet$points();
    /**
     * lowercaseName is stored apart from name, and no method here derives one from the other, so
     * both setters must be called if they are meant to agree.
     */
    public String realmGet$lowercaseName();
    public String realmGet$displayPicture();
    public void realmSet$id(String value);
    public void realmSet$resourceUri(String value);
    public void realmSet$clientId(String value);
    public void realmSet$lastUpdated(Date value);
    public void realmSet$game(Game value);
    public void realmSet$deleted(boolean value);
    public void realmSet$name(String value);
    public void realmSet$password(String value);
    public void realmSet$hasPassword(boolean value);
    public void realmSet$isOrganizerCreated(boolean value);
    public void realmSet$numMembers(Integer value);
    public void realmSet$points(Long value);
    public void realmSet$lowercaseName(String value);
    public void realmSet$displayPicture(String value);
}
