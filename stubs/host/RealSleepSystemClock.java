package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * STAND-IN for the phone's clock where a thread sleeps: Robolectric's own SystemClock.sleep moves its
 * clock on at once, so the app's background loops would spin. Here a sleeping thread really waits,
 * while Phone moves the clock on in step with real time. Given to Robolectric by @Config(shadows).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
