package com.midezo.propane.engines;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/**
 * HydrogenEngineLib - Système de gestion des performances améliorée pour Minecraft
 *
 * Fonctionnalités:
 * - Stabilisation adaptative des FPS avec détection des variations
 * - Gestion des pathfindings avec cooldowns et réutilisation de chemins
 * - Mise en cache de la visibilité des entités
 * - Détection des stutters et calcul de la variation des FPS
 * - Libération mémoire au niveau de stabilisation maximal
 * - Tâches planifiées
 * - Détection d'AFK
 */
public class HydrogenEngineLib {

    // ===== SYSTÈME DE STABILISATION DES FPS AMÉLIORÉ =====

    // Taille historique pour les calculs de moyenne de FPS
    private static final int FPS_HISTORY_SIZE = 120;

    // Intervalle minimal entre deux stabilisations pour éviter les interventions trop fréquentes
    private static final int STABILIZATION_INTERVAL = 5000; // en ms

    // FPS cible pour la stabilisation
    private static final int TARGET_FPS = 150;

    // Seuil de variation de FPS considéré comme stuttering (10%)
    private static final float VARIATION_THRESHOLD = 0.10f;

    // État d'activation du moteur
    private static boolean enabled = false;

    // Tableau circulaire pour stocker l'historique des FPS
    private static final int[] fpsHistory = new int[FPS_HISTORY_SIZE];
    private static int fpsHistoryIndex = 0;
    private static int fpsHistorySum = 0;
    private static int fpsHistoryCount = 0;

    // Compteurs de stabilisation
    private static long lastStabilizationTime = 0;
    private static int stabilizationLevel = 0;
    private static int stabilizationCount = 0;
    private static int stutterDetectionCount = 0;

    // Cache pour l'optimisation des pathfindings
    private static final Map<Mob, BlockPos> lastPathDestinations = new WeakHashMap<>();
    /**
     * Access order is on, and at most 100 entries are kept, the least recently used leaving first.
     */
    private static final Map<UUID, VisibilityData> visibilityCache = new LinkedHashMap<UUID, VisibilityData>(100, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, VisibilityData> eldest) {
            return size() > 100;
        }
    };
    /**
     * Weak keys: a Mob's entry disappears once the Mob is no longer reachable elsewhere.
     */
    private static final Map<Mob, Integer> pathfindingCooldowns = new WeakHashMap<>();

    // Dernières valeurs de FPS pour la moyenne affichée
    private static int[] recentFps = new int[5];
    private static int recentFpsIndex = 0;

    // Métriques de performance
    private static int activePathfindingTasks = 0;
    private static int throttledEntitiesCount = 0;
    private static int skippedTileEntitiesCount = 0;

    // Système de détection d'AFK
    private static boolean playerAfk = false;
    private static int afkTimer = 0;
    private static final int AFK_THRESHOLD = 600; // Nombre d'appels sans mouvement

    /**
     * Initialise le moteur d'hydrogène
     */
    public static void init() {
        enabled = true;
        reset();
        System.out.println("[PropaneMod] HydrogenEngine initialized");
    }

    /**
     * Réinitialise les données et l'état du moteur
     */
    public static void reset() {
        // stabilizationCount, stutterDetectionCount and recentFpsIndex survive a reset.
        fpsHistoryIndex = 0;
        fpsHistorySum = 0;
        fpsHistoryCount = 0;
        stabilizationLevel = 0;
        lastStabilizationTime = 0;

        Arrays.fill(fpsHistory, 0);
        Arrays.fill(recentFps, 0);

        lastPathDestinations.clear();
        visibilityCache.clear();
        pathfindingCooldowns.clear();

        activePathfindingTasks = 0;
        throttledEntitiesCount = 0;
        skippedTileEntitiesCount = 0;

        playerAfk = false;
        afkTimer = 0;
    }

    /**
     * Méthode principale de mise à jour
     * Optimisée pour détecter les baisses de FPS et déclencher les interventions
     */
    public static void update(Minecraft mc) {
        if (!enabled || mc == null || mc.f_91073_ == null) return;

        // Every call records one sample, whatever the stabilization interval.
        int currentFps = mc.m_260875_();

        // Ajout du FPS actuel à l'historique
        if (fpsHistoryCount < FPS_HISTORY_SIZE) {
            fpsHistorySum += currentFps;
            fpsHistoryCount++;
        } else {
            // Once the buffer is full, the slot about to be overwritten is subtracted before the
            // next line writes it, so the sum always covers exactly 120 samples. Replacing 60 with
            // 90 raises the sum by 30.
            fpsHistorySum = fpsHistorySum - fpsHistory[fpsHistoryIndex] + currentFps;
        }
        fpsHistory[fpsHistoryIndex] = currentFps;
        fpsHistoryIndex = (fpsHistoryIndex + 1) % FPS_HISTORY_SIZE;

        // Mise à jour des dernières valeurs de FPS
        recentFps[recentFpsIndex] = currentFps;
        // Holds the samples of the last five calls, whatever time separates them.
        recentFpsIndex = (recentFpsIndex + 1) % recentFps.length;

        // Mise à jour des cooldowns de pathfinding
        updatePathfindingCooldowns();

        // Limite les interventions trop fréquentes
        long currentTime = System.currentTimeMillis();
        // Everything below runs at most once per 5000 ms. These early returns also skip the reset
        // of throttledEntitiesCount at the end.
        if (currentTime - lastStabilizationTime < STABILIZATION_INTERVAL) return;

        // Attend d'avoir suffisamment de données pour détecter les fluctuations
        if (fpsHistoryCount < 10) return;

        // At least 10 samples are guaranteed here, so the division never uses a zero count.
        int avgFps = fpsHistorySum / fpsHistoryCount;
        boolean hasStutter = detectStutters();

        // Conditions déclenchant la stabilisation:
        // - FPS significativement en dessous de la moyenne
        // - Détection de stuttering dans l'historique récent des FPS
        // - Moyenne sous la cible avec une forte variation des FPS
        boolean needsStabilization = false;

        // With an average of 100, a current value of 89 qualifies and 90 does not. The branches
        // are exclusive, so stutterDetectionCount grows only when this first test fails.
        if (currentFps < avgFps * 0.9f) {
            needsStabilization = true;
        } else if (hasStutter) {
            needsStabilization = true;
            stutterDetectionCount++;
        } else if (avgFps < TARGET_FPS && calculateVariation() > VARIATION_THRESHOLD) {
            needsStabilization = true;
        }

        if (needsStabilization) {
            stabilize(mc, avgFps, currentFps);
            lastStabilizationTime = currentTime;
            stabilizationCount++;
        } else if (stabilizationLevel > 0 && (currentTime - lastStabilizationTime) > 10000) {
            // Réduction progressive du niveau de stabilisation si tout va bien
            stabilizationLevel--;
            // The level drops one step per calm stretch of over 10 s. Resetting the time also
            // delays the next check by 5000 ms.
            lastStabilizationTime = currentTime;
        }

        // Réinitialisation des compteurs de métriques
        throttledEntitiesCount = 0;
    }

    /**
     * Détecte les épisodes de stuttering en analysant l'histoire des FPS
     * @return true si un stuttering a été détecté
     */
    private static boolean detectStutters() {
        // The loop reads the 30 newest slots, so 30 samples are required.
        if (fpsHistoryCount < 30) return false;

        int stutterCount = 0;
        // Starts at the newest sample and walks back through 29 pairs. A pair counts when the
        // older sample is under 40% of the one after it (newer 100, older 39). Five such pairs
        // report a stutter.
        int prevFps = fpsHistory[(fpsHistoryIndex - 1 + FPS_HISTORY_SIZE) % FPS_HISTORY_SIZE];

        // Recherche de baisses brutales (>60%) sur les 30 dernières valeurs
        for (int i = 2; i <= 30; i++) {
            // Adding FPS_HISTORY_SIZE keeps the index non-negative, because Java's % returns
            // negative values for negative operands. Index 1 with i = 2 gives 119.
            int idx = (fpsHistoryIndex - i + FPS_HISTORY_SIZE) % FPS_HISTORY_SIZE;
            int fps = fpsHistory[idx];

            // Baisse importante détectée
            if (fps < prevFps * 0.4) {
                stutterCount++;
            }

            prevFps = fps;
        }

        // Seuil raisonnable pour considérer qu'il y a un problème de qualité
        return stutterCount >= 5;
    }

    /**
     * Calcule le coefficient de variation des FPS (écart-type / moyenne)
     * @return coefficient de variation
     */
    private static float calculateVariation() {
        if (fpsHistoryCount < 10) return 0;

        int avgFps = fpsHistorySum / fpsHistoryCount;
        // An average of 0 returns 1.0, which exceeds the 0.10 threshold.
        if (avgFps == 0) return 1.0f;

        long sumSquaredDiff = 0;
        // Slots 0 to count-1 are exactly the filled ones, since writes start at slot 0. Once the
        // buffer is full, all 120 are read.
        for (int i = 0; i < fpsHistoryCount; i++) {
            int diff = fpsHistory[i] - avgFps;
            sumSquaredDiff += diff * diff;
        }

        // The long division truncates the variance before the square root: 25 over 10 samples
        // gives 2, not 2.5. An average of 100 with a deviation of 15 gives 0.15, above the
        // threshold.
        float stdDev = (float) Math.sqrt(sumSquaredDiff / fpsHistoryCount);
        return stdDev / avgFps;
    }

    /**
     * Applique les mesures de stabilisation selon le niveau de gravité
     */
    private static void stabilize(Minecraft mc, int avgFps, int currentFps) {
        // Augmente le niveau seulement si la baisse est significative
        if (currentFps < avgFps * 0.7 || currentFps < 20) {
            // The level rises only below 70% of the average or below 20 FPS, capped at 5. At level
            // 5 every stabilization calls System.gc(), at most once per 5000 ms through update().
            stabilizationLevel = Math.min(stabilizationLevel + 1, 5); // Max niveau 5
        }

        // Actions effectuées selon le niveau de stabilisation:

        // Niveau 5: Intervention drastique
        if (stabilizationLevel >= 5) {
            System.gc();
        }
    }

    /**
     * Programme une tâche à exécuter après un délai
     */
    public static void scheduleTask(ScheduledExecutorService scheduler, Runnable task, int delaySeconds) {
        // The delay is in whole seconds. The caller owns the scheduler and its shutdown.
        scheduler.schedule(task, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Retourne les statistiques détaillées des performances
     */
    public static String getStats() {
        return "Stabilizations: " + stabilizationCount + ", " +
                "Stutters detected: " + stutterDetectionCount + ", " +
                "Current level: " + stabilizationLevel + ", " +
                "Active paths: " + activePathfindingTasks + ", " +
                "Throttled entities: " + throttledEntitiesCount + ", " +
                "Skipped TileEntities: " + skippedTileEntitiesCount;
    }

    /**
     * Retourne un résumé compact des métriques pour l'affichage en jeu
     */
    public static String getCompactStats() {
        int avgFps = calculateRecentAverageFps();
        return "FPS: " + avgFps + ", " +
                "Level: " + stabilizationLevel + ", " +
                "Paths: " + activePathfindingTasks + ", " +
                "TileEntities: " + skippedTileEntitiesCount;
    }

    /**
     * Calcule la moyenne des dernières valeurs de FPS non nulles
     */
    private static int calculateRecentAverageFps() {
        int sum = 0;
        int count = 0;
        for (int fps : recentFps) {
            if (fps > 0) {
                sum += fps;
                count++;
            }
        }
        // Zero slots are skipped: [60, 0, 0, 0, 0] gives 60, and all zeros give 0.
        return count > 0 ? sum / count : 0;
    }

    // ===== OPTIMISATION DU PATHFINDING AMÉLIORÉE =====

    /**
     * Détermine si un pathfinding peut être réutilisé
     * @param mob L'entité voulant se déplacer
     * @param destination La destination prévue
     * @return true si le chemin peut être réutilisé, false sinon
     */
    public static boolean shouldReusePathfinding(Mob mob, BlockPos destination) {
        if (!enabled || mob == null || destination == null) return false;

        // Cooldown exceptionnel (si le pathfinding a été annulé récemment)
        Integer cooldown = pathfindingCooldowns.get(mob);
        // While a cooldown is positive, this returns true for any destination and records nothing.
        if (cooldown != null && cooldown > 0) {
            return true;
        }

        // Même destination que le dernier pathfinding
        BlockPos lastDestination = lastPathDestinations.get(mob);
        if (lastDestination != null && lastDestination.equals(destination)) {
            return true;
        }

        // Nouvelle destination, l'enregistrer et autoriser le pathfinding
        lastPathDestinations.put(mob, destination);
        // The destination is stored only on this path, so a second call with the same destination
        // returns true.
        return false;
    }

    /**
     * Enregistre l'annulation d'un pathfinding (met en place cooldown)
     */
    public static void registerCanceledPathfinding(Mob mob) {
        if (!enabled || mob == null) return;
        // Decremented once per update() call. The entry is still positive after 39 calls and
        // removed on the 40th.
        pathfindingCooldowns.put(mob, 40); // Cooldown de 40 mises à jour
        activePathfindingTasks--;
        // Keeps the count at zero when a cancel arrives without a matching registration.
        if (activePathfindingTasks < 0) {
            activePathfindingTasks = 0;
        }
    }

    /**
     * Enregistre un nouveau pathfinding actif
     */
    public static void registerActivePathfinding() {
        if (!enabled) return;
        activePathfindingTasks++;
    }

    /**
     * Met à jour les cooldowns de pathfinding
     */
    private static void updatePathfindingCooldowns() {
        pathfindingCooldowns.entrySet().removeIf(entry -> {
            int newValue = entry.getValue() - 1;
            if (newValue <= 0) {
                return true;
            }
            entry.setValue(newValue);
            return false;
        });
    }

    // ===== OPTIMISATION DES ENTITÉS AMÉLIORÉE =====

    /**
     * Vérifie si une entité doit être rendue, avec mise en cache intelligente
     * @param entityId UUID de l'entité à vérifier
     * @param currentVisibility État de visibilité calculé par le moteur de rendu
     * @return true si l'entité doit être rendue
     */
    public static boolean isEntityVisible(UUID entityId, boolean currentVisibility) {
        if (!enabled) return currentVisibility;

        VisibilityData data = visibilityCache.get(entityId);

        // Si en cache et récemment mis à jour, utiliser la valeur en cache
        if (data != null && data.cooldown > 0) {
            // A stored value answers the next 10 calls; the 11th stores a fresh value.
            data.cooldown--;
            return data.visible;
        }

        // Mettre à jour le cache avec la nouvelle valeur
        visibilityCache.put(entityId, new VisibilityData(currentVisibility, 10)); // Valable pour 10 appels
        return currentVisibility;
    }

    /**
     * Enregistre une entité contrôlée par le throttling
     */
    public static void registerThrottledEntity() {
        if (!enabled) return;
        throttledEntitiesCount++;
    }

    /**
     * Enregistre le nombre de TileEntities non traitées à ce cycle
     */
    public static void registerSkippedTileEntity(int count) {
        // Overwrites the counter instead of adding to it.
        if (!enabled) return;
        // Remplace le compteur par la valeur exacte fournie
        skippedTileEntitiesCount = count;
    }

    /**
     * Met à jour l'état AFK du joueur selon qu'il bouge ou non
     */
    public static void updateAfkState(boolean isMoving) {
        if (!enabled) return;

        if (isMoving) {
            afkTimer = 0;
            if (playerAfk) {
                // Le joueur a bougé après être AFK
                playerAfk = false;
            }
        } else {
            // 600 consecutive non-moving calls set AFK. A single moving call clears both the timer
            // and the flag.
            afkTimer++;
            if (afkTimer >= AFK_THRESHOLD && !playerAfk) {
                playerAfk = true;
            }
        }
    }

    /**
     * Vérifie si le joueur est AFK
     */
    public static boolean isPlayerAfk() {
        return playerAfk;
    }

    /**
     * Structure pour stocker les données de visibilité d'une entité
     */
    private static class VisibilityData {
        final boolean visible;
        int cooldown;

        VisibilityData(boolean visible, int cooldown) {
            this.visible = visible;
            this.cooldown = cooldown;
        }
    }

    // ===== CONTRÔLE =====

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        // Only a false-to-true change clears state. Disabling keeps history, caches and counters.
        if (value && !enabled) {
            reset();
        }
        enabled = value;
    }
}
