package io.realm;

/**
 * Accessor pairs for the Notification model's stored fields. A notification carries an int type, a
 * timestamp and ids, and may link to a Game, a creator User, a Team, a Submission, a Message and a
 * Bonus. It also keeps a list of mission URI strings.
 */
public interface com_selvono_goosechase_model_NotificationRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public int realmGet$type();
    public void realmSet$type(int value);
    /**
     * Each related object is stored as a direct link, so any of these may be null when the
     * notification does not concern that kind of item.
     */
    public com.selvono.goosechase.model.Game realmGet$game();
    public void realmSet$game(com.selvono.goosechase.model.Game value);
    public com.selvono.goosechase.model.User realmGet$creator();
    public void realmSet$creator(com.selvono.goosechase.model.User value);
    public com.selvono.goosechase.model.Team realmGet$team();
    public void realmSet$team(com.selvono.goosechase.model.Team value);
    public com.selvono.goosechase.model.Submission realmGet$submission();
    public void realmSet$submission(com.selvono.goosechase.model.Submission value);
    public com.selvono.goosechase.model.Message realmGet$message();
    public void realmSet$message(com.selvono.goosechase.model.Message value);
    public com.selvono.goosechase.model.Bonus realmGet$bonus();
    public void realmSet$bonus(com.selvono.goosechase.model.Bonus value);
    /**
     * Missions are held as a RealmList of URI strings rather than links to Mission objects.
     */
    public RealmList<String> realmGet$missionUris();
    public void realmSet$missionUris(RealmList<String> value);
    public java.util.Date realmGet$timestamp();
    public void realmSet$timestamp(java.util.Date value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
}
