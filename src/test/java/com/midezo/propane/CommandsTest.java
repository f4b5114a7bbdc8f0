/*
 * Drives each /propane subcommand through the host's dispatcher and checks three things: the
 * colour-coded feedback lines, the flags PropaneMod exposes, and what the command changes in the
 * options, the renderer and the world. Every test starts from the fresh game and reset mod state
 * that PropaneTestBase sets up, so the defaults can be assumed: mod enabled, nothing locked.
 * statusLine reuses the status command to read one flag at a time, which keeps the checks
 * independent of line positions.
 */
package com.midezo.propane;

import com.midezo.propane.engines.CarbonEngineLib;
import com.midezo.propane.engines.HydrogenEngineLib;
import com.midezo.propane.utils.MemoryManager;
import com.midezo.propane.utils.TextureLRUCache;
import com.midezo.propane.utils.TextureOptimizer;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.ParticleStatus;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest extends PropaneTestBase {

    private String statusLine(String label) {
        // The trailing ": " in the prefix stops a label from matching a longer label that starts
        // with it. orElseThrow fails the test when the label is missing.
        return type("/propane status").stream().filter(l -> l.startsWith("§f" + label + ": ")).findFirst().orElseThrow();
    }

    @Test
    void toggleTurnsTheModOffAndOnWithUltraSettingsAndAReload() {
        // Ultra mode is switched on before the mod is turned off, so re-enabling has ultra
        // settings to reapply. The particles option, set to ALL while the mod is off, must come
        // back as DECREASED.
        type("/propane ultrafps");
        assertEquals(List.of("§a[PropaneMod] Mod disabled!"), type("/propane toggle"));
        assertFalse(PropaneMod.isModEnabled());
        options.m_231929_().m_231514_(ParticleStatus.ALL);
        // Captured after disabling, so the +1 counts only the reload done on re-enabling.
        int reloads = mc.f_91060_.reloads;

        assertEquals(List.of("§a[PropaneMod] Mod enabled!"), type("/propane toggle"));
        assertTrue(PropaneMod.isModEnabled());
        assertEquals(ParticleStatus.DECREASED, options.m_231929_().m_231551_());
        assertEquals(reloads + 1, mc.f_91060_.reloads);
        assertTrue(mc.f_91073_.blockUpdates.contains(new BlockPos(1, 64, 0)), "the water beside the player is updated");
    }

    @Test
    void lockSavesTheValueAndUnlockRestoresIt() {
        // Lock stores the current value, 12, and unlocking restores it over the later 5.
        options.m_231984_().m_231514_(12);
        assertEquals(List.of("§a[PropaneMod] Render distance locked!"), type("/propane lock renderdistance"));
        assertTrue(PropaneMod.isRenderDistanceLocked());
        options.m_231984_().m_231514_(5);
        assertEquals(List.of("§a[PropaneMod] Render distance unlocked!"), type("/propane lock renderdistance"));
        assertEquals(12, options.m_231984_().m_231551_());

        // Clouds are locked first with FAST saved. "lock all" must keep that saved value. Clouds
        // are then locked, so the next "lock clouds" unlocks them and restores FAST rather than
        // OFF.
        options.m_232050_().m_231514_(CloudStatus.FAST);
        type("/propane lock clouds");
        assertEquals(List.of("§a[PropaneMod] All settings locked!"), type("/propane lock all"));
        assertTrue(PropaneMod.isRenderDistanceLocked() && PropaneMod.isParticlesLocked() && PropaneMod.isCloudsLocked());
        options.m_232050_().m_231514_(CloudStatus.OFF);
        assertEquals(List.of("§a[PropaneMod] Clouds unlocked!"), type("/propane lock clouds"));
        assertEquals(CloudStatus.FAST, options.m_232050_().m_231551_(), "lock all keeps the value saved earlier");
    }

    @Test
    void statusShowsEveryFlagTheFrameRateAndBothEngines() {
        // Fifteen ticks give the frame-rate counters samples at 60. The indices are fixed: header
        // at 0, mod state at 1, the two frame rates at 39 and 40, the engines at 41 and 42. Adding
        // a status line shifts them and changes the size of 43.
        host.tick(15);
        List<String> lines = type("/propane status");
        assertEquals("§6=== PropaneMod Status ===", lines.get(0));
        assertEquals("§fMod: §aEnabled", lines.get(1));
        assertEquals("§fCurrent FPS: §a60", lines.get(39));
        assertEquals("§fAverage FPS: §a60", lines.get(40));
        assertTrue(lines.get(41).startsWith("§fHydrogenEngine: §7Stabilizations: "));
        assertTrue(lines.get(42).startsWith("§fCarbonEngine: §7Cache: "));
        assertEquals(43, lines.size());
    }

    @Test
    void ultraFpsAppliesHighPerformanceSettingsAndReloadsOnlyWithAWorld() {
        // Starting at 16, ultra mode lowers the option labelled render distance to 12, mipmap
        // levels to 1 and m_232035_ to 260. With a world loaded it also prints a third line and
        // reloads once.
        options.m_231984_().m_231514_(16);
        int reloads = mc.f_91060_.reloads;
        assertEquals(List.of("§a[PropaneMod] Ultra FPS Mode enabled!", "§a[PropaneMod] High performance settings applied!",
                "§a[PropaneMod] Renderer reloaded to fix water rendering!"), type("/propane ultrafps"));
        assertTrue(PropaneMod.isUltraFpsMode());
        assertEquals(12, options.m_231984_().m_231551_());
        assertEquals(1, options.m_232119_().m_231551_());
        assertEquals(260, options.m_232035_().m_231551_());
        assertEquals(reloads + 1, mc.f_91060_.reloads);

        options.m_231984_().m_231514_(16);
        assertEquals(List.of("§a[PropaneMod] Ultra FPS Mode disabled!"), type("/propane ultrafps"));
        assertEquals(16, options.m_231984_().m_231551_(), "turning it off changes no setting");

        // Without a world the reload line is dropped (2 lines), but the settings are still
        // applied: 16 becomes 12 again.
        mc.f_91073_ = null;
        assertEquals(2, type("/propane ultrafps").size());
        assertEquals(12, options.m_231984_().m_231551_());
    }

    @Test
    void plainTogglesFlipTheirFlagAndTheStatusAndTickFollow() {
        // A LinkedHashMap keeps insertion order, so the commands run in array order and later
        // toggles see earlier ones already flipped.
        Map<String, String> labels = new LinkedHashMap<>();
        String[] pairs = {"culling", "Entity Culling", "async", "Async Updates", "stability", "FPS Stability",
                "occlusion", "Occlusion Culling", "lazytile", "Lazy TileEntity", "multipath", "Multi-Core Pathfinding",
                "chunkopt", "Chunk Optimization", "lod", "LOD System", "lighting", "Dynamic Lighting",
                "particleopt", "Particle Optimization", "fluidopt", "Fluid Optimization", "renderbatch", "Render Batching",
                "soundopt", "Sound Optimization", "inventoryopt", "Inventory Optimization", "networkopt", "Network Optimization",
                "geomopt", "Geometry Buffer Optimization", "shaderopt", "Shader Optimization",
                "animopt", "Entity Animation Optimization", "threadopt", "Render Thread Priority", "tickopt", "Adaptive Tick Rate",
                "frustumculling", "Frustum Culling", "mobai", "Mob AI Freezing", "entitylod", "Entity LOD System",
                "dirtyregion", "Dirty Region Rendering", "skiprender", "Entity Render Skipping", "prefetch", "Chunk Prefetching",
                "throttleparticles", "Particle Throttling", "mutesounds", "Dynamic Sound Muting"};
        // Even indexes are command words and odd ones are status labels, taken in pairs.
        for (int i = 0; i < pairs.length; i += 2) {
            labels.put(pairs[i], pairs[i + 1]);
        }
        // Checks each toggle whatever its default: the status line changes, there is one feedback
        // line, and an "enabled!" reply matches a green Enabled status.
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            String before = statusLine(entry.getValue());
            List<String> feedback = type("/propane " + entry.getKey());
            String after = statusLine(entry.getValue());
            assertEquals(1, feedback.size());
            assertNotEquals(before, after, entry.getKey());
            assertEquals(feedback.get(0).endsWith(" enabled!"), after.endsWith("§aEnabled"), entry.getKey());
        }

        // Dynamic Lighting reads Disabled after a single toggle, so it starts enabled. The 20
        // ticks then show that the list of checks kept by m_7726_().m_7827_() stays empty while it
        // is off.
        assertTrue(statusLine("Dynamic Lighting").endsWith("§cDisabled"));
        host.tick(20);
        assertTrue(mc.f_91073_.m_7726_().m_7827_().checked.isEmpty(), "no lighting re-check while it is off");
    }

    @Test
    void engineCommandsTurnTheFlagAndTheEngineOffAndOn() {
        // The first call disables, so both engines start enabled. The second call restores them,
        // leaving later tests unaffected within this test.
        assertEquals(List.of("§a[PropaneMod] HydrogenEngine disabled!"), type("/propane hydrogen"));
        assertFalse(HydrogenEngineLib.isEnabled());
        assertEquals("§fHydrogenEngine: §cDisabled", statusLine("HydrogenEngine"));
        type("/propane hydrogen");
        assertTrue(HydrogenEngineLib.isEnabled());

        assertEquals(List.of("§a[PropaneMod] CarbonEngine disabled!"), type("/propane carbon"));
        assertFalse(CarbonEngineLib.CarbonEngine.isEnabled());
        type("/propane carbon");
        assertTrue(CarbonEngineLib.CarbonEngine.isEnabled());
    }

    @Test
    void helperCommandsSwitchTheirHelper() {
        assertEquals(List.of("§a[PropaneMod] Texture optimization disabled!"), type("/propane textureopt"));
        assertFalse(TextureOptimizer.isEnabled());
        type("/propane textureopt");
        assertTrue(TextureOptimizer.isEnabled());

        type("/propane memoryopt");
        assertFalse(MemoryManager.isEnabled());
        type("/propane memoryopt");
        assertTrue(MemoryManager.isEnabled());

        // A cached entry is added so that disabling the cache can be seen to clear it, down to
        // size 0.
        TextureLRUCache.cacheTexture(new ResourceLocation("propane:stone"), new Object());
        assertEquals(List.of("§a[PropaneMod] Texture LRU cache disabled!"), type("/propane texturecache"));
        assertEquals(0, TextureLRUCache.getCacheSize());
    }

    @Test
    void reloadNeedsAWorld() {
        int reloads = mc.f_91060_.reloads;
        assertEquals(List.of("§a[PropaneMod] Renderer reloaded to fix invisible water!"), type("/propane reload"));
        assertEquals(reloads + 1, mc.f_91060_.reloads);

        // Without a world the command prints an error and the reload counter stays at its earlier
        // +1.
        mc.f_91073_ = null;
        assertEquals(List.of("§c[PropaneMod] No world loaded, cannot reload renderer."), type("/propane reload"));
        assertEquals(reloads + 1, mc.f_91060_.reloads);
    }

    @Test
    void helpListsTheCommands() {
        List<String> lines = type("/propane help");
        assertEquals("§6=== PropaneMod Commands ===", lines.get(0));
        assertTrue(lines.contains("§f/propane toggle §7- Enable/disable the mod"));
        // Every line after the header begins with "§f/propane ".
        assertTrue(lines.stream().skip(1).allMatch(l -> l.startsWith("§f/propane ")));
    }

    @Test
    void debugShowsTheCountersAndFlipsTheOverlay() {
        List<String> lines = type("/propane debug");
        assertEquals("§6=== PropaneMod Debug Info ===", lines.get(0));
        assertTrue(lines.get(2).startsWith("§fMemory: §a"));
        assertEquals("§fPathfinding tasks: §a0", lines.get(3));
        assertEquals("§fThrottled entities: §a0", lines.get(4));
        assertEquals("§fSkipped TileEntities: §a0", lines.get(5));
        assertTrue(lines.get(6).startsWith("§fCarbonEngine: §7Cache: "));
        assertEquals("§fDebug overlay: §aEnabled", lines.get(7));
        assertEquals("§fDebug overlay: §cDisabled", type("/propane debug").get(7));
    }

    @Test
    void unknownOrIncompleteCommandsRunNothing() {
        // An unknown word and a subcommand missing its argument both give one dispatcher error
        // line. Neither changes the mod's flags.
        List<String> unknown = type("/propane bogus");
        assertEquals(1, unknown.size());
        assertTrue(unknown.get(0).contains("bogus"));
        assertEquals(List.of("Incomplete command: propane lock"), type("/propane lock"));
        assertTrue(PropaneMod.isModEnabled());
        assertFalse(PropaneMod.isRenderDistanceLocked());
    }
}
