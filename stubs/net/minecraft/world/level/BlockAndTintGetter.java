// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter {
    BlockState m_8055_(BlockPos pos);

    int m_45517_(LightLayer layer, BlockPos pos);
}
