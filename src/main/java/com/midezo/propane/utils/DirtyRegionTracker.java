package com.midezo.propane.utils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Tracks dirty (modified) regions to optimize rendering updates.
 */
public class DirtyRegionTracker {

    /** Набор изменённых чанков */
    private static final Set<ChunkPos> dirtyChunks = new HashSet<>();
    /** Набор изменённых секций (16x16x16) */
    private static final Set<SectionPos> dirtySections = new HashSet<>();

    /**
     * Помечает чанк как изменённый.
     *
     * @param pos позиция чанка
     */
    public static void markChunkDirty(ChunkPos pos) {
        // Null marks are ignored. isChunkDirty and clearDirtyChunk with null just report false or
        // do nothing, since HashSet accepts null lookups.
        if (pos == null) return;
        // This is a set, so marking the same chunk twice counts once in getDirtyChunksCount.
        dirtyChunks.add(pos);
    }

    /**
     * Помечает секцию как изменённую.
     *
     * @param pos позиция секции
     */
    public static void markSectionDirty(SectionPos pos) {
        if (pos == null) return;
        dirtySections.add(pos);
    }

    /**
     * Помечает блок как изменённый, обновляя соответствующую секцию.
     *
     * @param pos позиция блока
     */
    public static void markBlockDirty(BlockPos pos) {
        if (pos == null) return;
        // Only the section is recorded and dirtyChunks is left alone, so isChunkDirty stays false
        // for the block's chunk unless that chunk is marked separately.
        markSectionDirty(SectionPos.m_123199_(pos));
    }

    /**
     * Проверяет, изменён ли чанк.
     *
     * @param pos позиция чанка
     * @return true, если чанк изменён
     */
    public static boolean isChunkDirty(ChunkPos pos) {
        return dirtyChunks.contains(pos);
    }

    /**
     * Проверяет, изменена ли секция.
     *
     * @param pos позиция секции
     * @return true, если секция изменена
     */
    public static boolean isSectionDirty(SectionPos pos) {
        return dirtySections.contains(pos);
    }

    /**
     * Очищает отметку изменения для чанка.
     *
     * @param pos позиция чанка
     */
    public static void clearDirtyChunk(ChunkPos pos) {
        // Chunks and sections are tracked independently. Clearing one never clears the other, and
        // only reset empties both.
        dirtyChunks.remove(pos);
    }

    /**
     * Очищает отметку изменения для секции.
     *
     * @param pos позиция секции
     */
    public static void clearDirtySection(SectionPos pos) {
        dirtySections.remove(pos);
    }

    /**
     * Возвращает количество изменённых чанков.
     *
     * @return количество изменённых чанков
     */
    public static int getDirtyChunksCount() {
        return dirtyChunks.size();
    }

    /**
     * Возвращает количество изменённых секций.
     *
     * @return количество изменённых секций
     */
    public static int getDirtySectionsCount() {
        return dirtySections.size();
    }

    /**
     * Сбрасывает состояние отслеживания.
     */
    public static void reset() {
        dirtyChunks.clear();
        dirtySections.clear();
    }
}
