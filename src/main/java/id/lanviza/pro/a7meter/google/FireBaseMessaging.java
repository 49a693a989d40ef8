/*
 * Receives Firebase data messages, stores each one in the local A7MTDB database and raises a
 * stored unread count that is mirrored to the launcher badge. An empty target stores a copy for
 * every user row in the database. A named target is stored once and, while the static status is
 * "OFF", also posts a system notification and wakes the screen. The static status, user and
 * lastuser fields are set through static setters and shared by all instances. Every received
 * message, even one with no data, ends with a local "NewNotif" broadcast carrying isNew true.
 */
package id.lanviza.pro.a7meter.google;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.lanviza.pro.a7meter.MainActivity;
import id.lanviza.pro.a7meter.R;
import id.lanviza.pro.a7meter.mime.CursorUtils;
import id.lanviza.pro.a7meter.mime.FunctionJava;
import id.lanviza.pro.a7meter.storage.A7MTDB;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FireBaseMessaging extends FirebaseMessagingService {
    /**
     * Payload of the latest message, replaced on every onMessageReceived call.
     */
    private Map<String, String> data;
    final private static String TAG = "FireBaseMessaging";
    public static final String MESSAGING_ACTION = "MESSAGING_ACTION";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so values set through notifStatus, getUser and getLastUser outlive any single
     * service instance; status stays null until notifStatus is first called.
     */
    static String status, user, lastuser;

    Context context;


    @Override
    public void onCreate() {
        // The broadcaster must exist before onMessageReceived runs, since every message ends by
        // sending through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        createNotificationChannel();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        data = remoteMessage.getData();
        Log.i(TAG, "onMessageReceived: " + data);
        context = this;
        // Reset per message; saveDataToDb then reloads it from the stored count row.
        count = 0;
        if (data.size() > 0 ) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
            // PendingIntent, with its extras replaced by the newest intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // The "target" key must be present; it is lowercased before being stored or compared.
            String target = data.get("target").toLowerCase();
            String imgUrl = data.get("imgntf");
            String bodyNotif = data.get("NotifMessage");
            // With no status set yet, OFF is assumed, so targeted messages do post a notification.
            if (status == null){
                status = "OFF";
            }
            // An empty target means the message is for every stored user
            if ("".equals(target)) {
                ArrayList<String> users = new ArrayList<>();
                A7MTDB a7MTDB = new A7MTDB(context);
                a7MTDB.openDatabase();
                c = a7MTDB.getAllUser();
                if (c.getCount() > 0){
                    for (Cursor cursor: CursorUtils.iterate(c)){
                        // Column index 1 of each user row is taken as the user name used as the
                        // target.
                        users.add(cursor.getString(1));
                    }
                }
                Log.e("users", String.valueOf(users));
                // The cursor and connection are closed first, because saveDataToDb opens its own
                // connection for each user.
                c.close();
                a7MTDB.close();
                // With stored users "a" and "b", two rows are inserted and the count row is
                // updated twice.
                for (String s : users) {
                    saveDataToDb(data, s, imgUrl, bodyNotif);
                }

            } else {
                // Only targeted messages can notify or wake the screen; messages sent to all users
                // are stored silently.
                if (status.equals("OFF")){
                    newBuildNotif(data, pendingIntent);
                    FunctionJava.turnOnScreen(context);
                }
                saveDataToDb(data, target, imgUrl, bodyNotif);
            }
        }
        // Sent even when the data map is empty, so listeners are told on every message.
        Intent intent = new Intent("NewNotif");
        intent.putExtra("isNew", true);
        broadcaster.sendBroadcast(intent);
    }

    //Stores the message in the database and updates the badge count
    private void saveDataToDb(Map<String, String> data, String target, String imgUrl, String bodyNotif){
        String title = data.get("title");
        String body = data.get("body");
        // The literal text "null" is stored when the payload has no webbody key, not a Java null.
        String webBody = "null";
        if (data.containsKey("webbody")){
            webBody = data.get("webbody");

        }
        Log.e("web", webBody);
        String isLink = data.get("isLink");
        String urlLink = data.get("LinkURI");
        String msgID = data.get("messageID");
        // The "type" key must be present; the value is stored lowercased.
        String type = data.get("type").toLowerCase();

        A7MTDB a7MTDB = new A7MTDB(context);
        a7MTDB.openDatabase();

        //Insert data to table notif
        a7MTDB.insertData(msgID, target, title, body, webBody, isLink, urlLink, type, imgUrl, bodyNotif, "false", getCurrentDate());
        // If no count row exists, one is created with count 1 and the badge is left unchanged;
        // otherwise column 1 holds the count and column 0 the row id.
        c = a7MTDB.getCount();
        if (c.getCount() == 0) {
            a7MTDB.insertCount(1, target);
        } else {
            if (c.moveToFirst()) {
                count = c.getInt(1);
                // Example: a stored count of 4 becomes 5, is written back and the badge shows 5.
                count = count + 1;
                Log.e("count", String.valueOf(count));
                a7MTDB.updateCount(c.getInt(0), count, target);
                ShortcutBadger.applyCount(getApplicationContext(), count);

            }
        }
        c.close();
        a7MTDB.close();
    }

    /**
     * Registers a channel whose id is the package name, the id buildNotif uses; below API 26
     * nothing is registered.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "SampleApp";
            String description = "Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(getApplicationContext().getPackageName(), name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns a configured builder without posting it; when the image loads it is shown as both
     * the large icon and an expanded big picture.
     */
    private NotificationCompat.Builder buildNotif(Map<String, String> data, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getApplicationContext().getPackageName());
        // Downloads the image on the calling thread, so a slow server delays building the
        // notification.
        Bitmap icon = getBitmapfromUrl(data.get("imgntf"));
        builder.setSmallIcon(R.mipmap.ic_stat_ic_notification);
        builder.setLargeIcon(icon);
        builder.setContentTitle(data.get("title"));
        builder.setContentText(data.get("NotifMessage"));
        builder.setAutoCancel(true);
        builder.setColor(0xff264361);
        builder.setVibrate(new long[]{0, 100, 200, 300});
        builder.setNumber(1);
        builder.setSound(Uri.parse("android.resource://" + "id.mime.pro.dewagg" + "/" + 2131689472));
        builder.setContentIntent(pendingIntent);
        if (icon != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .setSummaryText(data.get("NotifMessage"))
                    .bigPicture(icon));
        }
        return builder;

    }


    /**
     * Local time as year/month/day with a 24-hour clock, the timestamp stored with each row.
     */
    private String getCurrentDate() {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        return dateformat.format(c.getTime());
    }

    /**
     * Reads "RUNNING" from the private preferences file named "true", returning "0" when the key
     * is absent.
     */
    private String checkRUNING() {
        SharedPreferences pref = this.getSharedPreferences("true", MODE_PRIVATE);
        return pref.getString("RUNNING", "0");
    }

    /**
     * Any failure, including a null or malformed URL or an unreachable host, is printed and gives
     * null instead of throwing.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Shared by onMessageReceived and saveDataToDb; c is reassigned on each query and closed by
     * the method that opened it.
     */
    int count;
    Cursor c;

    /**
     * Any value other than "OFF" stops targeted messages from posting a notification.
     */
    public static void notifStatus(String newStatus) {
        status = newStatus;
    }

    /**
     * The argument must be non-null; it is stored lowercased.
     */
    public static void getUser(String s) {
        user = s.toLowerCase();
    }

    public static void getLastUser(String user) {
        lastuser = user.toLowerCase();
    }

    /**
     * Posts a notification on the "7meter" channel with maximum importance, vibration and a red
     * light; on API 26 and later the channel is re-registered on every call.
     */
    private void newBuildNotif(Map<String, String> data, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        long[] v = {0, 100, 200, 300};

        String CHANNEL_ID = "7meter";// The id of the channel.
        CharSequence name = "My Notifications";// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_MAX;


        Random rand = new Random();
        // An id from 0 to 59999, so notifications usually stack, while a repeated id replaces the
        // earlier one.
        int n = rand.nextInt(60000);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(data.get("title"));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(v);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // DEFAULT_ALL asks for the system default sound, vibration and lights alongside the
        // explicit settings below.
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("NotifMessage"))
                .setColor(0xff264361)
                .setVibrate(v)
                .setNumber(1)
                .setSound(Uri.parse("android.resource://" + "id.mime.pro.dewagg" + "/" + 2131689472))
                .setContentIntent(pendingIntent);

        notificationManager.notify(n, notificationBuilder.build());
    }
}
