/*
 * Checks that PropaneMod.shutdown() prints its release message and switches off the mod and both
 * engines. It then checks that a later tick at a low frame rate leaves the particle option at ALL.
 */
package com.midezo.propane;

import com.midezo.propane.engines.CarbonEngineLib;
import com.midezo.propane.engines.HydrogenEngineLib;
import net.minecraft.client.ParticleStatus;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** In a JVM of its own: shutdown() ends the mod's threads for good. */
class ShutdownTest extends PropaneTestBase {

    @Test
    void shutdownTurnsTheModAndBothEnginesOffAndReleasesItsThreads() {
        // Standard output is swapped for a buffer so that the release message can be read back.
        // The finally block puts it back even if shutdown throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PropaneMod.shutdown();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[PropaneMod] Resources released"));
        assertFalse(PropaneMod.isModEnabled());
        assertFalse(HydrogenEngineLib.isEnabled());
        assertFalse(CarbonEngineLib.CarbonEngine.isEnabled());

        // A low 25 fps tick is used here; the particle option keeping its default ALL shows that
        // no tuning happens after shutdown.
        mc.fps = 25;
        host.tick(60);
        assertEquals(ParticleStatus.ALL, options.m_231929_().m_231551_(), "no tuning once shut down");
    }
}
