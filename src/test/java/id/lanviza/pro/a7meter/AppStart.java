/*
 * Starts the app the way the launcher would, then hands it FCM data messages while it runs in the
 * background, and prints what results. MainActivity is set up through Robolectric and then paused,
 * so that FireBaseMessaging sees it as not in front. Each non-blank line of the messages file
 * becomes a RemoteMessage that goes straight to a created service's onMessageReceived. Afterwards
 * it prints every notification posted so far, and the rows stored for each distinct target. For
 * those rows it first sets the static current user with A7MTDB.getUser and then queries.
 */
package id.lanviza.pro.a7meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import id.lanviza.pro.a7meter.google.FireBaseMessaging;
import id.lanviza.pro.a7meter.storage.A7MTDB;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, with Robolectric as its host: mvn test -Dtest=AppStart -Dmessages=FILE, where
 * FILE holds one FCM data message a line as a JSON object of strings. Not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * One method covers the whole flow, so the paused activity, the posted notifications and the
     * database all carry over from one step to the next.
     */
    @Test
    public void run() throws Exception {
        // The action and category match the intent a launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so MainActivity.onResume reports "ON" before
        // anything else happens.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        System.out.println("Launched: " + app.get().getSupportActionBar().getTitle());
        // pause() runs MainActivity.onPause, which reports "OFF". Without it, messages would raise
        // no system notification and the list printed below would be empty.
        app.userLeaving().pause().stop();
        System.out.println("Sent to the background");

        // The service is only created, never started. Messages reach onMessageReceived directly
        // rather than through FCM.
        FireBaseMessaging service = Robolectric.buildService(FireBaseMessaging.class).create().get();
        // Each target is kept once, in the order it first appears, so its rows print once even if
        // several messages name it.
        Set<String> targets = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            // Blank lines would make the JSONObject constructor throw, so they are skipped.
            if (line.trim().isEmpty()) continue;
            JSONObject json = new JSONObject(line);
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, json.getString(key));
            }
            // optString gives "" when the key is absent, so messages with no target or an empty
            // one add nothing here.
            if (!json.optString("target").isEmpty()) targets.add(json.getString("target"));
            service.onMessageReceived(new RemoteMessage(bundle));
            System.out.println("Handed on: " + line);
        }

        // The service's context gives the same Robolectric notification manager that the service
        // posts to.
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The saved intent behind contentIntent names the activity a tap would open.
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> opens "
                    + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        for (String target : targets) {
            // The static current user must be set before getData, which reads the rows for that
            // user.
            A7MTDB.getUser(target);
            Cursor rows = new A7MTDB(service).getData();
            System.out.println("Stored for " + target + ": " + rows.getCount());
            // A new cursor sits before its first row, so moveToNext visits each row.
            while (rows.moveToNext()) {
                StringBuilder row = new StringBuilder("  ");
                for (int i = 0; i < rows.getColumnCount(); i++) {
                    // A comma goes only between columns, not after the last one.
                    row.append(rows.getColumnName(i)).append('=').append(rows.getString(i)).append(i + 1 < rows.getColumnCount() ? ", " : "");
                }
                System.out.println(row);
            }
            rows.close();
        }
    }
}
