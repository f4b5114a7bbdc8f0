// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A 16 x 16 column of blocks. */
public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        f_45578_ = x;
        f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return f_45578_ * 31 + f_45579_;
    }
}
