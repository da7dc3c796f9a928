package za.co.melnovik.openserveconnect.services;

/**
 * The app's callback for a push message's text, called on the main thread.
 */
public interface MessageListener {
    void onMessage(String message);
}
