package com.midezo.propane.utils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Level of Detail system for entities based on distance.
 */
public class EntityLODSystem {

    /** Кэш уровней LOD для сущностей */
    private static final Map<Entity, Integer> entityLodLevels = new WeakHashMap<>();
    /** Пороговое расстояние для LOD (32 блока в квадрате) */
    private static final double LOD_DISTANCE_SQR = 1024.0;

    /**
     * Возвращает уровень LOD для сущности.
     *
     * @param entity сущность для проверки
     * @param player локальный игрок
     * @return уровень LOD (0=полный, 1=упрощенный)
     */
    public static int getEntityLODLevel(Entity entity, Player player) {
        if (entity == null || player == null) return 0;

        // Вычисляем квадрат расстояния только один раз
        double distanceSqr = entity.m_20280_(player);

        // Определяем уровень LOD
        int lodLevel = distanceSqr > LOD_DISTANCE_SQR ? 1 : 0;

        // Если уровень изменился, обновляем кэш
        Integer previousLod = entityLodLevels.get(entity);
        // An entity never seen is taken as level 0, so one first seen beyond 32 blocks counts as a
        // new simplified entity. A distanceSqr of exactly 1024 stays at level 0.
        if (previousLod == null) previousLod = 0;

        // The map is written only when the level changes, not on every call.
        if (lodLevel != previousLod) {
            entityLodLevels.put(entity, lodLevel);
        }

        return lodLevel;
    }

    /**
     * Возвращает количество упрощенных сущностей.
     * Counted from the map, so a simplified entity that is collected no longer counts.
     *
     * @return количество упрощенных сущностей
     */
    public static int getSimplifiedEntitiesCount() {
        return (int) entityLodLevels.values().stream().filter(level -> level > 0).count();
    }

    /**
     * Сбрасывает состояние системы LOD.
     */
    public static void reset() {
        entityLodLevels.clear();
    }
}
