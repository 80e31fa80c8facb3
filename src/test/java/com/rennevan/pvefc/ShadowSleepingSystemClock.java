/*
 * Robolectric shadow that makes SystemClock.sleep block the calling thread for real, where the
 * paused clock only moves its time on.
 */
package com.rennevan.pvefc;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock.sleep: it really sleeps, as on Android, so the game's threads pace
 * themselves instead of spinning. Robolectric's own only moves its clock on.
 */
@Implements(SystemClock.class)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupt flag when it throws. Setting the flag again lets
			// the caller still see the interrupt, since sleep declares no exception to pass it on.
			Thread.currentThread().interrupt();
		}
	}
}
