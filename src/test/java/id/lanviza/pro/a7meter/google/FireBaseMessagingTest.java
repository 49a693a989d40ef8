/*
 * Feeds data bundles to FireBaseMessaging.onMessageReceived and checks four effects: stored rows,
 * the per-user count row, posted notifications and local "NewNotif" broadcasts. Two statics
 * outlive Robolectric's fresh application for each test, the notification status and A7MTDB's
 * current user, so setUp sets both first. receive runs the main looper after each message so that
 * queued broadcasts are delivered before the assertions. Further tests cover an empty target, an
 * empty message, MainActivity being in front, and the boot receiver.
 */
package id.lanviza.pro.a7meter.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import id.lanviza.pro.a7meter.MainActivity;
import id.lanviza.pro.a7meter.storage.A7MTDB;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each "NewNotif" broadcast in the order it arrives, and is read by the assertions.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private FireBaseMessaging service;

    @Before
    public void setUp() {
        // The status is static. It is set back to null so that an "ON" left by another test cannot
        // suppress notifications here.
        FireBaseMessaging.notifStatus(null);
        // The current user is static as well. getData in the tests reads the rows for this user.
        A7MTDB.getUser("alice");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("NewNotif"));
        service = Robolectric.buildService(FireBaseMessaging.class).create().get();
    }

    /**
     * Takes arguments in key, value pairs. An odd count would throw ArrayIndexOutOfBoundsException
     * on the missing value.
     */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // LocalBroadcastManager delivers through the main looper. Without idle(), broadcasts could
        // still be empty when checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every field is filled in, and only the target and message id vary.
     */
    private void receiveFor(String target, String messageId) {
        receive("target", target, "title", "Goal", "body", "2-1", "webbody", "<p>2-1</p>", "isLink", "1",
                "LinkURI", "http://x.example/1", "messageID", messageId, "type", "Score", "imgntf", "",
                "NotifMessage", "A goal!");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Stores, counts, notifies and broadcasts once for each message sent to one named user.
     */
    @Test
    public void messageForOneUserIsStoredCountedNotifiedAndBroadcast() {
        receiveFor("Alice", "m1");
        Cursor rows = new A7MTDB(app).getData();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // Column 0 is skipped, and the values start at column 1. "Alice" was stored as "alice" and
        // "Score" as "score", and the last column is the unread flag "false".
        String[] expected = {"m1", "alice", "Goal", "2-1", "<p>2-1</p>", "1", "http://x.example/1", "score", "", "A goal!", "false"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(rows.getColumnName(i + 1), expected[i], rows.getString(i + 1));
        }
        // A second message for the same user, in a different case, adds a row. The single count
        // row for that user then holds 2 in column 1.
        receiveFor("alice", "m2");
        assertEquals(2, new A7MTDB(app).getData().getCount());
        Cursor count = new A7MTDB(app).getCount();
        assertEquals(1, count.getCount());
        count.moveToFirst();
        assertEquals(2, count.getInt(1));

        List<Notification> posted = notifications();
        // Nothing is in front, so each of the two messages raised one notification.
        assertEquals(2, posted.size());
        Notification n = posted.get(0);
        assertEquals("Goal", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A goal!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra("isNew", false));
    }

    /**
     * An empty target stores one row for each stored user, with that user as its target, and
     * raises no notification.
     */
    @Test
    public void messageForEveryUserIsStoredForEachWithoutNotification() {
        A7MTDB db = new A7MTDB(app);
        db.insertUser("Alice");
        db.insertUser("bob");
        receiveFor("", "m1");

        for (String user : new String[]{"alice", "bob"}) {
            // The current user is switched before each query, because getData follows it.
            A7MTDB.getUser(user);
            Cursor rows = new A7MTDB(app).getData();
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(user, rows.getString(rows.getColumnIndex("target")));
        }
        assertTrue(notifications().isEmpty());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void messageWithNoDataIsOnlyBroadcast() {
        // A message with no keys stores nothing and notifies nothing, but is still broadcast.
        receive();
        assertEquals(0, new A7MTDB(app).getData().getCount());
        assertTrue(notifications().isEmpty());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void noNotificationWhileMainActivityIsInFront() {
        // setup() resumes the activity, which reports "ON". The next message is stored but not
        // notified. After pause() reports "OFF", a message is notified again.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        receiveFor("alice", "m1");
        assertTrue(notifications().isEmpty());
        assertEquals(1, new A7MTDB(app).getData().getCount());

        activity.pause();
        receiveFor("alice", "m2");
        assertEquals(1, notifications().size());
    }

    @Test
    public void bootStartsTheMessagingService() {
        // The receiver is handed a boot intent directly. getNextStartedService returns the intent
        // it passed to startService.
        new autostart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FireBaseMessaging.class.getName(), started.getComponent().getClassName());
    }
}
