// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public LivingEntity(double x, double y, double z) {
        super(x, y, z);
    }
}
