package com.midezo.propane.utils;

import com.midezo.propane.engines.CarbonEngineLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shows detailed debug information including active optimizations.
 */
public class DebugOverlay {

    /** Массив для хранения истории FPS */
    private static final int[] fpsHistory = new int[100];
    /** Индекс текущей записи в истории FPS */
    private static int fpsHistoryIndex = 0;
    /** Время последнего рендера */
    private static long lastRenderTime = 0;
    /** Время рендера в миллисекундах */
    private static float renderTimeMs = 0;
    /** Счетчики оптимизаций */
    private static final Map<String, Integer> optimizationCounts = new HashMap<>();

    /**
     * Обновляет историю FPS.
     *
     * @param currentFps текущее значение FPS
     */
    public static void updateFpsHistory(int currentFps) {
        fpsHistory[fpsHistoryIndex] = currentFps;
        // This is a ring buffer of 100 slots: after slot 99 the index wraps to 0 and overwrites
        // the oldest value.
        fpsHistoryIndex = (fpsHistoryIndex + 1) % fpsHistory.length;
    }

    /**
     * Начинает измерение времени рендера.
     */
    public static void startRenderTimeTracking() {
        lastRenderTime = System.nanoTime();
    }

    /**
     * Заканчивает измерение времени рендера.
     */
    public static void endRenderTimeTracking() {
        long now = System.nanoTime();
        // This measures from whatever start time was last recorded; for example, 16_500_000 ns
        // gives 16.5 ms.
        renderTimeMs = (now - lastRenderTime) / 1_000_000.0f;
    }

    /**
     * Возвращает средний FPS по ненулевым записям истории.
     *
     * @return средний FPS
     */
    public static int getAverageFps() {
        int sum = 0;
        int count = 0;

        for (int fps : fpsHistory) {
            // Zero slots are treated as empty, so before 100 updates only the recorded values are
            // averaged. A real reading of 0 is skipped too.
            if (fps > 0) {
                sum += fps;
                count++;
            }
        }

        // Integer division truncates, so readings of 59 and 60 average to 59. The result is 0 when
        // nothing is recorded.
        return count > 0 ? sum / count : 0;
    }

    /**
     * Обновляет счетчик оптимизации.
     *
     * @param name имя оптимизации
     * @param count новое значение счетчика
     */
    public static void updateOptimizationCount(String name, int count) {
        optimizationCounts.put(name, count);
    }

    /**
     * Рендерит отладочную информацию.
     *
     * @param graphics полотно для рендеринга
     * @param mc экземпляр Minecraft
     * @param isDebugEnabled флаг включения отладки
     */
    public static void render(GuiGraphics graphics, Minecraft mc, boolean isDebugEnabled) {
        if (!isDebugEnabled) return;

        // Получаем системную информацию
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;
        // Both values are truncated to whole MB before subtracting, so usedMemory can be off by up
        // to 1 MB.
        long usedMemory = totalMemory - freeMemory;

        // Обновляем счетчики оптимизаций
        updateOptimizationCount("Frustum Culling", FrustumCulling.getCulledEntitiesCount());
        updateOptimizationCount("Frozen Mobs", MobAIFreezer.getFrozenMobsCount());
        updateOptimizationCount("LOD Entities", EntityLODSystem.getSimplifiedEntitiesCount());
        updateOptimizationCount("Skipped Entities", EntityRenderSkipper.getSkippedEntitiesCount());
        updateOptimizationCount("Throttled Particles", ParticleThrottler.getThrottledParticlesCount());
        updateOptimizationCount("Muted Sounds", SoundOptimizer.getMutedSoundsCount());
        updateOptimizationCount("Texture Cache", TextureLRUCache.getCacheSize());

        // Формируем информационные строки
        List<String> lines = new ArrayList<>();
        lines.add("§6PropaneMod Debug");
        lines.add("§fFPS: §a" + getAverageFps() + " §7(5s avg)");
        lines.add("§fRender Time: §a" + String.format("%.2f", renderTimeMs) + "ms");
        lines.add("§fMemory: §a" + usedMemory + "MB §7/ " + totalMemory + "MB §7(max: " +
                runtime.maxMemory() / 1024 / 1024 + "MB)");
        lines.add("§fThrottled: §a" + VisibilityCache.getThrottledEntitiesCount() + " §7entities");
        lines.add("§fTileEntities: §a" + TileEntitySleepManager.getSkippedTileEntitiesCount() + " §7skipped");
        lines.add("§fAFK: §a" + (AfkDetector.isPlayerAfk() ? "Yes" : "No"));

        // Добавляем информацию о топ-3 оптимизациях
        lines.add("§6Top Optimizations:");
        // Entries are sorted by value, largest first, and ties come out in HashMap order. Names
        // added elsewhere through updateOptimizationCount stay in the map and compete with the
        // seven set above.
        optimizationCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .forEach(entry -> lines.add("§f- " + entry.getKey() + ": §a" + entry.getValue()));

        // ── Carbon engine stats ────────────────────────────────────────────
        if (CarbonEngineLib.CarbonEngine.isEnabled()) {
            lines.add("§fCarbon: §7" + CarbonEngineLib.CarbonEngine.getCompactStats());
        }

        // ── Hydrogen engine stats (shown inline when available) ──────────
        try {
            // The class is looked up by name on every render. Any failure is swallowed and the
            // line is left out, for example a missing class or static method, or a non-Boolean
            // result.
            Class<?> h = Class.forName("com.midezo.propane.engines.HydrogenEngineLib");
            boolean hydOn = (boolean) h.getMethod("isEnabled").invoke(null);
            if (hydOn) {
                lines.add("§fHydrogen: §7" + h.getMethod("getCompactStats").invoke(null));
            }
        } catch (Exception ignored) {}

        // Отображаем информацию
        int yPos = 5;
        for (String line : lines) {
            graphics.m_280430_(mc.f_91062_, Component.m_237113_(line), 5, yPos, 0xFFFFFF);
            // Each line moves down by the f_92710_ value plus 2 pixels, starting 5 pixels from the
            // top.
            yPos += mc.f_91062_.f_92710_ + 2;
        }
    }

    /**
     * Сбрасывает состояние отладочного оверлея.
     */
    public static void reset() {
        // lastRenderTime is not cleared, so a pending start survives a reset.
        fpsHistoryIndex = 0;
        for (int i = 0; i < fpsHistory.length; i++) {
            fpsHistory[i] = 0;
        }
        renderTimeMs = 0;
        optimizationCounts.clear();
    }
}
