// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
// Records the positions it is asked to re-check.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

import java.util.ArrayList;
import java.util.List;

public class LevelLightEngine {
    public final List<BlockPos> checked = new ArrayList<>();

    public void m_7174_(BlockPos pos) {
        checked.add(pos);
    }
}
