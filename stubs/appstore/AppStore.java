package appstore;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid to
 * every query and purchase; only a test's own call to setPaidForTest makes it answer paid.
 */
public final class AppStore {
    public interface Callback {
        void onResult(boolean paid);
    }

    private static boolean paid;

    private AppStore() {
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static void isPurchased(Activity activity, String productId, Callback callback) {
        callback.onResult(paid);
    }

    public static void purchase(Activity activity, String productId, Callback callback) {
        callback.onResult(paid);
    }
}
