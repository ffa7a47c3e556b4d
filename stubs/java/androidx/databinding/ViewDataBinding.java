// Stand-in for the data binding runtime (androidx.databinding:databinding-runtime, not served): the base of
// the app.binding classes. mapBindings finds a layout's views by their tags and ids. A rebind request (a setter,
// invalidateAll, a field change) is posted once to the main thread's Handler and runs executePendingBindings
// there; an included binding's request goes to the binding that contains it; executePendingBindings binds at
// once. LiveData (and, through ViewDataBindingKtx, Flow) fields are observed with the lifecycle owner and
// reported to onFieldChange with field id 0 (BR._all).
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Arrays;
import java.util.function.Supplier;

public abstract class ViewDataBinding {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final View root;
    /** What each local field observes, and the observation of it. */
    private final Object[] observed;
    private final Registration[] registrations;
    private LifecycleOwner lifecycleOwner;
    private ViewDataBinding containingBinding;
    private boolean rebindPosted;
    private boolean registering;
    private final Runnable rebind = () -> {
        rebindPosted = false;
        executePendingBindings();
    };

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.observed = new Object[localFieldCount];
        this.registrations = new Registration[localFieldCount];
    }

    /** An observation of one local field, started for a lifecycle owner. */
    interface Registration {
        void start(LifecycleOwner owner);

        void stop();
    }

    public View getRoot() {
        return root;
    }

    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /** A contained (included) binding rebinds through the binding that contains it. */
    protected void setContainedBinding(ViewDataBinding binding) {
        if (binding != null) binding.containingBinding = this;
    }

    protected void requestRebind() {
        if (containingBinding != null) {
            containingBinding.requestRebind();
            return;
        }
        synchronized (this) {
            if (rebindPosted) return;
            rebindPosted = true;
        }
        mainHandler.post(rebind);
    }

    public void executePendingBindings() {
        if (containingBinding != null) {
            containingBinding.executePendingBindings();
        } else if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        if (other.hasPendingBindings()) other.executeBindings();
    }

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Nothing observes a binding's own properties here. */
    public void notifyPropertyChanged(int fieldId) {
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        if (owner == lifecycleOwner) return;
        lifecycleOwner = owner;
        for (Registration registration : registrations) {
            if (registration == null) continue;
            registration.stop();
            // what the new owner delivers may be newer than the last bound value: it asks for a rebind
            if (owner != null) registration.start(owner);
        }
    }

    @SuppressWarnings("unchecked")
    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> liveData) {
        return updateRegistration(localFieldId, liveData, () -> new Registration() {
            private final Observer<Object> observer = value -> handleFieldChange(localFieldId, liveData, 0);

            @Override
            public void start(LifecycleOwner owner) {
                ((LiveData<Object>) liveData).observe(owner, observer);
            }

            @Override
            public void stop() {
                ((LiveData<Object>) liveData).removeObserver(observer);
            }
        });
    }

    /** Replaces the observation of a local field when its observable changed; true if it did. */
    boolean updateRegistration(int localFieldId, Object observable, Supplier<Registration> registration) {
        if (observed[localFieldId] == observable) return false;
        if (registrations[localFieldId] != null) registrations[localFieldId].stop();
        observed[localFieldId] = observable;
        registrations[localFieldId] = observable == null ? null : registration.get();
        if (observable != null) start(registrations[localFieldId]);
        return true;
    }

    // Without a lifecycle owner nothing is observed; the value an observable delivers when observation
    // starts was just read by executeBindings, so it asks for no rebind.
    private void start(Registration registration) {
        if (lifecycleOwner == null) return;
        registering = true;
        try {
            registration.start(lifecycleOwner);
        } finally {
            registering = false;
        }
    }

    void handleFieldChange(int localFieldId, Object observable, int fieldId) {
        if (!registering && onFieldChange(localFieldId, observable, fieldId)) requestRebind();
    }

    protected static boolean safeUnbox(Boolean value) {
        return value != null && value;
    }

    protected static int safeUnbox(Integer value) {
        return value == null ? 0 : value;
    }

    protected static <T> T getFromArray(T[] array, int index) {
        return array == null || index < 0 || index >= array.length ? null : array[index];
    }

    /**
     * The views of a layout by slot: a view tagged {@code binding_N} goes to slot N, the root (tagged
     * {@code layout/<name>_N}, or {@code layout-<qualifiers>/…}) to its N, an untagged view whose id is in
     * viewsWithIds to that slot, and a layout included in a bound group, as named in includes, to its
     * binding.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(bindingComponent, root, bindings, includes, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(DataBindingComponent bindingComponent, View view, Object[] bindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        String tagText = tag instanceof String ? (String) tag : "";
        int index = -1;
        if (isRoot && tagText.startsWith("layout")) {
            index = Integer.parseInt(tagText.substring(tagText.lastIndexOf('_') + 1));
        } else if (tagText.startsWith("binding_")) {
            index = Integer.parseInt(tagText.substring("binding_".length()));
        }
        if (index >= 0) {
            if (bindings[index] == null) bindings[index] = view;
        } else if (viewsWithIds != null && viewsWithIds.get(view.getId(), -1) >= 0) {
            int idIndex = viewsWithIds.get(view.getId());
            if (bindings[idIndex] == null) bindings[idIndex] = view;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        String[] included = includes != null && index >= 0 ? includes.layouts[index] : null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            int include = included == null ? -1 : Arrays.asList(included).indexOf(layoutName(child.getTag()));
            if (include >= 0) {
                bindings[includes.indexes[index][include]] =
                        DataBindingUtil.bind(bindingComponent, child, includes.layoutIds[index][include]);
            } else {
                mapBindings(bindingComponent, child, bindings, includes, viewsWithIds, false);
            }
        }
    }

    /** "layout-land/payment_method_content_0" → "payment_method_content"; null for other tags. */
    private static String layoutName(Object tag) {
        if (!(tag instanceof String) || !((String) tag).startsWith("layout")) return null;
        String text = (String) tag;
        return text.substring(text.indexOf('/') + 1, text.lastIndexOf('_'));
    }

    /** The layouts included in the bound groups, by the group's slot. */
    protected static class IncludedLayouts {
        public final String[][] layouts;
        public final int[][] indexes;
        public final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }
}
