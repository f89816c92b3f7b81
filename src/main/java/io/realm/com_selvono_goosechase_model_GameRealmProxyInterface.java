/*
 * Accessor pairs for the Game model's stored fields, each read through realmGet$ and written
 * through realmSet$. The fields cover identity (id, resourceUri, clientId), the start and end
 * dates, an optional password, descriptive text and image paths, a location with coordinates, and
 * feature switches such as teams, team creation, email sharing, push notifications and reactions.
 * It also holds list flags such as nearby, recommended, invited and my games, plus a sort
 * priority.
 */
package io.realm;

public interface com_selvono_goosechase_model_GameRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public java.util.Date realmGet$startDate();
    public void realmSet$startDate(java.util.Date value);
    public java.util.Date realmGet$endDate();
    public void realmSet$endDate(java.util.Date value);
    /**
     * hasPassword is kept apart from the password string, so code can test the flag without
     * reading the string.
     */
    public boolean realmGet$hasPassword();
    public void realmSet$hasPassword(boolean value);
    public String realmGet$password();
    public void realmSet$password(String value);
    public String realmGet$location();
    public void realmSet$location(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$gameIconPath();
    public void realmSet$gameIconPath(String value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
    public String realmGet$gameTOS();
    public void realmSet$gameTOS(String value);
    /**
     * This group of flags uses primitive booleans, so none of them can be null. Each reads as true
     * or false.
     */
    public boolean realmGet$anyTeamsPrecreated();
    public void realmSet$anyTeamsPrecreated(boolean value);
    public boolean realmGet$submissionApproval();
    public void realmSet$submissionApproval(boolean value);
    public boolean realmGet$nearbyFlag();
    public void realmSet$nearbyFlag(boolean value);
    public boolean realmGet$globalRecommended();
    public void realmSet$globalRecommended(boolean value);
    public boolean realmGet$invited();
    public void realmSet$invited(boolean value);
    public boolean realmGet$myGamesFlag();
    public void realmSet$myGamesFlag(boolean value);
    public String realmGet$hashtag();
    public void realmSet$hashtag(String value);
    public String realmGet$splashPhotoPath();
    public void realmSet$splashPhotoPath(String value);
    /**
     * Latitude and longitude are boxed Double and may be null for a game with no stored position.
     */
    public Double realmGet$latitude();
    public void realmSet$latitude(Double value);
    public Double realmGet$longitude();
    public void realmSet$longitude(Double value);
    public boolean realmGet$teamsEnabled();
    public void realmSet$teamsEnabled(boolean value);
    public boolean realmGet$teamCreationEnabled();
    public void realmSet$teamCreationEnabled(boolean value);
    public boolean realmGet$emailSharingEnabled();
    public void realmSet$emailSharingEnabled(boolean value);
    public boolean realmGet$pushNotificationsEnabled();
    public void realmSet$pushNotificationsEnabled(boolean value);
    public boolean realmGet$reactionsEnabled();
    public void realmSet$reactionsEnabled(boolean value);
    /**
     * sortPriority is a boxed Integer, so null is a legal value distinct from any number.
     */
    public Integer realmGet$sortPriority();
    public void realmSet$sortPriority(Integer value);
}
