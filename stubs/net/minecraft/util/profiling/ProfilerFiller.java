// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps the stack of open profiler sections. */
public class ProfilerFiller {
    public final Deque<String> sections = new ArrayDeque<>();

    public void m_6180_(String name) {
        sections.push(name);
    }

    public void m_7238_() {
        sections.pop();
    }
}
