package io.realm;

import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.Notification;

import java.util.Date;

/**
 * Accessor pairs for the Mission model's stored fields. It holds descriptive text, int codes for
 * type, status and feed visibility, long points and order values, an expiry date, an extra string
 * and a hint URL, flags for deleted, flagged and camera roll uploads, a link to its Game, and two
 * Notification links. Unlike the other interfaces here, it imports Game, Notification and Date and
 * uses their short names.
 */
public interface com_selvono_goosechase_model_MissionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    /**
     * type, status and feedVisibility are primitive int codes and can never be null.
     */
    public int realmGet$type();
    public void realmSet$type(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    /**
     * points and order are primitive long here, whereas Bonus stores points as a nullable Long.
     */
    public long realmGet$points();
    public void realmSet$points(long value);
    public long realmGet$order();
    public void realmSet$order(long value);
    /**
     * willExpireDate is a Date reference and may be null.
     */
    public Date realmGet$willExpireDate();
    public void realmSet$willExpireDate(Date value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public int realmGet$feedVisibility();
    public void realmSet$feedVisibility(int value);
    public Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(Date value);
    public String realmGet$extra();
    public void realmSet$extra(String value);
    public Game realmGet$game();
    public void realmSet$game(Game value);
    /**
     * There are two separate Notification links, one for release and one for expiry.
     */
    public Notification realmGet$releaseNotification();
    public void realmSet$releaseNotification(Notification value);
    public Notification realmGet$expiryNotification();
    public void realmSet$expiryNotification(Notification value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public String realmGet$hintUrl();
    public void realmSet$hintUrl(String value);
    public boolean realmGet$flagged();
    public void realmSet$flagged(boolean value);
    public boolean realmGet$cameraRollUploadsEnabled();
    public void realmSet$cameraRollUploadsEnabled(boolean value);
}
