// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
package net.minecraft.client;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
