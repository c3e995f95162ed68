/*
 * Drives MyFirebaseMessagingService with messaging-event intents and checks the notifications it
 * posts: title, text and where a tap leads. It also checks that an earlier notification's
 * PendingIntent stays live after a later one arrives, that both posts share one channel, and that
 * a feedback broadcast posts a notification on a channel the manager knows. The deliver helper
 * counts notifications before starting the service, then polls the NotificationManager shadow
 * until one more appears. It returns the new notification by its index.
 */
package milero.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import milero.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The new notification is found at the old count's index; the assertion fails the test if none
     * or more than one appeared within the wait.
     */
    private Notification deliver(Intent message) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(manager).getAllNotifications().size();
        // The messaging service treats intents with this action as incoming messages, and the
        // extras carry the message's fields.
        message.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        // startCommand(0, 1) passes flags 0 and start id 1; the notification may appear only
        // later, hence the polling below.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Bounded at 10 seconds; idling the main looper runs anything the service posted back to
        // the main thread.
        while (shadowOf(manager).getAllNotifications().size() == before && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(before + 1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(before);
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheApp() throws Exception {
        Notification n = deliver(new Intent().putExtra("message_id", "m1")
                .putExtra("notification_title", "New filters").putExtra("notification_body", "Ten new looks"));
        assertEquals("New filters", shadowOf(n).getContentTitle().toString());
        assertEquals("Ten new looks", shadowOf(n).getContentText().toString());
        // getSavedIntent gives the Intent inside the PendingIntent, so the test can read its
        // target without sending it.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void pushMessageWithAMarketAddressOpensThatAddress() throws Exception {
        // A marketurl extra switches the tap target from the app to a VIEW intent on that address.
        Notification n = deliver(new Intent().putExtra("notification_title", "Update")
                .putExtra("marketurl", "market://details?id=milero.activity"));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("market://details?id=milero.activity", opens.getDataString());
    }

    @Test
    public void anEarlierPushNotificationStillOpensTheAppAfterASecondArrives() throws Exception {
        Notification first = deliver(new Intent().putExtra("message_id", "m1").putExtra("notification_title", "One"));
        deliver(new Intent().putExtra("message_id", "m2").putExtra("notification_title", "Two"));
        // Posting the second message must leave the first notification's PendingIntent usable.
        assertFalse(shadowOf(first.contentIntent).isCanceled());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages go to a single channel; a channel is not created per message.
        assertEquals(1, manager.getNotificationChannels().size());
    }

    @Test
    public void feedbackReplyIsPostedOnAChannelOfTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Feedback arrives by broadcast, not through the messaging service; setPackage limits
        // delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.FB_MESSAGE").setPackage(app.getPackageName())
                .putExtra("message_string", "Thanks, fixed in the next version"));
        // Robolectric delivers the broadcast to receivers only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        // Index 0 relies on the application being fresh for this test, with no notification posted
        // before.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Thanks, fixed in the next version", shadowOf(n).getContentText().toString());
        // A channel id that the manager also resolves means the notification went to a channel
        // that was actually created.
        assertNotNull(n.getChannelId());
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
    }
}
