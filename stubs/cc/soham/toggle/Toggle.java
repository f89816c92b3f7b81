/*
 * Stand-in for the Toggle feature-flag client (cc.soham:toggle), which Maven Central does not
 * serve and whose remote configuration service is absent here. Each check is answered with the
 * state that the feature file features.properties (next to this class on the class path) gives
 * for the feature, else with the check's default state. A run can change a state with
 * setFeatureState. Answers arrive on the main looper, as the real client's do.
 */
package cc.soham.toggle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cc.soham.toggle.callbacks.Callback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Toggle {

    private static final String FEATURE_FILE = "features.properties";

    /** States read from the feature file, loaded on first use. */
    private static Map<String, String> fileStates;
    /** States set by a run; they win over the feature file. */
    private static final Map<String, String> runStates = new HashMap<>();

    private Toggle() {
    }

    /** The context is not needed: the states come from the class path and from the run. */
    public static Toggle with(Context context) {
        return new Toggle();
    }

    public Check check(String featureName) {
        return new Check(featureName);
    }

    /**
     * Sets the state that later checks of the feature get. A null state removes what a run set,
     * so the feature file or the check's default answers again.
     */
    public static synchronized void setFeatureState(String featureName, String state) {
        if (state == null) {
            runStates.remove(featureName);
        } else {
            runStates.put(featureName, state);
        }
    }

    /** Forgets every state a run set. */
    public static synchronized void resetFeatureStates() {
        runStates.clear();
    }

    private static synchronized String stateFor(String featureName) {
        if (runStates.containsKey(featureName)) {
            return runStates.get(featureName);
        }
        if (fileStates == null) {
            fileStates = loadFeatureFile();
        }
        return fileStates.get(featureName);
    }

    private static Map<String, String> loadFeatureFile() {
        Map<String, String> states = new HashMap<>();
        InputStream in = Toggle.class.getResourceAsStream(FEATURE_FILE);
        if (in == null) {
            return states;
        }
        try {
            Properties properties = new Properties();
            properties.load(in);
            for (String name : properties.stringPropertyNames()) {
                states.put(name, properties.getProperty(name).trim());
            }
        } catch (IOException e) {
            // An unreadable file gives no states, so every check gets its default.
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return states;
    }

    /** One feature check being set up. */
    public class Check {
        private final String featureName;
        private String defaultState;

        Check(String featureName) {
            this.featureName = featureName;
        }

        public Check defaultState(String defaultState) {
            this.defaultState = defaultState;
            return this;
        }

        public void start(final Callback callback) {
            String state = stateFor(featureName);
            final CheckResponse response = new CheckResponse(state != null ? state : defaultState);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onStatusChecked(response);
                }
            });
        }
    }
}
