/*
 * Holds the one shared view model for the whole process; it is created with the enum and tied to
 * no screen's lifecycle.
 */
package com.raldefen.lwp.music.apple.player;

import com.raldefen.lwp.music.apple.viewmodel.SharedViewModel;

public enum ViewModelHolder {
    INSTANCE;

    private final SharedViewModel viewModel = new SharedViewModel();

    public SharedViewModel getViewModel() {
        return viewModel;
    }
}
