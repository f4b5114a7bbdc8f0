// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    /** The path being followed and its speed, as m_26536_ set them. */
    public Path path;
    public double speed;

    /** A path to the target, within the given accuracy. */
    public Path m_7864_(BlockPos target, int accuracy) {
        return new Path(target);
    }

    public boolean m_26536_(Path path, double speed) {
        this.path = path;
        this.speed = speed;
        return path != null;
    }
}
