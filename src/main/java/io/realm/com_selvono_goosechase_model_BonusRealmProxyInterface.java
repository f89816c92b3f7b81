/*
 * Accessor pairs for the Bonus model's stored fields, each read with realmGet$ and written with
 * realmSet$. A bonus links to a Game, a Team and a Submission, and carries a message, a timestamp
 * and a points value.
 */
package io.realm;

public interface com_selvono_goosechase_model_BonusRealmProxyInterface {
    /**
     * Links to other model objects. The getter returns the referenced Game object itself, not its
     * id.
     */
    public com.selvono.goosechase.model.Game realmGet$game();
    public void realmSet$game(com.selvono.goosechase.model.Game value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$resourceUri();
    public void realmSet$resourceUri(String value);
    public String realmGet$clientId();
    public void realmSet$clientId(String value);
    public java.util.Date realmGet$timestamp();
    public void realmSet$timestamp(java.util.Date value);
    public String realmGet$message();
    public void realmSet$message(String value);
    /**
     * points is a boxed Long, so it can be null. deleted is a primitive boolean and cannot.
     */
    public Long realmGet$points();
    public void realmSet$points(Long value);
    public boolean realmGet$deleted();
    public void realmSet$deleted(boolean value);
    public java.util.Date realmGet$lastUpdated();
    public void realmSet$lastUpdated(java.util.Date value);
    public com.selvono.goosechase.model.Team realmGet$team();
    public void realmSet$team(com.selvono.goosechase.model.Team value);
    public com.selvono.goosechase.model.Submission realmGet$submission();
    public void realmSet$submission(com.selvono.goosechase.model.Submission value);
}
