// Stand-in for the host, the Minecraft 1.20 client (no registry here serves it).
// Keeps the chat feedback lines, so the host can show them.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack {
    public final List<String> feedback = new ArrayList<>();

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        feedback.add(message.get().getString());
    }
}
