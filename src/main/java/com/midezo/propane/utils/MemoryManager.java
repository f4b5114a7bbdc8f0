package com.midezo.propane.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.world.phys.Vec3;

/**
 * Manages memory allocations to reduce GC pauses.
 */
public class MemoryManager {

    /** Пулы объектов по классам для многократного использования */
    private static final Map<Class<?>, Queue<Object>> objectPools = new HashMap<>();
    /** Максимальный размер пула объектов */
    private static final int MAX_POOL_SIZE = 1000;
    /** Флаг включения менеджера памяти */
    private static boolean enabled = true;
    /** Количество переиспользованных объектов */
    private static int recycledObjectsCount = 0;
    /** Количество выделенных объектов */
    private static int allocatedObjectsCount = 0;

    /**
     * Включает менеджер памяти.
     */
    public static void enable() {
        enabled = true;
        System.out.println("[PropaneMod] Memory manager enabled");
    }

    /**
     * Выключает менеджер памяти.
     */
    public static void disable() {
        enabled = false;
        System.out.println("[PropaneMod] Memory manager disabled");
    }

    /**
     * Проверяет, включён ли менеджер памяти.
     *
     * @return true, если менеджер памяти включен
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Возвращает объект в пул для повторного использования.
     *
     * @param obj объект для возврата в пул
     */
    public static void recycle(Object obj) {
        if (!enabled || obj == null) return;

        Class<?> objClass = obj.getClass();
        // Pools are keyed by exact runtime class, so a subclass instance lands in its own pool,
        // and get with the parent class never returns it.
        Queue<Object> pool = objectPools.computeIfAbsent(objClass, k -> new ConcurrentLinkedQueue<>());

        // Ограничиваем размер пула
        if (pool.size() < MAX_POOL_SIZE) {
            // Once a pool holds 1000 objects, further ones are dropped and not counted.
            // ConcurrentLinkedQueue.size() walks the whole queue, so this check costs more as the
            // pool grows.
            pool.offer(obj);
            recycledObjectsCount++;
        }
    }

    /**
     * Получает объект из пула.
     *
     * @param objClass класс объекта
     * @param <T> тип объекта
     * @return объект из пула или null, если подходящего нет
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> objClass) {
        if (!enabled) return null;

        Queue<Object> pool = objectPools.get(objClass);
        if (pool != null && !pool.isEmpty()) {
            Object obj = pool.poll();
            // An object that fails the isInstance check has already been polled, so it is
            // discarded.
            if (obj != null && objClass.isInstance(obj)) {
                return (T) obj;
            }
        }

        // Подходящего объекта в пуле нет — учитываем новое выделение
        allocatedObjectsCount++;
        // allocatedObjectsCount counts misses only; the caller must do the actual allocation.
        return null; // Возвращаем null, так как мы не можем создать объект произвольного типа
    }

    /**
     * Создает Vec3 из пула или новый.
     *
     * @param x координата X
     * @param y координата Y
     * @param z координата Z
     * @return Vec3 из пула или новый экземпляр
     */
    public static Vec3 createVec3(double x, double y, double z) {
        // A pooled Vec3 is taken out even when its coordinates differ, and it is then not put
        // back. NaN coordinates never match, while -0.0 matches 0.0.
        Vec3 vec = get(Vec3.class);
        // Vec3 неизменяем, поэтому объект из пула подходит только с теми же координатами
        if (vec != null && vec.f_82479_ == x && vec.f_82480_ == y && vec.f_82481_ == z) {
            return vec;
        }
        return new Vec3(x, y, z);
    }

    /**
     * Очищает пулы объектов.
     */
    public static void clearPool() {
        // While the manager is disabled the pools are not cleared, so reset then zeroes only the
        // counters.
        if (!enabled) return;

        for (Queue<Object> pool : objectPools.values()) {
            // Class keys stay in the map with empty queues.
            pool.clear();
        }

        System.out.println("[PropaneMod] Memory pools cleared");
    }

    /**
     * Возвращает статистику использования пулов памяти.
     *
     * @return строка с информацией о пулах памяти
     */
    public static String getStats() {
        return "Recycled: " + recycledObjectsCount + ", Allocated: " + allocatedObjectsCount;
    }

    /**
     * Сбрасывает состояние менеджера памяти.
     */
    public static void reset() {
        clearPool();
        recycledObjectsCount = 0;
        allocatedObjectsCount = 0;
    }
}
