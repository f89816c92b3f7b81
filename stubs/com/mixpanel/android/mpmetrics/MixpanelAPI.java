/*
 * Stand-in for the Mixpanel analytics client (com.mixpanel.android:mixpanel-android), which Maven
 * Central does not serve and whose service is absent here. It sends nothing: one instance per
 * project token keeps in memory the identity it is told and an event log (name, a copy of the
 * properties, the distinct id at the time) that a run can read with getTrackedEvents().
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MixpanelAPI {

    /** The people profile side of the client. */
    public interface People {
        void identify(String distinctId);
    }

    /** One tracked event as it was told to the client. */
    public static class TrackedEvent {
        public final String name;
        public final JSONObject properties;
        public final String distinctId;

        TrackedEvent(String name, JSONObject properties, String distinctId) {
            this.name = name;
            this.properties = properties;
            this.distinctId = distinctId;
        }
    }

    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final List<TrackedEvent> events = new ArrayList<>();
    private final Map<String, String> aliases = new HashMap<>();
    private String distinctId;
    private String peopleDistinctId;

    private final People people = new People() {
        @Override
        public void identify(String distinctId) {
            synchronized (MixpanelAPI.this) {
                peopleDistinctId = distinctId;
            }
        }
    };

    private MixpanelAPI() {
        this.distinctId = newAnonymousId();
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (instances) {
            MixpanelAPI instance = instances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI();
                instances.put(token, instance);
            }
            return instance;
        }
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject copy = new JSONObject();
        if (properties != null) {
            try {
                copy = new JSONObject(properties.toString());
            } catch (JSONException e) {
                // A JSONObject always gives parseable text.
            }
        }
        events.add(new TrackedEvent(eventName, copy, distinctId));
    }

    /**
     * Links alias to original, or to the current distinct id when original is null.
     */
    public synchronized void alias(String alias, String original) {
        aliases.put(alias, original != null ? original : distinctId);
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public People getPeople() {
        return people;
    }

    /**
     * Forgets the identity: later events get a new anonymous distinct id.
     */
    public synchronized void reset() {
        distinctId = newAnonymousId();
        peopleDistinctId = null;
        aliases.clear();
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    /** The id the people profile was identified with, or null. */
    public synchronized String getPeopleDistinctId() {
        return peopleDistinctId;
    }

    /** The id an alias was linked to, or null. */
    public synchronized String getAliasedId(String alias) {
        return aliases.get(alias);
    }

    /** Every event tracked so far, oldest first. */
    public synchronized List<TrackedEvent> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    private static String newAnonymousId() {
        return UUID.randomUUID().toString();
    }
}
