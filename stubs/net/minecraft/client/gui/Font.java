// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.client.gui;

public class Font {
    /** Line heights in pixels. */
    public int f_92710_ = 9;
    public int f_92714_ = 9;
}
