// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public Player(double x, double y, double z) {
        super(x, y, z);
    }
}
