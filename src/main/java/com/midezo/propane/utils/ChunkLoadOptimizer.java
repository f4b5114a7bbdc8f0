package com.midezo.propane.utils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * Optimizes chunk loading based on probability of use.
 */
public class ChunkLoadOptimizer {
    /** Набор приоритетных чанков */
    private static final Set<Long> priorityChunks = new HashSet<>();
    /** Расстояние для определения приоритетного чанка (в чанках) */
    private static final int PRIORITY_DISTANCE = 4;
    /** Количество оптимизированных чанков */
    private static int optimizedChunksCount = 0;

    /**
     * Обновляет список приоритетных чанков на основе позиции игрока.
     *
     * @param player локальный игрок
     */
    public static void updatePriorityChunks(Player player) {
        if (player == null) return;

        // The set is rebuilt from scratch on each call, so chunks the player has left stop being
        // priority at once. A radius of 4 gives 9 x 9 = 81 keys.
        priorityChunks.clear();
        BlockPos playerPos = player.m_20183_();
        // >> 4 floors toward negative infinity, so block x = -1 maps to chunk -1, not 0.
        int chunkX = playerPos.m_123341_() >> 4;
        int chunkZ = playerPos.m_123343_() >> 4;

        // Добавляем чанки в радиусе PRIORITY_DISTANCE от игрока
        for (int x = -PRIORITY_DISTANCE; x <= PRIORITY_DISTANCE; x++) {
            for (int z = -PRIORITY_DISTANCE; z <= PRIORITY_DISTANCE; z++) {
                // Используем битовые операции для создания 64-битного ключа из двух 32-битных значений
                long chunkKey = (((long)(chunkX + x)) << 32) | ((chunkZ + z) & 0xFFFFFFFFL);
                // Z is masked to its low 32 bits so a negative Z does not sign-extend over X. This
                // key must match the one built in isPriorityChunk.
                priorityChunks.add(chunkKey);
            }
        }
    }

    /**
     * Проверяет, является ли чанк приоритетным.
     *
     * @param chunkX X-координата чанка
     * @param chunkZ Z-координата чанка
     * @return true, если чанк приоритетный
     */
    public static boolean isPriorityChunk(int chunkX, int chunkZ) {
        // This is the same packing as updatePriorityChunks; for example, (1, -1) gives
        // 0x00000001FFFFFFFF.
        long chunkKey = (((long)chunkX) << 32) | (chunkZ & 0xFFFFFFFFL);
        return priorityChunks.contains(chunkKey);
    }

    /**
     * Оптимизирует загрузку чанков на основе приоритетных чанков.
     *
     * @param mc экземпляр Minecraft
     */
    public static void optimizeChunkLoading(Minecraft mc) {
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Обновляем приоритетные чанки
        updatePriorityChunks(mc.f_91074_);

        // Сбрасываем счетчик для следующего обновления
        optimizedChunksCount = 0;
    }

    /**
     * Возвращает количество оптимизированных чанков.
     *
     * @return количество оптимизированных чанков
     */
    public static int getOptimizedChunksCount() {
        return optimizedChunksCount;
    }

    /**
     * Сбрасывает состояние оптимизатора.
     */
    public static void reset() {
        priorityChunks.clear();
        optimizedChunksCount = 0;
    }
}
