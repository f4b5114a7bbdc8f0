// Stand-in for Forge, the mod loader (no registry here serves it).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

public class RenderGuiOverlayEvent {
    /** Posted after an overlay has been drawn. */
    public static class Post extends RenderGuiOverlayEvent {
        private final VanillaGuiOverlay overlay;
        private final GuiGraphics guiGraphics;

        public Post(VanillaGuiOverlay overlay, GuiGraphics guiGraphics) {
            this.overlay = overlay;
            this.guiGraphics = guiGraphics;
        }

        public VanillaGuiOverlay getOverlay() {
            return overlay;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }
    }
}
