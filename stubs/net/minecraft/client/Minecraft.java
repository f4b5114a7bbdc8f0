// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
// One instance holds the loaded world, the player, the options and the renderers; the host sets
// them up and runs the tasks queued through execute on its own thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile ClientLevel f_91073_;
    public volatile Player f_91074_;
    public Options f_91066_ = new Options();
    public LevelRenderer f_91060_ = new LevelRenderer();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font f_91062_ = new Font();

    /** The frame rate the game reports. */
    public volatile int fps;
    public volatile boolean paused;

    private final ProfilerFiller profiler = new ProfilerFiller();
    private final Window window = new Window();
    private final Object soundManager = new Object();
    private final Object blockRenderer = new Object();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public int m_260875_() {
        return fps;
    }

    public ProfilerFiller m_91307_() {
        return profiler;
    }

    public boolean m_91104_() {
        return paused;
    }

    /** The server connection: here the joined world, null without one. */
    public Object m_91403_() {
        return f_91073_;
    }

    public Object m_91106_() {
        return soundManager;
    }

    public Object m_91289_() {
        return blockRenderer;
    }

    public Window m_91268_() {
        return window;
    }

    /** Queues the task for the client thread; safe to call from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the host calls it on its own thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
