/*
 * Accessor pairs for a locally tracked notification record. It holds the game and member ids, the
 * member notification id, an int type code and a closed flag.
 */
package io.realm;

public interface com_selvono_goosechase_model_LocalNotificationRealmProxyInterface {
    public String realmGet$gameId();
    public void realmSet$gameId(String value);
    public boolean realmGet$closed();
    public void realmSet$closed(boolean value);
    /**
     * type is a primitive int code, and closed is a primitive boolean, so neither can be null.
     */
    public int realmGet$type();
    public void realmSet$type(int value);
    public String realmGet$memberNotificationId();
    public void realmSet$memberNotificationId(String value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public String realmGet$memberId();
    public void realmSet$memberId(String value);
}
