/*
 * Receives Firebase Cloud Messaging callbacks and keeps static state shared by every instance: a
 * message listener, a refresh listener and the latest token. Each incoming message is wrapped in a
 * MessageDispatcher and posted to the main looper. Each new token is stored first, then
 * RegistrationRefresher is posted and calls the refresh listener. Companion gives instance-style
 * access to the same static fields. A listener must be registered before callbacks arrive, or the
 * dispatched work finds null and does nothing.
 */
package za.co.melnovik.openserveconnect.services;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import za.co.melnovik.openserveconnect.app.AppState;

public final class PushNotificationsFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * There is a single slot for this listener, so setting a new one replaces the previous one
     * instead of adding to it.
     */
    private static MessageListener messageListener;
    private static RefreshListener refreshListener;
    /**
     * Holds null until onNewToken or setToken writes it.
     */
    private static String token;

    public static final Companion Companion  = new Companion();

    public static final MessageListener getMessageListener() {
        return messageListener;
    }

    public static final void setToken(String newToken) {
        token = newToken;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Log.i("MessagingService", "onMessageReceived");
            Map<String, String> data = message.getData();

            // Listeners are notified on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new MessageDispatcher(data, message));
        } catch (Exception exception) {
            Log.i("MessagingService", "Error Triggering action");
            // The fallback broadcast is sent only when AppState.stateChecker.isActive returns true
            // for the application context. Otherwise the message is dropped after the log line.
            if (AppState.stateChecker.isActive(this.getApplicationContext())) {
                // Hand the message over to the Flutter messaging plugin as a local broadcast
                Intent intent = new Intent("io.flutter.plugins.firebase.messaging.NOTIFICATION");
                // RemoteMessage is Parcelable, which lets the whole message travel as an intent
                // extra.
                intent.putExtra("notification", message);
                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        // The token is stored before the refresher is posted, so a refresh listener that calls
        // getToken sees the new value.
        PushNotificationsFirebaseMessagingService.token = token;

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            // The same shared instance is posted each time, so rapid token changes queue one run
            // per change.
            handler.post(RegistrationRefresher.INSTANCE);
        } catch (Exception exception) {
            Log.i("MessagingService", "Error Triggering refresh action");
        }

    }

    public static final void setMessageListener(MessageListener messageListener) {
        PushNotificationsFirebaseMessagingService.messageListener = messageListener;
    }

    public static final void setRefreshListener(RefreshListener refreshListener) {
        PushNotificationsFirebaseMessagingService.refreshListener = refreshListener;
    }

    public static final RefreshListener getRefreshListener() {
        return refreshListener;
    }

    public static final String getToken() {
        return token;
    }




    /**
     * The constructor is private, so the static Companion field is the only instance. Every method
     * forwards to the outer static accessor, so both access paths read and write the same fields.
     */
    public static final class Companion {

        private Companion() {

        }



        public final MessageListener getMessageListener() {
            return PushNotificationsFirebaseMessagingService.getMessageListener();
        }

        public final void setToken(String token) {
            PushNotificationsFirebaseMessagingService.setToken(token);
        }

        public final void setMessageListener(MessageListener messageListener) {
            PushNotificationsFirebaseMessagingService.setMessageListener(messageListener);
        }

        public final void setRefreshListener(RefreshListener refreshListener) {
            PushNotificationsFirebaseMessagingService.setRefreshListener(refreshListener);
        }

        public final RefreshListener getRefreshListener() {
            return PushNotificationsFirebaseMessagingService.getRefreshListener();
        }

        public final String getToken() {
            return PushNotificationsFirebaseMessagingService.getToken();
        }


    }
}
