package com.midezo.propane.utils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Freezes AI for distant mobs to save CPU resources.
 */
public class MobAIFreezer {

    /** Список замороженных мобов для предотвращения повторных вычислений. Использует WeakHashMap для предотвращения утечек памяти. */
    private static final Map<Mob, Boolean> frozenMobs = new WeakHashMap<>();
    /** Пороговое расстояние для заморозки AI (64 блока в квадрате) */
    private static final double FREEZE_DISTANCE_SQR = 4096.0;

    /**
     * Определяет, следует ли заморозить AI сущности.
     *
     * @param mob моб для проверки
     * @param player локальный игрок
     * @return true, если AI следует заморозить
     */
    public static boolean shouldFreezeMobAI(Mob mob, Player player) {
        if (mob == null || player == null) return false;

        // Вычисляем квадрат расстояния только один раз
        double distanceSqr = mob.m_20280_(player);

        // Если моб далеко, замораживаем его AI
        boolean shouldFreeze = distanceSqr > FREEZE_DISTANCE_SQR;

        // Если статус изменился, обновляем кэш
        Boolean wasFrozen = frozenMobs.get(mob);
        // A mob never seen counts as unfrozen, so one first seen beyond 64 blocks adds 1. A
        // distanceSqr of exactly 4096 does not freeze.
        if (wasFrozen == null) wasFrozen = false;

        if (shouldFreeze != wasFrozen) {
            // false is stored too once a mob unfreezes, so the map keeps every mob that was ever
            // frozen until it is collected or reset runs.
            frozenMobs.put(mob, shouldFreeze);
        }

        return shouldFreeze;
    }

    /**
     * Возвращает количество замороженных мобов.
     * Counted from the map, so a frozen mob that is collected no longer counts.
     *
     * @return количество замороженных мобов
     */
    public static int getFrozenMobsCount() {
        return (int) frozenMobs.values().stream().filter(Boolean::booleanValue).count();
    }

    /**
     * Сбрасывает состояние системы замораживания AI.
     */
    public static void reset() {
        frozenMobs.clear();
    }
}
