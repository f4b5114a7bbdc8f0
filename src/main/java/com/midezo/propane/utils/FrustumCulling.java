package com.midezo.propane.utils;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Implements efficient frustum culling to avoid rendering objects outside camera view.
 */
public class FrustumCulling {
    /** Количество отфильтрованных сущностей */
    private static int culledEntitiesCount = 0;

    /**
     * Определяет, следует ли рендерить сущность на основе её положения относительно камеры.
     *
     * @param entity сущность для проверки
     * @param camera камера рендеринга
     * @return true, если сущность следует рендерить
     */
    public static boolean shouldRenderEntity(Entity entity, Camera camera) {
        // Missing input fails open: the entity is drawn and nothing is counted.
        if (entity == null || camera == null) return true;

        // Используем квадрат расстояния для скорости
        Vec3 cameraPos = camera.m_90583_();
        double distanceSqr = entity.m_20238_(cameraPos);

        // Ограничиваем дальность видимости (64 блока)
        if (distanceSqr > 4096.0) {
            // 4096 is 64 squared, so an entity at exactly 64 blocks is still kept.
            culledEntitiesCount++;
            return false;
        }

        // Быстрая проверка: если сущность за спиной камеры - не рендерим
        Vec3 entityPos = entity.m_20182_();
        Vec3 direction = entityPos.m_82546_(cameraPos);

        Vector3f lookVec = camera.m_253058_();
        // The JOML vector is copied into a Vec3 so both operands of the check below share one
        // type.
        Vec3 lookVector = new Vec3(lookVec.x(), lookVec.y(), lookVec.z());

        // Only a negative result culls; a result of exactly 0 is still drawn.
        if (direction.m_82526_(lookVector) < 0) {
            culledEntitiesCount++;
            return false;
        }

        return true;
    }

    /**
     * Возвращает количество отфильтрованных сущностей.
     *
     * @return количество отфильтрованных сущностей
     */
    public static int getCulledEntitiesCount() {
        return culledEntitiesCount;
    }

    /**
     * Сбрасывает счетчик отфильтрованных сущностей.
     */
    public static void resetCulledCounter() {
        culledEntitiesCount = 0;
    }
}
