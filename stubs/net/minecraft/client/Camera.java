// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class Camera {
    public Vec3 position = Vec3.f_82478_;
    public Vector3f look = new Vector3f(0, 0, 1);

    public Vec3 m_90583_() {
        return position;
    }

    public Vector3f m_253058_() {
        return look;
    }
}
