package androidx.databinding;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

/**
 * Stand-in for androidx databinding-runtime's base of generated bindings: once a lifecycle owner
 * is set, the binding binds its live data to its views.
 */
public abstract class ViewDataBinding {
    private final View root;
    protected LifecycleOwner lifecycleOwner;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        lifecycleOwner = owner;
        // Runs the bindings at once here; androidx databinding only registers a lifecycle observer
        // and rebinds later.
        executeBindings();
    }

    protected abstract void executeBindings();
}
