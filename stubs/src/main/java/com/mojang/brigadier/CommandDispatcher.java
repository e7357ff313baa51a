// Stand-in for the host (Brigadier): written from StellarCrates' call sites, not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree, parses a typed line against it and runs the matched command.
 * Words are separated by single spaces; a literal that matches the next word is the only branch
 * tried there, otherwise every argument child is tried and the branch that reads furthest wins.
 * Nodes whose requirement fails for the source do not exist for it.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, null);

    private record Parse<S>(List<CommandNode<S>> path, Map<String, Object> arguments, StringReader reader,
                            Map<CommandNode<S>, CommandSyntaxException> errors) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses and runs {@code input} (no leading slash) for {@code source}; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, List.of(), Map.of());
        if (parse.reader().canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().values().iterator().next();
            throw parse.reader().error(parse.path().isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        Command<S> command = parse.path().isEmpty() ? null : parse.path().getLast().getCommand();
        if (command == null) throw parse.reader().error("Unknown or incomplete command");
        return command.run(new CommandContext<>(source, input, parse.arguments()));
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

    /** Completions for the last (partly typed) word of {@code input}, from the nodes the source can use. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        collect(root, new StringReader(input), source, Map.of(), futures);
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(done -> {
            Set<String> texts = new LinkedHashSet<>();
            int start = input.length();
            for (CompletableFuture<Suggestions> future : futures) {
                Suggestions suggestions = future.join();
                if (suggestions.isEmpty()) continue;
                texts.addAll(suggestions.getList());
                start = Math.min(start, suggestions.getStart());
            }
            return new Suggestions(start, new ArrayList<>(texts));
        });
    }

    private void collect(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                         List<CompletableFuture<Suggestions>> out) {
        List<CommandNode<S>> relevant = relevant(node, reader);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            boolean parsed;
            try {
                child.parse(r, args);
                parsed = true;
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            if (parsed && r.canRead()) {
                if (r.peek() == ' ' && relevant.contains(child)) {
                    r.skip();
                    collect(child, r, source, args, out);
                }
                continue;
            }
            if (!parsed && reader.getRemaining().indexOf(' ') >= 0) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(reader.getString(), reader.getCursor());
            try {
                out.add(child.listSuggestions(new CommandContext<>(source, reader.getString(), arguments), builder)
                    .exceptionally(error -> new Suggestions(0, List.of())));
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // a provider that cannot answer offers nothing
            }
        }
    }
}
