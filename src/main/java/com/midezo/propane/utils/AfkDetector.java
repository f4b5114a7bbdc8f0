package com.midezo.propane.utils;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Detects player inactivity to reduce game quality when AFK.
 */
public class AfkDetector {

    /** Флаг AFK игрока */
    private static boolean playerAfk = false;

    /** Таймер неактивности игрока */
    private static int afkTimer = 0;

    /** Пороговое значение для определения AFK (30 секунд при 20 TPS) */
    private static final int AFK_THRESHOLD = 600;

    /** Последняя позиция игрока */
    private static Vec3 lastPlayerPos = null;

    /**
     * Обновляет состояние AFK на основе движения игрока.
     *
     * @param player локальный игрок
     */
    public static void update(Player player) {
        if (player == null) return;

        Vec3 currentPos = player.m_20182_();
        // The first call after start or reset has no previous point, so it counts as standing
        // still and already advances the timer.
        boolean isMoving = false;

        // Определяем, двигается ли игрок
        if (lastPlayerPos != null) {
            double distSq = lastPlayerPos.m_82557_(currentPos);
            isMoving = distSq > 0.01; // Если переместился больше чем на 0.1 блока
        }

        // The position is stored only when the player counts as moving (or on the first call), so
        // movement is measured from where the player last stood and a slow drift adds up.
        if (isMoving || lastPlayerPos == null) lastPlayerPos = currentPos;

        // Обновляем таймер AFK
        if (isMoving) {
            // Игрок двигается - сбрасываем таймер
            afkTimer = 0;
            if (playerAfk) {
                playerAfk = false;
                onAfkStateChanged(false);
            }
        } else {
            // Игрок стоит - увеличиваем таймер
            afkTimer++;

            // Проверяем, стал ли игрок AFK
            if (afkTimer >= AFK_THRESHOLD && !playerAfk) {
                // The timer counts update calls, not time. The !playerAfk test makes the change
                // fire once, while the timer keeps climbing.
                playerAfk = true;
                onAfkStateChanged(true);
            }
        }
    }

    /**
     * Вызывается при изменении состояния AFK.
     *
     * @param isAfk новое состояние AFK
     */
    private static void onAfkStateChanged(boolean isAfk) {
        if (isAfk) {
            System.out.println("[PropaneMod] AFK player detected - activating AFK settings");
        } else {
            System.out.println("[PropaneMod] Player is no longer AFK - restoring normal settings");
        }
    }

    /**
     * Проверяет, AFK ли игрок.
     *
     * @return true, если игрок неактивен
     */
    public static boolean isPlayerAfk() {
        return playerAfk;
    }

    /**
     * Сбрасывает состояние детектора.
     */
    public static void reset() {
        playerAfk = false;
        afkTimer = 0;
        lastPlayerPos = null;
    }
}
