package za.co.melnovik.openserveconnect.services;

/**
 * The app's callback for a new token, called on the main thread; the token is read through getToken.
 */
public interface RefreshListener {
    void onRefresh();
}
