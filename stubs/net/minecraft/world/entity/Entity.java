// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public class Entity {
    public Vec3 position;
    public volatile Vec3 motion = Vec3.f_82478_;
    public Vec3 look = new Vec3(0, 0, 1);
    public boolean invisible;
    public boolean alive = true;
    private final UUID uuid = UUID.randomUUID();

    public Entity(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 m_20182_() {
        return position;
    }

    /** The block the entity stands in. */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82480_), (int) Math.floor(position.f_82481_));
    }

    public Vec3 m_20184_() {
        return motion;
    }

    public Vec3 m_20154_() {
        return look;
    }

    public UUID m_20148_() {
        return uuid;
    }

    /** Squared distances. */
    public double m_20280_(Entity other) {
        return m_20238_(other.position);
    }

    public double m_20238_(Vec3 point) {
        return position.m_82557_(point);
    }

    public double m_20275_(double x, double y, double z) {
        return m_20238_(new Vec3(x, y, z));
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * A plain field here; in the game, liveness follows from removal, and for living entities from
     * health too.
     */
    public boolean m_6084_() {
        return alive;
    }
}
