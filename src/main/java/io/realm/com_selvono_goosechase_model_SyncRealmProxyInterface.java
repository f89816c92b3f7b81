/*
 * Declares read and write accessors for a sync record that holds game, team and member ids as
 * plain strings rather than links, plus a requiresRefresh flag and a lastUpdated time.
 */
package io.realm;

import java.util.Date;

public interface com_selvono_goosechase_model_SyncRealmProxyInterface {
    public Date realmGet$lastUpdated();
    public String realmGet$clientId();
    public boolean realmGet$requiresRefresh();
    public String realmGet$gameId();
    public String realmGet$teamId();
    public String realmGet$memberId();
    /**
     * type is a boxed Integer, so it may be null and must be checked before unboxing.
     */
    public Integer realmGet$type();
    public void realmSet$lastUpdated(Date value);
    public void realmSet$clientId(String value);
    public void realmSet$requiresRefresh(boolean value);
    public void realmSet$gameId(String value);
    public void realmSet$teamId(String value);
    public void realmSet$memberId(String value);
    public void realmSet$type(Integer value);
}
