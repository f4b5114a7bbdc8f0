package com.midezo.propane.utils;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Throttles particle effects based on distance and importance.
 */
public class ParticleThrottler {
    /** Пороговое расстояние для частиц (32 блока в квадрате) */
    private static final double DISTANCE_THRESHOLD_SQR = 1024.0;
    /** Генератор случайных чисел для вероятностного подавления */
    private static final Random random = new Random();
    /** Количество подавленных частиц */
    private static int throttledParticlesCount = 0;

    /**
     * Определяет, следует ли сгенерировать частицу.
     *
     * @param source сущность-источник частиц
     * @param player локальный игрок
     * @return true, если частицу следует сгенерировать
     */
    public static boolean shouldSpawnParticle(Entity source, Player player) {
        // Missing input allows the particle and is not counted.
        if (source == null || player == null) return true;

        // Вычисляем квадрат расстояния
        double distanceSqr = source.m_20280_(player);

        // Если частицы слишком далеко, не генерируем
        if (distanceSqr > DISTANCE_THRESHOLD_SQR) {
            // The test is strictly greater, so exactly 32 blocks reaches the random check, where
            // the chance is already 0.
            throttledParticlesCount++;
            return false;
        }

        // Чем дальше - тем реже генерируем
        double reductionFactor = distanceSqr / DISTANCE_THRESHOLD_SQR;
        // The spawn chance is 1 - distanceSqr / 1024; at 16 blocks, 256 / 1024 = 0.25, so about
        // 75% spawn. nextDouble is always below 1, so the chance falls to 0 at 32 blocks.
        boolean shouldSpawn = random.nextDouble() > reductionFactor;

        if (!shouldSpawn) {
            // The counter includes both the hard cutoff and random drops.
            throttledParticlesCount++;
        }

        return shouldSpawn;
    }

    /**
     * Определяет, следует ли сгенерировать частицу в указанной позиции.
     *
     * @param pos позиция частиц
     * @param player локальный игрок
     * @return true, если частицу следует сгенерировать
     */
    public static boolean shouldSpawnParticle(BlockPos pos, Player player) {
        // The rule is the same as the Entity overload, with the block's integer coordinates passed
        // to m_20275_.
        if (pos == null || player == null) return true;

        // Вычисляем квадрат расстояния
        double distanceSqr = player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());

        // Если частицы слишком далеко, не генерируем
        if (distanceSqr > DISTANCE_THRESHOLD_SQR) {
            throttledParticlesCount++;
            return false;
        }

        // Чем дальше - тем реже генерируем
        double reductionFactor = distanceSqr / DISTANCE_THRESHOLD_SQR;
        boolean shouldSpawn = random.nextDouble() > reductionFactor;

        if (!shouldSpawn) {
            throttledParticlesCount++;
        }

        return shouldSpawn;
    }

    /**
     * Возвращает количество подавленных частиц.
     *
     * @return количество подавленных частиц
     */
    public static int getThrottledParticlesCount() {
        return throttledParticlesCount;
    }

    /**
     * Сбрасывает счетчик подавленных частиц.
     */
    public static void resetThrottledCounter() {
        throttledParticlesCount = 0;
    }
}
