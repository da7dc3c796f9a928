/*
 * Runs PushNotificationsFirebaseMessagingService under Robolectric, feeding it RemoteMessages
 * built from key-value bundles and draining the main looper to see when callbacks fire. The tests
 * record what the static message and refresh listeners receive into one list. They expect nothing
 * to arrive until the main looper runs, and they expect the listener that is current at that
 * moment to be the one used. A shadowed Handler whose post throws drives the fallback path, where
 * the message is expected as a local broadcast only while the process list reports this process in
 * the foreground.
 */
package za.co.melnovik.openserveconnect.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsFirebaseMessagingServiceTest {
    /**
     * JUnit creates a fresh test instance for each test, so this list and the service start empty
     * every time.
     */
    private final List<Object> received = new ArrayList<>();
    private final PushNotificationsFirebaseMessagingService service =
            Robolectric.buildService(PushNotificationsFirebaseMessagingService.class).create().get();

    /**
     * The listeners are static and outlive a test instance, so clearing them keeps one test's
     * lambdas out of the next.
     */
    @After
    public void clearListeners() {
        PushNotificationsFirebaseMessagingService.setMessageListener(null);
        PushNotificationsFirebaseMessagingService.setRefreshListener(null);
    }

    /**
     * Entries alternate key and value, and an odd count reads past the end of the array.
     */
    private static RemoteMessage message(String... entries) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < entries.length; i += 2) {
            bundle.putString(entries[i], entries[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private void receiveOnMainThread(RemoteMessage message) {
        service.onMessageReceived(message);
        // Idling runs every task queued on the main looper, so posted callbacks have fired before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messageTextReachesTheListenerOnTheMainThread() {
        PushNotificationsFirebaseMessagingService.setMessageListener(received::add);
        service.onMessageReceived(message("action", "open", "gcm.n.e", "1", "gcm.n.body", "body"));
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "title", "gcm.n.body", "body"));
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "title"));
        assertEquals(0, received.size());
        receiveOnMainThread(message());
        // The messages were queued in order and are delivered on idle: action wins over body, body
        // wins over title, and a message with no text gives an empty string.
        assertEquals(Arrays.asList("open", "body", "title", ""), received);

        PushNotificationsFirebaseMessagingService.Companion.setMessageListener(null);
        receiveOnMainThread(message("action", "dropped"));
        // With no listener set, the message is dropped and the count stays at four.
        assertEquals(4, received.size());
    }

    @Test
    public void theListenerIsLookedUpWhenTheMainThreadRuns() {
        PushNotificationsFirebaseMessagingService.setMessageListener(text -> fail("replaced listener called"));
        service.onMessageReceived(message("action", "open"));
        // The listener is swapped before the queued delivery runs, so the failing lambda is never
        // reached.
        PushNotificationsFirebaseMessagingService.Companion.setMessageListener(received::add);
        receiveOnMainThread(message());
        assertEquals(Arrays.asList("open", ""), received);
    }

    @Test
    public void refreshListenerReadsTheNewTokenOnTheMainThread() {
        service.onNewToken("first");
        // This drains the delivery for the first token while no listener is set, so only the
        // second token is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        PushNotificationsFirebaseMessagingService.Companion.setRefreshListener(
                () -> received.add(PushNotificationsFirebaseMessagingService.getToken()));
        service.onNewToken("second");
        assertEquals(0, received.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("second"), received);
    }

    /** Makes the hand-over to the main thread fail. */
    @Implements(Handler.class)
    public static class ShadowFailingHandler {
        @Implementation
        protected boolean post(Runnable runnable) {
            throw new IllegalStateException("hand-over failed");
        }
    }

    @Test
    @Config(shadows = ShadowFailingHandler.class)
    public void failedHandOverIsBroadcastOnlyWhileTheAppIsActive() {
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra("notification"));
            }
        }, new IntentFilter("io.flutter.plugins.firebase.messaging.NOTIFICATION"));
        RemoteMessage message = message("action", "open");
        receiveOnMainThread(message);
        assertEquals(Arrays.asList(message), received);

        ActivityManager.RunningAppProcessInfo background =
                new ActivityManager.RunningAppProcessInfo(service.getPackageName(), Process.myPid(), null);
        // A cached importance for this pid is not foreground, so the second message must not reach
        // the receiver.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(background));
        receiveOnMainThread(message("action", "background"));
        assertEquals(1, received.size());
    }
}
