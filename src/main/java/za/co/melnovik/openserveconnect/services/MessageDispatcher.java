/*
 * Runnable posted to the main looper by the messaging service for one received message. It reduces
 * the message to a single text string and passes it to the current message listener. When no
 * listener is set, it does nothing.
 */
package za.co.melnovik.openserveconnect.services;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

final class MessageDispatcher implements Runnable {
    final RemoteMessage message;
    final Map<String, String> data;

    MessageDispatcher(Map<String, String> data, RemoteMessage message) {
        this.data = data;
        this.message = message;
    }

    @Override
    public final void run() {
        Log.i("MessagingService", "Sending Message to Main Thread");
        // The listener is read when this runs, not when it was posted, so a listener set or
        // cleared in between is the one used.
        MessageListener listener = PushNotificationsFirebaseMessagingService.Companion.getMessageListener();
        if (listener != null) {
            // Prefer the "action" data entry, then the notification body, then its title
            String text = this.data.get("action");
            if (text == null) {
                RemoteMessage.Notification notification = this.message.getNotification();
                if (notification != null) {
                    text = notification.getBody();
                } else {
                    text = null;
                }
            }

            if (text == null) {
                RemoteMessage.Notification notification = this.message.getNotification();
                if (notification != null) {
                    text = notification.getTitle();
                } else {
                    text = null;
                }
            }

            // Example: no "action" entry and no notification at all gives the empty string, so
            // onMessage is always called with non-null text.
            if (text == null) {
                text = "";
            }
            listener.onMessage(text);
        }
    }
}
