// Example host: plays Forge's part for PropaneMod on the stand-ins in stubs/. It constructs the
// mod, posts the game's events to its handlers and reads commands from standard input.
package example;

import com.midezo.propane.PropaneMod;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the game instance, the command dispatcher and the handler list that the constructor fills.
 * post() delivers events to those handlers, and tick(), spawn(), type() and f3() build on post().
 * The tests reach the same instance through mc, and replace its options and renderer after
 * construction.
 */
public class PropaneExample {
    public final Minecraft mc = Minecraft.m_91087_();
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<Method> handlers = new ArrayList<>();

    /** Loads the mod as Forge does, registers its commands and joins a small world. */
    public PropaneExample() throws ReflectiveOperationException {
        Class<?> modClass = PropaneMod.class;
        // The instance is discarded; only the constructor's side effects matter, such as the
        // startup message that EventsTest captures.
        modClass.getDeclaredConstructor().newInstance();
        Mod.EventBusSubscriber subscriber = modClass.getAnnotation(Mod.EventBusSubscriber.class);
        // Handlers are collected only for a FORGE-bus subscriber annotation. Without one the list
        // stays empty, and post() delivers nothing, command registration included.
        if (subscriber != null && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
            for (Method method : modClass.getMethods()) {
                // getMethods returns only public methods. Instance methods are skipped because
                // post() invokes with a null receiver.
                if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                    handlers.add(method);
                }
            }
        }
        // Must come after the handler scan, or no handler sees the registration and type() finds
        // no /propane commands.
        post(new RegisterClientCommandsEvent(dispatcher));

        ClientLevel level = new ClientLevel();
        // Marks the 17 × 17 = 289 chunk coordinates from -8 to 8 through m_6325_. A target such as
        // block x 1000 (chunk 62) therefore lies outside this area.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                level.m_6325_(x, z);
            }
        }
        // A fluid block right beside the player. CommandsTest expects re-enabling the mod to queue
        // an update for it.
        level.blockStates.put(new BlockPos(1, 64, 0), new BlockState(new FluidState(false)));
        // The only block entity, used by the lazy tile-entity test.
        level.blockEntities.put(new BlockPos(8, 64, 8), new BlockEntity(new BlockPos(8, 64, 8)));
        mc.f_91073_ = level;
        mc.f_91074_ = new Player(0.5, 64, 0.5);
        level.entities.add(mc.f_91074_);
        // The camera sits 1.6 above the player's feet, at 64 + 1.6 = 65.6.
        mc.f_91063_.m_109153_().position = new Vec3(0.5, 65.6, 0.5);
        mc.fps = 60;
        // The mob at x 100 is the far one that the culling and LOD tests count. Each spawn posts a
        // join event.
        spawn(10, 64, 10);
        spawn(-12, 64, 5);
        spawn(100, 64, 0);
    }

    /** Hands the event to each handler that takes its type. */
    public void post(Object event) {
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    // Handlers are static, so the receiver is null. A handler that throws arrives
                    // as InvocationTargetException, which is re-thrown with the handler's name.
                    handler.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Handler " + handler.getName() + " failed", e);
                }
            }
        }
    }

    /** Types a line in chat and returns the feedback lines, or the dispatcher's error. */
    public List<String> type(String command) {
        // A fresh source per call means the returned list holds only this command's feedback.
        CommandSourceStack source = new CommandSourceStack();
        try {
            // Drops the leading slash. Errors the dispatcher raises as IllegalArgumentException
            // become the only feedback line; for example, "/propane lock" gives "Incomplete
            // command: propane lock".
            dispatcher.execute(command.substring(1), source);
        } catch (IllegalArgumentException e) {
            source.feedback.add(e.getMessage());
        }
        return source.feedback;
    }

    /**
     * Each game tick runs the queued client tasks, posts START, then posts a tick event for every
     * living entity in the level. An entity moves by its motion unless a handler cancels the
     * event, and END follows. For example, motion (0, 0, 1) takes z from 0 to 1 in one tick; a
     * cancelled far mob stays at 0.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Runs first, so tasks queued since the last tick, including ones from pool threads,
            // apply before this tick's handlers.
            mc.runTasks();
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            for (Entity entity : mc.f_91073_.entities) {
                if (entity instanceof LivingEntity living) {
                    LivingEvent.LivingTickEvent event = new LivingEvent.LivingTickEvent(living);
                    post(event);
                    if (!event.isCanceled()) {
                        entity.position = new Vec3(entity.position.f_82479_ + entity.motion.f_82479_,
                                entity.position.f_82480_ + entity.motion.f_82480_, entity.position.f_82481_ + entity.motion.f_82481_);
                    }
                }
            }
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            // Advances only after END, so every handler in one tick sees the same game time.
            mc.f_91073_.gameTime++;
        }
    }

    public Mob spawn(double x, double y, double z) {
        Mob mob = new Mob(x, y, z);
        // Added before the join event, so handlers already find the mob in the level.
        mc.f_91073_.entities.add(mob);
        post(new EntityJoinLevelEvent(mob));
        return mob;
    }

    /** Shows the F3 screen and returns the lines drawn after its debug text. */
    public List<String> f3() {
        // Handlers draw only while this flag is set; posting without it yields no lines. The flag
        // is left set afterwards.
        mc.f_91066_.f_92063_ = true;
        GuiGraphics graphics = new GuiGraphics();
        post(new RenderGuiOverlayEvent.Post(VanillaGuiOverlay.DEBUG_TEXT.type(), graphics));
        return graphics.lines;
    }

    public String options() {
        Options o = mc.f_91066_;
        return "render distance " + o.m_231984_().m_231551_() + ", particles " + o.m_231929_().m_231551_()
                + ", clouds " + o.m_232050_().m_231551_() + ", graphics " + o.m_232060_().m_231551_()
                + ", mipmap levels " + o.m_232119_().m_231551_() + ", m_232035_ " + o.m_232035_().m_231551_()
                + ", m_232121_ " + o.m_232121_().m_231551_() + ", m_232018_ " + o.m_232018_().m_231551_()
                + ", m_232070_ " + o.m_232070_().m_231551_() + ", m_231818_ " + o.m_231818_().m_231551_();
    }

    private void run(String line) {
        // The caller trims the line, so an empty line splits to one empty word, matches no case
        // and is ignored. A missing argument or a bad number throws out of main.
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "tick" -> tick(Integer.parseInt(words[1]));
            case "fps" -> mc.fps = Integer.parseInt(words[1]);
            // Only the position changes; the player's motion is kept.
            case "tp" -> mc.f_91074_.position = new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "spawn" -> spawn(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "f3" -> f3().forEach(System.out::println);
            case "options" -> System.out.println(options());
            default -> {
                if (line.startsWith("/")) {
                    type(line).forEach(System.out::println);
                } else if (!line.isEmpty()) {
                    System.out.println("Unknown input: " + line);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PropaneExample host = new PropaneExample();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input. shutdown runs only if no input line threw.
        for (String line; (line = in.readLine()) != null; ) {
            host.run(line.trim());
        }
        PropaneMod.shutdown();
    }
}
