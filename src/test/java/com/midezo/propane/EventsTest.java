/*
 * Exercises the mod's event handlers through the host: client ticks at chosen frame rates,
 * living-entity ticks, entities joining and the F3 overlay. Each test checks how the options,
 * counters, flags and engines respond. The frame rate is set through mc.fps, and the tuning needs
 * a batch of 60 ticks to register a new rate before the next batch applies it; that is why most
 * tests tick twice or use settleThenTick. The option values are read through their accessors and
 * compared against the low, medium and high bands.
 */
package com.midezo.propane;

import com.midezo.propane.engines.CarbonEngineLib;
import com.midezo.propane.engines.HydrogenEngineLib;
import com.midezo.propane.utils.ChunkLoadOptimizer;
import com.midezo.propane.utils.DirtyRegionTracker;
import com.midezo.propane.utils.EntityLODSystem;
import com.midezo.propane.utils.TileEntitySleepManager;
import example.PropaneExample;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventsTest extends PropaneTestBase {

    /** Runs 60 ticks at the frame rate, so the tuning has seen it, then 60 more. */
    private void settleThenTick(int fps) {
        mc.fps = fps;
        host.tick(60);
        host.tick(60);
    }

    @Test
    void theHostLoadsTheModAndHandsItsHandlersTheirEvents() throws Exception {
        // Standard output is captured only while the host is built, and the finally restores it
        // even if construction throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            host = new PropaneExample();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[PropaneMod] Initialized in safe mode. Use /propane toggle to enable."));
        assertTrue(HydrogenEngineLib.isEnabled() && CarbonEngineLib.CarbonEngine.isEnabled());
        assertFalse(host.type("/propane help").isEmpty());
        host.tick(1);
        // One tick is enough for the compact stats to show the 60 FPS set in the host's
        // constructor.
        assertEquals("FPS: 60, Level: 0, Paths: 0, TileEntities: 0", HydrogenEngineLib.getCompactStats());
    }

    @Test
    void clientTickTunesTheOptionsForALowFrameRate() {
        options.m_231984_().m_231514_(12);
        mc.fps = 25;
        host.tick(60);
        // Read after the first batch, so the assertion below measures only the second batch's step
        // of 2.
        int distance = options.m_231984_().m_231551_();
        host.tick(60);

        assertEquals(distance - 2, options.m_231984_().m_231551_());
        assertEquals(ParticleStatus.MINIMAL, options.m_231929_().m_231551_());
        assertEquals(CloudStatus.OFF, options.m_232050_().m_231551_());
        assertEquals(0, options.m_232119_().m_231551_());
        assertEquals(0.5, options.m_232018_().m_231551_());
        assertTrue(HydrogenEngineLib.getCompactStats().startsWith("FPS: 25,"));
        assertFalse(mc.f_91073_.m_7726_().m_7827_().checked.isEmpty(), "lighting re-checked");
    }

    @Test
    void frameRateBandsLeaveLockedSettingsAlone() {
        // Particles and clouds are locked at ALL and FANCY. At 25 FPS they are kept, m_232121_
        // keeps 2, and mipmap levels still drop to 0.
        options.m_231929_().m_231514_(ParticleStatus.ALL);
        options.m_232050_().m_231514_(CloudStatus.FANCY);
        type("/propane lock particles");
        type("/propane lock clouds");
        settleThenTick(25);
        assertEquals(ParticleStatus.ALL, options.m_231929_().m_231551_());
        assertEquals(CloudStatus.FANCY, options.m_232050_().m_231551_());
        assertEquals(2, options.m_232121_().m_231551_(), "the extra low-band settings need all three unlocked");
        assertEquals(0, options.m_232119_().m_231551_());
    }

    @Test
    void mediumAndHighBands() {
        // At 45 FPS the render distance is raised from 4 to 6. Switching to 100 FPS then sets the
        // high-band mipmap 2 and m_232018_ 1.0 but leaves the distance at 6.
        options.m_231984_().m_231514_(4);
        settleThenTick(45);
        assertEquals(6, options.m_231984_().m_231551_(), "the medium band raises the render distance to 6");
        assertEquals(CloudStatus.FAST, options.m_232050_().m_231551_());
        assertEquals(1, options.m_232121_().m_231551_());

        settleThenTick(100);
        assertEquals(2, options.m_232119_().m_231551_());
        assertEquals(1.0, options.m_232018_().m_231551_());
        assertEquals(6, options.m_231984_().m_231551_());
    }

    @Test
    void aSuddenDropAppliesTheUltraSettingsInsteadOfTheBand() {
        // Settling at 100 FPS and then dropping to 65 is treated as a sudden drop. It produces the
        // ultra values (mipmap 1, m_232035_ 260).
        settleThenTick(100);
        mc.fps = 65;
        host.tick(60);
        assertEquals(1, options.m_232119_().m_231551_());
        assertEquals(260, options.m_232035_().m_231551_());
    }

    @Test
    void aFrameRateAtFiveOrBelowTurnsFeaturesOffAndAppliesUltraSettings() {
        // Culling and lazy tile start off, so each is turned on here so that the 5 FPS tick has
        // something to turn off.
        type("/propane culling");
        type("/propane lazytile");
        mc.fps = 5;
        host.tick(1);
        assertFalse(PropaneMod.isEntityCullingEnabled());
        assertEquals(260, options.m_232035_().m_231551_());
        assertTrue(type("/propane status").contains("§fLazy TileEntity: §cDisabled"));
    }

    @Test
    void theBalancerStabilisesAFrameRateFarFromTheTargetAndRelaxesNearIt() {
        // fpsTarget is 144 from the base class, so 60 FPS is far from the target. With score 0.5
        // the render distance steps from 5 to 3, is floored at 4, clouds go OFF and the cooldown
        // becomes 40.
        type("/propane ultrafps");
        mc.fps = 60;
        host.tick(60);
        options.m_231984_().m_231514_(5);
        options.m_232050_().m_231514_(CloudStatus.FANCY);
        PropaneMod.stabilityScore = 0.5f;
        PropaneMod.miracleCooldown = 0;
        host.tick(60);
        assertEquals(4, options.m_231984_().m_231551_(), "steps down by 2 with a floor of 4");
        assertEquals(CloudStatus.OFF, options.m_232050_().m_231551_());
        assertEquals(40, PropaneMod.miracleCooldown);

        PropaneMod.miracleCooldown = 0;
        // With score 1.0 and target 60 equal to the frame rate, the balancer relaxes: render
        // distance 10, clouds FAST, cooldown 100.
        PropaneMod.stabilityScore = 1.0f;
        PropaneMod.fpsTarget = 60f;
        host.tick(60);
        assertEquals(10, options.m_231984_().m_231551_());
        assertEquals(CloudStatus.FAST, options.m_232050_().m_231551_());
        assertEquals(100, PropaneMod.miracleCooldown);
    }

    @Test
    void fastMovementAfterADropAppliesAntiStutterSettingsPastTheLocks() {
        mc.fps = 60;
        host.tick(60);
        // The lock is taken at the settled value before 12 is set. The drop from 60 to 40 FPS
        // while moving 0.8 per tick changes m_232018_ and m_232121_, yet the locked distance stays
        // 12.
        type("/propane lock renderdistance");
        options.m_231984_().m_231514_(12);
        mc.f_91074_.motion = new Vec3(0.8, 0, 0);
        mc.fps = 40;
        host.tick(1);
        assertEquals(12, options.m_231984_().m_231551_());
        assertEquals(0.5, options.m_232018_().m_231551_());
        assertEquals(0, options.m_232121_().m_231551_());
    }

    @Test
    void lazyTileScanPutsIdleBlockEntitiesToSleep() {
        type("/propane lazytile");
        host.tick(1);
        // Advancing game time by 501 between two ticks leaves the block entity at (8, 64, 8) idle
        // long enough to be counted as sleeping.
        mc.f_91073_.gameTime += 501;
        host.tick(1);
        assertEquals(1, TileEntitySleepManager.getSkippedTileEntitiesCount());
    }

    @Test
    void renderBatchingPassesDirtyChunksOrAllLoadedOnes() {
        mc.fps = 40;
        DirtyRegionTracker.markChunkDirty(new ChunkPos(1, 0));
        host.tick(5);
        // The dirty chunk (1, 0) reaches the renderer as section (1, 0, 0) and its mark is
        // cleared.
        assertEquals(List.of(new BlockPos(1, 0, 0)), mc.f_91060_.dirtySections);
        assertFalse(DirtyRegionTracker.isChunkDirty(new ChunkPos(1, 0)));

        type("/propane dirtyregion");
        host.tick(5);
        // The renderer's list keeps the earlier entry. A radius-4 diamond holds 1 + 4 + 8 + 12 +
        // 16 = 41 sections.
        assertEquals(1 + 41, mc.f_91060_.dirtySections.size(), "a diamond of radius 4 below 60 FPS");
    }

    @Test
    void lodAndPrefetchFollowThePlayer() {
        type("/propane lod");
        host.tick(10);
        assertEquals(1, EntityLODSystem.getSimplifiedEntitiesCount(), "the mob 100 blocks away");

        // At x 200.5 the player is in chunk 12, so three chunks ahead in +x is chunk 15.
        mc.f_91074_.position = new Vec3(200.5, 64, 0.5);
        mc.f_91074_.motion = new Vec3(0.2, 0, 0);
        host.tick(20);
        assertTrue(mc.f_91073_.m_7232_(15, 0), "three chunks ahead are loaded");
        assertTrue(ChunkLoadOptimizer.isPriorityChunk(16, 4));
        assertFalse(ChunkLoadOptimizer.isPriorityChunk(0, 0));
    }

    @Test
    void entityJoiningIsMadeVisibleWhileCullingIsOn() {
        // This mob is never added to the level; the event is posted directly, so only the join
        // handler touches it.
        Mob mob = new Mob(3, 64, 3);
        mob.invisible = true;
        host.post(new EntityJoinLevelEvent(mob));
        assertTrue(mob.invisible);

        type("/propane culling");
        host.post(new EntityJoinLevelEvent(mob));
        assertFalse(mob.invisible);
    }

    @Test
    void mobsFartherThan64BlocksAreFrozen() {
        // The player is at x 0.5, so the mobs are 9.5 and 69.5 blocks away. Only the far one's
        // tick is cancelled, until mobai turns the freezing off.
        Mob near = host.spawn(10, 64, 0);
        Mob far = host.spawn(70, 64, 0);
        near.motion = far.motion = new Vec3(0, 0, 1);
        host.tick(1);
        assertEquals(1, near.position.f_82481_);
        assertEquals(0, far.position.f_82481_);

        type("/propane mobai");
        host.tick(1);
        assertEquals(1, far.position.f_82481_);
    }

    @Test
    void f3ShowsTheStatusLineAndTheDebugOverlayWithTheHydrogenLine() {
        List<String> lines = host.f3();
        // By default only the single status line is drawn, showing the 60 FPS frame rate.
        assertTrue(lines.get(0).startsWith("§aPropaneMod: Enabled §7| FPS: §e60"));
        assertEquals(1, lines.size());

        type("/propane debug");
        lines = host.f3();
        assertTrue(lines.contains("§6PropaneMod Debug"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("§fHydrogen: §7FPS: ")));

        type("/propane hydrogen");
        assertFalse(host.f3().stream().anyMatch(l -> l.startsWith("§fHydrogen: ")));
    }

    @Test
    void f3DrawsNothingWhileHiddenAndOnlyTheStateWhileTheModIsOff() {
        GuiGraphics graphics = new GuiGraphics();
        // Posted directly without setting the F3 flag that host.f3() sets, so nothing is drawn.
        host.post(new RenderGuiOverlayEvent.Post(VanillaGuiOverlay.DEBUG_TEXT.type(), graphics));
        assertTrue(graphics.lines.isEmpty(), "F3 is not shown");

        type("/propane debug");
        type("/propane toggle");
        assertEquals(List.of("§cPropaneMod: Disabled"), host.f3());
    }
}
