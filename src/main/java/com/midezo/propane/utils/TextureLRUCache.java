package com.midezo.propane.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A shared, static texture cache that keeps at most 256 entries and counts lookups as hits or
 * misses.
 */
public class TextureLRUCache {

    // Максимальный размер кэша
    private static final int MAX_CACHE_SIZE = 256;

    // Кэш текстур
    private static final Map<ResourceLocation, Object> textureCache = new LinkedHashMap<ResourceLocation, Object>(MAX_CACHE_SIZE, 0.75f, true) {
        // With access order on, a get refreshes an entry. When an insert pushes the size to 257,
        // the least recently used entry is evicted.
        @Override
        protected boolean removeEldestEntry(Map.Entry<ResourceLocation, Object> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    };

    // Статистика кэширования
    private static int   cacheHits   = 0;
    private static int   cacheMisses = 0;

    /**
     * Проверяет наличие текстуры в кэше
     *
     * @param location Идентификатор текстуры
     * @return true если текстура в кэше
     */
    public static boolean hasTexture(ResourceLocation location) {
        // containsKey does not refresh access order, so checking here does not protect an entry
        // from eviction.
        boolean exists = textureCache.containsKey(location);
        if (exists) {
            cacheHits++;
        } else {
            cacheMisses++;
        }
        // Calling both hasTexture and getTexture counts two lookups.
        return exists;
    }

    /**
     * Добавляет текстуру в кэш
     *
     * @param location      Идентификатор текстуры
     * @param textureObject Объект текстуры
     */
    public static void cacheTexture(ResourceLocation location, Object textureObject) {
        // Nulls are never stored, so a null from getTexture always means a miss.
        if (location == null || textureObject == null) {
            return;
        }
        textureCache.put(location, textureObject);
    }

    /**
     * Получает текстуру из кэша
     *
     * @param location Идентификатор текстуры
     * @return Объект текстуры или null, если текстура не найдена
     */
    public static Object getTexture(ResourceLocation location) {
        if (location == null) {
            return null;
        }

        Object texture = textureCache.get(location);
        if (texture != null) {
            cacheHits++;
        } else {
            cacheMisses++;
        }
        return texture;
    }

    public static int getCacheSize() {
        return textureCache.size();
    }


    public static int getCacheHits()   { return cacheHits; }
    public static int getCacheMisses() { return cacheMisses; }
    public static float getHitRatio() {
        int total = cacheHits + cacheMisses;
        // Returns 0 before any lookup instead of dividing by zero. For example, 3 hits and 1 miss
        // give 0.75.
        return total > 0 ? (float) cacheHits / total : 0;
    }

    public static void reset() {
        textureCache.clear();
        cacheHits    = 0;
        cacheMisses  = 0;
    }
}
