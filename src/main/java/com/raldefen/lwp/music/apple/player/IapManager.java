/*
 * Asks the store whether the full-version product is bought, or buys it, and writes the answer
 * into the shared featureAccess flag.
 */
package com.raldefen.lwp.music.apple.player;

import android.app.Activity;
import android.view.View;

import com.raldefen.lwp.music.apple.free.R;
import com.raldefen.lwp.music.apple.util.Logger;

import appstore.AppStore;

public enum IapManager {
    INSTANCE;

    private static final String FULL_VERSION = "full_version";

    public void check(Activity activity) {
        // The flag is set directly rather than posted, so the store's callback must arrive on the
        // main thread.
        AppStore.isPurchased(activity, FULL_VERSION,
                paid -> Logger.setValue(ViewModelHolder.INSTANCE.getViewModel().featureAccess, paid, false));
    }

    public void buyIAP(Activity activity, View view) {
        AppStore.purchase(activity, FULL_VERSION, paid -> {
            if (paid) {
                Logger.setValue(ViewModelHolder.INSTANCE.getViewModel().featureAccess, true, false);
            } else {
                // A failed purchase leaves featureAccess as it was and only shows a message.
                HudManager.getInstance().show(activity.getString(R.string.label_purchase_failed), true);
            }
        });
    }
}
