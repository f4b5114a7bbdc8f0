/*
 * Checks the carbon engine's light lookup against a stub level whose block and sky light are plain
 * maps. The brighter source wins, a result is cached until five updates pass, fluid and dry blocks
 * get floors of 10 and 4, and a disabled engine returns raw light. setUp gives each test a fresh
 * level holding one water block and calls init, which the exact counts below rely on to start at
 * zero.
 */
package com.midezo.propane.engines;

import com.midezo.propane.engines.CarbonEngineLib.CarbonEngine;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CarbonEngineLibTest {
    private final Minecraft mc = Minecraft.m_91087_();
    private final BlockPos ground = new BlockPos(0, 64, 0);
    private final BlockPos water = new BlockPos(1, 64, 0);
    private ClientLevel level;

    @BeforeEach
    void setUp() {
        // The new level is also stored on the singleton Minecraft, so light values never carry
        // over from one test to the next.
        level = mc.f_91073_ = new ClientLevel();
        level.blockStates.put(water, new BlockState(new FluidState(false)));
        CarbonEngine.init();
    }

    private void light(LightLayer layer, BlockPos pos, int value) {
        // Light is kept per layer in nested maps, and a layer's map is created on its first write.
        level.light.computeIfAbsent(layer, l -> new HashMap<>()).put(pos, value);
    }

    @Test
    void lightLevelIsTheBrighterSourceCachedAndCounted() {
        light(LightLayer.BLOCK, ground, 9);
        light(LightLayer.SKY, ground, 3);
        assertEquals(9, CarbonEngine.calculateLightLevel(level, ground));
        assertEquals(9, CarbonEngine.calculateLightLevel(level, ground));
        // The first call misses and the second hits, so 1 of 2 lookups hit, giving 50%; the
        // compact form pairs the entry count with 8192.
        assertEquals("Cache: 1 entries, 50.0% success rate (1 hits, 1 misses)", CarbonEngine.getStats());
        assertEquals("Cache: 1/8192 (50% hits)", CarbonEngine.getCompactStats());
    }

    @Test
    void cachedLightIsServedForFiveUpdates() {
        light(LightLayer.BLOCK, ground, 9);
        CarbonEngine.calculateLightLevel(level, ground);
        // Raising the stored light after caching shows whether the cached 9 is still served.
        light(LightLayer.BLOCK, ground, 12);
        for (int i = 0; i < 4; i++) {
            CarbonEngine.update(mc);
        }
        assertEquals(9, CarbonEngine.calculateLightLevel(level, ground));
        // The fifth update expires the entry, so the fresh 12 is read.
        CarbonEngine.update(mc);
        assertEquals(12, CarbonEngine.calculateLightLevel(level, ground));
    }

    @Test
    void fluidsGetAFloorOfTenAndDryBlocksOfFour() {
        // Unlit water reads its floor of 10. Water lit at 12 keeps 12 because that is above the
        // floor. Unlit dry ground reads 4.
        assertEquals(10, CarbonEngine.calculateLightLevel(level, water));
        BlockPos litWater = new BlockPos(2, 64, 0);
        level.blockStates.put(litWater, new BlockState(new FluidState(false)));
        light(LightLayer.BLOCK, litWater, 12);
        assertEquals(12, CarbonEngine.calculateLightLevel(level, litWater));
        assertEquals(4, CarbonEngine.calculateLightLevel(level, ground));
    }

    @Test
    void aDisabledEngineReturnsTheRawLightAndEnablingClearsTheCache() {
        // A null level gives 0 instead of throwing.
        assertEquals(0, CarbonEngine.calculateLightLevel(null, ground), "no level, no light");
        CarbonEngine.calculateLightLevel(level, ground);
        CarbonEngine.setEnabled(false);
        assertEquals(0, CarbonEngine.calculateLightLevel(level, ground));
        // The lookup made while disabled is not counted; only the one earlier miss shows.
        assertEquals("Cache: 1 entries, 0.0% success rate (0 hits, 1 misses)", CarbonEngine.getStats());
        CarbonEngine.setEnabled(true);
        // Re-enabling empties the cache and zeroes its counters.
        assertEquals("Cache: 0 entries, 0.0% success rate (0 hits, 0 misses)", CarbonEngine.getStats());
    }
}
