/*
 * Stand-in for the data-binding runtime's ViewDataBinding (androidx.databinding:databinding-runtime,
 * not served by Maven Central), the base of the app's generated binding classes. It inflates a
 * layout and makes its binding: the class <package of the layout's R>.databinding.<LayoutName>BindingImpl
 * (or <LayoutName>Binding when there is no Impl), built with its (DataBindingComponent, View)
 * constructor. mapBindings puts the root view into slot 0 and finds the views with ids by
 * findViewById. A requested rebind runs executeBindings on the main looper, once the lifecycle
 * owner (if any) is started.
 */
package androidx.databinding;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {

    /** Layouts included in a bound layout; the app's bound layout includes none. */
    public static class IncludedLayouts {
    }

    /** The binding made for each root view. */
    private static final Map<View, ViewDataBinding> bindingsByRoot = new WeakHashMap<>();

    private final View root;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LifecycleOwner lifecycleOwner;
    private boolean rebindPending;

    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            rebindPending = false;
            executePendingBindings();
        }
    };

    private final LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START && rebindPending) {
                mainHandler.post(rebind);
            }
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycleOwner == owner) {
            return;
        }
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(lifecycleObserver);
        }
    }

    /** Runs the bindings now if any are pending. */
    public void executePendingBindings() {
        mainHandler.removeCallbacks(rebind);
        rebindPending = false;
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /**
     * Schedules executeBindings on the main looper; while the lifecycle owner is not started, it
     * waits for the start.
     */
    protected void requestRebind() {
        if (rebindPending) {
            return;
        }
        rebindPending = true;
        if (lifecycleOwner != null
                && !lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        mainHandler.post(rebind);
    }

    protected void setRootTag(View view) {
        synchronized (bindingsByRoot) {
            bindingsByRoot.put(view, this);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
                                                                   ViewGroup parent, boolean attachToParent,
                                                                   Object bindingComponent) {
        View inflated = inflater.inflate(layoutId, parent, attachToParent);
        View root = attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : inflated;
        return (T) bind(bindingComponent, root, layoutId);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View root, int layoutId) {
        synchronized (bindingsByRoot) {
            ViewDataBinding existing = bindingsByRoot.get(root);
            if (existing != null) {
                return existing;
            }
        }
        Resources resources = root.getResources();
        String className = resources.getResourcePackageName(layoutId) + ".databinding."
                + bindingClassName(resources.getResourceEntryName(layoutId));
        Class<?> bindingClass;
        try {
            bindingClass = Class.forName(className + "Impl");
        } catch (ClassNotFoundException e) {
            try {
                bindingClass = Class.forName(className);
            } catch (ClassNotFoundException e2) {
                throw new IllegalArgumentException("No binding class for layout "
                        + resources.getResourceName(layoutId) + ": " + className, e2);
            }
        }
        try {
            Constructor<?> constructor = bindingClass.getConstructor(DataBindingComponent.class, View.class);
            return (ViewDataBinding) constructor.newInstance((DataBindingComponent) bindingComponent, root);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + bindingClass.getName(), e);
        }
    }

    /**
     * Slot 0 is the root view; each id in viewsWithIds names the view for its slot.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        if (viewsWithIds != null) {
            for (int i = 0; i < viewsWithIds.size(); i++) {
                int index = viewsWithIds.valueAt(i);
                if (index < numBindings) {
                    bindings[index] = root.findViewById(viewsWithIds.keyAt(i));
                }
            }
        }
        return bindings;
    }

    /** "fragment_delete_account" gives "FragmentDeleteAccountBinding". */
    private static String bindingClassName(String layoutName) {
        StringBuilder name = new StringBuilder();
        boolean upper = true;
        for (char c : layoutName.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                name.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return name.append("Binding").toString();
    }
}
