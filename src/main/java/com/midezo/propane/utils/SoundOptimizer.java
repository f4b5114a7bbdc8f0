/*
 * Decides, for six ambient block sounds, whether to drop a sound or lower its volume. Both checks
 * compare the squared distance from m_20275_ with 256 and take the frame rate from the caller.
 * shouldMuteSound mutes only when the frame rate is also under 30. getAdjustedVolume lowers volume
 * past 256 at any frame rate, and lowers it further under 30. The muted counter and volume map are
 * static and shared, and reset clears both.
 */
package com.midezo.propane.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class SoundOptimizer {

    private static final double DISTANCE_THRESHOLD_SQR = 256; // 16 блоков в квадрате
    private static final int LOW_FPS_THRESHOLD = 30; // Порог FPS для оптимизации

    /**
     * Matching is by substring, so any sound path that contains one of these entries counts as
     * ambient.
     */
    private static final Set<String> ambientSounds = new HashSet<>();

    private static final Map<ResourceLocation, Float> soundVolumeCache = new HashMap<>();
    private static int mutedSoundsCount   = 0;

    static {
        ambientSounds.add("block.lava.ambient");
        ambientSounds.add("block.water.ambient");
        ambientSounds.add("block.redstone_torch.ambient");
        ambientSounds.add("block.portal.ambient");
        ambientSounds.add("block.furnace.fire_crackle");
        ambientSounds.add("block.campfire.crackle");
    }

    public static boolean shouldMuteSound(ResourceLocation sound, BlockPos pos, Player player, int currentFps) {

        // With missing input the sound is not muted and the counter is not touched.
        if (sound == null || pos == null || player == null) {
            return false;
        }

        String soundPath = sound.m_135815_();
        boolean isAmbient = ambientSounds.stream().anyMatch(soundPath::contains);

        if (isAmbient) {
            double distanceSqr = player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());

            // Both conditions are needed, so a far sound at 30 FPS or more, or a near sound at low
            // FPS, plays. Each muted call adds one, so a sound that repeats is counted once per
            // call.
            if (currentFps < LOW_FPS_THRESHOLD && distanceSqr > DISTANCE_THRESHOLD_SQR) {
                mutedSoundsCount++;
                return true;
            }
        }

        return false;
    }


    /**
     * Возвращает скорректированную громкость звука в зависимости от расстояния до игрока
     *
     * @param sound         Идентификатор звука
     * @param pos           Позиция источника звука
     * @param player        Игрок
     * @param originalVolume Исходная громкость
     * @param currentFps    Текущий FPS
     * @return Скорректированная громкость
     */
    public static float getAdjustedVolume(ResourceLocation sound, BlockPos pos, Player player, float originalVolume, int currentFps) {
        if (sound == null || pos == null || player == null) {
            return originalVolume;
        }

        String soundPath = sound.m_135815_();
        boolean isAmbient = ambientSounds.stream().anyMatch(soundPath::contains);

        if (isAmbient) {
            double distanceSqr = player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());

            if (distanceSqr > DISTANCE_THRESHOLD_SQR) {
                // Снижаем громкость в зависимости от расстояния
                float reductionFactor = (float) (distanceSqr / (DISTANCE_THRESHOLD_SQR * 2));
                reductionFactor = Math.min(reductionFactor, 0.75f); // Максимальное снижение на 75%

                // Дополнительное снижение при низком FPS
                if (currentFps < LOW_FPS_THRESHOLD) {
                    // Example at low FPS: squared distance 384 gives 0.75 + 0.25 = 1.0, which is
                    // capped to 0.9 and leaves 10% of the original volume.
                    reductionFactor = Math.min(reductionFactor + 0.25f, 0.9f);
                }

                float adjustedVolume = originalVolume * (1.0f - reductionFactor);
                soundVolumeCache.put(sound, adjustedVolume);
                return adjustedVolume;
            }
        }

        return originalVolume;
    }

    public static int getMutedSoundsCount() {
        return mutedSoundsCount;
    }

    public static void resetMutedCounter() {
        mutedSoundsCount = 0;
    }

    public static void reset() {
        soundVolumeCache.clear();
        mutedSoundsCount = 0;
    }
}
