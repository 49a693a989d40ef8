/*
 * Calls three FunctionJava helpers under Robolectric: host trimming for a URL, waking the screen
 * through a wake lock, and playing a sound that cannot be found.
 */
package id.lanviza.pro.a7meter.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FunctionJavaTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void changeDomainKeepsTheHostsLastTwoLabels() {
        assertEquals("example.com", FunctionJava.changeDomain("https://www.api.example.com/a?b=1"));
        // A space in the host, a missing scheme and a single-label host each yield "".
        assertEquals("", FunctionJava.changeDomain("http://exa mple.com/"));
        assertEquals("", FunctionJava.changeDomain("example.com/a"));
        assertEquals("", FunctionJava.changeDomain("http://localhost/a"));
    }

    @Test
    public void turnOnScreenWakesOnlyAScreenThatIsOff() {
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // An interactive screen gets no wake lock. A non-interactive one gets a wake lock that is
        // left held.
        shadowOf(power).setIsInteractive(true);
        FunctionJava.turnOnScreen(app);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        shadowOf(power).setIsInteractive(false);
        FunctionJava.turnOnScreen(app);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void playNotificationSoundOnlyLogsAFailure() {
        // The test passes as long as no exception escapes the call.
        FunctionJava.playNotificationSound(app, "missing");
    }
}
