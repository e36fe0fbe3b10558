package androidx.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Stand-in for androidx databinding-runtime, which no registry serves: inflates the layout and
 * asks the project's generated mapper for the layout's binding.
 */
public class DataBindingUtil {
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, inflate returns the parent, which this stub binds; androidx
        // databinding binds the newly added child instead.
        return (T) DataBinderMapperImpl.getDataBinder(inflater.inflate(layoutId, parent, attachToParent), layoutId);
    }
}
