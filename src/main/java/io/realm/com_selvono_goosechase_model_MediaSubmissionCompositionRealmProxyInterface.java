/*
 * Accessor pairs for a media composition. It holds a float rectangle (x, y, width, height) and a
 * double start and end time.
 */
package io.realm;

public interface com_selvono_goosechase_model_MediaSubmissionCompositionRealmProxyInterface {
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public float realmGet$x();
    public void realmSet$x(float value);
    public float realmGet$y();
    public void realmSet$y(float value);
    public float realmGet$width();
    public void realmSet$width(float value);
    public float realmGet$height();
    public void realmSet$height(float value);
    /**
     * The times are primitive doubles, so each always holds a number and cannot be null.
     */
    public double realmGet$startTime();
    public void realmSet$startTime(double value);
    public double realmGet$endTime();
    public void realmSet$endTime(double value);
}
