/*
 * Builds the Realm migration that upgrades a stored database schema step by step to the version in
 * schemaVersion. makeMigration returns a RealmMigration whose migrate method runs a chain of if
 * blocks, one for each old version from 0 to 24. Each block edits the schema through the
 * DynamicRealm and then raises oldVersion by one, so the next block also runs. A database at
 * version 17 therefore runs the blocks for 17 through 24 in order, and one at version 0 runs all
 * of them. Later blocks rely on classes and fields made by earlier ones, so the blocks must keep
 * their order.
 */
package com.selvono.goosechase.factories;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;
import java.util.UUID;

public class RealmMigrationFactory {

    /**
     * The blocks below stop at 24, so a schema that has passed the last one matches version 25. A
     * step added below goes together with raising this value.
     */
    public int schemaVersion = 25;

    /**
     * Each call returns a new anonymous migration. It keeps no state between runs: oldVersion is a
     * local counter inside each migrate call.
     */
    public RealmMigration makeMigration() {
        return new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                RealmSchema schema = realm.getSchema();

                // The boxed Boolean class makes the new field nullable, so existing Game rows hold
                // null until written.
                if(oldVersion == 0) {
                    schema.get("Game").addField("deleted", Boolean.class);
                    oldVersion++;
                }
                if(oldVersion == 1) {
                    // Integer rather than int, so sortPriority may be null.
                    schema.get("Game").addField("sortPriority", Integer.class);
                    oldVersion++;
                }
                if(oldVersion == 2) {
                    // Makes the existing id field the primary key of GPSSubmission. Existing id
                    // values must be unique for this to succeed.
                    schema.get("GPSSubmission").addPrimaryKey("id");
                    oldVersion++;
                }

                if(oldVersion == 3) {
                    // Sync has clientId as its primary key from creation. type and lastUpdated are
                    // required, while gameId and teamId may be null.
                    schema.create("Sync")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("type", Integer.class, FieldAttribute.REQUIRED)
                            .addField("gameId", String.class)
                            .addField("teamId", String.class)
                            .addField("lastUpdated", Date.class, FieldAttribute.REQUIRED);

                    // The same sequence is applied to each of nine classes: add a required
                    // clientId, give every existing row its own random UUID, drop the old primary
                    // key, make clientId the key, and index id. The transform must come before
                    // addPrimaryKey. Until it runs, every existing row holds the same default
                    // clientId, and a primary key cannot be set on duplicate values.
                    schema.get("Game")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    // A fresh random UUID for each row keeps clientId unique. For
                                    // example, two existing Game rows each get a different
                                    // 36-character string.
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    // Same order as for Game. The index on id keeps lookups by the old key indexed
                    // after it stops being the primary key.
                    schema.get("GPSSubmission")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    schema.get("MediaSubmission")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    schema.get("Mission")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    schema.get("Submission")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    schema.get("Team")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    schema.get("TeamMember")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    schema.get("TextSubmission")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    schema.get("User")
                            .addField("clientId", String.class, FieldAttribute.REQUIRED)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.set("clientId", UUID.randomUUID().toString());
                                }})
                            .removePrimaryKey()
                            .addPrimaryKey("clientId")
                            .addIndex("id");

                    // Raised once, after all nine classes are rekeyed, so the whole set counts as
                    // the single step from 3 to 4.
                    oldVersion++;
                }

                if(oldVersion == 4) {
                    // Integer, so numMembers starts as null on existing teams.
                    schema.get("Team").addField("numMembers", Integer.class);
                    oldVersion++;
                }
                if(oldVersion == 5) {
                    // Bonus links to Game, Team and Submission, so those classes must already
                    // exist. schema.get returns their current definitions, including the clientId
                    // keys from step 3.
                    schema.create("Bonus")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("id", String.class, FieldAttribute.INDEXED)
                            .addField("resourceUri", String.class)
                            .addField("lastUpdated", Date.class)
                            .addRealmObjectField("game", schema.get("Game"))
                            .addRealmObjectField("team", schema.get("Team"))
                            .addRealmObjectField("submission", schema.get("Submission"))
                            .addField("message", String.class)
                            .addField("points", Integer.class)
                            .addField("deleted", boolean.class)
                            .addField("timestamp", Date.class);
                    oldVersion++;
                }
                if(oldVersion == 6) {
                    // Empties ten classes before the changes below. User is not among them, so
                    // user rows survive, while games, teams, members, missions, submissions,
                    // bonuses and sync records are deleted. With no Game rows left, the eight
                    // setNullable(false) calls and the new fields have no stored values to
                    // convert.
                    realm.where("Sync").findAll().deleteAllFromRealm();
                    realm.where("Bonus").findAll().deleteAllFromRealm();
                    realm.where("GPSSubmission").findAll().deleteAllFromRealm();
                    realm.where("TextSubmission").findAll().deleteAllFromRealm();
                    realm.where("MediaSubmission").findAll().deleteAllFromRealm();
                    realm.where("Submission").findAll().deleteAllFromRealm();
                    realm.where("Mission").findAll().deleteAllFromRealm();
                    realm.where("TeamMember").findAll().deleteAllFromRealm();
                    realm.where("Team").findAll().deleteAllFromRealm();
                    realm.where("Game").findAll().deleteAllFromRealm();

                    // boolean.class makes requiresRefresh required, while memberId stays a
                    // nullable String.
                    schema.get("Sync")
                            .addField("memberId", String.class)
                            .addField("requiresRefresh", boolean.class);

                    schema.get("User")
                            .addField("firebaseToken", String.class);

                    schema.get("Submission")
                            .addField("deleteReason", String.class);

                    // setNullable(false) makes each of these Game fields required, so none can
                    // hold null from here on.
                    schema.get("Game")
                            .setNullable("hasPassword", false)
                            .setNullable("globalRecommended", false)
                            .setNullable("invited", false)
                            .setNullable("deleted", false)
                            .setNullable("teamsEnabled", false)
                            .setNullable("teamCreationEnabled", false)
                            .setNullable("myGamesFlag", false)
                            .setNullable("nearbyFlag", false)
                            .addField("notificationsEnabled", boolean.class)
                            .addField("pushNotificationsEnabled", boolean.class);

                    // Primitive boolean and int fields are required, so they cannot be null.
                    schema.get("TeamMember")
                            .addField("isMyMember", boolean.class)
                            .addField("undisplayedNotifications", int.class);

                    // Removes isMyTeam from Team; its stored values are gone after this step.
                    schema.get("Team")
                            .removeField("isMyTeam");

                    // Created without links, so its place in this block does not matter for later
                    // classes.
                    schema.create("LocalNotification")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("memberNotificationId", String.class, FieldAttribute.INDEXED)
                            .addField("memberId", String.class, FieldAttribute.INDEXED)
                            .addField("gameId", String.class)
                            .addField("closed", boolean.class)
                            .addField("type", int.class);

                    // Message is created before Notification because Notification links to it.
                    // Notification comes before MemberNotification for the same reason, and Bonus
                    // from step 5 must also exist by then.
                    schema.create("Message")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("id", String.class, FieldAttribute.INDEXED)
                            .addField("resourceUri", String.class)
                            .addField("lastUpdated", Date.class)
                            .addField("body", String.class)
                            .addRealmObjectField("sender", schema.get("User"))
                            .addRealmObjectField("recipient", schema.get("Team"))
                            .addField("deleted", boolean.class)
                            .addField("timestamp", Date.class);

                    schema.create("Notification")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("id", String.class, FieldAttribute.INDEXED)
                            .addField("resourceUri", String.class)
                            .addField("lastUpdated", Date.class)
                            .addField("type", int.class)
                            .addRealmObjectField("creator", schema.get("User"))
                            .addRealmObjectField("game", schema.get("Game"))
                            .addRealmObjectField("team", schema.get("Team"))
                            .addRealmObjectField("submission", schema.get("Submission"))
                            .addRealmObjectField("message", schema.get("Message"))
                            .addRealmObjectField("bonus",  schema.get("Bonus"))
                            .addField("deleted", boolean.class)
                            .addField("timestamp", Date.class);

                    schema.create("MemberNotification")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("id", String.class, FieldAttribute.INDEXED)
                            .addField("resourceUri", String.class)
                            .addField("lastUpdated", Date.class)
                            .addRealmObjectField("notification", schema.get("Notification"))
                            .addRealmObjectField("member", schema.get("TeamMember"))
                            .addField("displayed", boolean.class)
                            .addField("read", boolean.class)
                            .addField("deleted", boolean.class);
                    // Step 6 ends with User, Submission, Game, TeamMember and Sync altered and
                    // four new classes created.
                    oldVersion++;
                }
                if(oldVersion == 7) {
                    // hashtag is dropped here and added back as a String at step 15. Values
                    // removed here are not restored, so rows that pass through both steps have a
                    // null hashtag afterwards.
                    schema.get("Game")
                            .removeField("hashtag");

                    schema.get("User")
                            .addField("twitter_access_token", String.class)
                            .addField("twitter_access_secret", String.class);

                    oldVersion++;
                }
                if(oldVersion == 8) {
                    // Primitive boolean makes this a required field on every Game.
                    schema.get("Game")
                            .addField("emailSharingEnabled", boolean.class);
                    oldVersion++;
                }

                if(oldVersion == 9) {
                    // Required boolean on every Submission, set to the type's default for rows
                    // that already exist.
                    schema.get("Submission")
                            .addField("uploadFailed", boolean.class);
                    oldVersion++;
                }

                if(oldVersion == 10) {
                    // submissionApproval on Game and approved on Submission are added in the same
                    // step, so both appear together.
                    schema.get("Game")
                            .addField("submissionApproval", boolean.class);
                    schema.get("Submission")
                            .addField("approved", boolean.class);
                    oldVersion++;
                }

                if(oldVersion == 11) {
                    // Primitive int makes feedVisibility required; existing Missions get the
                    // default value for the type.
                    schema.get("Mission")
                            .addField("feedVisibility", int.class);
                    oldVersion++;
                }

                if(oldVersion == 12) {
                    schema.get("Game")
                            .removeField("notificationsEnabled");
                    oldVersion++;
                }
                if(oldVersion == 13) {
                    // Required boolean added to every Game.
                    schema.get("Game")
                            .addField("anyTeamsPrecreated", boolean.class);
                    oldVersion++;
                }
                if(oldVersion == 14) {
                    // Required boolean added to every User.
                    schema.get("User")
                            .addField("guestAccount", boolean.class);
                    oldVersion++;
                }
                if(oldVersion == 15) {
                    // The String hashtag added here starts as null on every Game, including rows
                    // that had a value before step 7.
                    schema.get("Game")
                            .addField("hashtag", String.class);
                    // Each removeField drops the named field along with its stored values.
                    schema.get("Submission")
                            .removeField("facebook")
                            .removeField("twitter");
                    schema.get("User")
                            .removeField("twitter_access_token")
                            .removeField("twitter_access_secret");
                    oldVersion++;
                }
                if(oldVersion == 16) {
                    // Required int status added to each Mission.
                    schema.get("Mission")
                            .addField("status", int.class);
                    oldVersion++;
                }
                if(oldVersion == 17) {
                    // Changes the type of points in three classes while keeping its name: add
                    // new_points, copy each row's int value into it, remove the old field, then
                    // rename. For example, a Mission whose points is 250 ends with a long points
                    // of 250. Mission uses primitive long, so its new field is required; Team and
                    // Bonus use Long and may hold null.
                    schema.get("Mission")
                            .addField("new_points", long.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    // getInt reads the old field before removeField runs. The
                                    // transform has to come first, or the values would already be
                                    // gone.
                                    obj.setLong("new_points", obj.getInt("points"));
                                }})
                            .removeField("points")
                            .renameField("new_points", "points");

                    schema.get("Team")
                            .addField("new_points", Long.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setLong("new_points", obj.getInt("points"));
                                }})
                            .removeField("points")
                            .renameField("new_points", "points");

                    schema.get("Bonus")
                            .addField("new_points", Long.class)
                            .transform(new RealmObjectSchema.Function() {
                                @Override
                                public void apply(DynamicRealmObject obj) {
                                    obj.setLong("new_points", obj.getInt("points"));
                                }})
                            .removeField("points")
                            .renameField("new_points", "points");
                    // Step 17 is complete only after all three classes have been renamed back to
                    // points.
                    oldVersion++;
                }
                if(oldVersion == 18) {
                    // Mission gets two separate links, both pointing at the Notification class.
                    schema.get("Mission")
                            .addField("loadedDate", Date.class)
                            .addRealmObjectField("releaseNotification", schema.get("Notification"))
                            .addRealmObjectField("expiryNotification", schema.get("Notification"));

                    // missionUris is a list of plain strings rather than links to Mission objects.
                    schema.get("Notification")
                            .addRealmListField("missionUris", String.class);

                    oldVersion++;
                }
                if(oldVersion == 19) {
                    // Removes the loadedDate field added one step earlier and adds willExpireDate
                    // in its place.
                    schema.get("Mission")
                            .removeField("loadedDate")
                            .addField("willExpireDate", Date.class);

                    oldVersion++;
                }
                if(oldVersion == 20) {
                    schema.get("Game")
                            .addField("reactionsEnabled", boolean.class);

                    // Reaction and ReactionCount link to Submission, and Reaction also links to
                    // User. Both classes exist by this point.
                    schema.create("Reaction")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("id", String.class, FieldAttribute.INDEXED)
                            .addField("resourceUri", String.class)
                            .addField("lastUpdated", Date.class)
                            .addField("reactionType", int.class)
                            .addField("deleted", boolean.class)
                            .addRealmObjectField("submission", schema.get("Submission"))
                            .addRealmObjectField("user", schema.get("User"));

                    schema.create("ReactionCount")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("id", String.class, FieldAttribute.INDEXED)
                            .addField("resourceUri", String.class)
                            .addField("lastUpdated", Date.class)
                            .addField("reactionType", int.class)
                            .addField("count", int.class)
                            .addRealmObjectField("submission", schema.get("Submission"));

                    oldVersion++;
                }
                if(oldVersion == 21) {
                    // MediaSubmissionComposition is created first because MediaSubmission links to
                    // it later in this same step.
                    schema.create("MediaSubmissionComposition")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("startTime", double.class)
                            .addField("endTime", double.class)
                            .addField("x", float.class)
                            .addField("y", float.class)
                            .addField("width", float.class)
                            .addField("height", float.class);

                    schema.get("Mission")
                            .addField("cameraRollUploadsEnabled", boolean.class);

                    schema.get("MediaSubmission")
                            .addField("mediaSource", int.class)
                            .addRealmObjectField("composition", schema.get("MediaSubmissionComposition"))
                            .addField("processed", boolean.class);
                    oldVersion++;
                }
                if(oldVersion == 22) {
                    // Undoes step 21. The composition link is removed from MediaSubmission before
                    // schema.remove drops the class, so no field still refers to it. Any
                    // composition data stored at version 21 is lost here.
                    schema.get("Mission")
                            .removeField("cameraRollUploadsEnabled");

                    schema.get("MediaSubmission")
                            .removeField("mediaSource")
                            .removeField("composition")
                            .removeField("processed");
                    schema.remove("MediaSubmissionComposition");
                    oldVersion++;
                }
                if(oldVersion == 23) {
                    // Recreates exactly what step 21 added. A database at 21 therefore runs add,
                    // remove and add again. It ends with the same fields as one that starts at 23,
                    // but with its compositions and the three MediaSubmission fields reset.
                    schema.create("MediaSubmissionComposition")
                            .addField("clientId", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                            .addField("startTime", double.class)
                            .addField("endTime", double.class)
                            .addField("x", float.class)
                            .addField("y", float.class)
                            .addField("width", float.class)
                            .addField("height", float.class);

                    schema.get("Mission")
                            .addField("cameraRollUploadsEnabled", boolean.class);

                    schema.get("MediaSubmission")
                            .addField("mediaSource", int.class)
                            .addRealmObjectField("composition", schema.get("MediaSubmissionComposition"))
                            .addField("processed", boolean.class);
                    oldVersion++;
                }
                if(oldVersion == 24) {
                    // Last step, adding a nullable shareKey. No block follows, so oldVersion is
                    // not raised here.
                    schema.get("Submission").addField("shareKey", String.class);
                }
            }
        };
    }
}
