package com.midezo.propane;

import example.PropaneExample;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.LevelRenderer;
import org.junit.jupiter.api.BeforeEach;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test starts a fresh game through the example host (the mod loaded, its commands registered,
 * a small world joined) and the mod's state reset.
 */
abstract class PropaneTestBase {
    protected PropaneExample host;
    protected Minecraft mc;
    protected Options options;

    @BeforeEach
    void startGame() throws Exception {
        host = new PropaneExample();
        mc = host.mc;
        options = mc.f_91066_ = new Options();
        mc.f_91060_ = new LevelRenderer();
        PropaneMod.resetOptimizations();
        PropaneMod.stabilityScore = 1.0f;
        PropaneMod.miracleCooldown = 0;
        PropaneMod.fpsTarget = 144f;
    }

    protected List<String> type(String command) {
        return host.type(command);
    }

    /** Runs the client thread's queued tasks until the condition holds, for at most 2 s. */
    protected void awaitClientTask(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            mc.runTasks();
        }
        assertTrue(condition.getAsBoolean(), "client task did not run");
    }
}
