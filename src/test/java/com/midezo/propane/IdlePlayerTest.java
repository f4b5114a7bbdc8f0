/*
 * Ticks 600 times at 25 FPS with the player standing still. The AFK flag must flip on exactly the
 * 600th tick. The test then reads the adaptive tick rate, the sound volume multiplier, the memory
 * recycling counts and the renderer reloads that the low band triggers.
 */
package com.midezo.propane;

import com.midezo.propane.utils.AfkDetector;
import com.midezo.propane.utils.MemoryManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** In a JVM of its own, so the wall-clock schedules (adaptive tick rate) start fresh. */
class IdlePlayerTest extends PropaneTestBase {

    @Test
    void thirtySecondsStandingStillAtALowFrameRate() {
        mc.fps = 25;
        host.tick(599);
        assertFalse(AfkDetector.isPlayerAfk());
        host.tick(1);
        assertTrue(AfkDetector.isPlayerAfk());
        assertTrue(host.f3().get(0).endsWith(" §7| §eAFK"));

        assertEquals(10, PropaneMod.getAdaptiveTickRate());
        assertEquals(0.5f, PropaneMod.getSoundVolumeMultiplier());
        // 600 ticks make six 100-tick rounds, and 6 × 4 = 24.
        assertEquals("Recycled: 24, Allocated: 0", MemoryManager.getStats(), "4 living entities every 100 ticks");
        assertTrue(mc.f_91060_.reloads >= 1, "the low band reloads every 600 ticks");
    }
}
