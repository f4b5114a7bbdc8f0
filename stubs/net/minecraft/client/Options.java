// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.client;

/**
 * Values start from fixed defaults and are never loaded from or saved to a file, unlike the game's
 * Options, which reads options.txt when it is built.
 */
public class Options {
    private final OptionInstance<Integer> m_231984_ = new OptionInstance<>(12);
    private final OptionInstance<ParticleStatus> m_231929_ = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<CloudStatus> m_232050_ = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<GraphicsStatus> m_232060_ = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Integer> m_232119_ = new OptionInstance<>(4);
    private final OptionInstance<Integer> m_232035_ = new OptionInstance<>(120);
    private final OptionInstance<Integer> m_232121_ = new OptionInstance<>(2);
    private final OptionInstance<Double> m_232018_ = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> m_232070_ = new OptionInstance<>(true);
    private final OptionInstance<Boolean> m_231818_ = new OptionInstance<>(true);

    /** The F3 debug screen is shown. */
    public boolean f_92063_;

    /** Render distance. */
    public OptionInstance<Integer> m_231984_() {
        return m_231984_;
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return m_231929_;
    }

    public OptionInstance<CloudStatus> m_232050_() {
        return m_232050_;
    }

    public OptionInstance<GraphicsStatus> m_232060_() {
        return m_232060_;
    }

    /** Mipmap levels. */
    public OptionInstance<Integer> m_232119_() {
        return m_232119_;
    }

    public OptionInstance<Integer> m_232035_() {
        return m_232035_;
    }

    public OptionInstance<Integer> m_232121_() {
        return m_232121_;
    }

    public OptionInstance<Double> m_232018_() {
        return m_232018_;
    }

    public OptionInstance<Boolean> m_232070_() {
        return m_232070_;
    }

    public OptionInstance<Boolean> m_231818_() {
        return m_231818_;
    }
}
