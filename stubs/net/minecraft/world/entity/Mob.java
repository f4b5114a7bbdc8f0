// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.entity;

public class Mob extends LivingEntity {
    public Mob(double x, double y, double z) {
        super(x, y, z);
    }
}
