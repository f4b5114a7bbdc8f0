// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
// The loaded world: holds the entities, block states, block entities, light levels and loaded
// chunks that the host puts in it.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientLevel implements BlockAndTintGetter {
    public static final BlockState AIR = new BlockState(new FluidState(true));

    public final List<Entity> entities = new ArrayList<>();
    public final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    public final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    public final Map<LightLayer, Map<BlockPos, Integer>> light = new EnumMap<>(LightLayer.class);
    public final Set<ChunkPos> loadedChunks = new HashSet<>();
    /** Positions passed to m_7260_ (block update). */
    public final List<BlockPos> blockUpdates = new ArrayList<>();
    public long gameTime;
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public Iterable<Entity> m_104735_() {
        return entities;
    }

    public long m_46467_() {
        return gameTime;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blockStates.getOrDefault(pos, AIR);
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Reads the light maps, 0 where unset, not the light engine from m_7726_, which the game's
        // level reads.
        return light.getOrDefault(layer, Map.of()).getOrDefault(pos, 0);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return loadedChunks.contains(new ChunkPos(chunkX, chunkZ));
    }

    public boolean m_46749_(BlockPos pos) {
        return loadedChunks.contains(new ChunkPos(pos));
    }

    /** Loads the chunk. */
    public void m_6325_(int chunkX, int chunkZ) {
        loadedChunks.add(new ChunkPos(chunkX, chunkZ));
    }

    /**
     * Only records the position, ignoring the states and flags; the game's client level hands the
     * change on to its renderer.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos);
    }

    public ClientChunkCache m_7726_() {
        return chunkSource;
    }
}
