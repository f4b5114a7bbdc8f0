// Stand-in for Forge, the mod loader (no registry here serves it).
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
    DEBUG_TEXT;

    public VanillaGuiOverlay type() {
        return this;
    }
}
