// Stand-in for brigadier's ParseResults: how far a command line was parsed and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(CommandContextBuilder<S> context, StringReader reader,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    /** The nodes and arguments matched so far, with the source the line was parsed for. */
    public CommandContextBuilder<S> getContext() {
        return context;
    }

    /** The whole input; its cursor stands where parsing stopped. */
    public StringReader getReader() {
        return reader;
    }

    /** Why each child tried at the stopping point refused the rest of the input. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
