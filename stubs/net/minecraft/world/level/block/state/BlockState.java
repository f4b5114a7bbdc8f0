// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final FluidState fluid;

    public BlockState(FluidState fluid) {
        this.fluid = fluid;
    }

    public FluidState m_60819_() {
        return fluid;
    }
}
