/*
 * Checks the world-side helpers: sleeping block entities, dirty section and chunk tracking, the
 * priority chunk square, prefetching ahead of the player, distance-based sound muting and volume,
 * a texture cache, an object pool and the debug overlay. Every helper keeps static state, so each
 * test starts with reset. Positions are in blocks, and the chunk and section cases turn on floor
 * division by 16, the width of a chunk.
 */
package com.midezo.propane.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldHelpersTest {
    private final Player player = new Player(0, 0, 0);

    @Test
    void blockEntitiesSleepAfterAGapOfMoreThan500TicksUntilWoken() {
        TileEntitySleepManager.reset();
        BlockEntity furnace = new BlockEntity(new BlockPos(8, 64, 8));
        // Ticks 100 and 600 are 500 apart, so the furnace still updates. At 1101 the gap from 600
        // is 501, which puts it to sleep, and it stays asleep at 1102; both refusals are counted.
        assertTrue(TileEntitySleepManager.shouldUpdateTileEntity(furnace, 100));
        assertTrue(TileEntitySleepManager.shouldUpdateTileEntity(furnace, 600), "a gap of exactly 500");
        assertFalse(TileEntitySleepManager.shouldUpdateTileEntity(furnace, 1101));
        assertFalse(TileEntitySleepManager.shouldUpdateTileEntity(furnace, 1102), "asleep");
        assertEquals(2, TileEntitySleepManager.getSkippedTileEntitiesCount());

        // Waking it at tick 2000 lets the update at 2010 through.
        TileEntitySleepManager.wakeTileEntity(furnace.m_58899_(), 2000);
        assertTrue(TileEntitySleepManager.shouldUpdateTileEntity(furnace, 2010));
    }

    @Test
    void dirtyBlocksMarkTheirSectionAndChunksAreTrackedApart() {
        DirtyRegionTracker.reset();
        // Block (17, 70, -1) is in section (1, 4, -1), and so is (31, 64, -16): 17 and 31 give 1,
        // 70 and 64 give 4, and -1 and -16 give -1.
        DirtyRegionTracker.markBlockDirty(new BlockPos(17, 70, -1));
        assertTrue(DirtyRegionTracker.isSectionDirty(SectionPos.m_123199_(new BlockPos(31, 64, -16))));
        // Marking a block dirties only its section, not the chunk (1, -1) that holds it.
        assertFalse(DirtyRegionTracker.isChunkDirty(new ChunkPos(1, -1)));

        DirtyRegionTracker.markChunkDirty(new ChunkPos(1, -1));
        // The duplicate and the null are ignored, leaving one dirty chunk. Clearing that chunk
        // leaves the dirty section in place.
        DirtyRegionTracker.markChunkDirty(new ChunkPos(1, -1));
        DirtyRegionTracker.markChunkDirty(null);
        assertEquals(1, DirtyRegionTracker.getDirtyChunksCount());
        DirtyRegionTracker.clearDirtyChunk(new ChunkPos(1, -1));
        assertEquals(0, DirtyRegionTracker.getDirtyChunksCount());
        assertEquals(1, DirtyRegionTracker.getDirtySectionsCount());
    }

    @Test
    void priorityChunksAreTheNineByNineAroundThePlayer() {
        ChunkLoadOptimizer.reset();
        // At (-0.5, -0.5) the player is in chunk (-1, -1), so the square spans -5 to 3 on both
        // axes. (-5, 3) is inside, and (4, 0) and (-6, -1) are just outside.
        player.position = new Vec3(-0.5, 64, -0.5);
        ChunkLoadOptimizer.updatePriorityChunks(player);
        assertTrue(ChunkLoadOptimizer.isPriorityChunk(-5, 3));
        assertFalse(ChunkLoadOptimizer.isPriorityChunk(4, 0));
        assertFalse(ChunkLoadOptimizer.isPriorityChunk(-6, -1));

        // At x = 200, in chunk 12, the square moves and the old centre drops out.
        player.position = new Vec3(200, 64, 0);
        ChunkLoadOptimizer.updatePriorityChunks(player);
        assertFalse(ChunkLoadOptimizer.isPriorityChunk(-1, -1));
    }

    @Test
    void chunksAheadOfThePlayerArePrefetchedOnce() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_ = new ClientLevel();
        mc.f_91074_ = player;
        ChunkPrefetcher.reset();
        // This motion gives a heading along +x only. Two prefetch calls still count 3 chunks, so
        // chunks already prefetched are not counted again.
        player.motion = new Vec3(0.6, 0, 0.3);
        ChunkPrefetcher.updatePlayerMovement(player);
        ChunkPrefetcher.prefetchChunks(mc);
        ChunkPrefetcher.prefetchChunks(mc);
        assertTrue(level.m_7232_(3, 0));
        assertFalse(level.m_7232_(3, 1), "z under half of the heading counts as 0");
        assertEquals(3, ChunkPrefetcher.getPrefetchedChunksCount());

        // A motion of 0.05 is too slow to change the heading, so from x = 160, chunk 10,
        // prefetching runs on to chunk 13 and adds three chunks, 6 in all.
        player.motion = new Vec3(0, 0, -0.05);
        ChunkPrefetcher.updatePlayerMovement(player);
        player.position = new Vec3(160, 0, 0);
        ChunkPrefetcher.prefetchChunks(mc);
        assertTrue(level.m_7232_(13, 0), "a slow step keeps the last heading");
        assertEquals(6, ChunkPrefetcher.getPrefetchedChunksCount());
    }

    @Test
    void distantAmbientSoundsAreMutedBelow30FpsAndQuietened() {
        SoundOptimizer.reset();
        ResourceLocation lava = new ResourceLocation("minecraft:block.lava.ambient");
        BlockPos far = new BlockPos(100, 0, 0);
        // Lava ambience 100 blocks away is muted at 29 fps but not at 30. It is kept at exactly 16
        // blocks, and the cow sound is kept too, so one mute is counted.
        assertTrue(SoundOptimizer.shouldMuteSound(lava, far, player, 29));
        assertFalse(SoundOptimizer.shouldMuteSound(lava, far, player, 30));
        assertFalse(SoundOptimizer.shouldMuteSound(lava, new BlockPos(16, 0, 0), player, 29), "exactly 16 blocks");
        assertFalse(SoundOptimizer.shouldMuteSound(new ResourceLocation("entity.cow.ambient"), far, player, 29));
        assertEquals(1, SoundOptimizer.getMutedSoundsCount());

        BlockPos mid = new BlockPos(16, 0, 8);
        // At (16, 0, 8), about 17.9 blocks away, the volume is 0.375 at 60 fps and 0.125 below 30.
        // At 100 blocks it is 0.25 and 0.1, and one block away it stays full.
        assertEquals(0.375f, SoundOptimizer.getAdjustedVolume(lava, mid, player, 1.0f, 60), 1e-6);
        assertEquals(0.125f, SoundOptimizer.getAdjustedVolume(lava, mid, player, 1.0f, 29), 1e-6);
        assertEquals(0.25f, SoundOptimizer.getAdjustedVolume(lava, far, player, 1.0f, 60), 1e-6);
        assertEquals(0.1f, SoundOptimizer.getAdjustedVolume(lava, far, player, 1.0f, 29), 1e-6);
        assertEquals(1.0f, SoundOptimizer.getAdjustedVolume(lava, new BlockPos(1, 0, 0), player, 1.0f, 29));
    }

    @Test
    void textureCacheEvictsTheLeastRecentlyUsedPast256() {
        TextureLRUCache.reset();
        for (int i = 0; i < 256; i++) {
            TextureLRUCache.cacheTexture(new ResourceLocation("propane:t" + i), "texture " + i);
        }
        // Reading t0 after filling 256 entries makes t1 the least recently used, so adding t256
        // evicts t1 and not t0.
        assertEquals("texture 0", TextureLRUCache.getTexture(new ResourceLocation("propane:t0")));
        TextureLRUCache.cacheTexture(new ResourceLocation("propane:t256"), "texture 256");
        TextureLRUCache.cacheTexture(new ResourceLocation("propane:none"), null);
        assertEquals(256, TextureLRUCache.getCacheSize());
        assertFalse(TextureLRUCache.hasTexture(new ResourceLocation("propane:t1")));
        assertTrue(TextureLRUCache.hasTexture(new ResourceLocation("propane:t0")));
        // The hit ratio counts the getTexture and hasTexture lookups: t0 hits, t1 misses and t0
        // hits again, giving two of three.
        assertEquals(2f / 3, TextureLRUCache.getHitRatio(), 1e-6);
    }

    @Test
    void memoryPoolHandsBackRecycledObjectsUpTo1000() {
        MemoryManager.enable();
        MemoryManager.reset();
        Vec3 pooled = new Vec3(1, 2, 3);
        MemoryManager.recycle(pooled);
        // A pooled vector with the requested coordinates comes back as the same object. Recycled
        // again, it cannot serve different coordinates, so a new vector is built and the pool is
        // left empty.
        assertSame(pooled, MemoryManager.createVec3(1, 2, 3));
        MemoryManager.recycle(pooled);
        assertNotSame(pooled, MemoryManager.createVec3(1, 2, 4));
        assertNull(MemoryManager.get(Vec3.class), "a mismatched pooled vector is not put back");

        for (int i = 0; i < 1001; i++) {
            MemoryManager.recycle("object " + i);
        }
        // Of the 1001 strings only 1000 are counted, so with the two vector recycles the total is
        // 1002; the one allocation is the mismatched vector.
        assertEquals("Recycled: 1002, Allocated: 1", MemoryManager.getStats());

        MemoryManager.disable();
        MemoryManager.recycle(pooled);
        // While disabled, get gives null even though strings were pooled earlier.
        assertNull(MemoryManager.get(String.class));
        // The pool is switched back on because its state is static and shared with later tests.
        MemoryManager.enable();
    }

    @Test
    void debugOverlayAveragesRecordedFramesAndListsTheTopThreeCounts() {
        DebugOverlay.reset();
        TextureLRUCache.reset();
        DebugOverlay.updateFpsHistory(59);
        DebugOverlay.updateFpsHistory(60);
        // Frames of 59 and 60 average 59.5, which is shown as 59.
        assertEquals(59, DebugOverlay.getAverageFps());

        DebugOverlay.updateOptimizationCount("Alpha", 5);
        DebugOverlay.updateOptimizationCount("Beta", 9);
        DebugOverlay.updateOptimizationCount("Gamma", 7);
        GuiGraphics graphics = new GuiGraphics();
        DebugOverlay.render(graphics, Minecraft.m_91087_(), true);
        List<String> lines = graphics.lines;
        int top = lines.indexOf("§6Top Optimizations:");
        // The listed counts come highest first beneath the heading, using the game's § colour
        // codes.
        assertEquals(List.of("§f- Beta: §a9", "§f- Gamma: §a7", "§f- Alpha: §a5"), lines.subList(top + 1, top + 4));
        assertEquals("§fFPS: §a59 §7(5s avg)", lines.get(1));
    }
}
