// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
// Records what it is asked, so a reload can be seen.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;

import java.util.ArrayList;
import java.util.List;

public class LevelRenderer {
    /** Calls of m_109826_ (update request) and m_109818_ (full reload). */
    public int updateRequests;
    public int reloads;
    /** Sections passed to m_109770_. */
    public final List<BlockPos> dirtySections = new ArrayList<>();

    public void m_109826_() {
        updateRequests++;
    }

    public void m_109818_() {
        reloads++;
    }

    public void m_109770_(int x, int y, int z) {
        dirtySections.add(new BlockPos(x, y, z));
    }
}
