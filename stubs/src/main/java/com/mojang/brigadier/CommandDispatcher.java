// Stand-in for the host (Brigadier): written from StellarCrates' call sites, not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree, parses a typed line against it and runs the matched command.
 * Words are separated by single spaces; a literal that matches the next word is the only branch
 * tried there, otherwise every argument child is tried and the branch that reads furthest wins.
 * Nodes whose requirement fails for the source do not exist for it.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    private record Parse<S>(List<CommandNode<S>> path, Map<String, Object> arguments, StringReader reader,
                            Map<CommandNode<S>, CommandSyntaxException> errors) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** Parses and runs {@code input} (no leading slash) for {@code source}; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, List.of(), Map.of());
        if (parse.reader().canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().values().iterator().next();
            throw parse.reader().error(parse.path().isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = parse.path().isEmpty() ? null : parse.path().getLast().getCommand();
        if (command == null) throw parse.reader().error("Unknown or incomplete command");
        return command.run(new CommandContext<>(source, parse.arguments()));
    }

    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal != null && literal.isLiteral()) return List.of(literal);
        return node.getChildren().stream().filter(child -> !child.isLiteral()).toList();
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, List<CommandNode<S>> path, Map<String, Object> arguments) {
        Parse<S> best = null;
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') throw r.error("Expected a space to end the argument, found more text");
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<CommandNode<S>> childPath = new ArrayList<>(path);
            childPath.add(child);
            Parse<S> candidate;
            if (r.canRead(2) && !child.getChildren().isEmpty()) {
                r.skip();
                candidate = parse(child, r, source, childPath, args);
            } else {
                candidate = new Parse<>(childPath, args, r, Map.of());
            }
            if (best == null || better(candidate, best)) best = candidate;
        }
        return best != null ? best : new Parse<>(path, arguments, reader, errors);
    }

    private boolean better(Parse<S> a, Parse<S> b) {
        if (a.reader().canRead() != b.reader().canRead()) return !a.reader().canRead();
        if (a.errors().isEmpty() != b.errors().isEmpty()) return a.errors().isEmpty();
        return a.reader().getCursor() > b.reader().getCursor();
    }
}
