package stubs.clock;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the device's sleep on the app's own threads: Robolectric's clock returns from
 * SystemClock.sleep at once, so a background loop that sleeps between its messages (the mall's
 * banner thread) would flood the main looper. On a background thread sleep waits for real, as
 * on a device; on the main thread it advances Robolectric's clock as before. Registered for
 * every run in src/test/resources/robolectric.properties.
 */
@Implements(SystemClock.class)
public class SystemClockShadow extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        // Like the device's, the sleep runs its full time and keeps an interrupt for later.
        long end = System.currentTimeMillis() + ms;
        boolean interrupted = false;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
