// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        f_82479_ = x;
        f_82480_ = y;
        f_82481_ = z;
    }

    /** Squared length. */
    public double m_82556_() {
        return m_82526_(this);
    }

    /** The unit vector; the zero vector for a very short one. */
    public Vec3 m_82541_() {
        double length = Math.sqrt(m_82556_());
        return length < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / length, f_82480_ / length, f_82481_ / length);
    }

    /** Dot product. */
    public double m_82526_(Vec3 other) {
        return f_82479_ * other.f_82479_ + f_82480_ * other.f_82480_ + f_82481_ * other.f_82481_;
    }

    /** This minus the other. */
    public Vec3 m_82546_(Vec3 other) {
        return new Vec3(f_82479_ - other.f_82479_, f_82480_ - other.f_82480_, f_82481_ - other.f_82481_);
    }

    /** Squared distance. */
    public double m_82557_(Vec3 other) {
        return m_82546_(other).m_82556_();
    }

    /** Distance. */
    public double m_82554_(Vec3 other) {
        return Math.sqrt(m_82557_(other));
    }
}
