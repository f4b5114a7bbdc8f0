// Stand-in for Brigadier, the game's command library (no registry here serves it).
// Walks the registered literals word by word and runs the executes block of the last one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) {
        String[] words = input.trim().split("\\s+");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        for (int i = 1; node != null && i < words.length; i++) {
            LiteralArgumentBuilder<S> child = node.getChild(words[i]);
            if (child == null) {
                throw new IllegalArgumentException("Unknown command word '" + words[i] + "' in: " + input);
            }
            node = child;
        }
        if (node == null) {
            throw new IllegalArgumentException("Unknown command: " + words[0]);
        }
        if (node.getCommand() == null) {
            throw new IllegalArgumentException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
