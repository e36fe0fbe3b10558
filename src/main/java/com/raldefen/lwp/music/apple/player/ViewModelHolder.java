package com.raldefen.lwp.music.apple.player;

import com.raldefen.lwp.music.apple.viewmodel.SharedViewModel;

/**
 * Holds the one SharedViewModel that the screens, services and the player share.
 */
public enum ViewModelHolder {
    INSTANCE;

    private final SharedViewModel viewModel = new SharedViewModel();

    public SharedViewModel getViewModel() {
        return viewModel;
    }
}
