/*
 * Decides on each tick whether a block entity updates, keeping state by block position. The first
 * call for a position allows an update. A call more than 500 ticks after the previous one puts the
 * position to sleep, and it is skipped until wakeTileEntity. Each skip adds to a counter.
 */
package com.midezo.propane.utils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class TileEntitySleepManager {

    private static final Map<BlockPos, Long> lastUpdateTimes = new HashMap<>();
    private static final Map<BlockPos, Boolean> sleepingTileEntities = new HashMap<>();

    private static int skippedTileEntitiesCount = 0;
    private static final long HIBERNATION_THRESHOLD = 500;

    public static boolean shouldUpdateTileEntity(BlockEntity tileEntity, long currentTick) {
        if (tileEntity == null) {
            return false;
        }

        BlockPos pos = tileEntity.m_58899_();

        if (sleepingTileEntities.containsKey(pos)) {
            skippedTileEntitiesCount++;
            return false;
        }

        Long lastUpdate = lastUpdateTimes.get(pos);
        if (lastUpdate == null) {
            lastUpdateTimes.put(pos, currentTick);
            return true;
        }

        // Every non-null call stores the tick, so an entity that is checked at least every 500
        // ticks never sleeps.
        lastUpdateTimes.put(pos, currentTick);

        // A block entity stays asleep until wakeTileEntity is called
        if (currentTick - lastUpdate > HIBERNATION_THRESHOLD) {
            // Example: a previous call at tick 100 and this one at 700 give a gap of 600, so the
            // entity sleeps. A gap of exactly 500 still updates.
            sleepingTileEntities.put(pos, true);
            skippedTileEntitiesCount++;
            return false;
        }

        return true;
    }

    public static void wakeTileEntity(BlockPos pos, long currentTick) {
        if (pos == null) {
            return;
        }

        // The tick is refreshed too, so the next check sees a small gap and does not put the
        // entity straight back to sleep.
        sleepingTileEntities.remove(pos);
        lastUpdateTimes.put(pos, currentTick);
    }

    public static int getSkippedTileEntitiesCount() {
        return skippedTileEntitiesCount;
    }

    public static void resetSkippedCounter() {
        skippedTileEntitiesCount = 0;
    }

    public static void reset() {
        lastUpdateTimes.clear();
        sleepingTileEntities.clear();
        skippedTileEntitiesCount = 0;
    }
}
