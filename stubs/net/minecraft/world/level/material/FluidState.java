// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.level.material;

public class FluidState {
    private final boolean empty;

    public FluidState(boolean empty) {
        this.empty = empty;
    }

    /** No fluid. */
    public boolean m_76178_() {
        return empty;
    }
}
