package com.midezo.propane.utils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Prefetches chunks based on player movement prediction.
 */
public class ChunkPrefetcher {
    /** Множество предвыбранных чанков */
    private static final Set<ChunkPos> prefetchedChunks = new HashSet<>();
    /** Последнее направление движения игрока */
    private static Vec3 lastPlayerMovement = Vec3.f_82478_;
    /** Количество предвыбранных чанков */
    private static int prefetchedChunksCount = 0;

    /**
     * Обновляет информацию о движении игрока.
     *
     * @param player локальный игрок
     */
    public static void updatePlayerMovement(Player player) {
        if (player == null) return;

        Vec3 movement = player.m_20184_();
        // Below the 0.01 threshold the previous direction is kept, so a stopped player keeps
        // prefetching along the last heading.
        if (movement.m_82556_() > 0.01) {
            lastPlayerMovement = movement.m_82541_();
        }
    }

    /**
     * Предвыбирает чанки вдоль траектории движения игрока.
     *
     * @param minecraft экземпляр Minecraft
     */
    public static void prefetchChunks(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;

        Player player = minecraft.f_91074_;
        BlockPos playerPos = player.m_20183_();
        ChunkPos playerChunkPos = new ChunkPos(playerPos);

        // Вычисляем чанки вдоль траектории движения
        double dx = lastPlayerMovement.f_82479_;
        double dz = lastPlayerMovement.f_82481_;

        // Нормализуем направление движения
        int dirX = Math.abs(dx) > 0.5 ? (dx > 0 ? 1 : -1) : 0;
        // Each component counts only when its size is past 0.5; anything smaller gives 0 on that
        // axis.
        int dirZ = Math.abs(dz) > 0.5 ? (dz > 0 ? 1 : -1) : 0;

        // Предвыбираем чанки вдоль траектории движения
        for (int i = 1; i <= 3; i++) {
            // Targets lie 1 to 3 chunks ahead. With dirX = dirZ = 0, as at start or after reset,
            // all three are the player's own chunk.
            ChunkPos targetPos = new ChunkPos(
                    playerChunkPos.f_45578_ + dirX * i,
                    playerChunkPos.f_45579_ + dirZ * i
            );

            // prefetchedChunks is emptied only by reset, so each chunk is requested at most once
            // between resets, and the set grows with every new chunk.
            if (!prefetchedChunks.contains(targetPos)) {
                minecraft.f_91073_.m_6325_(targetPos.f_45578_, targetPos.f_45579_);

                prefetchedChunks.add(targetPos);
                prefetchedChunksCount++;
            }
        }
    }

    /**
     * Возвращает количество предвыбранных чанков.
     *
     * @return количество предвыбранных чанков
     */
    public static int getPrefetchedChunksCount() {
        return prefetchedChunksCount;
    }

    /**
     * Сбрасывает состояние префетчера.
     */
    public static void reset() {
        prefetchedChunks.clear();
        lastPlayerMovement = Vec3.f_82478_;
        prefetchedChunksCount = 0;
    }
}
