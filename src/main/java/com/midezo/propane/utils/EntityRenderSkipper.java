package com.midezo.propane.utils;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Skips rendering entities not in direct line of sight.
 */
public class EntityRenderSkipper {

    /** Кэш счетчиков для упрощенного рендеринга сущностей. Использует WeakHashMap для предотвращения утечек памяти. */
    private static final Map<Entity, Integer> skipCounters = new WeakHashMap<>();
    /** Порог движения, ниже которого сущность считается статичной */
    private static final double MOVEMENT_THRESHOLD_SQR = 0.01;
    /** Количество пропущенных сущностей */
    private static int skippedEntitiesCount = 0;

    /**
     * Определяет, следует ли пропустить рендеринг сущности.
     *
     * @param entity сущность для проверки
     * @param player локальный игрок
     * @return true, если сущность следует пропустить
     */
    public static boolean shouldSkipEntityRender(Entity entity, Player player) {
        if (entity == null || player == null) return false;

        // Если сущность движется, рендерим её всегда для плавности анимации
        if (entity.m_20184_().m_82556_() >= MOVEMENT_THRESHOLD_SQR) {
            // Removing the counter makes the next still frame restart the cycle at 1, so that
            // frame is drawn.
            skipCounters.remove(entity);
            return false;
        }

        // Если сущность смотрит в сторону игрока — рендерим
        if (entity.m_20154_() != null && entity.m_20154_().m_82526_(
                player.m_20182_().m_82546_(entity.m_20182_()).m_82541_()) > 0.7) {
            skipCounters.remove(entity);
            return false;
        }

        // Используем счетчик для пропуска кадров
        int counter = skipCounters.getOrDefault(entity, 0);
        // The counter runs 1, 2, 3, 0, and calls landing on 2 and 0 are skipped. So every second
        // call is drawn, and the first call after a reset always is.
        counter = (counter + 1) % 4;
        skipCounters.put(entity, counter);

        boolean shouldSkip = counter % 2 == 0; // Пропускаем каждый второй кадр
        if (shouldSkip) {
            // This counts skip decisions, not distinct entities: one still entity adds 1 on every
            // second call until resetSkippedCounter runs.
            skippedEntitiesCount++;
        }

        return shouldSkip;
    }

    /**
     * Возвращает количество пропущенных сущностей.
     *
     * @return количество пропущенных сущностей
     */
    public static int getSkippedEntitiesCount() {
        return skippedEntitiesCount;
    }

    /**
     * Сбрасывает счетчик пропущенных сущностей.
     */
    public static void resetSkippedCounter() {
        skippedEntitiesCount = 0;
    }

    /**
     * Полный сброс состояния скиппера.
     */
    public static void reset() {
        skipCounters.clear();
        skippedEntitiesCount = 0;
    }
}
