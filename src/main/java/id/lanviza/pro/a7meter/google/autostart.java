/*
 * Starts the FireBaseMessaging service whenever this receiver gets any broadcast, using the
 * context passed to onReceive.
 */
package id.lanviza.pro.a7meter.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class autostart extends BroadcastReceiver {
    public autostart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, FireBaseMessaging.class);
        context.startService(i);
        Log.i("Autostart", "started");
    }
}
