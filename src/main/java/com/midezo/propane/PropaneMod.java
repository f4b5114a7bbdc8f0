/*
 * Registers the /propane command tree and, while modEnabled is set, runs tuning passes in the end
 * phase of each client tick. Most passes are gated by their own static flag and a multiple of
 * tickCounter. The passes read the FPS value, pick a band split at 30 and 60, and write options
 * through the set...IfChanged helpers, which refuse changes while the render distance, particle or
 * cloud lock is held. Commands flip the same flags that the FPS-driven methods rewrite. A
 * two-thread scheduler and a pathfinding pool run background work and hand their world calls back
 * through mc.execute; all state is static and shared with those threads.
 */
package com.midezo.propane;

import com.midezo.propane.engines.CarbonEngineLib;
import com.midezo.propane.engines.HydrogenEngineLib;
import com.midezo.propane.utils.AfkDetector;
import com.midezo.propane.utils.ChunkLoadOptimizer;
import com.midezo.propane.utils.ChunkPrefetcher;
import com.midezo.propane.utils.DebugOverlay;
import com.midezo.propane.utils.DirtyRegionTracker;
import com.midezo.propane.utils.EntityLODSystem;
import com.midezo.propane.utils.EntityRenderSkipper;
import com.midezo.propane.utils.FrustumCulling;
import com.midezo.propane.utils.MemoryManager;
import com.midezo.propane.utils.MobAIFreezer;
import com.midezo.propane.utils.ParticleThrottler;
import com.midezo.propane.utils.PathfindingCache;
import com.midezo.propane.utils.SoundOptimizer;
import com.midezo.propane.utils.TextureLRUCache;
import com.midezo.propane.utils.TextureOptimizer;
import com.midezo.propane.utils.TileEntitySleepManager;
import com.midezo.propane.utils.VisibilityCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ParticleStatus;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("propane")
@Mod.EventBusSubscriber(modid = "propane", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PropaneMod {
    /**
     * Tick period for the FPS-driven work, used as tickCounter % 20. In onClientTick the block
     * that calls optimizeBasedOnFPS and applyFpsBalancer also sits behind tickCounter % 15, so
     * those two run when tickCounter is a multiple of both, which is every 60 ticks.
     */
    private static final int FPS_CHECK_INTERVAL = 20;
    private static final long MEMORY_THRESHOLD = 200_000_000L;
    /**
     * Together with HIGH_FPS_THRESHOLD this splits FPS into three bands used throughout: below 30
     * is low, 30 to 59 is medium, and 60 and above is high. For example, 45 falls in the medium
     * band of optimizeBasedOnFPS, optimizeDynamicLighting, optimizeSounds and
     * applyAdaptiveTickRate.
     */
    private static final int LOW_FPS_THRESHOLD = 30;
    private static final int HIGH_FPS_THRESHOLD = 60;
    /**
     * Only used to colour the FPS value in the line drawn by onRenderDebugText: green from 150,
     * yellow from 60, red below 60.
     */
    private static final int STABLE_FPS_THRESHOLD = 150;
    private static final int CHUNK_UPDATE_INTERVAL = 1000;

    /**
     * Starts false, so onClientTick and onLivingUpdate do nothing until /propane toggle, or
     * resetOptimizations, which sets it true, switches it on. Commands are registered either way,
     * so flags can be changed while the mod is off.
     */
    private static boolean modEnabled = false;

    /**
     * Starts locked with savedRenderDistance null. As a result, /propane lock all leaves it alone
     * and captures nothing, and the first /propane lock renderdistance unlocks it without
     * restoring any value. While it stays locked, setRenderDistanceIfChanged refuses every change,
     * and the option writes in optimizeBasedOnFPS and applyUltraFpsSettings, which need all three
     * locks clear, are skipped.
     */
    private static boolean renderDistanceLocked = true;
    /**
     * The particle and cloud locks start clear. Each lock flag pairs with a saved... field below:
     * locking captures the current option value there, and unlocking writes it back.
     */
    private static boolean particlesLocked = false;
    private static boolean cloudsLocked = false;

    /**
     * Starts true, so each /propane toggle that enables the mod also runs applyUltraFpsSettings,
     * and optimizeBasedOnFPS returns before its FPS bands while this stays on. Turning it off with
     * /propane ultrafps only clears this flag; options written earlier stay until the bands
     * overwrite them.
     */
    private static boolean ultraFpsMode = true;
    /**
     * These start off. applyAntiStutterSettings and the very-low-FPS branch of onClientTick set
     * most of them back to false, so they can switch off again without any command.
     */
    private static boolean entityCullingEnabled = false;
    private static boolean asyncChunkUpdatesEnabled = false;
    private static boolean fpsStabilityMode = false;

    private static boolean occlusionCullingEnabled = false;
    private static boolean lazyTileEntityEnabled = false;
    private static boolean multiCorePathfindingEnabled = false;

    /**
     * Flipped by /propane debug, which has no separate overlay command. When it is set,
     * onClientTick feeds DebugOverlay counts every 20 ticks and onRenderDebugText renders
     * DebugOverlay.
     */
    private static boolean debugOverlayEnabled = false;

    /**
     * Each flag in this group gates one pass run from onClientTick on its own tick period, and the
     * matching /propane subcommand flips it. Several are also rewritten by the FPS-driven methods;
     * for example, geometryBufferOptimizationEnabled and shaderOptimizationEnabled are set true in
     * each low-FPS path.
     */
    private static boolean chunkLoadOptimizationEnabled = true;
    private static boolean textureOptimizationEnabled = true;
    private static boolean memoryManagerEnabled = true;
    private static boolean lodSystemEnabled = false;
    private static boolean dynamicLightingOptimizationEnabled = true;
    private static boolean particleOptimizationEnabled = true;
    private static boolean fluidOptimizationEnabled = true;
    private static boolean renderBatchingEnabled = true;
    private static boolean soundOptimizationEnabled = true;
    private static boolean inventoryOptimizationEnabled = true;
    private static boolean networkOptimizationEnabled = true;
    private static boolean shaderOptimizationEnabled = true;
    private static boolean entityAnimationOptimizationEnabled = false;
    private static boolean renderThreadPriorityEnabled = true;
    private static boolean adaptiveTickRateEnabled = true;
    private static boolean geometryBufferOptimizationEnabled = true;

    /**
     * These flags gate the calls into FrustumCulling, MobAIFreezer, EntityLODSystem,
     * DirtyRegionTracker, EntityRenderSkipper, ChunkPrefetcher, ParticleThrottler and
     * SoundOptimizer. Several also decide which counts onClientTick passes to DebugOverlay.
     */
    private static boolean frustumCullingEnabled = true;
    private static boolean mobAIFreezingEnabled = true;
    private static boolean entityLODEnabled = true;
    private static boolean dirtyRegionRenderingEnabled = true;
    private static boolean entityRenderSkippingEnabled = true;
    private static boolean chunkPrefetchingEnabled = true;
    private static boolean particleThrottlingEnabled = true;
    private static boolean dynamicSoundMutingEnabled = true;
    private static boolean textureLRUCacheEnabled = true;

    /**
     * Last mipmap level written by setMipmapLevels; -1 means none has been written yet. It is
     * compared before the option itself, so a level set elsewhere is not rewritten while this
     * still holds the requested number.
     */
    private static int lastMipmapLevel = -1;
    /**
     * Remembered by setVboEnabled so its log line prints only when the requested value changes.
     */
    private static boolean lastVboEnabled = false;
    /**
     * Cached graphics choice of setGraphicsMode. It starts false, so a first request for fast
     * graphics writes nothing because the cache already matches.
     */
    private static boolean lastFancyGraphics = false;
    /**
     * These gate the per-tick update calls into HydrogenEngineLib and CarbonEngineLib.CarbonEngine
     * in onClientTick, as well as their status lines. The hydrogen and carbon commands also pass
     * the new value to the library through setEnabled.
     */
    private static boolean hydrogenEngineEnabled = true;
    private static boolean carbonEngineEnabled = true;

    /**
     * Value captured when the matching lock was taken, or null when nothing was captured.
     * Unlocking writes it back only when it is not null and then sets it to null. The
     * set...IfChanged helpers print it in their refusal message.
     */
    private static ParticleStatus savedParticleStatus = null;
    private static CloudStatus savedCloudStatus = null;
    private static Integer savedRenderDistance = null;

    /**
     * Last FPS reading, stored when tickCounter is a multiple of 15. It is 0 until the first such
     * tick, and both /propane status and the debug text hide the average line while it is 0.
     */
    private static int lastStableFps = 0;

    /**
     * Shared two-thread scheduler for the async chunk task, the pathfinding result collectors, the
     * two-second reset of isProcessingHeavyTask and the delayed step of reloadModRenderer. Its
     * tasks run off the client thread, so the calls on f_91060_ and on the navigator are passed to
     * mc.execute.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    /**
     * Handle of the repeating task. It becomes non-null once setupAsyncChunkUpdates has scheduled
     * the task, which is what prevents a second schedule. It is never cancelled on its own; it
     * only stops along with the scheduler in shutdown.
     */
    private static Future<?> asyncChunkTask = null;
    /**
     * One fewer than the available processors, but at least 2: 8 processors give 7 threads, while
     * 2 or 1 processors give 2.
     */
    private static final int PATHFINDING_THREADS = Math.max(2, Runtime.getRuntime().availableProcessors() - 1);
    /**
     * Runs the path computations submitted by submitPathfindingTask. It keeps PATHFINDING_THREADS
     * threads until shutdown stops it.
     */
    private static final ExecutorService pathfindingPool = Executors.newFixedThreadPool(PATHFINDING_THREADS);
    /**
     * Weakly keyed set, so an entity the world no longer references can be collected even while it
     * is still a member.
     */
    private static final Set<Entity> occludedEntities = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Runs when Forge constructs the mod instance. It initialises both engine libraries
     * immediately, while modEnabled is still false; everything else waits for /propane toggle.
     */
    public PropaneMod() {
        System.out.println("[PropaneMod] Initialized in safe mode. Use /propane toggle to enable.");
        HydrogenEngineLib.init();
        CarbonEngineLib.CarbonEngine.init();
    }

    /**
     * Called from the toggle command when the mod is enabled while asyncChunkUpdatesEnabled is
     * false.
     */
    private static void setupAsyncChunkUpdates() {
        // Runs every 8000 ms (CHUNK_UPDATE_INTERVAL * 8) on a scheduler thread, with the first run
        // also after 8000 ms. Both flags are re-read on every run, so turning either off stops the
        // work without cancelling the task. Only the first call schedules it; later calls find it
        // running.
        if (asyncChunkTask != null) return;
        asyncChunkTask = scheduler.scheduleAtFixedRate(() -> {
            if (asyncChunkUpdatesEnabled && modEnabled) {
                Minecraft mc = Minecraft.m_91087_();
                // The task runs on a scheduler thread and reads the client's world and player
                // fields from there. If either is null, this run does nothing.
                if (mc.f_91073_ != null && mc.f_91074_ != null) {
                    // The rest runs only when the FPS reading is above 100; at 100 or below,
                    // nothing is queued this round.
                    if (mc.m_260875_() > 100) {
                        // Exceptions are swallowed here because a ScheduledExecutorService stops
                        // later runs of a fixed-rate task once one run throws. Letting an
                        // exception escape would end the task for good.
                        try {
                            // Work is queued only when the value from m_20184_().m_82556_() on the
                            // player is under 0.01, so otherwise the call waits for a later
                            // 8-second run.
                            if (mc.f_91074_.m_20184_().m_82556_() < 0.01) {
                                // The call on f_91060_ is handed over with mc.execute so that it
                                // runs on the client thread rather than on the scheduler thread.
                                mc.execute(() -> {
                                    // Re-checked on the client thread because state may change
                                    // between queueing and running. The call is skipped when
                                    // m_91104_() is true or m_91403_() is null.
                                    if (!mc.m_91104_() && mc.m_91403_() != null) {
                                        mc.f_91060_.m_109826_();
                                    }
                                });

                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }, CHUNK_UPDATE_INTERVAL * 8, CHUNK_UPDATE_INTERVAL * 8, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends the command source a report built from Runtime figures, the FPS reading and the
     * helper-class counters, then flips debugOverlayEnabled. Each /propane debug therefore both
     * reports and toggles the overlay.
     */
    private static void showDebugInfo(CommandSourceStack source) {
        Minecraft mc = Minecraft.m_91087_();
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long totalMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;
        // Memory figures are whole megabytes, truncated by integer division. Used is total minus
        // free, so it counts the heap committed now rather than maxMemory. For example, 1536 MB
        // total and 412 MB free report 1124 MB used.
        long usedMemory = totalMemory - freeMemory;

        int avgFps = mc.m_260875_();

        source.m_288197_(() -> Component.m_237113_("§6=== PropaneMod Debug Info ==="), false);
        source.m_288197_(() -> Component.m_237113_("§fAverage FPS: §a" + avgFps), false);
        source.m_288197_(() -> Component.m_237113_("§fMemory: §a" + usedMemory + "MB §7/ " + totalMemory + "MB §7(max: " + maxMemory + "MB)"), false);
        source.m_288197_(() -> Component.m_237113_("§fPathfinding tasks: §a" + getActivePathfindingTasks()), false);
        source.m_288197_(() -> Component.m_237113_("§fThrottled entities: §a" + getThrottledEntitiesCount()), false);
        source.m_288197_(() -> Component.m_237113_("§fSkipped TileEntities: §a" + getSkippedTileEntitiesCount()), false);

        // The compact CarbonEngine line is added only while carbonEngineEnabled is set.
        if (carbonEngineEnabled) {
            source.m_288197_(() -> Component.m_237113_("§fCarbonEngine: §7" + CarbonEngineLib.CarbonEngine.getCompactStats()), false);
        }

        debugOverlayEnabled = !debugOverlayEnabled;
        // Copied into a local so the message supplier reports the value just set, even if the
        // field changes again before the message is built.
        boolean isDebugEnabled = debugOverlayEnabled;
        source.m_288197_(() -> Component.m_237113_("§fDebug overlay: " + (isDebugEnabled ? "§aEnabled" : "§cDisabled")), false);
    }

    /**
     * Registers the /propane literal with one literal child per subcommand and no arguments. Each
     * subcommand returns 1, which Brigadier treats as the command's result.
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("propane")
                        .then(Commands.m_82127_("debug")
                                .executes(context -> {
                                    showDebugInfo(context.getSource());
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("toggle")
                                .executes(context -> {
                                    // Enabling runs three steps in order: schedule the async task
                                    // if needed, apply the ultra settings, then reload the
                                    // renderer. Disabling only clears modEnabled, which stops the
                                    // tick passes but leaves every option and flag as it was.
                                    modEnabled = !modEnabled;
                                    String status = modEnabled ? "enabled" : "disabled";

                                    if (modEnabled) {
                                        // setupAsyncChunkUpdates also returns early once the task
                                        // exists, so repeated toggles schedule it only once. When
                                        // ultraFpsMode is on, applyUltraFpsSettings runs next and
                                        // sets asyncChunkUpdatesEnabled, which lets the task do
                                        // its work.
                                        if (!asyncChunkUpdatesEnabled) {
                                            setupAsyncChunkUpdates();
                                        }

                                        if (ultraFpsMode) {
                                            applyUltraFpsSettings(Minecraft.m_91087_());
                                        }

                                        // reloadModRenderer returns at once when mc.f_91073_ is
                                        // null, so in that case toggling only sets flags.
                                        reloadModRenderer(Minecraft.m_91087_());
                                    }

                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Mod " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("lock")
                                .then(Commands.m_82127_("all")
                                        .executes(context -> {
                                            Minecraft mc = Minecraft.m_91087_();

                                            // Each of the three locks is taken only if it is
                                            // currently clear, capturing the option's present
                                            // value. A lock already held keeps its earlier saved
                                            // value, including the null the render distance starts
                                            // with. When mc.f_91066_ is null, nothing is locked.
                                            if (!renderDistanceLocked && mc.f_91066_ != null) {
                                                renderDistanceLocked = true;
                                                savedRenderDistance = mc.f_91066_.m_231984_().m_231551_();
                                            }

                                            if (!particlesLocked && mc.f_91066_ != null) {
                                                particlesLocked = true;
                                                savedParticleStatus = mc.f_91066_.m_231929_().m_231551_();
                                            }

                                            if (!cloudsLocked && mc.f_91066_ != null) {
                                                cloudsLocked = true;
                                                savedCloudStatus = mc.f_91066_.m_232050_().m_231551_();
                                            }

                                            context.getSource().m_288197_(() ->
                                                            Component.m_237113_("§a[PropaneMod] All settings locked!"),
                                                    false);
                                            return 1;
                                        })
                                )
                                .then(Commands.m_82127_("renderdistance")
                                        .executes(context -> {
                                            // Acts as a toggle. Unlocking restores the saved
                                            // distance, when one exists, before clearing it;
                                            // locking captures the current distance so a later
                                            // unlock can bring it back.
                                            Minecraft mc = Minecraft.m_91087_();
                                            if (renderDistanceLocked) {
                                                renderDistanceLocked = false;
                                                // With nothing saved, for example on the first use
                                                // after start-up when the lock begins set, unlocking
                                                // restores nothing and only clears the flag.
                                                if (savedRenderDistance != null && mc.f_91066_ != null) {
                                                    mc.f_91066_.m_231984_().m_231514_(savedRenderDistance);
                                                    System.out.println("[PropaneMod] Render distance restored to: " + savedRenderDistance);
                                                }
                                                // Cleared after restoring so a value from this lock
                                                // cannot be written back by a later unlock.
                                                savedRenderDistance = null;
                                                context.getSource().m_288197_(() ->
                                                                Component.m_237113_("§a[PropaneMod] Render distance unlocked!"),
                                                        false);
                                            } else {
                                                // The flag is set even when mc.f_91066_ is null. In
                                                // that case savedRenderDistance keeps whatever it
                                                // held, which after an unlock is null.
                                                renderDistanceLocked = true;
                                                if (mc.f_91066_ != null) {
                                                    savedRenderDistance = mc.f_91066_.m_231984_().m_231551_();
                                                    System.out.println("[PropaneMod] Render distance locked at: " + savedRenderDistance);
                                                }
                                                context.getSource().m_288197_(() ->
                                                                Component.m_237113_("§a[PropaneMod] Render distance locked!"),
                                                        false);
                                            }
                                            return 1;
                                        })
                                )
                                .then(Commands.m_82127_("particles")
                                        .executes(context -> {
                                            // Same toggle as the render distance lock, applied to
                                            // the particle option and savedParticleStatus.
                                            Minecraft mc = Minecraft.m_91087_();
                                            if (particlesLocked) {
                                                particlesLocked = false;
                                                if (savedParticleStatus != null && mc.f_91066_ != null) {
                                                    mc.f_91066_.m_231929_().m_231514_(savedParticleStatus);
                                                    System.out.println("[PropaneMod] Particles restored to: " + savedParticleStatus);
                                                }
                                                savedParticleStatus = null;
                                                context.getSource().m_288197_(() ->
                                                                Component.m_237113_("§a[PropaneMod] Particles unlocked!"),
                                                        false);
                                            } else {
                                                particlesLocked = true;
                                                if (mc.f_91066_ != null) {
                                                    savedParticleStatus = mc.f_91066_.m_231929_().m_231551_();
                                                    System.out.println("[PropaneMod] Particles locked at: " + savedParticleStatus);
                                                }
                                                context.getSource().m_288197_(() ->
                                                                Component.m_237113_("§a[PropaneMod] Particles locked!"),
                                                        false);
                                            }
                                            return 1;
                                        })
                                )
                                .then(Commands.m_82127_("clouds")
                                        .executes(context -> {
                                            // Same toggle again, for the cloud option and
                                            // savedCloudStatus.
                                            Minecraft mc = Minecraft.m_91087_();
                                            if (cloudsLocked) {
                                                cloudsLocked = false;
                                                if (savedCloudStatus != null && mc.f_91066_ != null) {
                                                    mc.f_91066_.m_232050_().m_231514_(savedCloudStatus);
                                                    System.out.println("[PropaneMod] Clouds restored to: " + savedCloudStatus);
                                                }
                                                savedCloudStatus = null;
                                                context.getSource().m_288197_(() ->
                                                                Component.m_237113_("§a[PropaneMod] Clouds unlocked!"),
                                                        false);
                                            } else {
                                                cloudsLocked = true;
                                                if (mc.f_91066_ != null) {
                                                    savedCloudStatus = mc.f_91066_.m_232050_().m_231551_();
                                                    System.out.println("[PropaneMod] Clouds locked at: " + savedCloudStatus);
                                                }
                                                context.getSource().m_288197_(() ->
                                                                Component.m_237113_("§a[PropaneMod] Clouds locked!"),
                                                        false);
                                            }
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.m_82127_("status")
                                .executes(context -> {
                                    // Each flag is turned into a coloured label first, and the
                                    // lines are then sent one by one. The average line follows
                                    // only when lastStableFps is above 0, and each engine line
                                    // only when its engine flag is set.
                                    String modStatus = modEnabled ? "§aEnabled" : "§cDisabled";
                                    String renderStatus = renderDistanceLocked ? "§cLocked" : "§aUnlocked";
                                    String particleStatus = particlesLocked ? "§cLocked" : "§aUnlocked";
                                    String cloudStatus = cloudsLocked ? "§cLocked" : "§aUnlocked";
                                    String ultraFpsStatus = ultraFpsMode ? "§aEnabled" : "§cDisabled";
                                    String cullingStatus = entityCullingEnabled ? "§aEnabled" : "§cDisabled";
                                    String asyncStatus = asyncChunkUpdatesEnabled ? "§aEnabled" : "§cDisabled";
                                    String stabilityStatus = fpsStabilityMode ? "§aEnabled" : "§cDisabled";
                                    String occlusionStatus = occlusionCullingEnabled ? "§aEnabled" : "§cDisabled";
                                    String lazyTileStatus = lazyTileEntityEnabled ? "§aEnabled" : "§cDisabled";
                                    String multiPathStatus = multiCorePathfindingEnabled ? "§aEnabled" : "§cDisabled";
                                    String hydrogenStatus = hydrogenEngineEnabled ? "§aEnabled" : "§cDisabled";
                                    String carbonStatus = carbonEngineEnabled ? "§aEnabled" : "§cDisabled";
                                    String chunkOptStatus = chunkLoadOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String textureOptStatus = textureOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String memoryOptStatus = memoryManagerEnabled ? "§aEnabled" : "§cDisabled";
                                    String lodStatus = lodSystemEnabled ? "§aEnabled" : "§cDisabled";
                                    String lightingStatus = dynamicLightingOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String particleOptStatus = particleOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String fluidStatus = fluidOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String renderBatchStatus = renderBatchingEnabled ? "§aEnabled" : "§cDisabled";
                                    String soundStatus = soundOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String inventoryStatus = inventoryOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String networkStatus = networkOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String geometryStatus = geometryBufferOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String shaderStatus = shaderOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String animStatus = entityAnimationOptimizationEnabled ? "§aEnabled" : "§cDisabled";
                                    String threadStatus = renderThreadPriorityEnabled ? "§aEnabled" : "§cDisabled";
                                    String tickStatus = adaptiveTickRateEnabled ? "§aEnabled" : "§cDisabled";
                                    String frustumStatus = frustumCullingEnabled ? "§aEnabled" : "§cDisabled";
                                    String mobAIStatus = mobAIFreezingEnabled ? "§aEnabled" : "§cDisabled";
                                    String entityLODStatus = entityLODEnabled ? "§aEnabled" : "§cDisabled";
                                    String dirtyRegionStatus = dirtyRegionRenderingEnabled ? "§aEnabled" : "§cDisabled";
                                    String skipRenderStatus = entityRenderSkippingEnabled ? "§aEnabled" : "§cDisabled";
                                    String prefetchStatus = chunkPrefetchingEnabled ? "§aEnabled" : "§cDisabled";
                                    String throttleParticlesStatus = particleThrottlingEnabled ? "§aEnabled" : "§cDisabled";
                                    String muteSoundsStatus = dynamicSoundMutingEnabled ? "§aEnabled" : "§cDisabled";
                                    String textureCacheStatus = textureLRUCacheEnabled ? "§aEnabled" : "§cDisabled";
                                    // Read once here, so the current FPS line reflects the moment
                                    // the command ran.
                                    int currentFps = Minecraft.m_91087_().m_260875_();

                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§6=== PropaneMod Status ==="),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fMod: " + modStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fRender Distance: " + renderStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fParticles: " + particleStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fClouds: " + cloudStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fUltra FPS Mode: " + ultraFpsStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fFPS Stability: " + stabilityStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fEntity Culling: " + cullingStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fAsync Updates: " + asyncStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fOcclusion Culling: " + occlusionStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fLazy TileEntity: " + lazyTileStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fMulti-Core Pathfinding: " + multiPathStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fHydrogenEngine: " + hydrogenStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fCarbonEngine: " + carbonStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fChunk Optimization: " + chunkOptStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fTexture Optimization: " + textureOptStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fMemory Optimization: " + memoryOptStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fLOD System: " + lodStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fDynamic Lighting: " + lightingStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fParticle Optimization: " + particleOptStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fFluid Optimization: " + fluidStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fRender Batching: " + renderBatchStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fSound Optimization: " + soundStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fInventory Optimization: " + inventoryStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fNetwork Optimization: " + networkStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fGeometry Buffer Optimization: " + geometryStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fShader Optimization: " + shaderStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fEntity Animation Optimization: " + animStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fRender Thread Priority: " + threadStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fAdaptive Tick Rate: " + tickStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fFrustum Culling: " + frustumStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fMob AI Freezing: " + mobAIStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fEntity LOD System: " + entityLODStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fDirty Region Rendering: " + dirtyRegionStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fEntity Render Skipping: " + skipRenderStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fChunk Prefetching: " + prefetchStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fParticle Throttling: " + throttleParticlesStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fDynamic Sound Muting: " + muteSoundsStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fTexture LRU Cache: " + textureCacheStatus),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§fCurrent FPS: §a" + currentFps),
                                            false);

                                    if (lastStableFps > 0) {
                                        context.getSource().m_288197_(() ->
                                                        Component.m_237113_("§fAverage FPS: §a" + lastStableFps),
                                                false);
                                    }

                                    // Uses the full getStats for each engine, whereas /propane
                                    // debug asks CarbonEngine for its compact form.
                                    if (hydrogenEngineEnabled) {
                                        context.getSource().m_288197_(() ->
                                                        Component.m_237113_("§fHydrogenEngine: §7" + HydrogenEngineLib.getStats()),
                                                false);
                                    }
                                    if (carbonEngineEnabled) {
                                        context.getSource().m_288197_(() ->
                                                        Component.m_237113_("§fCarbonEngine: §7" + CarbonEngineLib.CarbonEngine.getStats()),
                                                false);
                                    }

                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("ultrafps")
                                .executes(context -> {
                                    // Turning ultra mode on applies the settings at once and
                                    // reloads the renderer when a world exists. Turning it off
                                    // only clears the flag; optimizeBasedOnFPS then resumes its
                                    // FPS bands on its next run while modEnabled is set.
                                    ultraFpsMode = !ultraFpsMode;
                                    String status = ultraFpsMode ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Ultra FPS Mode " + status + "!"),
                                            false);
                                    if (ultraFpsMode) {
                                        applyUltraFpsSettings(Minecraft.m_91087_());
                                        context.getSource().m_288197_(() ->
                                                        Component.m_237113_("§a[PropaneMod] High performance settings applied!"),
                                                false);

                                        Minecraft mc = Minecraft.m_91087_();
                                        if (mc.f_91073_ != null) {
                                            reloadModRenderer(mc);
                                            context.getSource().m_288197_(() ->
                                                            Component.m_237113_("§a[PropaneMod] Renderer reloaded to fix water rendering!"),
                                                    false);
                                        }
                                    }
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("culling")
                                .executes(context -> {
                                    // Read by onEntityJoinWorld, so it affects only entities that
                                    // join after the change; entities already in the world are not
                                    // revisited here.
                                    entityCullingEnabled = !entityCullingEnabled;
                                    String status = entityCullingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Entity culling " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("async")
                                .executes(context -> {
                                    // Only flips the flag that the repeating task reads on each
                                    // run; this command does not schedule the task.
                                    asyncChunkUpdatesEnabled = !asyncChunkUpdatesEnabled;
                                    String status = asyncChunkUpdatesEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Async updates " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("stability")
                                .executes(context -> {
                                    // Only shown in /propane status and the debug text, and
                                    // cleared by the very-low-FPS branch of onClientTick.
                                    fpsStabilityMode = !fpsStabilityMode;
                                    String status = fpsStabilityMode ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] FPS stability mode " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("occlusion")
                                .executes(context -> {
                                    // Gates applyOcclusionCulling. applyUltraFpsSettings and
                                    // applyAntiStutterSettings both set it back to false.
                                    occlusionCullingEnabled = !occlusionCullingEnabled;
                                    String status = occlusionCullingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Occlusion culling " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("lazytile")
                                .executes(context -> {
                                    // Gates applyLazyTileEntityTick, which runs on every enabled
                                    // tick, and the per-tick report of skipped tile entities to
                                    // HydrogenEngineLib.
                                    lazyTileEntityEnabled = !lazyTileEntityEnabled;
                                    String status = lazyTileEntityEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Lazy TileEntity tick " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("multipath")
                                .executes(context -> {
                                    // Gates submitPathfindingTask, which returns at once while
                                    // this is false. applyUltraFpsSettings and
                                    // applyAntiStutterSettings both set it to false.
                                    multiCorePathfindingEnabled = !multiCorePathfindingEnabled;
                                    String status = multiCorePathfindingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Multi-core pathfinding " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("hydrogen")
                                .executes(context -> {
                                    // The flag and HydrogenEngineLib are kept in step by passing
                                    // the new value to setEnabled.
                                    hydrogenEngineEnabled = !hydrogenEngineEnabled;
                                    String status = hydrogenEngineEnabled ? "enabled" : "disabled";
                                    HydrogenEngineLib.setEnabled(hydrogenEngineEnabled);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] HydrogenEngine " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("carbon")
                                .executes(context -> {
                                    carbonEngineEnabled = !carbonEngineEnabled;
                                    String status = carbonEngineEnabled ? "enabled" : "disabled";
                                    CarbonEngineLib.CarbonEngine.setEnabled(carbonEngineEnabled);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] CarbonEngine " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("chunkopt")
                                .executes(context -> {
                                    // Gates the ChunkLoadOptimizer call that onClientTick makes
                                    // every 20 ticks.
                                    chunkLoadOptimizationEnabled = !chunkLoadOptimizationEnabled;
                                    String status = chunkLoadOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Chunk optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("textureopt")
                                .executes(context -> {
                                    // Besides gating the optimizeTextures call every 200 ticks,
                                    // this tells the texture optimiser directly through enable or
                                    // disable.
                                    textureOptimizationEnabled = !textureOptimizationEnabled;
                                    if (textureOptimizationEnabled) {
                                        TextureOptimizer.enable();
                                    } else {
                                        TextureOptimizer.disable();
                                    }
                                    String status = textureOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Texture optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("memoryopt")
                                .executes(context -> {
                                    // Likewise tells MemoryManager directly, besides gating
                                    // recycleTemporaryObjects every 100 ticks.
                                    memoryManagerEnabled = !memoryManagerEnabled;
                                    if (memoryManagerEnabled) {
                                        MemoryManager.enable();
                                    } else {
                                        MemoryManager.disable();
                                    }
                                    String status = memoryManagerEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Memory optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("lod")
                                .executes(context -> {
                                    // Gates applyLodSystem every 10 ticks. applyUltraFpsSettings
                                    // and applyAntiStutterSettings set it back to false.
                                    lodSystemEnabled = !lodSystemEnabled;
                                    String status = lodSystemEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] LOD system " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("lighting")
                                .executes(context -> {
                                    // Gates optimizeDynamicLighting every 5 ticks.
                                    // applyFpsBalancer turns it off when it finds FPS unstable and
                                    // back on when FPS is stable.
                                    dynamicLightingOptimizationEnabled = !dynamicLightingOptimizationEnabled;
                                    String status = dynamicLightingOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Dynamic lighting optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("particleopt")
                                .executes(context -> {
                                    // Gates optimizeParticles every 20 ticks.
                                    particleOptimizationEnabled = !particleOptimizationEnabled;
                                    String status = particleOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Particle optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("fluidopt")
                                .executes(context -> {
                                    fluidOptimizationEnabled = !fluidOptimizationEnabled;
                                    String status = fluidOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Fluid optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("renderbatch")
                                .executes(context -> {
                                    // Gates applyRenderBatching every 5 ticks; that method only
                                    // does work below 60 FPS.
                                    renderBatchingEnabled = !renderBatchingEnabled;
                                    String status = renderBatchingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Render batching " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("soundopt")
                                .executes(context -> {
                                    // Gates optimizeSounds every 10 ticks, which sets the
                                    // multiplier returned by getSoundVolumeMultiplier.
                                    soundOptimizationEnabled = !soundOptimizationEnabled;
                                    String status = soundOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Sound optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("inventoryopt")
                                .executes(context -> {
                                    // Gates optimizeInventory every 20 ticks.
                                    inventoryOptimizationEnabled = !inventoryOptimizationEnabled;
                                    String status = inventoryOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Inventory optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("networkopt")
                                .executes(context -> {
                                    // Gates optimizeNetwork every 20 ticks, which resets the
                                    // packetThrottling values on every 20th of its own calls.
                                    networkOptimizationEnabled = !networkOptimizationEnabled;
                                    String status = networkOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Network optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("geomopt")
                                .executes(context -> {
                                    // Gates optimizeGeometryBuffers every 30 ticks. The low-FPS
                                    // paths, applyUltraFpsSettings and the unstable branch of
                                    // applyFpsBalancer set it back on, so turning it off by
                                    // command may not last.
                                    geometryBufferOptimizationEnabled = !geometryBufferOptimizationEnabled;
                                    String status = geometryBufferOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Geometry buffer optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("shaderopt")
                                .executes(context -> {
                                    // Gates optimizeShaders every 40 ticks. The same low-FPS paths
                                    // and applyFpsBalancer set it back on.
                                    shaderOptimizationEnabled = !shaderOptimizationEnabled;
                                    String status = shaderOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Shader optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("animopt")
                                .executes(context -> {
                                    // Gates optimizeEntityAnimations every 5 ticks and the
                                    // animation entries added by applyLodSystem. applyFpsBalancer
                                    // turns it on when FPS is unstable and off when stable, and
                                    // most other low-FPS paths set it false.
                                    entityAnimationOptimizationEnabled = !entityAnimationOptimizationEnabled;
                                    String status = entityAnimationOptimizationEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Entity animation optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("threadopt")
                                .executes(context -> {
                                    // Gates optimizeRenderThreadPriority, which is called each
                                    // tick. Once the client thread's priority has been raised,
                                    // switching this off does not lower it again.
                                    renderThreadPriorityEnabled = !renderThreadPriorityEnabled;
                                    String status = renderThreadPriorityEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Render thread priority optimization " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("tickopt")
                                .executes(context -> {
                                    // Gates applyAdaptiveTickRate every 100 ticks; the value it
                                    // computes appears in the debug text.
                                    adaptiveTickRateEnabled = !adaptiveTickRateEnabled;
                                    String status = adaptiveTickRateEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Adaptive tick rate " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("frustumculling")
                                .executes(context -> {
                                    // Gates applyEntityCulling and the frustum count in the debug
                                    // overlay. applyFpsBalancer sets it true when FPS turns
                                    // unstable.
                                    frustumCullingEnabled = !frustumCullingEnabled;
                                    String status = frustumCullingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Frustum culling " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("mobai")
                                .executes(context -> {
                                    // Read in onLivingUpdate on each living tick while the mod is
                                    // enabled.
                                    mobAIFreezingEnabled = !mobAIFreezingEnabled;
                                    String status = mobAIFreezingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Mob AI freezing " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("entitylod")
                                .executes(context -> {
                                    // Gates the LOD queries inside applyLodSystem and the LOD
                                    // count in the debug overlay. Unlike lodSystemEnabled, it is
                                    // on from the start.
                                    entityLODEnabled = !entityLODEnabled;
                                    String status = entityLODEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Entity LOD system " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("dirtyregion")
                                .executes(context -> {
                                    // Decides, inside applyRenderBatching, whether the call goes
                                    // only to chunks that DirtyRegionTracker marks dirty or to
                                    // every loaded chunk in range.
                                    dirtyRegionRenderingEnabled = !dirtyRegionRenderingEnabled;
                                    String status = dirtyRegionRenderingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Dirty region rendering " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("skiprender")
                                .executes(context -> {
                                    // Gates the EntityRenderSkipper calls in
                                    // optimizeEntityAnimations, which itself runs only while
                                    // entityAnimationOptimizationEnabled is set.
                                    entityRenderSkippingEnabled = !entityRenderSkippingEnabled;
                                    String status = entityRenderSkippingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Entity render skipping " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("prefetch")
                                .executes(context -> {
                                    // Gates the ChunkPrefetcher movement update and prefetch call,
                                    // made every 10 ticks.
                                    chunkPrefetchingEnabled = !chunkPrefetchingEnabled;
                                    String status = chunkPrefetchingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Chunk prefetching " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("throttleparticles")
                                .executes(context -> {
                                    // Gates the ParticleThrottler counter reset in
                                    // optimizeParticles and its overlay count. applyFpsBalancer
                                    // turns it on when FPS is unstable and off when stable.
                                    particleThrottlingEnabled = !particleThrottlingEnabled;
                                    String status = particleThrottlingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Particle throttling " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("mutesounds")
                                .executes(context -> {
                                    // Gates the SoundOptimizer counter reset in optimizeSounds and
                                    // its overlay count.
                                    dynamicSoundMutingEnabled = !dynamicSoundMutingEnabled;
                                    String status = dynamicSoundMutingEnabled ? "enabled" : "disabled";
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Dynamic sound muting " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )

                        .then(Commands.m_82127_("texturecache")
                                .executes(context -> {
                                    // The cache is reset only when the feature is turned off;
                                    // turning it on again starts from whatever state that reset
                                    // left.
                                    textureLRUCacheEnabled = !textureLRUCacheEnabled;
                                    String status = textureLRUCacheEnabled ? "enabled" : "disabled";
                                    if (!textureLRUCacheEnabled) {
                                        TextureLRUCache.reset();
                                    }
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§a[PropaneMod] Texture LRU cache " + status + "!"),
                                            false);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("reload")
                                .executes(context -> {
                                    // Replies with an error when no world is loaded;
                                    // reloadModRenderer would return without doing anything in
                                    // that case anyway.
                                    Minecraft mc = Minecraft.m_91087_();
                                    if (mc.f_91073_ != null) {
                                        reloadModRenderer(mc);
                                        context.getSource().m_288197_(() ->
                                                        Component.m_237113_("§a[PropaneMod] Renderer reloaded to fix invisible water!"),
                                                false);
                                    } else {
                                        context.getSource().m_288197_(() ->
                                                        Component.m_237113_("§c[PropaneMod] No world loaded, cannot reload renderer."),
                                                false);
                                    }
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("help")
                                .executes(context -> {
                                    // Prints a fixed list of lines that is not generated from the
                                    // registered children above, so a new subcommand needs its
                                    // line added here by hand.
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§6=== PropaneMod Commands ==="),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane toggle §7- Enable/disable the mod"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane lock all §7- Lock all settings"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane lock renderdistance §7- Lock/unlock render distance"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane lock particles §7- Lock/unlock particles"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane lock clouds §7- Lock/unlock clouds"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane ultrafps §7- Enable/disable Ultra FPS mode (200+ FPS)"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane stability §7- Enable/disable FPS stability mode"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane culling §7- Enable/disable entity culling"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane async §7- Enable/disable async updates"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane occlusion §7- Enable/disable occlusion culling"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane lazytile §7- Enable/disable lazy TileEntity ticks"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane multipath §7- Enable/disable multi-core pathfinding"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane hydrogen §7- Enable/disable HydrogenEngine"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane carbon §7- Enable/disable CarbonEngine"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane chunkopt §7- Enable/disable chunk optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane textureopt §7- Enable/disable texture optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane memoryopt §7- Enable/disable memory optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane lod §7- Enable/disable LOD system"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane lighting §7- Enable/disable dynamic lighting optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane particleopt §7- Enable/disable particle optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane fluidopt §7- Enable/disable fluid optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane renderbatch §7- Enable/disable render batching"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane soundopt §7- Enable/disable sound optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane inventoryopt §7- Enable/disable inventory optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane networkopt §7- Enable/disable network optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane geomopt §7- Enable/disable geometry buffer optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane shaderopt §7- Enable/disable shader optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane animopt §7- Enable/disable entity animation optimization"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane threadopt §7- Enable/disable render thread priority"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane tickopt §7- Enable/disable adaptive tick rate"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane frustumculling §7- Enable/disable frustum culling"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane mobai §7- Enable/disable mob AI freezing"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane entitylod §7- Enable/disable entity LOD system"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane dirtyregion §7- Enable/disable dirty region rendering"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane skiprender §7- Enable/disable entity render skipping"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane prefetch §7- Enable/disable chunk prefetching"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane throttleparticles §7- Enable/disable particle throttling"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane mutesounds §7- Enable/disable dynamic sound muting"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane dynresolution §7- Enable/disable dynamic resolution"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane texturecache §7- Enable/disable texture LRU cache"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane reload §7- Reload renderer (fixes invisible water)"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane status §7- Show current status"),
                                            false);
                                    context.getSource().m_288197_(() ->
                                                    Component.m_237113_("§f/propane help §7- Show this help"),
                                            false);
                                    return 1;
                                })
                        )
        );
    }

    /**
     * Runs FrustumCulling.shouldRenderEntity for each loaded entity other than the local player,
     * after resetting the culled counter. It does nothing when frustum culling is off or when no
     * world or player exists.
     */
    public static void applyEntityCulling(Minecraft mc) {
        if (!frustumCullingEnabled || mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Opens a section labelled "frustum_culling" with m_6180_; the m_7238_ call after the loop
        // closes it on every path past the guard above.
        mc.m_91307_().m_6180_("frustum_culling");
        FrustumCulling.resetCulledCounter();
        // Both mc.f_91063_ and its m_109153_() value must be non-null before any entity is
        // checked. If either is null, the section still opens and closes, and the counter is left
        // freshly reset.
        if (mc.f_91063_ != null && mc.f_91063_.m_109153_() != null) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity != null && entity != mc.f_91074_) {
                    FrustumCulling.shouldRenderEntity(entity, mc.f_91063_.m_109153_());
                }
            }
        }
        mc.m_91307_().m_7238_();
    }

    /**
     * Runs every 60 ticks from onClientTick. It first records the gap since its previous call into
     * a 30-slot ring buffer and analyses the buffer whenever the index wraps. It then checks for a
     * sudden FPS drop and finally, unless ultra mode is on, applies one of three option bands
     * chosen by the FPS reading.
     */
    private static void optimizeBasedOnFPS(Minecraft mc) {
        int currentFps = mc.m_260875_();
        Options options = mc.f_91066_;

        long currentTime = System.nanoTime();
        // The first call has no previous time, so it only stores currentTime below and records no
        // gap.
        if (lastFrameTime > 0) {
            long frameTime = currentTime - lastFrameTime;

            // Slots are overwritten in turn: with 30 slots, the 31st gap replaces the first.
            frameTimings[frameTimingIndex] = frameTime;
            frameTimingIndex = (frameTimingIndex + 1) % frameTimings.length;

            // The index returns to 0 after every 30th stored gap, so the analysis runs once per 30
            // calls. At 60 ticks per call, that is once every 1800 ticks.
            if (frameTimingIndex == 0) {
                long maxFrameTime = 0;
                long minFrameTime = Long.MAX_VALUE;
                long totalFrameTime = 0;
                int validFrames = 0;

                for (long timing : frameTimings) {
                    // Zero entries are left out of the max, min, total and count, so the average
                    // and ratio use only recorded gaps.
                    if (timing > 0) {
                        maxFrameTime = Math.max(maxFrameTime, timing);
                        minFrameTime = Math.min(minFrameTime, timing);
                        totalFrameTime += timing;
                        validFrames++;
                    }
                }

                if (validFrames > 0) {
                    long avgFrameTime = totalFrameTime / validFrames;

                    // Guarded against a zero minimum, which would divide by zero. If no slot is
                    // positive, validFrames stays 0 and this block is skipped.
                    double frameTimeRatio = (double)maxFrameTime / (minFrameTime > 0 ? minFrameTime : 1);

                    // For example, gaps of at least 2_900_000_000 ns and at most 8_000_000_000 ns
                    // give a ratio of about 2.76, which is above 2.5, so applyAntiStutterSettings
                    // runs.
                    if (frameTimeRatio > 2.5 || (maxFrameTime > minFrameTime * 3 && minFrameTime > 0)) {
                        applyAntiStutterSettings(mc);
                    }

                    // 33_000_000 ns is 33 ms, compared with the average of the stored gaps.
                    if (avgFrameTime > 33_000_000) {
                        geometryBufferOptimizationEnabled = true;
                        shaderOptimizationEnabled = true;
                        entityAnimationOptimizationEnabled = false;
                        renderThreadPriorityEnabled = true;
                    }
                }
            }
        }
        lastFrameTime = currentTime;

        // A drop of more than 30% since the previous call applies the ultra settings and skips the
        // bands. With lastFps 100, a reading of 69 is below 70 and triggers it, while 70 does not.
        // The tickCounter % 60 term holds on every call from onClientTick, and lastFps is updated
        // on both paths.
        if (lastFps > 0 && currentFps < lastFps * 0.7 && tickCounter % 60 == 0) {
            applyUltraFpsSettings(mc);
            lastFps = currentFps;
            return;
        }
        lastFps = currentFps;

        // In ultra mode the method stops here, so neither the bands nor setVboEnabled run, and the
        // options are left as applyUltraFpsSettings wrote them.
        if (ultraFpsMode) {
            return;
        }

        // Low band, below 30 FPS: particles go to minimal, clouds off, render distance down by 2
        // and mipmaps off, each respecting its own lock.
        if (currentFps < LOW_FPS_THRESHOLD) {
            if (!particlesLocked) {
                setParticlesIfChanged(options, ParticleStatus.MINIMAL);
            }
            if (!cloudsLocked) {
                setCloudsIfChanged(options, CloudStatus.OFF);
            }
            if (!renderDistanceLocked) {
                // Lowers the distance by 2 per call with a floor of 2: 10 becomes 8, and 3 becomes
                // 2 rather than 1. At one call per 60 ticks, a distance of 12 reaches 2 after five
                // low-FPS calls.
                setRenderDistanceIfChanged(options, Math.max(2, options.m_231984_().m_231551_() - 2));
            }
            setMipmapLevels(options, 0);
            // Needs all three locks clear; holding any one skips the graphics mode call and the
            // five writes below. setGraphicsMode may write nothing when its cache already says
            // fast, but the direct GraphicsStatus.FAST write below sets the option either way.
            if (!renderDistanceLocked && !particlesLocked && !cloudsLocked) {
                setGraphicsMode(options, false);
                // An exception from one of these writes is logged. Earlier writes stay in place,
                // and the later ones in this block are skipped.
                try {
                    options.m_232070_().m_231514_(false);
                    options.m_232121_().m_231514_(0);
                    options.m_232018_().m_231514_(0.5);
                    options.m_231818_().m_231514_(false);
                    options.m_232060_().m_231514_(GraphicsStatus.FAST);
                } catch (Exception e) {
                    System.err.println("[PropaneMod] Error applying low FPS settings: " + e.getMessage());
                }
            }

            // These flags are forced on every low-FPS call, overriding any command that changed
            // them.
            geometryBufferOptimizationEnabled = true;
            shaderOptimizationEnabled = true;
            entityAnimationOptimizationEnabled = false;
            renderThreadPriorityEnabled = true;
            adaptiveTickRateEnabled = true;

            // optimizeBasedOnFPS runs only on multiples of 60, so this reloads the renderer on
            // multiples of 600 ticks, which is every tenth call while FPS stays low.
            if (tickCounter % 600 == 0) {
                reloadModRenderer(mc);
            }
        } else if (currentFps < HIGH_FPS_THRESHOLD) {
            if (!particlesLocked) {
                setParticlesIfChanged(options, ParticleStatus.DECREASED);
            }
            if (!cloudsLocked) {
                setCloudsIfChanged(options, CloudStatus.FAST);
            }
            if (!renderDistanceLocked) {
                // Uses Math.max, so this band can raise the distance but never lowers it: 4
                // becomes 6, while 12 stays 12.
                setRenderDistanceIfChanged(options, Math.max(6, options.m_231984_().m_231551_()));
            }
            setMipmapLevels(options, 0);
            if (!renderDistanceLocked && !particlesLocked && !cloudsLocked) {
                try {
                    options.m_232121_().m_231514_(1);
                    options.m_232018_().m_231514_(0.8);
                } catch (Exception e) {
                    System.err.println("[PropaneMod] Error applying medium FPS settings: " + e.getMessage());
                }
            }
            geometryBufferOptimizationEnabled = true;
            shaderOptimizationEnabled = true;
            entityAnimationOptimizationEnabled = false;
        } else {
            if (!particlesLocked) {
                setParticlesIfChanged(options, ParticleStatus.DECREASED);
            }
            if (!cloudsLocked) {
                setCloudsIfChanged(options, CloudStatus.FAST);
            }
            setMipmapLevels(options, 2);
            if (!renderDistanceLocked && !particlesLocked && !cloudsLocked) {
                try {
                    options.m_232121_().m_231514_(2);
                    options.m_232018_().m_231514_(1.0);
                } catch (Exception e) {
                    System.err.println("[PropaneMod] Error applying high FPS settings: " + e.getMessage());
                }
            }
        }
        // Reached by all three bands, but not after the ultra-mode or sudden-drop returns above.
        setVboEnabled(options, true);
    }

    /**
     * Checks particlesLocked itself, so a call from any path is refused while the lock is held,
     * with a log line naming the saved value. When unlocked, it writes only if the option differs
     * from newStatus. It catches and logs exceptions so that a failed write does not escape into
     * the tick.
     */
    private static void setParticlesIfChanged(Options options, ParticleStatus newStatus) {
        try {
            if (particlesLocked) {
                System.out.println("[PropaneMod] Particles locked at " + savedParticleStatus + ", ignoring change to: " + newStatus);
                return;
            }

            ParticleStatus currentStatus = options.m_231929_().m_231551_();
            if (currentStatus != newStatus) {
                options.m_231929_().m_231514_(newStatus);
                System.out.println("[PropaneMod] Particles changed to: " + newStatus);
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error changing particles: " + e.getMessage());
        }
    }

    /**
     * Cloud counterpart of setParticlesIfChanged, with the same lock check, compare-before-write
     * and logging.
     */
    private static void setCloudsIfChanged(Options options, CloudStatus newStatus) {
        try {
            if (cloudsLocked) {
                System.out.println("[PropaneMod] Clouds locked at " + savedCloudStatus + ", ignoring change to: " + newStatus);
                return;
            }
            CloudStatus currentStatus = options.m_232050_().m_231551_();
            if (currentStatus != newStatus) {
                options.m_232050_().m_231514_(newStatus);
                System.out.println("[PropaneMod] Clouds changed to: " + newStatus);
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error changing clouds: " + e.getMessage());
        }
    }

    /**
     * Render distance counterpart with the same checks. It writes newDistance as given, so callers
     * supply their own bounds, such as the floor of 2 in the low band or the floor of 4 in
     * applyFpsBalancer.
     */
    private static void setRenderDistanceIfChanged(Options options, int newDistance) {
        try {
            if (renderDistanceLocked) {
                System.out.println("[PropaneMod] Render distance locked at " + savedRenderDistance + ", ignoring change to: " + newDistance);
                return;
            }
            int currentDistance = options.m_231984_().m_231551_();
            if (currentDistance != newDistance) {
                options.m_231984_().m_231514_(newDistance);
                System.out.println("[PropaneMod] Render distance changed to: " + newDistance);
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error changing render distance: " + e.getMessage());
        }
    }

    /**
     * Measures used heap against maxMemory. Past 85%, or with less than 100 MB free in the
     * committed heap, it requests a collection; above 90%, it first calls m_109818_ on f_91060_
     * and clears the entity collections. onClientTick calls it at most once per minute.
     */
    private static void manageMemory() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;
        long maxMemory = runtime.maxMemory();

        // For example, 3600 MB used of a 4096 MB maximum is about 87.9%, which requests a
        // collection but skips the clearing above 90%. freeMemory is measured within totalMemory,
        // so a small committed heap can trip the 100 MB test even at a low percentage.
        double memoryUsagePercent = (double)usedMemory / maxMemory * 100.0;

        if (memoryUsagePercent > 85.0 || freeMemory < 100_000_000L) {
            Minecraft mc = Minecraft.m_91087_();
            // The clearing and the profiler section need a loaded world; System.gc below is
            // requested either way.
            if (mc.f_91073_ != null) {
                mc.m_91307_().m_6180_("memory_optimization");

                if (memoryUsagePercent > 90.0) {
                    mc.f_91060_.m_109818_();
                    entityLodLevels.clear();
                    lowPriorityEntities.clear();
                    entityAnimationThrottling.clear();
                }

                mc.m_91307_().m_7238_();
            }
            System.gc();
        }
    }

    /**
     * Returns the mod to an enabled baseline. Locks are cleared and their saved values dropped,
     * and ultra mode, entity culling, async, occlusion, lazy tile and multi-core pathfinding are
     * turned off. The pass flags go back to their start values, and the helper classes are reset.
     * fpsStabilityMode, the geometry, shader, thread and tick flags, the engine flags and
     * tickCounter keep their values.
     */
    public static void resetOptimizations() {
        savedParticleStatus = null;
        savedCloudStatus = null;
        savedRenderDistance = null;
        lastMipmapLevel = -1;
        lastVboEnabled = false;
        lastFancyGraphics = false;
        renderDistanceLocked = false;
        particlesLocked = false;
        cloudsLocked = false;
        ultraFpsMode = false;
        entityCullingEnabled = false;
        asyncChunkUpdatesEnabled = false;
        occlusionCullingEnabled = false;
        lazyTileEntityEnabled = false;
        multiCorePathfindingEnabled = false;

        chunkLoadOptimizationEnabled = true;
        textureOptimizationEnabled = true;
        memoryManagerEnabled = true;
        lodSystemEnabled = false;
        dynamicLightingOptimizationEnabled = true;
        particleOptimizationEnabled = true;
        fluidOptimizationEnabled = true;
        renderBatchingEnabled = true;
        soundOptimizationEnabled = true;
        inventoryOptimizationEnabled = true;
        networkOptimizationEnabled = true;
        entityAnimationOptimizationEnabled = false;

        frustumCullingEnabled = true;
        mobAIFreezingEnabled = true;
        entityLODEnabled = true;
        dirtyRegionRenderingEnabled = true;
        entityRenderSkippingEnabled = true;
        chunkPrefetchingEnabled = true;
        particleThrottlingEnabled = true;
        dynamicSoundMutingEnabled = true;
        textureLRUCacheEnabled = true;

        // Sets modEnabled true directly, so the tick passes resume without the setup that /propane
        // toggle performs.
        modEnabled = true;
        debugOverlayEnabled = false;

        // An engine whose flag is off is not reset here.
        if (hydrogenEngineEnabled) HydrogenEngineLib.reset();
        if (carbonEngineEnabled) CarbonEngineLib.CarbonEngine.reset();
        PathfindingCache.reset();
        TileEntitySleepManager.reset();
        VisibilityCache.reset();
        AfkDetector.reset();
        DebugOverlay.reset();
        ChunkLoadOptimizer.reset();
        TextureOptimizer.reset();
        MemoryManager.reset();

        FrustumCulling.resetCulledCounter();
        MobAIFreezer.reset();
        EntityLODSystem.reset();
        DirtyRegionTracker.reset();
        EntityRenderSkipper.reset();
        ChunkPrefetcher.reset();
        ParticleThrottler.resetThrottledCounter();
        SoundOptimizer.reset();
        TextureLRUCache.reset();

        occludedEntities.clear();
        pathfindingTasks.clear();
        lowPriorityEntities.clear();
        entityAnimationThrottling.clear();

        // Calls m_6842_(false) on each loaded entity except the local player; onEntityJoinWorld
        // makes the same call on arrival while entity culling is on.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity != null && entity != mc.f_91074_) {
                    entity.m_6842_(false);
                }
            }
        }

        System.out.println("[PropaneMod] Optimizations reset");
    }

    /**
     * Writes only when the cached lastMipmapLevel differs and the option itself also differs. The
     * cache changes only on a write: starting at -1 with the option already 0, a request for 0
     * writes nothing and leaves the cache at -1, so the next request reads the option again.
     */
    private static void setMipmapLevels(Options options, int level) {
        try {
            if (lastMipmapLevel != level &&
                    options.m_232119_().m_231551_() != level) {
                options.m_232119_().m_231514_(level);
                lastMipmapLevel = level;
                System.out.println("[PropaneMod] Mipmap level changed to: " + level);
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error changing mipmap: " + e.getMessage());
        }
    }

    /**
     * Records the requested value and logs it when it changes; the options argument is not read.
     */
    private static void setVboEnabled(Options options, boolean enabled) {
        try {
            if (lastVboEnabled != enabled) {
                lastVboEnabled = enabled;
                System.out.println("[PropaneMod] VBO configuration registered: " + (enabled ? "enabled" : "disabled"));
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error registering VBO: " + e.getMessage());
        }
    }

    /**
     * Compares only with lastFancyGraphics and never reads the option back, so it writes at most
     * once per change of the requested value.
     */
    private static void setGraphicsMode(Options options, boolean fancy) {
        try {
            if (lastFancyGraphics != fancy) {
                options.m_232060_().m_231514_(fancy ? GraphicsStatus.FANCY : GraphicsStatus.FAST);
                lastFancyGraphics = fancy;
                System.out.println("[PropaneMod] Graphics mode changed to: " + (fancy ? "Fancy" : "Fast"));
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error changing graphics mode: " + e.getMessage());
        }
    }

    /**
     * Caps render distance at 12, sets particles to decreased, clouds to fast and mipmap level to
     * 1, and resets a fixed set of flags. With all three locks clear, it also writes five options
     * directly. Callers are the toggle and ultrafps commands, the sudden-drop check in
     * optimizeBasedOnFPS and the very-low-FPS branch of onClientTick.
     */
    private static void applyUltraFpsSettings(Minecraft mc) {
        Options options = mc.f_91066_;

        if (!renderDistanceLocked) {
            int currentDistance = options.m_231984_().m_231551_();
            // Only lowers the distance: 16 becomes 12, while 8 is left as it is.
            if (currentDistance > 12) {
                setRenderDistanceIfChanged(options, 12);
            }
        }

        if (!particlesLocked) {
            setParticlesIfChanged(options, ParticleStatus.DECREASED);
        }
        if (!cloudsLocked) {
            setCloudsIfChanged(options, CloudStatus.FAST);
        }
        setMipmapLevels(options, 1);
        setVboEnabled(options, true);
        if (!renderDistanceLocked && !particlesLocked && !cloudsLocked) {
            // setGraphicsMode(true) runs before the FAST write below. The option ends at FAST
            // while lastFancyGraphics stays true, so a later setGraphicsMode(options, true) is
            // skipped.
            setGraphicsMode(options, true);
        }

        // These assignments run on every call regardless of locks, overwriting any command changes
        // to these flags. asyncChunkUpdatesEnabled is set true here, which lets the scheduled
        // async task do its work once the task exists.
        entityCullingEnabled = false;
        asyncChunkUpdatesEnabled = true;
        occlusionCullingEnabled = false;
        lazyTileEntityEnabled = false;
        lodSystemEnabled = false;
        hydrogenEngineEnabled = true;
        carbonEngineEnabled = true;

        geometryBufferOptimizationEnabled = true;
        shaderOptimizationEnabled = true;
        entityAnimationOptimizationEnabled = false;
        renderThreadPriorityEnabled = true;
        adaptiveTickRateEnabled = true;

        multiCorePathfindingEnabled = false;

        // The direct option writes need all three locks clear. An exception from any of them is
        // logged and skips the remaining writes in this block.
        try {
            if (!renderDistanceLocked && !particlesLocked && !cloudsLocked) {
                options.m_232035_().m_231514_(260);
                options.m_232121_().m_231514_(2);
                options.m_232018_().m_231514_(0.8);
                options.m_232060_().m_231514_(GraphicsStatus.FAST);
                options.m_232070_().m_231514_(false);
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error applying ultra FPS settings: " + e.getMessage());
        }
    }

    /**
     * Reacts to stutter detected by optimizeBasedOnFPS or by fast movement in onClientTick. Below
     * 60 FPS it cuts render distance to at most 6 and particles to minimal and writes two options.
     * At any FPS it switches off the async and per-entity features, clears three collections and
     * calls m_109826_ on f_91060_. Below 30 FPS it also requests a collection.
     */
    private static void applyAntiStutterSettings(Minecraft mc) {
        Options options = mc.f_91066_;

        try {
            int currentFps = mc.m_260875_();

            if (currentFps < HIGH_FPS_THRESHOLD) {
                int currentDistance = options.m_231984_().m_231551_();
                if (currentDistance > 6) {
                    setRenderDistanceIfChanged(options, 6);
                }

                // Render distance and particles go through the lock-aware setters; the two writes
                // that follow do not check any lock.
                setParticlesIfChanged(options, ParticleStatus.MINIMAL);
                options.m_232018_().m_231514_(0.5);
                options.m_232121_().m_231514_(0);
            }

            // asyncChunkUpdatesEnabled goes false here, so the scheduled async task does nothing
            // until applyUltraFpsSettings or /propane async sets it again.
            entityCullingEnabled = false;
            asyncChunkUpdatesEnabled = false;
            multiCorePathfindingEnabled = false;
            occlusionCullingEnabled = false;
            lazyTileEntityEnabled = false;
            lodSystemEnabled = false;
            geometryBufferOptimizationEnabled = true;
            shaderOptimizationEnabled = true;
            entityAnimationOptimizationEnabled = false;
            renderThreadPriorityEnabled = true;
            adaptiveTickRateEnabled = true;

            occludedEntities.clear();
            // Clearing pathfindingTasks drops the futures without cancelling them. A worker still
            // running finishes, but its collector then finds no entry and applies nothing.
            pathfindingTasks.clear();
            lowPriorityEntities.clear();

            if (mc.f_91060_ != null) {
                mc.f_91060_.m_109826_();
            }

            if (currentFps < LOW_FPS_THRESHOLD) {
                // Runtime.gc only requests a collection, and this happens only below 30 FPS.
                Runtime.getRuntime().gc();
            }
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error applying anti-stutter settings: " + e.getMessage());
        }
    }

    /**
     * While entity culling is on, calls m_6842_(false) on each entity as it joins the level. This
     * handler does not check modEnabled.
     */
    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinLevelEvent event) {
        if (entityCullingEnabled && event.getEntity() != null) {
            event.getEntity().m_6842_(false);
        }
    }

    /**
     * Cancels the living tick event for a Mob when mob AI freezing is on and
     * MobAIFreezer.shouldFreezeMobAI returns true for it and the local player. Other living
     * entities, or a missing player, let the tick proceed.
     */
    @SubscribeEvent
    public static void onLivingUpdate(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        if (!modEnabled) return;

        // The pattern match both tests the type and binds mob, so living entities that are not a
        // Mob never reach the freezer.
        if (mobAIFreezingEnabled && event.getEntity() instanceof Mob mob) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null && MobAIFreezer.shouldFreezeMobAI(mob, mc.f_91074_)) {
                event.setCanceled(true);
            }
        }
    }

    public static void applyOcclusionCulling(Minecraft mc) {
        if (!occlusionCullingEnabled || mc.f_91073_ == null) return;

        occludedEntities.clear();
    }

    /**
     * Samples block entities on a coarse grid around the player and passes each one found to
     * TileEntitySleepManager with the value of m_46467_. It relies on onClientTick having checked
     * that mc.f_91074_ is not null.
     */
    private static void applyLazyTileEntityTick(Minecraft mc) {
        if (!lazyTileEntityEnabled || mc.f_91073_ == null) return;

        long currentTick = mc.f_91073_.m_46467_();

        int radius = 64;
        BlockPos playerPos = mc.f_91074_.m_20183_();

        // The grid steps by 8 blocks: 17 x offsets, 9 y offsets from -32 to 32, and 17 z offsets,
        // giving 2601 lookups per call on every enabled tick. Block entities between grid points
        // are not visited.
        for (int x = -radius; x <= radius; x += 8) {
            for (int y = -radius/2; y <= radius/2; y += 8) {
                for (int z = -radius; z <= radius; z += 8) {
                    BlockPos pos = playerPos.m_7918_(x, y, z);
                    BlockEntity tile = mc.f_91073_.m_7702_(pos);
                    if (tile != null) {
                        TileEntitySleepManager.shouldUpdateTileEntity(tile, currentTick);
                    }
                }
            }
        }
    }

    /**
     * Sends a path request for a far mob to pathfindingPool and schedules a collector that applies
     * the result on the client thread. It returns without doing anything when the feature is off,
     * an argument is null, no player or world exists, the mob is near, a request for the mob is
     * pending, or the target's chunk fails m_7232_.
     */
    public static void submitPathfindingTask(Mob mob, net.minecraft.world.entity.ai.navigation.PathNavigation navigator, BlockPos target) {
        if (!multiCorePathfindingEnabled || mob == null || navigator == null || target == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        double distanceToPlayer = mob.m_20280_(mc.f_91074_);
        double maxDistance = 80 * 80;
        // maxDistance is 80 * 80 = 6400, compared with the value from m_20280_. Values below 6400
        // return here, so only mobs at or beyond that value are sent to the pool.
        if (distanceToPlayer < maxDistance) return;

        // At most one pending request is kept per mob. The collector removes the entry, and after
        // that a new request can be made.
        if (pathfindingTasks.containsKey(mob)) return;

        ChunkPos chunkPos = new ChunkPos(target);
        if (!mc.f_91073_.m_7232_(chunkPos.f_45578_, chunkPos.f_45579_)) {
            return;
        }

        // Captured on the calling thread before submission, so the distance check in the collector
        // compares against the position at request time.
        Vec3 startPos = mob.m_20182_();

        Future<Path> future = pathfindingPool.submit(() -> {
            try {
                // Runs on a pool thread. An exception becomes a null path, which the collector
                // ignores.
                return navigator.m_7864_(target, 1);
            } catch (Exception e) {
                return null;
            }
        });

        // Stored before the collector is scheduled, so the collector, which runs at least 5 ms
        // later, can find it.
        pathfindingTasks.put(mob, future);

        // The collector runs on the scheduler thread 5 ms after submission and removes the entry
        // first, so a failed or slow request does not block the mob from later requests.
        scheduler.schedule(() -> {
            Future<Path> result = pathfindingTasks.remove(mob);
            if (result != null && !result.isCancelled()) {
                try {
                    // Waits at most 50 ms more. A computation still running then throws
                    // TimeoutException and is cancelled below. For example, a path needing 80 ms
                    // from submission misses this window of about 55 ms and is discarded.
                    Path path = result.get(50, TimeUnit.MILLISECONDS);
                    if (path != null) {
                        mc.execute(() -> {
                            // Checked on the client thread when the path is applied: the mob must
                            // pass m_6084_ and lie less than 1.0, by m_82554_, from its position
                            // at request time. Otherwise the path is dropped.
                            if (mob != null && mob.m_6084_() && mob.m_20182_().m_82554_(startPos) < 1.0) {
                                navigator.m_26536_(path, 1.0);
                            }
                        });
                    }
                } catch (Exception e) {
                    // cancel(true) interrupts the pool thread if the computation is still in
                    // progress.
                    result.cancel(true);
                }
            }
        }, 5, TimeUnit.MILLISECONDS);
    }

    /**
     * Drives all periodic work. It runs only in the END phase, with modEnabled set and a world and
     * player present. Per-tick calls come first, then passes keyed to multiples of tickCounter,
     * then the very-low-FPS escape, the stutter check and lazy tile sampling. Last, on multiples
     * of 15, come the FPS bands, the memory check and the stored FPS.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires once for each phase of a tick, so filtering on END runs the passes
        // once per tick.
        if (event.phase != TickEvent.Phase.END || !modEnabled) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        // Counts only ticks that get past the checks above, so ticks with the mod off or without a
        // world do not advance the periodic passes.
        tickCounter++;

        if (renderThreadPriorityEnabled) {
            // Called every tick, but the thread-local flag limits the priority change to once per
            // thread.
            optimizeRenderThreadPriority();
        }

        // These run on every enabled tick, before any periodic pass.
        if (hydrogenEngineEnabled) HydrogenEngineLib.update(mc);
        if (carbonEngineEnabled) CarbonEngineLib.CarbonEngine.update(mc);
        PathfindingCache.updateCooldowns();
        AfkDetector.update(mc.f_91074_);
        DebugOverlay.updateFpsHistory(mc.m_260875_());

        // Every 20 ticks while the overlay is on, the counts from each enabled helper are passed
        // to DebugOverlay under fixed labels.
        if (debugOverlayEnabled && tickCounter % FPS_CHECK_INTERVAL == 0) {
            if (frustumCullingEnabled) {
                DebugOverlay.updateOptimizationCount("Frustum Culling", FrustumCulling.getCulledEntitiesCount());
            }
            if (mobAIFreezingEnabled) {
                DebugOverlay.updateOptimizationCount("Frozen Mobs", MobAIFreezer.getFrozenMobsCount());
            }
            if (entityLODEnabled) {
                DebugOverlay.updateOptimizationCount("LOD Entities", EntityLODSystem.getSimplifiedEntitiesCount());
            }
            if (entityRenderSkippingEnabled) {
                DebugOverlay.updateOptimizationCount("Skipped Entities", EntityRenderSkipper.getSkippedEntitiesCount());
            }
            if (particleThrottlingEnabled) {
                DebugOverlay.updateOptimizationCount("Throttled Particles", ParticleThrottler.getThrottledParticlesCount());
            }
            if (dynamicSoundMutingEnabled) {
                DebugOverlay.updateOptimizationCount("Muted Sounds", SoundOptimizer.getMutedSoundsCount());
            }
        }

        // Every 100 ticks, which at 20 ticks per second is about 5 s, close to the 5000 ms gate
        // inside applyAdaptiveTickRate. If those 100 ticks take 4990 ms, the gate skips that call,
        // and the next adjustment comes at 200 ticks.
        if (adaptiveTickRateEnabled && tickCounter % 100 == 0) {
            applyAdaptiveTickRate(mc);
        }

        if (chunkLoadOptimizationEnabled && tickCounter % FPS_CHECK_INTERVAL == 0) {
            ChunkLoadOptimizer.optimizeChunkLoading(mc);
        }

        if (chunkPrefetchingEnabled && tickCounter % 10 == 0) {
            ChunkPrefetcher.updatePlayerMovement(mc.f_91074_);
            ChunkPrefetcher.prefetchChunks(mc);
        }

        if (textureOptimizationEnabled && tickCounter % 200 == 0) {
            TextureOptimizer.optimizeTextures(mc);
        }

        // Every 100 ticks; the pool clear inside recycleTemporaryObjects then happens on multiples
        // of 1000, which is every tenth call.
        if (memoryManagerEnabled && tickCounter % 100 == 0) {
            recycleTemporaryObjects();
        }

        if (lodSystemEnabled && tickCounter % 10 == 0) {
            applyLodSystem(mc);
        }

        // Every 5 ticks. Within optimizeDynamicLighting, each chunk is further limited by its own
        // modulus, so farther chunks update less often.
        if (dynamicLightingOptimizationEnabled && tickCounter % 5 == 0) {
            optimizeDynamicLighting(mc);
        }

        // optimizeParticles runs every 20 ticks and, outside ultra mode, writes the particle option
        // directly. On multiples of 60, optimizeBasedOnFPS runs later in the same tick and its
        // choice is the one left in place. For example, at a reading of 65 this call sets ALL and
        // that one sets DECREASED.
        if (particleOptimizationEnabled && tickCounter % FPS_CHECK_INTERVAL == 0) {
            optimizeParticles(mc);
        }

        if (fluidOptimizationEnabled && tickCounter % 15 == 0) {
            optimizeFluids(mc);
        }

        // Every 5 ticks, but applyRenderBatching does nothing at 60 FPS or above.
        if (renderBatchingEnabled && tickCounter % 5 == 0) {
            applyRenderBatching(mc);
        }

        if (soundOptimizationEnabled && tickCounter % 10 == 0) {
            optimizeSounds(mc);
        }

        if (inventoryOptimizationEnabled && tickCounter % FPS_CHECK_INTERVAL == 0) {
            optimizeInventory(mc);
        }

        if (networkOptimizationEnabled && tickCounter % FPS_CHECK_INTERVAL == 0) {
            optimizeNetwork();
        }

        if (geometryBufferOptimizationEnabled && tickCounter % 30 == 0) {
            optimizeGeometryBuffers(mc);
        }

        if (shaderOptimizationEnabled && tickCounter % 40 == 0) {
            optimizeShaders(mc);
        }

        // Every 5 ticks; the clears inside optimizeEntityAnimations come on multiples of 100,
        // which is every 20th call.
        if (entityAnimationOptimizationEnabled && tickCounter % 5 == 0) {
            optimizeEntityAnimations(mc);
        }

        // Passes the skipped count to HydrogenEngineLib before the counter reset below can zero it
        // on the same tick.
        if (lazyTileEntityEnabled) {
            HydrogenEngineLib.registerSkippedTileEntity(TileEntitySleepManager.getSkippedTileEntitiesCount());
        }

        // The VisibilityCache and TileEntitySleepManager counters therefore cover 20-tick windows,
        // and /propane debug shows whatever has built up since the last reset.
        if (tickCounter % FPS_CHECK_INTERVAL == 0) {
            VisibilityCache.resetThrottledCounter();
            TileEntitySleepManager.resetSkippedCounter();
        }

        // At 5 FPS or below, the mod switches off several features, applies the ultra settings and
        // returns, skipping the stutter check, lazy tile sampling and FPS bands for this tick.
        // This check runs every tick, so the ultra settings are reapplied on each tick while FPS
        // stays this low.
        if (mc.m_260875_() <= 5) {
            entityCullingEnabled = false;
            fpsStabilityMode = false;
            asyncChunkUpdatesEnabled = false;
            occlusionCullingEnabled = false;
            lazyTileEntityEnabled = false;
            multiCorePathfindingEnabled = false;
            applyUltraFpsSettings(mc);
            return;
        }

        // 0.3 is compared with the value from m_20184_().m_82556_() on the player.
        boolean playerMovingFast = mc.f_91074_.m_20184_().m_82556_() > 0.3;
        // Anti-stutter runs when that value is above 0.3, no run is in progress, and either no
        // lastFps has been recorded or FPS is below 90% of it. With lastFps 80, a reading of 71
        // qualifies and 72 does not.
        if (playerMovingFast && !isProcessingHeavyTask && (lastFps == 0 || mc.m_260875_() < lastFps * 0.9)) {
            isProcessingHeavyTask = true;
            applyAntiStutterSettings(mc);
            // isProcessingHeavyTask works as a latch that a scheduler task clears 2 s later, so
            // this path starts anti-stutter at most once per 2 s.
            scheduler.schedule(() -> isProcessingHeavyTask = false, 2, TimeUnit.SECONDS);
        }

        if (tickCounter % 100 == 0) {
            occludedEntities.clear();
        }

        if (lazyTileEntityEnabled) {
            applyLazyTileEntityTick(mc);
        }

        // Everything below runs only on multiples of 15.
        if (tickCounter % 15 != 0) {
            return;
        }

        // Runs on multiples of both 15 and 20, which is every 60 ticks. optimizeBasedOnFPS runs
        // first, so applyFpsBalancer can override its particle, cloud and render distance choices
        // on the same tick.
        if (tickCounter % FPS_CHECK_INTERVAL == 0) {
            optimizeBasedOnFPS(mc);
            applyFpsBalancer(mc);
        }

        long currentTime = System.currentTimeMillis();
        // lastGcTime starts at 0, so the first check after enabling calls manageMemory at once.
        // After that it runs at most once per 60 s, and only ticks that are multiples of 15 check.
        if (currentTime - lastGcTime > 60000) {
            manageMemory();
            lastGcTime = currentTime;
        }

        // Always true at this point because of the early return above, so lastStableFps updates
        // every 15 ticks.
        if (tickCounter % 15 == 0) {
            lastStableFps = mc.m_260875_();
        }
    }

    /**
     * Turns off modEnabled and the flags that drive background and per-tick work, disables the
     * engines still flagged on, and stops both executors, giving each 500 ms to finish before
     * forcing it down. Executors stopped this way are not restarted, and a later schedule or
     * submit on them is rejected.
     */
    public static void shutdown() {
        modEnabled = false;
        entityCullingEnabled = false;
        asyncChunkUpdatesEnabled = false;
        occlusionCullingEnabled = false;
        lazyTileEntityEnabled = false;
        multiCorePathfindingEnabled = false;
        geometryBufferOptimizationEnabled = false;
        shaderOptimizationEnabled = false;
        entityAnimationOptimizationEnabled = false;
        renderThreadPriorityEnabled = false;
        adaptiveTickRateEnabled = false;

        if (hydrogenEngineEnabled) HydrogenEngineLib.setEnabled(false);
        if (carbonEngineEnabled) CarbonEngineLib.CarbonEngine.setEnabled(false);

        try {
            scheduler.shutdown();
            if (!scheduler.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                scheduler.shutdownNow();
            }

            pathfindingPool.shutdown();
            if (!pathfindingPool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                pathfindingPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            pathfindingPool.shutdownNow();
            Thread.currentThread().interrupt();
        }

        occludedEntities.clear();
        System.out.println("[PropaneMod] Resources released");
    }

    /**
     * After the debug text overlay, and only while mc.f_91066_.f_92063_ is true, draws a one-line
     * status near the bottom left of the screen. With modEnabled off, the line just says disabled.
     * When modEnabled and debugOverlayEnabled are both set, it also renders DebugOverlay between
     * the tracking calls.
     */
    @SubscribeEvent
    public static void onRenderDebugText(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() == VanillaGuiOverlay.DEBUG_TEXT.type()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91066_.f_92063_) {
                String text = modEnabled ? "§aPropaneMod: Enabled" : "§cPropaneMod: Disabled";
                if (modEnabled) {
                    int currentFps = mc.m_260875_();
                    // Green from 150, yellow from 60 to 149, red below 60; a reading of 90 shows
                    // yellow.
                    String fpsColor = currentFps >= STABLE_FPS_THRESHOLD ? "§a" : currentFps >= HIGH_FPS_THRESHOLD ? "§e" : "§c";
                    text += " §7| FPS: " + fpsColor + currentFps;
                    if (ultraFpsMode) text += " §7| §aUltra";
                    if (fpsStabilityMode) text += " §7| §aStable";
                    if (entityCullingEnabled) text += " §7| §aCulling";
                    if (asyncChunkUpdatesEnabled) text += " §7| §aAsync";
                    if (occlusionCullingEnabled) text += " §7| §aOcclusion";
                    if (lazyTileEntityEnabled) text += " §7| §aLazyTE";
                    if (multiCorePathfindingEnabled) text += " §7| §aMultiPath";
                    if (lodSystemEnabled) text += " §7| §aLOD";
                    if (dynamicLightingOptimizationEnabled) text += " §7| §aLight";
                    if (particleOptimizationEnabled) text += " §7| §aPart";
                    if (fluidOptimizationEnabled) text += " §7| §aFluid";
                    if (geometryBufferOptimizationEnabled) text += " §7| §aGeom";
                    if (shaderOptimizationEnabled) text += " §7| §aShader";
                    if (entityAnimationOptimizationEnabled) text += " §7| §aAnim";
                    if (renderThreadPriorityEnabled) text += " §7| §aThread";
                    if (adaptiveTickRateEnabled) text += " §7| §aTick:" + adaptiveTickRate;
                    if (lastStableFps > 0) text += " §7| Avg: §a" + lastStableFps;
                    if (AfkDetector.isPlayerAfk()) text += " §7| §eAFK";
                }

                int screenHeight = mc.m_91268_().m_85446_();
                int textHeight = mc.f_91062_.f_92714_;
                // Places the text 2 pixels above the bottom edge: with a screen height of 240 and
                // a text height of 9, y is 229.
                int yPosition = screenHeight - textHeight - 2;
                event.getGuiGraphics().m_280430_(
                        mc.f_91062_,
                        Component.m_237113_(text),
                        2,
                        yPosition,
                        0xFFFFFF
                );

                if (modEnabled && debugOverlayEnabled) {
                    DebugOverlay.startRenderTimeTracking();
                    DebugOverlay.render(event.getGuiGraphics(), mc, true);
                    DebugOverlay.endRenderTimeTracking();
                }
            }
        }
    }

    public static boolean isRenderDistanceLocked() {
        return renderDistanceLocked;
    }

    public static boolean isParticlesLocked() {
        return particlesLocked;
    }

    public static boolean isCloudsLocked() {
        return cloudsLocked;
    }

    public static boolean isModEnabled() {
        return modEnabled;
    }

    public static boolean isUltraFpsMode() {
        return ultraFpsMode;
    }

    public static boolean isEntityCullingEnabled() {
        return entityCullingEnabled;
    }

    /**
     * Counts enabled ticks and drives every modulus check. It is an int, so after 2,147,483,647
     * ticks, about 3.4 years at 20 per second, it wraps to a negative value. There % still yields
     * 0 only on exact multiples, so the periodic checks keep firing on multiples.
     */
    private static int tickCounter = 0;
    private static long lastGcTime = 0;
    /**
     * Latch for the movement-triggered anti-stutter path; it is set on the client thread and
     * cleared by a scheduler task.
     */
    private static boolean isProcessingHeavyTask = false;

    /**
     * Passes the value of m_20184_() for each living entity to MemoryManager.recycle, and clears
     * the pool on multiples of 1000 ticks. It reads mc.f_91073_ without a null check and relies on
     * onClientTick having done that check.
     */
    private static void recycleTemporaryObjects() {
        Minecraft mc = Minecraft.m_91087_();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof net.minecraft.world.entity.LivingEntity) {
                MemoryManager.recycle(entity.m_20184_());
            }
        }

        if (tickCounter % 1000 == 0) {
            MemoryManager.clearPool();
        }
    }

    /**
     * Every 10 ticks, asks EntityLODSystem for a level for each entity other than the player, and
     * records levels above 0 in entityAnimationThrottling when animation optimisation is on.
     * entityLodLevels and lowPriorityEntities are cleared on multiples of 100, which is every
     * tenth call.
     */
    private static void applyLodSystem(Minecraft mc) {
        if (!lodSystemEnabled || mc.f_91074_ == null || mc.f_91073_ == null) return;

        if (tickCounter % 100 == 0) {
            entityLodLevels.clear();
            lowPriorityEntities.clear();
        }

        if (entityLODEnabled) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity != null && entity != mc.f_91074_) {
                    int lodLevel = EntityLODSystem.getEntityLODLevel(entity, mc.f_91074_);
                    if (lodLevel > 0 && entityAnimationOptimizationEnabled) {
                        entityAnimationThrottling.put(entity, lodLevel);
                    }
                }
            }
        }
    }

    /**
     * Weakly keyed, so entries for entities no longer referenced elsewhere can be dropped by the
     * garbage collector.
     */
    public static final Map<Entity, Integer> aiThrottleMap = new WeakHashMap<>();
    /**
     * A concurrent map because submitPathfindingTask adds entries on the calling thread while
     * collectors remove them on the scheduler thread. At most one future per mob is kept.
     */
    public static final Map<Mob, Future<Path>> pathfindingTasks = new ConcurrentHashMap<>();
    /**
     * Strongly keyed, unlike the weak collections in this class, so entries stay until one of its
     * clears in applyLodSystem or manageMemory.
     */
    private static final Map<Entity, Float> entityLodLevels = new HashMap<>();

    /**
     * Chooses an interval and a radius from the FPS band, then walks a diamond of chunks around
     * the player. For each chosen chunk it calls m_7174_ on the object from m_7726_().m_7827_(),
     * at the chunk's corner at y 64.
     */
    private static void optimizeDynamicLighting(Minecraft mc) {
        if (!dynamicLightingOptimizationEnabled || mc.f_91073_ == null || mc.f_91074_ == null) return;

        int currentFps = mc.m_260875_();
        Vec3 playerPos = mc.f_91074_.m_20182_();
        // Chunk coordinates come from the truncated position shifted right by 4: x = 37.9 gives
        // 37, and 37 >> 4 is 2.
        int playerChunkX = ((int)playerPos.f_82479_) >> 4;
        int playerChunkZ = ((int)playerPos.f_82481_) >> 4;

        if (currentFps < LOW_FPS_THRESHOLD) {
            lightingUpdateInterval = 10;
        } else if (currentFps < HIGH_FPS_THRESHOLD) {
            lightingUpdateInterval = 7;
        } else {
            lightingUpdateInterval = 5;
        }

        // Radius is 2, 3 or 4 by band. Only chunks with |x| + |z| within the radius are
        // considered, which for radius 4 is 41 of the 81 in the square.
        int radius = (currentFps < LOW_FPS_THRESHOLD) ? 2 : (currentFps < HIGH_FPS_THRESHOLD) ? 3 : 4;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int chunkX = playerChunkX + x;
                int chunkZ = playerChunkZ + z;
                int distance = Math.abs(x) + Math.abs(z);

                // Each chunk's period is the interval times its distance, with the centre counted
                // as distance 1. The method runs only on multiples of 5, so at FPS 45 (interval 7)
                // a chunk at distance 2 needs tickCounter divisible by 14 and by 5, firing every
                // 70 ticks. At FPS 70 (interval 5), a chunk at distance 3 fires every 15 ticks.
                if (distance <= radius && tickCounter % (lightingUpdateInterval * Math.max(1, distance)) == 0) {
                    mc.f_91073_.m_7726_().m_7827_().m_7174_(new BlockPos(chunkX << 4, 64, chunkZ << 4));
                }
            }
        }
    }

    /**
     * Recomputed at the start of each optimizeDynamicLighting call, so the start value of 5 is
     * always overwritten before it is read.
     */
    private static int lightingUpdateInterval = 5;

    /**
     * Uses the same FPS bands as optimizeBasedOnFPS, but chooses ALL at 60 and above where that
     * method chooses DECREASED.
     */
    private static void optimizeParticles(Minecraft mc) {
        if (!particleOptimizationEnabled) return;

        int currentFps = mc.m_260875_();
        ParticleStatus status;

        if (currentFps < LOW_FPS_THRESHOLD) {
            status = ParticleStatus.MINIMAL;
        } else if (currentFps < HIGH_FPS_THRESHOLD) {
            status = ParticleStatus.DECREASED;
        } else {
            status = ParticleStatus.ALL;
        }

        // Writes directly instead of through setParticlesIfChanged, so it writes even when the
        // value is unchanged and logs nothing. It still honours particlesLocked and, like the FPS
        // bands, leaves the particles to ultra mode while that is on.
        if (!particlesLocked && !ultraFpsMode) {
            mc.f_91066_.m_231929_().m_231514_(status);
        }

        // Resets the ParticleThrottler counter every 20 ticks while throttling is on.
        if (particleThrottlingEnabled) {
            ParticleThrottler.resetThrottledCounter();
        }
    }

    /**
     * Walks a diamond of chunks of radius 1, 2 or 3 by FPS band. For each loaded chunk whose
     * period has come, it opens and closes a "fluid_optimization" section. It reads mc.f_91074_
     * without a null check, relying on onClientTick.
     */
    private static void optimizeFluids(Minecraft mc) {
        if (!fluidOptimizationEnabled || mc.f_91073_ == null) return;

        int currentFps = mc.m_260875_();
        Vec3 playerPos = mc.f_91074_.m_20182_();
        int playerChunkX = ((int)playerPos.f_82479_) >> 4;
        int playerChunkZ = ((int)playerPos.f_82481_) >> 4;

        int radius = (currentFps < LOW_FPS_THRESHOLD) ? 1 :
                (currentFps < HIGH_FPS_THRESHOLD) ? 2 : 3;

        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int chunkX = playerChunkX + x;
                int chunkZ = playerChunkZ + z;

                int distance = Math.abs(x) + Math.abs(z);
                // Periods are 3 times the distance, with the centre counted as 1. This runs every
                // 15 ticks, which are multiples of 3, so chunks at distance 0 and 1 fire on each
                // call, distance 2 every 30 ticks, and distance 3 every 45.
                if (distance <= radius && tickCounter % (3 * Math.max(1, distance)) == 0) {
                    BlockPos chunkCorner = new BlockPos(chunkX << 4, 64, chunkZ << 4);
                    if (mc.f_91073_.m_46749_(chunkCorner)) {
                        mc.m_91307_().m_6180_("fluid_optimization");
                        mc.m_91307_().m_7238_();
                    }
                }
            }
        }
    }

    /**
     * Below 60 FPS, walks a diamond of chunks around the player and calls m_109770_ on f_91060_
     * for loaded chunks. With dirty-region rendering on, only chunks marked dirty get the call and
     * their marks are cleared; otherwise every loaded chunk in the diamond does. At 60 FPS or
     * above, it returns without opening a section.
     */
    private static void applyRenderBatching(Minecraft mc) {
        if (!renderBatchingEnabled) return;

        int currentFps = mc.m_260875_();

        if (currentFps < HIGH_FPS_THRESHOLD) {
            mc.m_91307_().m_6180_("render_batching");

            if (mc.f_91073_ != null && mc.f_91074_ != null) {
                Vec3 playerPos = mc.f_91074_.m_20182_();
                int playerChunkX = ((int)playerPos.f_82479_) >> 4;
                int playerChunkZ = ((int)playerPos.f_82481_) >> 4;

                // Radius 2, used below 30 FPS, covers 13 chunks of the diamond; radius 4 covers
                // 41.
                int batchRadius = (currentFps < LOW_FPS_THRESHOLD) ? 2 : 4;

                for (int x = -batchRadius; x <= batchRadius; x++) {
                    for (int z = -batchRadius; z <= batchRadius; z++) {
                        if (Math.abs(x) + Math.abs(z) <= batchRadius) {
                            int chunkX = playerChunkX + x;
                            int chunkZ = playerChunkZ + z;

                            BlockPos chunkCorner = new BlockPos(chunkX << 4, 0, chunkZ << 4);
                            if (mc.f_91073_.m_46749_(chunkCorner)) {
                                if (dirtyRegionRenderingEnabled) {
                                    ChunkPos chunkPosition = new ChunkPos(chunkX, chunkZ);
                                    if (DirtyRegionTracker.isChunkDirty(chunkPosition)) {
                                        // The dirty mark is cleared right after the call, so the
                                        // chunk is not passed again until DirtyRegionTracker marks
                                        // it anew.
                                        mc.f_91060_.m_109770_(chunkX, 0, chunkZ);
                                        DirtyRegionTracker.clearDirtyChunk(chunkPosition);
                                    }
                                } else {
                                    mc.f_91060_.m_109770_(chunkX, 0, chunkZ);
                                }
                            }
                        }
                    }
                }
            }

            mc.m_91307_().m_7238_();
        }
    }

    /**
     * Current multiplier, 1.0 until optimizeSounds lowers it; read by getSoundVolumeMultiplier.
     */
    private static float soundVolumeMultiplier = 1.0f;
    private static void optimizeSounds(Minecraft mc) {
        if (!soundOptimizationEnabled) return;

        int currentFps = mc.m_260875_();

        // 0.5 below 30 FPS, 0.8 from 30 to 59, 1.0 from 60. The value changes only when
        // optimizeSounds runs, every 10 ticks while sound optimisation is on, so switching that
        // off leaves the last value in place.
        if (currentFps < LOW_FPS_THRESHOLD) {
            soundVolumeMultiplier = 0.5f;
            if (mc.m_91106_() != null) {
                mc.m_91307_().m_6180_("sound_optimization");
                mc.m_91307_().m_7238_();
            }
        } else if (currentFps < HIGH_FPS_THRESHOLD) {
            soundVolumeMultiplier = 0.8f;
        } else {
            soundVolumeMultiplier = 1.0f;
        }

        if (dynamicSoundMutingEnabled) {
            SoundOptimizer.resetMutedCounter();
        }
    }

    /**
     * Returns the multiplier set by optimizeSounds; this class does not apply it to any sound
     * itself.
     */
    public static float getSoundVolumeMultiplier() {
        return soundVolumeMultiplier;
    }

    private static void optimizeInventory(Minecraft mc) {
        if (!inventoryOptimizationEnabled || tickCounter % FPS_CHECK_INTERVAL != 0) return;
    }

    /**
     * Keyed by class; optimizeNetwork periodically sets each existing value to 0.
     */
    private static final Map<Class<?>, Integer> packetThrottling = new HashMap<>();
    private static int packetThrottleCounter = 0;

    private static void optimizeNetwork() {
        if (!networkOptimizationEnabled) return;

        // Counts calls, which come every 20 ticks, so the reset below runs on every 20th call,
        // which is every 400 ticks.
        packetThrottleCounter++;
        if (packetThrottleCounter % 20 == 0) {
            // put on a key already present only replaces its value, which is not a structural
            // change, so iterating keySet here does not throw ConcurrentModificationException.
            for (Class<?> packetClass : packetThrottling.keySet()) {
                packetThrottling.put(packetClass, 0);
            }
        }
    }

    /**
     * Thin delegates used by /propane debug.
     */
    public static int getActivePathfindingTasks() {
        return PathfindingCache.getActivePathfindingTasks();
    }

    public static int getThrottledEntitiesCount() {
        return VisibilityCache.getThrottledEntitiesCount();
    }

    public static int getSkippedTileEntitiesCount() {
        return TileEntitySleepManager.getSkippedTileEntitiesCount();
    }

    public static boolean isAsyncChunkUpdatesEnabled() {
        return asyncChunkUpdatesEnabled;
    }

    /**
     * nanoTime of the previous optimizeBasedOnFPS call; 0 means no call yet, so the first call
     * records no gap.
     */
    private static long lastFrameTime = 0;
    /**
     * FPS reading from the previous optimizeBasedOnFPS call, used for its 70% drop test and for
     * the 90% movement test in onClientTick; 0 until the first call.
     */
    private static int lastFps = 0;
    /**
     * Ring buffer of the last 30 gaps between optimizeBasedOnFPS calls, in nanoseconds, with
     * frameTimingIndex as the next slot to write.
     */
    private static final long[] frameTimings = new long[30];
    private static int frameTimingIndex = 0;

    private static void optimizeGeometryBuffers(Minecraft mc) {
        if (!geometryBufferOptimizationEnabled || mc.f_91073_ == null) return;

        int currentFps = mc.m_260875_();

        if (currentFps < LOW_FPS_THRESHOLD) {
            mc.m_91307_().m_6180_("geometry_optimization");
            mc.m_91307_().m_7238_();
        }
    }

    private static void optimizeShaders(Minecraft mc) {
        if (!shaderOptimizationEnabled || mc.f_91073_ == null) return;

        int currentFps = mc.m_260875_();

        if (currentFps < HIGH_FPS_THRESHOLD) {
            mc.m_91307_().m_6180_("shader_optimization");
            mc.m_91307_().m_7238_();
        }
    }

    /**
     * Weakly keyed map from entity to its LOD level. applyLodSystem fills it, and
     * optimizeEntityAnimations, manageMemory and resetOptimizations clear it.
     */
    private static final Map<Entity, Integer> entityAnimationThrottling = new WeakHashMap<>();
    /**
     * Every 5 ticks while animation optimisation is on. Clears the animation and priority
     * collections on multiples of 100, then, with render skipping on, asks EntityRenderSkipper
     * about each loaded entity except the player.
     */
    private static void optimizeEntityAnimations(Minecraft mc) {
        if (tickCounter % 100 == 0) {
            entityAnimationThrottling.clear();
            lowPriorityEntities.clear();
        }

        if (entityRenderSkippingEnabled && mc.f_91073_ != null && mc.f_91074_ != null) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity != null && entity != mc.f_91074_) {
                    EntityRenderSkipper.shouldSkipEntityRender(entity, mc.f_91074_);
                }
            }
        }
    }

    /**
     * Weakly keyed set read by isLowPriorityEntity and cleared by the LOD, animation, memory,
     * anti-stutter and reset paths.
     */
    private static final Set<Entity> lowPriorityEntities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-thread flag, so each thread raises its own priority at most once.
     */
    private static final ThreadLocal<Boolean> threadPriorityRaised = ThreadLocal.withInitial(() -> false);

    private static void optimizeRenderThreadPriority() {
        if (!renderThreadPriorityEnabled) return;

        Thread currentThread = Thread.currentThread();
        // The flag is set before the attempt, so a thread whose setPriority call throws, for
        // example with a SecurityException, does not try again.
        if (!threadPriorityRaised.get()) {
            threadPriorityRaised.set(true);
            try {
                currentThread.setPriority(Thread.MAX_PRIORITY);
            } catch (Exception e) {
                System.err.println("[PropaneMod] Failed to set render thread priority: " + e.getMessage());
            }
        }
    }

    /**
     * Shown in the debug text; 20 until applyAdaptiveTickRate first changes it.
     */
    private static int adaptiveTickRate = 20;
    /**
     * Wall-clock time of the last accepted adjustment; 0 lets the first call through.
     */
    private static long lastTickRateAdjustment = 0;

    /**
     * Maps FPS to a rate of 10, 15 or 20, at most once per 5000 ms.
     */
    private static void applyAdaptiveTickRate(Minecraft mc) {
        if (!adaptiveTickRateEnabled) return;

        int currentFps = mc.m_260875_();
        final long currentTime = System.currentTimeMillis();

        // The timestamp is updated only when the gate is passed, so the 5 s window counts from the
        // last accepted adjustment.
        if (currentTime - lastTickRateAdjustment < 5000) return;
        lastTickRateAdjustment = currentTime;

        if (currentFps < LOW_FPS_THRESHOLD) {
            adaptiveTickRate = 10;
        } else if (currentFps < HIGH_FPS_THRESHOLD) {
            adaptiveTickRate = 15;
        } else {
            adaptiveTickRate = 20;
        }
    }

    public static int getAdaptiveTickRate() {
        return adaptiveTickRate;
    }

    /**
     * Membership test on the weak lowPriorityEntities set; returns false for any entity not
     * currently in it.
     */
    public static boolean isLowPriorityEntity(Entity entity) {
        return lowPriorityEntities.contains(entity);
    }

    /**
     * With a world loaded, calls m_109818_ on f_91060_. Then, for each position within 2 blocks of
     * the player on each axis whose fluid state fails m_76178_, it calls m_7260_ with that
     * position's state as both arguments and flag 3. 500 ms later it queues m_109826_ on the
     * client thread. Exceptions are logged, not rethrown.
     */
    private static void reloadModRenderer(Minecraft mc) {
        if (mc.f_91073_ == null) return;

        try {
            mc.m_91307_().m_6180_("propane_reload");
            mc.f_91060_.m_109818_();

            if (mc.m_91289_() != null && mc.f_91074_ != null) {
                mc.m_91307_().m_6180_("fluid_reload");

                BlockPos playerPos = mc.f_91074_.m_20183_();
                // The cube spans 5 positions per axis, 125 in all; m_8055_ is read up to three
                // times per position, once for the test and twice for the call.
                for (int x = -2; x <= 2; x++) {
                    for (int y = -2; y <= 2; y++) {
                        for (int z = -2; z <= 2; z++) {
                            BlockPos pos = playerPos.m_7918_(x, y, z);
                            if (!mc.f_91073_.m_8055_(pos).m_60819_().m_76178_()) {
                                mc.f_91073_.m_7260_(pos, mc.f_91073_.m_8055_(pos), mc.f_91073_.m_8055_(pos), 3);
                            }
                        }
                    }
                }

                mc.m_91307_().m_7238_();
            }

            // The delay runs on the scheduler thread. The work itself goes to mc.execute, which
            // re-checks that a world and f_91060_ still exist, since either may be gone after 500
            // ms.
            scheduler.schedule(() -> {
                mc.execute(() -> {
                    if (mc.f_91073_ != null && mc.f_91060_ != null) {
                        mc.f_91060_.m_109826_();
                    }
                });
            }, 500, TimeUnit.MILLISECONDS);

            mc.m_91307_().m_7238_();
        } catch (Exception e) {
            System.err.println("[PropaneMod] Error reloading renderer: " + e.getMessage());
        }
    }

    /**
     * Public tuning values for applyFpsBalancer. With the defaults, a reading of 144 counts as on
     * target and 134 or lower as fully off target.
     */
    public static float fpsTarget = 144f;
    /**
     * Must stay positive. At 0, a reading at or above target computes 0/0, and Math.max(0f, NaN)
     * returns NaN; that NaN then stays in stabilityScore, since every later blend with NaN is NaN.
     */
    public static float fpsMargin = 10f;
    /**
     * Starts at 1.0, the fully stable end. From there, five calls in a row at or below 134 FPS
     * lower it to about 0.44, the first value under 0.5.
     */
    public static float stabilityScore = 1.0f;
    /**
     * Number of further calls to skip before acting again; stabilityScore keeps updating during
     * the wait.
     */
    public static int miracleCooldown = 0;

    /**
     * Keeps stabilityScore as a moving average: each call it becomes 0.85 × the old score + 0.15 ×
     * normalized. normalized is 1 at or above fpsTarget and falls to 0 at fpsMargin below it. With
     * 144 and 10, a reading of 139 gives 0.5, and anything at or below 134 gives 0. Running above
     * the target counts as on target, so a steady 300 never sets off the unstable branch. The
     * method is reached only when tickCounter is a multiple of 60, about every 3 s at 20 client
     * ticks per second.
     */
    private static void applyFpsBalancer(Minecraft mc) {
        int currentFps = mc.m_260875_();
        float deviation = Math.max(0f, fpsTarget - currentFps);
        float normalized = Math.max(0f, 1f - (deviation / fpsMargin));
        stabilityScore = stabilityScore * 0.85f + normalized * 0.15f;

        // The score is updated before this check, so readings during the cooldown still count.
        // Each call lowers the cooldown by one, and calls come every 60 ticks: 40 calls is 2400
        // ticks and 100 calls is 6000 ticks.
        if (miracleCooldown > 0) { miracleCooldown--; return; }

        // Below 0.5 the balancer tightens settings and sets a 40-call cooldown. Above 0.95 it
        // relaxes them with a 100-call cooldown. Between the two it does nothing.
        if (stabilityScore < 0.5f) {
            System.out.println("[PropaneMod] Unstable FPS, applying stabilizing settings.");
            miracleCooldown = 40;
            if (!particlesLocked) setParticlesIfChanged(mc.f_91066_, ParticleStatus.MINIMAL);
            if (!cloudsLocked) setCloudsIfChanged(mc.f_91066_, CloudStatus.OFF);
            // Lowers by 2 with a floor of 4: 10 becomes 8, and 5 becomes 4.
            if (!renderDistanceLocked) setRenderDistanceIfChanged(mc.f_91066_, Math.max(4, mc.f_91066_.m_231984_().m_231551_() - 2));
            frustumCullingEnabled = true;
            entityAnimationOptimizationEnabled = true;
            geometryBufferOptimizationEnabled = true;
            shaderOptimizationEnabled = true;
            particleThrottlingEnabled = true;
            dynamicLightingOptimizationEnabled = false;
        } else if (stabilityScore > 0.95f) {
            miracleCooldown = 100;
            System.out.println("[PropaneMod] FPS stabilized again, applying normal settings.");
            if (!particlesLocked) setParticlesIfChanged(mc.f_91066_, ParticleStatus.DECREASED);
            if (!cloudsLocked) setCloudsIfChanged(mc.f_91066_, CloudStatus.FAST);
            // Sets 10 outright, so this can raise the distance as well as lower it, for example
            // from 4 back to 10 or from 16 down to 10.
            if (!renderDistanceLocked) setRenderDistanceIfChanged(mc.f_91066_, 10);
            particleThrottlingEnabled = false;
            entityAnimationOptimizationEnabled = false;
            dynamicLightingOptimizationEnabled = true;
        }
    }
}
