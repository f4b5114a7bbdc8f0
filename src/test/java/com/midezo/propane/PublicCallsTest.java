/*
 * Calls the mod's public static methods directly rather than through commands or events: resetting
 * optimizations, entity and occlusion culling, and pathfinding. The path is computed on a pool
 * thread and its result comes back through the client task queue, which awaitClientTask drains
 * until the navigation has a path.
 */
package com.midezo.propane;

import com.midezo.propane.utils.FrustumCulling;
import com.midezo.propane.utils.TextureLRUCache;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PublicCallsTest extends PropaneTestBase {

    @Test
    void resetOptimizationsTurnsTheModOnWithDefaultsAndShowsEveryEntity() {
        // Builds up state for the reset to undo: ultra mode on, particles locked, the mod off,
        // hidden entities and a cached texture.
        type("/propane ultrafps");
        type("/propane lock particles");
        type("/propane toggle");
        Mob hidden = host.spawn(5, 64, 5);
        hidden.invisible = true;
        mc.f_91074_.invisible = true;
        TextureLRUCache.cacheTexture(new ResourceLocation("propane:stone"), new Object());

        PropaneMod.resetOptimizations();
        assertTrue(PropaneMod.isModEnabled());
        assertFalse(PropaneMod.isUltraFpsMode());
        assertFalse(PropaneMod.isParticlesLocked());
        assertFalse(hidden.invisible);
        assertTrue(mc.f_91074_.invisible, "the local player is left alone");
        assertEquals(0, TextureLRUCache.getCacheSize());
    }

    @Test
    void entityCullingCountsEntitiesFarAwayOrBehindTheCamera() {
        // The extra mob 10 blocks along -z joins the host's mob at x 100, giving the two counted
        // as culled.
        host.spawn(0.5, 64, -10);
        PropaneMod.applyEntityCulling(mc);
        assertEquals(2, FrustumCulling.getCulledEntitiesCount(), "the mob 100 blocks away and the one behind");
        assertTrue(mc.m_91307_().sections.isEmpty());

        // With frustum culling turned off, a fresh count after both culling calls stays at 0.
        type("/propane frustumculling");
        FrustumCulling.resetCulledCounter();
        PropaneMod.applyEntityCulling(mc);
        PropaneMod.applyOcclusionCulling(mc);
        assertEquals(0, FrustumCulling.getCulledEntitiesCount());
    }

    @Test
    void pathIsComputedOnThePoolAndAppliedOnTheClientThread() throws Exception {
        type("/propane multipath");
        Mob mob = host.spawn(100, 64, 0);
        PathNavigation navigation = new PathNavigation();
        // The mob is 100 blocks from the player and the target 10 blocks from the mob. The result
        // is applied only when runTasks drains the queue, so the assertions wait on the
        // navigation's path.
        PropaneMod.submitPathfindingTask(mob, navigation, new BlockPos(90, 64, 0));
        awaitClientTask(() -> navigation.path != null);
        assertEquals(new BlockPos(90, 64, 0), navigation.path.target);
        assertEquals(1.0, navigation.speed);
    }

    @Test
    void noPathForNearMobsUnloadedTargetsOrMobsThatMoved() throws Exception {
        type("/propane multipath");
        // The mob at x 40 is too near to be queued, and the target at x 1000 lies outside the
        // loaded chunks. Neither leaves a task.
        PropaneMod.submitPathfindingTask(host.spawn(40, 64, 0), new PathNavigation(), new BlockPos(30, 64, 0));
        PropaneMod.submitPathfindingTask(host.spawn(100, 64, 0), new PathNavigation(), new BlockPos(1000, 64, 0));
        assertTrue(PropaneMod.pathfindingTasks.isEmpty());

        Mob moved = host.spawn(-100, 64, 0);
        PathNavigation movedNavigation = new PathNavigation();
        PathNavigation stillNavigation = new PathNavigation();
        PropaneMod.submitPathfindingTask(moved, movedNavigation, new BlockPos(-90, 64, 0));
        PropaneMod.submitPathfindingTask(host.spawn(0, 64, 100), stillNavigation, new BlockPos(0, 64, 90));
        // Moves the mob after submission. Waiting for the still mob's path, then 200 ms and one
        // more drain, gives the moved mob's task time to come back, and its path must stay null.
        moved.position = new Vec3(-101, 64, 0);
        awaitClientTask(() -> stillNavigation.path != null);
        Thread.sleep(200);
        mc.runTasks();
        assertNull(movedNavigation.path);
    }
}
