package com.midezo.propane.engines;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * CarbonEngineLib - Système d'optimisation des calculs d'éclairage
 */
public class CarbonEngineLib {

    /**
     * CarbonEngine - Système d'optimisation des calculs d'éclairage
     *
     * Fonctionnalités:
     * - Cache d'éclairage avec LRU pour éviter les recalculs inutiles
     * - Niveaux de lumière minimaux pour les blocs terrestres et les fluides
     * - Métriques de performance
     */
    public static class CarbonEngine {

        // === CONSTANTES D'OPTIMISATION ===
        private static final int CACHE_SIZE = 8192; // Taille maximale du cache
        /**
         * Counted in update() calls, not in game ticks or milliseconds.
         */
        private static final int CACHE_CLEANUP_INTERVAL = 1000; // Nettoyage du cache (ticks)
        private static final int LIGHT_RECALC_INTERVAL = 5; // Recalcul éclairage espacé

        // === VARIABLES D'ÉTAT ===
        private static boolean enabled = false;
        private static int tickCounter = 0;

        // === CACHE D'ÉCLAIRAGE ===
        private static final Map<Long, LightData> lightCache = new LinkedHashMap<Long, LightData>(CACHE_SIZE, 0.75f, true) {
            // Access order is on (third constructor argument), so every get() or put() moves the
            // key to the tail. This check drops the least recently used entry once a put makes the
            // size 8193.
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, LightData> eldest) {
                // Nettoyage automatique LRU
                return size() > CACHE_SIZE;
            }
        };

        // === MÉTRIQUES ===
        private static long cacheHits = 0;
        private static long cacheMisses = 0;

        // === INITIALISATION ===
        public static void init() {
            enabled = true;
            reset();
            System.out.println("[PropaneMod] CarbonEngine initialized");
        }

        public static void reset() {
            lightCache.clear();
            cacheHits = cacheMisses = 0;
            tickCounter = 0;
        }

        // === MISE À JOUR PRINCIPALE ===
        public static void update(Minecraft mc) {
            if (!enabled || mc == null || mc.f_91073_ == null) return;

            // tickCounter advances only here, so cache freshness in calculateLightLevel is
            // measured in update() calls, not wall time.
            tickCounter++;

            // Nettoyage périodique du cache pour éviter les fuites mémoire
            if (tickCounter % CACHE_CLEANUP_INTERVAL == 0) {
                int sizeBefore = lightCache.size();

                // Supprime les entrées trop anciennes (plus de 30 secondes)
                long currentTime = System.currentTimeMillis();
                // Runs once every 1000 update() calls and uses wall-clock age. An entry stored at
                // 12000 ms is dropped by any cleanup at 42001 ms or later.
                lightCache.entrySet().removeIf(entry ->
                        (currentTime - entry.getValue().timestamp) > 30000);

                int removed = sizeBefore - lightCache.size();
                if (removed > 0) {
                    System.out.println(
                            "[PropaneMod] CarbonEngine: " + removed + " cache entries removed " +
                                    "(success rate: " + String.format("%.1f%%", getCacheHitRate()) + ")"
                    );
                }
            }
        }

        // === OPTIMISATION D'ÉCLAIRAGE ===
        /**
         * Calcule ou récupère le niveau de lumière optimisé pour une position
         * Utilise le cache et un traitement particulier des blocs contenant un fluide
         */
        public static int calculateLightLevel(BlockAndTintGetter level, BlockPos pos) {
            if (!enabled || level == null || pos == null) {
                // When disabled, the result is the larger raw m_45517_ value, without the minimums
                // of optimizeLightCalculation and without touching the cache or the hit/miss
                // counters. Without a level or a position there is no light to read, so it is 0.
                if (level == null || pos == null) return 0;
                return Math.max(level.m_45517_(LightLayer.BLOCK, pos),
                        level.m_45517_(LightLayer.SKY, pos));
            }

            long key = posToKey(pos);
            // An entry stored at tick 20 is served through tick 24. From tick 25 it is recomputed
            // and overwritten.
            LightData cachedLight = lightCache.get(key);

            // Vérification du cache (éviter de recalculer trop souvent)
            if (cachedLight != null && (tickCounter - cachedLight.tick) < LIGHT_RECALC_INTERVAL) {
                cacheHits++;
                return cachedLight.combinedLight;
            }

            // Calcul optimisé de la lumière
            cacheMisses++;
            int blockLight = level.m_45517_(LightLayer.BLOCK, pos);
            int skyLight = level.m_45517_(LightLayer.SKY, pos);

            // Optimisation spécifique pour les environnements sous-marins et eaux profondes
            int combinedLight = optimizeLightCalculation(blockLight, skyLight, level, pos);

            // Mise en cache du résultat
            LightData newData = new LightData(combinedLight, tickCounter, System.currentTimeMillis());
            // Overwrites any stale entry for this key, refreshing both its tick and its timestamp.
            lightCache.put(key, newData);

            return combinedLight;
        }

        // === OPTIMISATION SPÉCIALE POUR EAUX PROFONDES ET SOUS-MARINES ===
        private static int optimizeLightCalculation(int blockLight, int skyLight, BlockAndTintGetter level, BlockPos pos) {
            // Vérifier si le bloc contient un fluide
            BlockState blockState = level.m_8055_(pos);
            FluidState fluidState = blockState.m_60819_();
            // Any state where m_76178_ returns false takes the fluid branch below.
            boolean hasFluid = !fluidState.m_76178_();

            // Appliquer une logique de lumière spécifique à l'eau
            int combinedLight;
            // skyLight is raised to at least 10 here, so the result is never below 10 and the
            // later floor of 7 never changes it. Block 2, sky 0 gives 10.
            if (hasFluid) {
                // Sous l'eau, on garde au moins une lumière minimale pour le rendu
                blockLight = Math.max(blockLight, 4);
                skyLight = Math.max(skyLight, 10);

                // Combine les deux sources en gardant la plus forte
                combinedLight = Math.max(blockLight, skyLight);

                // Assure une lumière minimale pour l'eau
                combinedLight = Math.max(combinedLight, 7);
            } else {
                // Logique standard pour les blocs terrestres
                combinedLight = Math.max(blockLight, skyLight);

                // Évite que la lumière soit trop faible
                if (combinedLight < 4) {
                    combinedLight = 4;
                }
            }

            // Non-fluid results are at least 4 (block 0, sky 0 gives 4; block 9, sky 3 gives 9),
            // fluid results at least 10.
            return combinedLight;
        }

        // === UTILITAIRES ===

        /**
         * Conversion de position en clé de cache
         * X sur 21 bits, Y sur 13 bits, Z sur 21 bits
         */
        private static long posToKey(BlockPos pos) {
            // X uses bits 0-20, Y bits 21-33, Z bits 34-54, so the fields never overlap. Negative
            // values keep only their low bits (X = -1 becomes 0x1FFFFF), so positions whose X or Z
            // differ by 2097152, or whose Y differ by 8192, share a key.
            return ((long)(pos.m_123341_() & 0x1FFFFF)) |
                    ((long)(pos.m_123342_() & 0x1FFF) << 21) |
                    ((long)(pos.m_123343_() & 0x1FFFFF) << 34);
        }

        /**
         * Classe interne pour stocker les données de lumière en cache
         */
        private static class LightData {
            final int combinedLight;  // Niveau de lumière combiné (block + sky max)
            /**
             * Compared with tickCounter for the 5-call freshness check. timestamp is read only by
             * the 30-second cleanup.
             */
            final int tick;           // Compteur de ticks du moteur lors du calcul
            final long timestamp;     // Timestamp pour le nettoyage des entrées anciennes

            LightData(int combinedLight, int tick, long timestamp) {
                this.combinedLight = combinedLight;
                this.tick = tick;
                this.timestamp = timestamp;
            }
        }

        // === MÉTRIQUES PUBLIQUES ===

        /**
         * Retourne le taux de réussite du cache (performance du système)
         */
        public static double getCacheHitRate() {
            long total = cacheHits + cacheMisses;
            // A percentage from 0 to 100, and 0.0 before any lookup. 3 hits and 1 miss give 75.0.
            return total > 0 ? (double) cacheHits / total * 100.0 : 0.0;
        }

        /**
         * Retourne les statistiques d'optimisation pour l'affichage
         */
        public static String getStats() {
            return "Cache: " + lightCache.size() + " entries, " +
                    String.format("%.1f%%", getCacheHitRate()) + " success rate " +
                    "(" + cacheHits + " hits, " + cacheMisses + " misses)";
        }

        /**
         * Retourne des métriques compactes pour l'affichage en jeu
         */
        public static String getCompactStats() {
            return "Cache: " + lightCache.size() + "/" + CACHE_SIZE +
                    " (" + String.format("%.0f%%", getCacheHitRate()) + " hits)";
        }

        // === GETTERS/SETTERS POUR LE CONTRÔLE EXTERNE ===

        public static boolean isEnabled() {
            return enabled;
        }

        public static void setEnabled(boolean value) {
            // Only a false-to-true change clears the cache. Disabling keeps entries and counters,
            // and enabling an already enabled engine changes nothing.
            if (value && !enabled) {
                reset(); // Reset seulement si on active
            }
            enabled = value;
        }
    }
}
