package id.lanviza.pro.a7meter;

import id.lanviza.pro.a7meter.google.FireBaseMessaging;
import id.lanviza.pro.a7meter.utils.Connection;

/**
 * The launcher activity, also opened by a tapped notification. It reports to FireBaseMessaging
 * whether it is in front, so that no system notification is raised while it is.
 */
public class MainActivity extends Connection {

    @Override
    protected void onResume() {
        super.onResume();
        FireBaseMessaging.notifStatus("ON");
    }

    @Override
    protected void onPause() {
        super.onPause();
        FireBaseMessaging.notifStatus("OFF");
    }
}
