/*
 * Stores a game's team as a Realm row and keeps it in step with the server's JSON. Rows are keyed
 * by a random clientId, while the indexed server id lets parse find an existing row before
 * loadData overwrites it and saves it. loadData also links the team to its Game by resource URI,
 * creating a bare Game when none is stored, and convertToPostHashmap turns the team back into an
 * upload map. Members, bonuses and whether the current user belongs are read by live queries on
 * the default realm.
 */
package com.selvono.goosechase.model;

import com.selvono.goosechase.constants.Constants;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Team extends RealmObject {

    /**
     * Local primary key, set to a random UUID by parse and generateFromResourceUri and kept
     * separate from the server id.
     */
    @PrimaryKey
    @Required
    private String clientId;

    @Index
    private String id;

    private String resourceUri;
    private String name;
    /**
     * Lowercase copy of name, written only through setName; assigning name directly would let the
     * two drift apart.
     */
    private String lowercaseName;
    private String displayPicture;
    private boolean hasPassword;
    private String password;
    private Long points;
    private Integer numMembers;
    private boolean isOrganizerCreated;
    private Game game;
    private boolean deleted;

    public Date lastUpdated;

    /**
     * Realm does not store this, so it lives only on this instance and must be set again through
     * setPosition where needed.
     */
    @Ignore
    private Integer position;

    public Team(){}

    /**
     * Builds an unmanaged team; a signed-in, non-guest user lends their username and picture,
     * otherwise the name stays empty from init.
     */
    public Team(Game game, User currentUser){
        super();
        init();

        this.game = game;
        if(currentUser != null && !currentUser.isGuestAccount()){
            setName(currentUser.getUsername());
            this.displayPicture = currentUser.getDisplayPicture();
        }
        setPassword(generateTeamAccessCode());
    }

    /**
     * Reuses the row whose server id matches, or creates one under a random clientId and resets it
     * with init, then copies the JSON in; needs an open write transaction.
     */
    public static Team parse(JSONObject json, Realm connectedRealm) {
        if (connectedRealm == null) connectedRealm = Realm.getDefaultInstance();
        String id = json.optString("id");
        Team team = null;
        if (id != null)
            team = connectedRealm.where(Team.class).equalTo("id", id).findFirst();
        if (team == null){
            team = connectedRealm.createObject(Team.class, UUID.randomUUID().toString());
            team.init();
        }
        team.loadData(json, connectedRealm);
        return team;
    }

    /**
     * Creates a row holding only the id derived from resourceUri and the URI itself, so other rows
     * can point at this team early; a later parse with a matching id fills this row.
     */
    public static Team generateFromResourceUri(String resourceUri, Realm connectedRealm) {
        Team team = connectedRealm.createObject(Team.class, UUID.randomUUID().toString());
        team.init();
        team.id = String.valueOf(Util.getId(resourceUri));
        team.resourceUri = resourceUri;
        return team;
    }

    /**
     * Password, game and id are left untouched.
     */
    public void init(){
        setName("");
        this.displayPicture = "";
        setPoints(null);
        this.deleted = false;
        this.isOrganizerCreated = false;
    }

    private String generateTeamAccessCode(){
        // The int cast truncates the random double toward zero before it becomes a decimal string.
        int code = (int) Util.getRandomNumber(1000.0, 9999.0);
        return String.valueOf(code);
    }

    public String getId(){
        return this.id;
    }

    public String getResourceUri(){
        return resourceUri;
    }

    public String getName(){
        return this.name;
    }

    public void setName(String name){
        this.name = name;
        this.lowercaseName = name != null ? name.toLowerCase() : name;
    }

    public String getDisplayPicture(){
        return this.displayPicture;
    }

    public Long getPoints(){
        return this.points;
    }

    public void setPoints(Long points){
        this.points = points;
    }

    public Integer getNumMembers(){
        return this.numMembers;
    }

    public Integer getPosition(){
        return this.position;
    }

    public void setPosition(int position){
        this.position = position;
    }

    public Game getGame(){
        return game;
    }

    public boolean hasPassword(){
        return this.hasPassword;
    }

    public String getPassword(){
        return this.password;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public boolean isOrganizerCreated(){
        return this.isOrganizerCreated;
    }

    public RealmResults<TeamMember> getMembers(){
        return Realm.getDefaultInstance().where(TeamMember.class).equalTo("team.id", getId()).equalTo("deleted", false).findAll();
    }

    /**
     * Any missing or mistyped required key throws JSONException, which is only logged: fields set
     * so far stay changed and nothing is saved. The realm must be in a write transaction.
     */
    public void loadData(JSONObject json, Realm connectedRealm){
        if (connectedRealm == null) connectedRealm = Realm.getDefaultInstance();

        try {
            this.id = json.getString("id");
            this.resourceUri = json.getString("resource_uri");
            this.lastUpdated = DateUtil.getDate(json.optString("last_updated"));
            setName(json.getString("name"));
            this.displayPicture = Util.safeParseString(json.optString("display_picture"));
            // A relative path gets the media host prefixed, so "a.jpg" becomes mediaHost() +
            // "a.jpg"; a value already containing the host is kept, and an empty one stays empty.
            // convertToPostHashmap strips the host again.
            if(getDisplayPicture().length() > 0 && !getDisplayPicture().contains(Constants.mediaHost()))
                this.displayPicture = Constants.mediaHost() + getDisplayPicture();
            setPoints(json.getLong("points"));
            this.numMembers = json.getInt("num_members");
            this.isOrganizerCreated = json.getBoolean("organizer_created");
            this.hasPassword = json.getBoolean("has_password");
            setPassword(Util.safeParseString(json.getString("password")));
            String gameResourceUri = json.getString("game");
            this.game = connectedRealm.where(Game.class).equalTo("resourceUri", gameResourceUri).findFirst();
            // Without a stored game a bare Game is generated, so a finished load never leaves the
            // link null.
            if(getGame() == null)
                this.game = Game.generateFromResourceUri(gameResourceUri, connectedRealm);
            this.deleted = json.getBoolean("deleted");
            this.isOrganizerCreated = json.getBoolean("organizer_created");
            connectedRealm.copyToRealmOrUpdate(this);
            // Reset the last sync time of sync type 6 for this team so it is fetched again in full
            Sync teamMemberSync = Sync.getLastSync(6, null, getId(), null, connectedRealm);
            if(teamMemberSync != null) {
    	    	teamMemberSync.lastUpdated = new Date(0);
    	    	connectedRealm.copyToRealmOrUpdate(teamMemberSync);
            }
        } catch (JSONException e) {
            Util.logCaughtException(e);
        }
    }

    /**
     * id, resourceUri and password are left out when null, but name is always sent; game must be
     * set, since its id is read unconditionally.
     */
    public HashMap<String, Object> convertToPostHashmap(){
        HashMap<String, Object> hashMap = new HashMap<>();
        if(getId() != null)
            hashMap.put("id", getId());
        if(getResourceUri() != null)
            hashMap.put("resourceUri", getResourceUri());
        hashMap.put("name", getName());
        if(getPassword() != null)
            hashMap.put("password", getPassword());
        hashMap.put("g_id", getGame().getId());
        if(getDisplayPicture() != null && getDisplayPicture().length() > 0)
            hashMap.put("display_picture", getDisplayPicture().replace(Constants.mediaHost(), ""));
        return hashMap;
    }

    public RealmResults<Bonus> getBonuses() {
        return Realm.getDefaultInstance().where(Bonus.class).equalTo("team.id", getId()).isNull("submission").equalTo("deleted", false).findAllSorted("timestamp", Sort.ASCENDING);
    }

    /**
     * True when at least one non-deleted member of this team is flagged by TeamMember.loadData as
     * the current user's.
     */
    public boolean isMyTeam(){
        return Realm.getDefaultInstance().where(TeamMember.class)
                .equalTo("team.id", getId()).equalTo("isMyMember", true)
                .equalTo("deleted", false).count() > 0;
    }

}
