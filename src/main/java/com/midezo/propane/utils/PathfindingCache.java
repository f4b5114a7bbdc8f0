package com.midezo.propane.utils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/**
 * Caches pathfinding results to avoid redundant calculations.
 */
public class PathfindingCache {
    /** Последние пути назначения для мобов. Использует WeakHashMap для предотвращения утечек памяти. */
    private static final Map<Mob, BlockPos> lastPathDestinations = new WeakHashMap<>();
    /** Кулдауны для отменённых путей. Использует WeakHashMap для предотвращения утечек памяти. */
    private static final Map<Mob, Integer> pathfindingCooldowns = new WeakHashMap<>();
    /** Количество одновременно выполняемых задач поиска пути */
    private static int activePathfindingTasks = 0;

    /**
     * Проверяет, можно ли использовать кэшированный путь.
     *
     * @param mob моб, для которого запрашивается путь
     * @param destination точка назначения
     * @return true, если можно использовать кэшированный путь
     */
    public static boolean shouldReusePath(Mob mob, BlockPos destination) {
        if (mob == null || destination == null) return false;

        // Если моб находится в кулдауне, используем предыдущий путь
        Integer cooldown = pathfindingCooldowns.get(mob);
        // A mob in cooldown reuses its path and its new destination is not recorded, so the stored
        // one is kept.
        if (cooldown != null && cooldown > 0) {
            return true;
        }

        // Если та же цель, что и раньше, используем предыдущий путь
        BlockPos lastDestination = lastPathDestinations.get(mob);
        if (lastDestination != null && lastDestination.equals(destination)) {
            return true;
        }

        // Сохраняем новую цель
        lastPathDestinations.put(mob, destination);
        // The new destination is stored only on this false path, so the next call with the same
        // target returns true.
        return false;
    }

    /**
     * Регистрирует отмену поиска пути для моба.
     *
     * @param mob моб, чей путь отменен
     */
    public static void registerCanceledPathfinding(Mob mob) {
        if (mob == null) return;

        // Устанавливаем кулдаун на 2 секунды (40 тиков)
        pathfindingCooldowns.put(mob, 40);
        // Cancelling also ends an active task. A repeated cancel resets the cooldown to 40 rather
        // than adding to it.
        decrementActivePathfindingTasks();
    }

    /**
     * Регистрирует начало поиска пути.
     */
    public static void registerActivePathfinding() {
        activePathfindingTasks++;
    }

    /**
     * Уменьшает счетчик активных задач поиска пути.
     */
    public static void decrementActivePathfindingTasks() {
        activePathfindingTasks--;
        // More decrements than registrations leave the count at 0 rather than negative.
        if (activePathfindingTasks < 0) {
            activePathfindingTasks = 0;
        }
    }

    /**
     * Возвращает количество активных задач поиска пути.
     *
     * @return количество активных задач
     */
    public static int getActivePathfindingTasks() {
        return activePathfindingTasks;
    }

    /**
     * Обновляет кулдауны для всех мобов.
     */
    public static void updateCooldowns() {
        // Уменьшаем все кулдауны и удаляем истекшие
        pathfindingCooldowns.entrySet().removeIf(entry -> {
            // Each call subtracts 1 and removes the entry at 0. A cooldown of 40 therefore keeps
            // shouldReusePath returning true until 40 calls have run.
            int newValue = entry.getValue() - 1;
            if (newValue <= 0) {
                return true;
            }
            entry.setValue(newValue);
            return false;
        });
    }

    /**
     * Полный сброс состояния кэша.
     */
    public static void reset() {
        lastPathDestinations.clear();
        pathfindingCooldowns.clear();
        activePathfindingTasks = 0;
    }
}
