// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    public final BlockPos target;

    public Path(BlockPos target) {
        this.target = target;
    }
}
