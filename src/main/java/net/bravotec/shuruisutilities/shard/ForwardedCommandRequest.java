package net.bravotec.shuruisutilities.shard;

import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

/**
 * A command that may be forwarded to another shard, carried as a root and its arguments rather
 * than as a raw command line, and resolved against the receiving server's own dispatcher.
 */
public final class ForwardedCommandRequest {

    /** Unit separator between the parts of the stored form. */
    private static final char UNIT = '\u001F';

    private final String root;
    private final List<String> args;

    private ForwardedCommandRequest(String root, List<String> args) {
        this.root = root;
        this.args = args;
    }

    public String root() { return root; }

    /**
     * Build a request from a command line, with or without a leading slash, or {@code null} if the
     * root or any argument is not well formed or there are too many arguments.
     */
    public static ForwardedCommandRequest parse(String rawCommandLine) {
        if (rawCommandLine == null) return null;
        String raw = rawCommandLine.trim();
        // Only one leading slash is removed. "//tp" leaves "/tp", which fails ROOT.
        if (raw.startsWith("/")) raw = raw.substring(1);
        if (raw.isEmpty()) return null;

        // Splits on runs of whitespace, and the earlier trim keeps parts[0] non-empty. Example:
        // "/give Steve diamond 5" gives root "give" and args [Steve, diamond, 5].
        String[] parts = raw.split("\\s+");
        // The root is lowercased before matching, so "TP" is accepted as "tp". Arguments keep
        // their case.
        String root = parts[0].toLowerCase(Locale.ROOT);
        if (!ROOT.matcher(root).matches()) return null;
        // Anything over 16 arguments rejects the whole line rather than truncating it.
        if (parts.length - 1 > MAX_ARGS) return null;

        List<String> args = new ArrayList<>(parts.length - 1);
        for (int i = 1; i < parts.length; i++) {
            if (!ARG.matcher(parts[i]).matches()) return null;
            args.add(parts[i]);
        }
        return new ForwardedCommandRequest(root, args);
    }

    /** Lowercase letters, digits, underscore, hyphen: what a command name looks like, and nothing else. */
    private static final Pattern ROOT = Pattern.compile("^[a-z0-9_-]{1,32}$");

    /** The most arguments a request may carry. */
    private static final int MAX_ARGS = 16;

    /** No whitespace and only characters a command line carries unchanged. */
    private static final Pattern ARG = Pattern.compile("^[A-Za-z0-9_.:#+-]{1,64}$");

    public String encode() {
        StringBuilder sb = new StringBuilder(root);
        for (String a : args) sb.append(UNIT).append(a);
        return sb.toString();
    }

    /**
     * Read the unit-separated stored form back.
     *
     * @return the request, or {@code null} if the stored value is empty or not well formed
     */
    public static ForwardedCommandRequest decode(String stored) {
        if (stored == null || stored.isEmpty()) return null;
        // The -1 limit keeps trailing empty parts. A trailing separator therefore yields an empty
        // argument that fails ARG and rejects the value.
        String[] parts = stored.split(String.valueOf(UNIT), -1);
        String root = parts[0].toLowerCase(Locale.ROOT);
        if (!ROOT.matcher(root).matches()) return null;
        if (parts.length - 1 > MAX_ARGS) return null;
        List<String> args = new ArrayList<>(parts.length - 1);
        for (int i = 1; i < parts.length; i++) {
            if (!ARG.matcher(parts[i]).matches()) return null;
            args.add(parts[i]);
        }
        return new ForwardedCommandRequest(root, args);
    }

    /**
     * Find {@code root} in the server's own command graph and build the line to run, or return
     * {@code null} if this server has no such root command.
     */
    public String resolve(MinecraftServer server) {
        if (server == null) return null;
        // Only a direct child of the dispatcher root is accepted, looked up by the exact lowercase
        // name.
        CommandNode<CommandSourceStack> node = server.m_129892_().m_82094_().getRoot().getChild(root);
        if (node == null) return null;
        StringBuilder sb = new StringBuilder(node.getName());
        // Arguments are joined with single spaces. ARG excludes whitespace and quotes, so each
        // stays one token.
        for (String a : args) sb.append(' ').append(a);
        return sb.toString();
    }

    /** For logging only: names what was asked for. */
    public String describe() {
        // Same text as resolve() but without looking anything up, so it works for roots this
        // server lacks.
        StringBuilder sb = new StringBuilder(root);
        for (String a : args) sb.append(' ').append(a);
        return sb.toString();
    }
}
