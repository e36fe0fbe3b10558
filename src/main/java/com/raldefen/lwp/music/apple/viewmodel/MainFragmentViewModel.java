/*
 * An empty view model that holds no state of its own.
 */
package com.raldefen.lwp.music.apple.viewmodel;

import androidx.lifecycle.ViewModel;

public class MainFragmentViewModel extends ViewModel {
}
