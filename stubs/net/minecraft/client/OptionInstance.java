// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.client;

/** Holds one option value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T value) {
        this.value = value;
    }
}
