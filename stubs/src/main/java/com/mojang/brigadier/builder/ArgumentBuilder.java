// Stand-in for brigadier's ArgumentBuilder: the fluent building of one command node and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * @param <T> the concrete builder, so that {@code then}, {@code executes} and the rest chain without casts
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    protected Command<S> command;
    protected Predicate<S> requirement = source -> true;
    protected CommandNode<S> redirect;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    /** Adds the node the given builder describes, as it stands now, as a child of this one. */
    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** The node is left out of parsing for a source this predicate refuses. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** After this node, parsing goes on among the target's children, as if the target had been typed. */
    public T redirect(CommandNode<S> target) {
        this.redirect = target;
        return getThis();
    }

    /** Hangs the children given by {@code then} under the node a subclass built. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : children) node.addChild(child);
        return node;
    }
}
