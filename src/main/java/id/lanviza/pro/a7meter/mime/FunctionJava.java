/*
 * Static helpers that play a sound from the app's raw resources, briefly wake a screen that is
 * off, and reduce a URL to its last two host labels.
 */
package id.lanviza.pro.a7meter.mime;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import java.net.URI;
import java.net.URISyntaxException;

public class FunctionJava {

    /**
     * Any exception, such as no ringtone being found, is printed rather than passed on.
     */
    public  static void playNotificationSound(Context context, String sound) {
        try {
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void turnOnScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is taken only when the device is not interactive; the 3000 ms timeout
        // releases it automatically.
        if (!pm.isInteractive()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
            wl.acquire(3000); //set your time in milliseconds
        }
    }

    public static String changeDomain(String url){
        String domain = "";
        try {
            URI uri = new URI(url);
            String[] hosts = uri.getHost().split("\\.");
            domain = hosts[hosts.length - 2] + "." + hosts[hosts.length - 1];
        } catch (URISyntaxException | NullPointerException | ArrayIndexOutOfBoundsException ex) {
            //malformed url, no host or a one-label host: an empty string is returned
        }
        return domain;
    }
}
