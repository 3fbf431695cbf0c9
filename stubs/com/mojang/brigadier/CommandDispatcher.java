// Stand-in for Brigadier's CommandDispatcher: parses a typed line word by word down the registered
// tree, where a node whose requirement the source fails is not there, and runs the command it ends on.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    /** Runs the line; an unknown or incomplete command is an IllegalArgumentException. */
    public int execute(String input, S source) {
        Map<String, Object> values = new HashMap<>();
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = level.stream()
                .filter(n -> n.getRequirement().test(source) && n.parse(word, values))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown command: " + input));
            level = node.getArguments();
        }
        // Brigadier reports unknown and incomplete lines as CommandSyntaxException instead.
        if (node.getCommand() == null) throw new IllegalArgumentException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, values));
    }
}
