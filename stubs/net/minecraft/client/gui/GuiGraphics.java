// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
// Keeps the lines drawn, so the host can show them.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<String> lines = new ArrayList<>();

    public void m_280430_(Font font, Component text, int x, int y, int colour) {
        lines.add(text.getString());
    }
}
