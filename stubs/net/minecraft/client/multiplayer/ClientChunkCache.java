// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }
}
