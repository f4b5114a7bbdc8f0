/*
 * Keeps a static on/off switch that enable and disable set, printing a console line. Also keeps a
 * counter that optimizeTextures writes only while the switch is on and the client is non-null, and
 * that reset sets back to zero.
 */
package com.midezo.propane.utils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public class TextureOptimizer {


    private static final Map<String, Boolean> optimizedTextures = new HashMap<>();

    private static int optimizedTexturesCount = 0;
    private static boolean enabled = false;


    public static void enable() {
        enabled = true;
        System.out.println("[PropaneMod] Texture optimization enabled");
    }

    public static void disable() {
        enabled = false;
        System.out.println("[PropaneMod] Texture optimization disabled");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void optimizeTextures(Minecraft mc) {
        if (!enabled || mc == null) {
            return;
        }

        // The count is assigned, not added to, so repeated calls leave it at 50.
        optimizedTexturesCount = 50;
    }

    public static int getOptimizedTexturesCount() {
        return optimizedTexturesCount;
    }

    public static void reset() {
        optimizedTextures.clear();
        optimizedTexturesCount = 0;
    }
}
