/*
 * Smooths entity visibility by reusing a stored result for ten calls after each fresh one, keyed
 * by the id from m_20148_. A separate throttled counter rises only through registerThrottledEntity
 * and is cleared with the cache by reset.
 */
package com.midezo.propane.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class VisibilityCache {

    /**
     * The map is access-ordered and trims itself once it passes 100 entries, so the entry least
     * recently read or written goes first. The get in isEntityVisible counts as an access.
     */
    private static final Map<UUID, VisibilityData> visibilityCache = new LinkedHashMap<UUID, VisibilityData>(100, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, VisibilityData> eldest) {
            return size() > 100;
        }
    };

    private static int throttledEntitiesCount = 0;


    public static boolean isEntityVisible(Entity entity, boolean currentVisibility) {
        if (entity == null) {
            return true;
        }

        UUID entityId = entity.m_20148_();
        VisibilityData data = visibilityCache.get(entityId);

        // Trace: a fresh call stores cooldown 10. The next ten calls return the stored value
        // whatever currentVisibility is, counting down to 0. The twelfth call stores a new value.
        if (data != null && data.cooldown > 0) {
            data.cooldown--;
            return data.visible;
        }

        visibilityCache.put(entityId, new VisibilityData(currentVisibility, 10));
        return currentVisibility;
    }

    public static void registerThrottledEntity() {
        throttledEntitiesCount++;
    }

    public static int getThrottledEntitiesCount() {
        return throttledEntitiesCount;
    }

    public static void resetThrottledCounter() {
        throttledEntitiesCount = 0;
    }

    public static void reset() {
        visibilityCache.clear();
        throttledEntitiesCount = 0;
    }


    private static class VisibilityData {
        final boolean visible;
        int cooldown;

        VisibilityData(boolean visible, int cooldown) {
            this.visible = visible;
            this.cooldown = cooldown;
        }
    }
}
