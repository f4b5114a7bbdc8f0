/*
 * Checks the entity-side helpers against a player at (0, 64, 0): AI freezing and level of detail
 * by distance, camera culling, skipping still mobs that look away, particle throttling, AFK
 * detection, a visibility cache and a path cache. Each helper keeps static state, so every test
 * begins with its reset call. Each threshold is probed exactly at its value and just beyond it,
 * and the counters checked count changes of state or dropped calls rather than calls.
 */
package com.midezo.propane.utils;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EntityHelpersTest {
    private final Player player = new Player(0, 64, 0);

    @Test
    void mobAiFreezesBeyond64BlocksAndCountsOnlyChanges() {
        MobAIFreezer.reset();
        Mob mob = new Mob(64, 64, 0);
        // Freezing needs a distance strictly above 64; a mob at exactly 64 stays active.
        assertFalse(MobAIFreezer.shouldFreezeMobAI(mob, player), "exactly 64 blocks");
        mob.position = new Vec3(64.1, 64, 0);
        assertTrue(MobAIFreezer.shouldFreezeMobAI(mob, player));
        assertTrue(MobAIFreezer.shouldFreezeMobAI(mob, player));
        // Two freezing answers for one mob count once, and unfreezing it brings the count back to
        // 0.
        assertEquals(1, MobAIFreezer.getFrozenMobsCount());
        mob.position = new Vec3(10, 64, 0);
        assertFalse(MobAIFreezer.shouldFreezeMobAI(mob, player));
        assertEquals(0, MobAIFreezer.getFrozenMobsCount());
    }

    @Test
    void entityLodSimplifiesBeyond32BlocksAndCountsOnlyChanges() {
        EntityLODSystem.reset();
        Mob mob = new Mob(32, 64, 0);
        // The same pattern holds at 32 blocks: level 1 only beyond 32, with the simplified count
        // following changes, not calls.
        assertEquals(0, EntityLODSystem.getEntityLODLevel(mob, player), "exactly 32 blocks");
        mob.position = new Vec3(33, 64, 0);
        assertEquals(1, EntityLODSystem.getEntityLODLevel(mob, player));
        assertEquals(1, EntityLODSystem.getEntityLODLevel(mob, player));
        assertEquals(1, EntityLODSystem.getSimplifiedEntitiesCount());
        mob.position = new Vec3(3, 64, 0);
        assertEquals(0, EntityLODSystem.getEntityLODLevel(mob, player));
        assertEquals(0, EntityLODSystem.getSimplifiedEntitiesCount());
    }

    @Test
    void frustumCullsBeyond64BlocksAndBehindTheCamera() {
        FrustumCulling.resetCulledCounter();
        Camera camera = new Camera();
        // The default camera sits at the origin and looks along +z. A mob at right angles is still
        // drawn; one at z = 64.1 and one behind at z = -1 are culled, which makes 2.
        assertTrue(FrustumCulling.shouldRenderEntity(new Mob(0, 0, 64), camera), "exactly 64 blocks");
        assertTrue(FrustumCulling.shouldRenderEntity(new Mob(10, 0, 0), camera), "square to the view");
        assertFalse(FrustumCulling.shouldRenderEntity(new Mob(0, 0, 64.1), camera));
        assertFalse(FrustumCulling.shouldRenderEntity(new Mob(0, 0, -1), camera));
        assertEquals(2, FrustumCulling.getCulledEntitiesCount());
    }

    @Test
    void stillEntitiesLookingAwayAreSkippedEverySecondCall() {
        EntityRenderSkipper.reset();
        Mob mob = new Mob(0, 64, 10);
        List<Boolean> skipped = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // A still mob that does not face the player is skipped on every second call, and only
            // the skips are counted.
            skipped.add(EntityRenderSkipper.shouldSkipEntityRender(mob, player));
        }
        assertEquals(List.of(false, true, false, true), skipped);
        assertEquals(2, EntityRenderSkipper.getSkippedEntitiesCount());

        // Moving at 0.2 along x keeps it drawn, as does looking along -z toward the player at the
        // origin.
        mob.motion = new Vec3(0.2, 0, 0);
        assertFalse(EntityRenderSkipper.shouldSkipEntityRender(mob, player));
        mob.motion = Vec3.f_82478_;
        mob.look = new Vec3(0, 0, -1);
        assertFalse(EntityRenderSkipper.shouldSkipEntityRender(mob, player), "looking at the player");
        // Looking away again restarts the alternation with a draw.
        mob.look = new Vec3(0, 0, 1);
        assertFalse(EntityRenderSkipper.shouldSkipEntityRender(mob, player), "the cycle starts again");
    }

    @Test
    void particlesBeyond32BlocksAreDroppedAndCounted() {
        ParticleThrottler.resetThrottledCounter();
        // Sources at 33 and exactly 32 blocks, and a block 40 away, are all dropped, which gives
        // the count of 3; a mob on the player's spot and a null source spawn.
        assertFalse(ParticleThrottler.shouldSpawnParticle(new Mob(33, 64, 0), player));
        assertFalse(ParticleThrottler.shouldSpawnParticle(new Mob(32, 64, 0), player), "no chance left at 32 blocks");
        assertFalse(ParticleThrottler.shouldSpawnParticle(new BlockPos(0, 64, 40), player));
        assertTrue(ParticleThrottler.shouldSpawnParticle(new Mob(0, 64, 0), player));
        // The cast selects the entity overload for null.
        assertTrue(ParticleThrottler.shouldSpawnParticle((Mob) null, player));
        assertEquals(3, ParticleThrottler.getThrottledParticlesCount());
    }

    @Test
    void playerIsAfkAfter600UpdatesWithoutMovingMoreThanATenth() {
        AfkDetector.reset();
        for (int i = 0; i < 599; i++) {
            AfkDetector.update(player);
        }
        assertFalse(AfkDetector.isPlayerAfk());
        // The 600th update, with a drift of 0.09, still counts as standing still, and the later
        // move of 0.21 ends AFK.
        player.position = new Vec3(0.09, 64, 0);
        AfkDetector.update(player);
        assertTrue(AfkDetector.isPlayerAfk(), "the first update and a drift under 0.1 count as standing still");
        player.position = new Vec3(0.3, 64, 0);
        AfkDetector.update(player);
        assertFalse(AfkDetector.isPlayerAfk());
    }

    @Test
    void visibilityIsCachedForTenCallsAndTheLeastRecentOfMoreThan100IsDropped() {
        VisibilityCache.reset();
        Mob mob = new Mob(0, 64, 0);
        // A fresh true is served for ten calls, and the eleventh takes false.
        assertTrue(VisibilityCache.isEntityVisible(mob, true));
        for (int i = 0; i < 10; i++) {
            assertTrue(VisibilityCache.isEntityVisible(mob, false));
        }
        assertFalse(VisibilityCache.isEntityVisible(mob, false));

        // One hundred new mobs push the cache to 101 entries, so the first mob, used least
        // recently, is dropped and its next call takes the fresh value.
        for (int i = 0; i < 100; i++) {
            VisibilityCache.isEntityVisible(new Mob(i, 64, 0), true);
        }
        assertTrue(VisibilityCache.isEntityVisible(mob, true), "evicted, so the fresh value counts");
        // A null entity answers true.
        assertTrue(VisibilityCache.isEntityVisible(null, false));
    }

    @Test
    void pathsAreReusedForTheSameDestinationAndFor40UpdatesAfterACancel() {
        PathfindingCache.reset();
        Mob mob = new Mob(0, 64, 0);
        assertFalse(PathfindingCache.shouldReusePath(mob, new BlockPos(1, 64, 1)));
        assertTrue(PathfindingCache.shouldReusePath(mob, new BlockPos(1, 64, 1)));

        PathfindingCache.registerActivePathfinding();
        PathfindingCache.registerCanceledPathfinding(mob);
        // A second cancel does not take the active count below 0.
        PathfindingCache.registerCanceledPathfinding(mob);
        assertEquals(0, PathfindingCache.getActivePathfindingTasks());
        // The cancel's cooldown lasts 40 updateCooldowns calls: a new destination is still reused
        // after 39 but not after the 40th.
        for (int i = 0; i < 39; i++) {
            PathfindingCache.updateCooldowns();
        }
        assertTrue(PathfindingCache.shouldReusePath(mob, new BlockPos(9, 64, 9)));
        PathfindingCache.updateCooldowns();
        assertFalse(PathfindingCache.shouldReusePath(mob, new BlockPos(9, 64, 9)));
    }
}
