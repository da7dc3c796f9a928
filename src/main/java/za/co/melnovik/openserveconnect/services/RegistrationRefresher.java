/*
 * Stateless Runnable posted to the main looper after each token change. It calls onRefresh on the
 * current refresh listener, or does nothing when none is set.
 */
package za.co.melnovik.openserveconnect.services;

import android.util.Log;

final class RegistrationRefresher implements Runnable {
    public static final RegistrationRefresher INSTANCE = new RegistrationRefresher();

    @Override
    public final void run() {
        Log.i("MessagingService", "Refreshing Registration");
        RefreshListener listener = PushNotificationsFirebaseMessagingService.Companion.getRefreshListener();
        if (listener != null) {
            listener.onRefresh();
        }

    }
}
