/*
 * Maps a layout resource id to its binding class: given the inflated root view and the layout id,
 * it builds the matching binding, and it returns null for any layout it does not know, so callers
 * must treat null as no binding.
 */
package androidx.databinding;

import android.view.View;

import com.raldefen.lwp.music.apple.databinding.LayoutMainFragmentBinding;
import com.raldefen.lwp.music.apple.free.R;

/**
 * What the data binding compiler generates: the binding class of each binding layout.
 */
public class DataBinderMapperImpl {
    static ViewDataBinding getDataBinder(View view, int layoutId) {
        if (layoutId == R.layout.layout_main_fragment) return new LayoutMainFragmentBinding(view);
        return null;
    }
}
