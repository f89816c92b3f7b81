/*
 * Stand-in for the data-binding runtime's DataBindingUtil (androidx.databinding:databinding-runtime,
 * not served by Maven Central): holds the component that bindings get when none is given.
 */
package androidx.databinding;

public class DataBindingUtil {

    private static DataBindingComponent defaultComponent;

    private DataBindingUtil() {
    }

    /** The default component, or null when none was set. */
    public static DataBindingComponent getDefaultComponent() {
        return defaultComponent;
    }

    public static void setDefaultComponent(DataBindingComponent component) {
        defaultComponent = component;
    }
}
