// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses command lines against it and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Adds a root command. Registering a root word that is already there merges into it, and the node
     * returned is the one in the tree.
     */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /**
     * Parses a line for the given source without running it. Words are separated by single spaces; nodes
     * the source may not use are not tried. Where several children can read the rest, the one that reads
     * furthest wins, so the results say how far the line got and, if it stopped early, why.
     */
    public ParseResults<S> parse(String command, S source) {
        return parseChildren(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseChildren(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.candidates(reader, source)) {
            StringReader attempt = new StringReader(reader);
            CommandContextBuilder<S> context = soFar.copy();
            try {
                child.parse(attempt, context);
                if (attempt.canRead() && attempt.peek() != ' ') {
                    throw BuiltInExceptions.DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR.createWithContext(attempt);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            // A lone trailing space is left unread, so "cmd " is refused like any other leftover.
            if (attempt.canRead(2)) {
                attempt.skip();
                CommandNode<S> next = child.getRedirect();
                if (next != null) {
                    ParseResults<S> after = parseChildren(next, attempt, new CommandContextBuilder<>(source));
                    context.withChild(after.getContext());
                    result = new ParseResults<>(context, after.getReader(), after.getExceptions());
                } else {
                    result = parseChildren(child, attempt, context);
                }
            } else {
                result = new ParseResults<>(context, attempt, Map.of());
            }
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) best = result;
        }
        return best != null ? best : new ParseResults<>(soFar, reader, errors);
    }

    /** Parses and runs a line for the given source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed line.
     *
     * @throws CommandSyntaxException for input left unread (the one child error when there was exactly one,
     *         else an unknown command or argument) or for a line that ends on a node with no command
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContextBuilder<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (context.getNodes().isEmpty()) throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(reader);
            throw BuiltInExceptions.DISPATCHER_UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        // After a redirect the command and arguments that count are those parsed in the target's context.
        while (context.getChild() != null) context = context.getChild();
        if (context.getCommand() == null) throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(reader);
        return context.getCommand().run(context.build(reader.getString()));
    }
}
