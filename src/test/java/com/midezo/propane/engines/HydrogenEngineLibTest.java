/*
 * Checks the hydrogen engine's shared state: path reuse with a cancel cooldown, a ten-call
 * visibility cache, AFK counting, task scheduling, entity and tile-entity counters, stutter
 * detection and frame-rate stabilisation. Frame rates reach the engine only through update(mc),
 * which is handed mc with its fps set. feed sets that rate and repeats update, while stat pulls
 * one number out of the getStats() text, so these tests depend on its "Name: number" wording.
 * setUp re-initialises the engine and gives the shared Minecraft a fresh level before each test.
 */
package com.midezo.propane.engines;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HydrogenEngineLibTest {
    private final Minecraft mc = Minecraft.m_91087_();

    @BeforeEach
    void setUp() {
        mc.f_91073_ = new ClientLevel();
        HydrogenEngineLib.init();
    }

    /**
     * Each update call adds one frame-rate sample at the given fps.
     */
    private void feed(int fps, int times) {
        mc.fps = fps;
        for (int i = 0; i < times; i++) {
            HydrogenEngineLib.update(mc);
        }
    }

    private int stat(String name) {
        // The first run of digits after "name: " is taken, and the assertion fails the test if the
        // label is missing.
        Matcher matcher = Pattern.compile(name + ": (\\d+)").matcher(HydrogenEngineLib.getStats());
        assertTrue(matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void pathsAreReusedForTheSameDestinationAndDuringACooldown() {
        Mob mob = new Mob(0, 64, 0);
        assertFalse(HydrogenEngineLib.shouldReusePathfinding(mob, new BlockPos(1, 64, 1)));
        assertTrue(HydrogenEngineLib.shouldReusePathfinding(mob, new BlockPos(1, 64, 1)));
        // A different destination for the same mob is not reused.
        assertFalse(HydrogenEngineLib.shouldReusePathfinding(mob, new BlockPos(5, 64, 5)));

        HydrogenEngineLib.registerActivePathfinding();
        assertEquals(1, stat("Active paths"));
        HydrogenEngineLib.registerCanceledPathfinding(mob);
        // Two cancels after one registration leave the count at 0, not -1.
        HydrogenEngineLib.registerCanceledPathfinding(mob);
        assertEquals(0, stat("Active paths"));
        // The cancel started a cooldown. After 39 updates the mob still reuses a new destination,
        // and the 40th update ends that.
        feed(60, 39);
        assertTrue(HydrogenEngineLib.shouldReusePathfinding(mob, new BlockPos(9, 64, 9)));
        feed(60, 1);
        assertFalse(HydrogenEngineLib.shouldReusePathfinding(mob, new BlockPos(9, 64, 9)));
    }

    @Test
    void visibilityIsCachedForTenCalls() {
        UUID id = UUID.randomUUID();
        // The fresh true is cached and returned for the next ten calls despite false, and the
        // eleventh call takes the new value.
        assertTrue(HydrogenEngineLib.isEntityVisible(id, true));
        for (int i = 0; i < 10; i++) {
            assertTrue(HydrogenEngineLib.isEntityVisible(id, false));
        }
        assertFalse(HydrogenEngineLib.isEntityVisible(id, false));

        // With the engine disabled, the given true comes straight back.
        HydrogenEngineLib.setEnabled(false);
        assertTrue(HydrogenEngineLib.isEntityVisible(id, true));
    }

    @Test
    void playerIsAfkAfter600StillUpdatesUntilMoving() {
        // 599 still updates are not enough and the 600th makes the player AFK; one moving update
        // clears it at once.
        for (int i = 0; i < 599; i++) {
            HydrogenEngineLib.updateAfkState(false);
        }
        assertFalse(HydrogenEngineLib.isPlayerAfk());
        HydrogenEngineLib.updateAfkState(false);
        assertTrue(HydrogenEngineLib.isPlayerAfk());
        HydrogenEngineLib.updateAfkState(true);
        assertFalse(HydrogenEngineLib.isPlayerAfk());
    }

    @Test
    void scheduledTaskRunsOnTheGivenScheduler() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        CountDownLatch ran = new CountDownLatch(1);
        // A zero delay lets the task run as soon as the scheduler's thread is free, and the latch
        // waits at most two seconds.
        HydrogenEngineLib.scheduleTask(scheduler, ran::countDown, 0);
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        scheduler.shutdown();
    }

    @Test
    void statsCountThrottledEntitiesAndTheLatestSkippedTileEntities() {
        HydrogenEngineLib.registerThrottledEntity();
        HydrogenEngineLib.registerThrottledEntity();
        // Throttled entities add up to 2, while skipped tile entities keep only the latest value,
        // so 3 and then 5 shows 5.
        HydrogenEngineLib.registerSkippedTileEntity(3);
        HydrogenEngineLib.registerSkippedTileEntity(5);
        assertEquals(2, stat("Throttled entities"));
        assertEquals(5, stat("Skipped TileEntities"));
        // The compact FPS of 50 is the mean of the two samples 40 and 60.
        feed(40, 1);
        feed(60, 1);
        assertEquals("FPS: 50, Level: 0, Paths: 0, TileEntities: 5", HydrogenEngineLib.getCompactStats());
    }

    @Test
    void fiveSharpRisesInTheLast30SamplesAreAStutter() {
        // Each pass feeds 30 samples (1 + 8 + 21). Pass 4 starts at 1000 and pass 5 at 300, so
        // they hold four and five rises from 300 to 1000, and only five add a stutter.
        for (int fourOrFive = 4; fourOrFive <= 5; fourOrFive++) {
            HydrogenEngineLib.reset();
            // The stutter count after reset is the baseline for the comparison below.
            int stutters = stat("Stutters detected");
            feed(fourOrFive == 5 ? 300 : 1000, 1);
            for (int i = 0; i < 4; i++) {
                feed(1000, 1);
                feed(300, 1);
            }
            feed(1000, 21);
            assertEquals(fourOrFive == 5 ? stutters + 1 : stutters, stat("Stutters detected"));
        }
    }

    @Test
    void stabilisationStartsOnADropOrAVaryingRateAndTheLevelRisesOnlyOnADeepDrop() {
        // The stabilisation count survives reset, so each case adds one to this single baseline.
        int stabilizations = stat("Stabilizations");
        // Ten equal samples start no stabilisation.
        feed(100, 10);
        assertEquals(stabilizations, stat("Stabilizations"), "a steady rate needs nothing");

        HydrogenEngineLib.reset();
        feed(100, 9);
        // A drop from 100 to 80 after nine steady samples starts one stabilisation but leaves the
        // level at 0.
        feed(80, 1);
        assertEquals(stabilizations + 1, stat("Stabilizations"));
        assertEquals(0, stat("Current level"));

        HydrogenEngineLib.reset();
        // Alternating 50 and 150 averages 100 but strays 50% from it.
        for (int i = 0; i < 5; i++) {
            feed(50, 1);
            feed(150, 1);
        }
        assertEquals(stabilizations + 2, stat("Stabilizations"), "the rate varies by more than 10%");

        HydrogenEngineLib.reset();
        feed(100, 9);
        // A drop from 100 to 10 is deep enough to raise the level to 1.
        feed(10, 1);
        assertEquals(1, stat("Current level"));
    }
}
