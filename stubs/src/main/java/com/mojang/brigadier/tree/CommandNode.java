// Stand-in for the host (Brigadier): written from StellarCrates' call sites, not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** One node of the command tree: the root, a literal word, or a typed argument (type != null). */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement == null ? s -> true : requirement;
    }

    public String getName() { return name; }
    public boolean isLiteral() { return type == null; }
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** A child with a name already present is merged into it (its command wins, children are merged). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    /** Reads this node's text at the reader; arguments store their value under the node's name. */
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type == null) {
            String rest = reader.getRemaining();
            if (!rest.startsWith(name) || rest.length() > name.length() && rest.charAt(name.length()) != ' ') {
                throw reader.error("Expected '" + name + "'");
            }
            reader.setCursor(reader.getCursor() + name.length());
            return;
        }
        int start = reader.getCursor();
        Object value = type.parse(reader);
        if (reader.getCursor() == start && !reader.getRemaining().isEmpty() && reader.peek() != ' ') {
            throw reader.error("Invalid value for argument '" + name + "'");
        }
        arguments.put(name, value);
    }

    @Override
    public String toString() { return type == null ? name : "<" + name + ">"; }
}
