/*
 * Declares paired realmGet$ and realmSet$ accessors for a user record holding identity and
 * credential strings such as apiKey, access_token and firebaseToken, alongside email, username,
 * fbid and a display picture reference.
 */
package io.realm;

import java.util.Date;

public interface com_selvono_goosechase_model_UserRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$resourceUri();
    public String realmGet$clientId();
    public Date realmGet$lastUpdated();
    public String realmGet$apiKey();
    public String realmGet$access_token();
    public String realmGet$email();
    public String realmGet$username();
    /**
     * guestAccount and isMe are primitive booleans, so they cannot be null, and isMe is a plain
     * stored flag that nothing here computes from other fields.
     */
    public boolean realmGet$guestAccount();
    public String realmGet$fbid();
    public String realmGet$firebaseToken();
    public boolean realmGet$isMe();
    public String realmGet$displayPicture();
    public void realmSet$id(String value);
    public void realmSet$resourceUri(String value);
    public void realmSet$clientId(String value);
    public void realmSet$lastUpdated(Date value);
    public void realmSet$apiKey(String value);
    public void realmSet$access_token(String value);
    public void realmSet$email(String value);
    public void realmSet$username(String value);
    public void realmSet$guestAccount(boolean value);
    public void realmSet$fbid(String value);
    public void realmSet$firebaseToken(String value);
    public void realmSet$isMe(boolean value);
    public void realmSet$displayPicture(String value);
}
