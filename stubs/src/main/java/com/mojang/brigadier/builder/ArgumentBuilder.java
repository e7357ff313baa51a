// Stand-in for the host (Brigadier): written from StellarCrates' call sites, not the real library.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.function.Predicate;

/** Shared part of the literal and argument builders; every method returns the builder's own type. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final CommandNode<S> children = new CommandNode<>("", null, null, null);
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> argument) {
        children.addChild(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }

    protected CommandNode<S> withChildren(CommandNode<S> node) {
        for (CommandNode<S> child : children.getChildren()) node.addChild(child);
        return node;
    }
}
