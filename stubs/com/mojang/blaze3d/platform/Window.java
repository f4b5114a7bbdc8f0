// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package com.mojang.blaze3d.platform;

public class Window {
    public int height = 480;

    public int m_85446_() {
        return height;
    }
}
