// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The command tree and its runner. Registering the same literal twice merges the two subtrees.
 * A line is read word by word: at each node a literal child naming the next word is taken, or
 * else each argument child is tried in turn; a node the source may not use is not there for it.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Host plumbing: parses a line (a leading '/' is ignored) against the tree for the source and
     * runs the command of the node the line ends at. Unknown, incomplete or malformed input throws.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier's execute neither strips the line nor drops a leading '/'; here both happen,
        // and the context gets the shortened line.
        String line = input.strip();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        StringReader reader = new StringReader(line);
        Failure failure = new Failure();
        Match<S> match = parse(root, reader, source, new LinkedHashMap<>(), failure);
        if (match == null) {
            if (failure.error != null) {
                throw failure.error;
            }
            throw new CommandSyntaxException("Unknown or incomplete command" + reader.context(failure.cursor));
        }
        if (match.node == root || match.node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command" + reader.context(line.length()));
        }
        return match.node.getCommand().run(new CommandContext<>(source, line, match.arguments));
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    /** The error of the failure that got furthest into the line. */
    private static final class Failure {
        CommandSyntaxException error;
        int cursor = -1;

        void record(int at, CommandSyntaxException e) {
            if (at > cursor) {
                cursor = at;
                error = e;
            }
        }
    }

    /** Reads the rest of the line below {@code node}; null when no path through the tree reads it all. */
    private Match<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
                           Failure failure) {
        if (!reader.canRead()) {
            return new Match<>(node, arguments);
        }
        int before = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                failure.record(before, new CommandSyntaxException(
                        "Expected whitespace to end one argument, but found trailing data" + reader.context(before)));
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        if (node.getChildren().isEmpty()) {
            failure.record(start, new CommandSyntaxException("Incorrect argument for command" + reader.context(start)));
            reader.setCursor(before);
            return null;
        }
        for (CommandNode<S> child : candidates(node, reader, source)) {
            reader.setCursor(start);
            Map<String, Object> next = new HashMap<>(arguments);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    reader.setCursor(start + literal.getLiteral().length());
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    next.put(argument.getName(), argument.getType().parse(reader));
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data"
                            + reader.context(reader.getCursor()));
                }
            } catch (CommandSyntaxException e) {
                failure.record(Math.max(reader.getCursor(), start), e);
                continue;
            }
            Match<S> match = parse(child, reader, source, next, failure);
            if (match != null) {
                return match;
            }
        }
        failure.record(start, new CommandSyntaxException("Unknown command" + reader.context(start)));
        reader.setCursor(before);
        return null;
    }

    /** The literal child naming the next word when there is one, else the argument children; only those the source may use. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader, S source) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        List<CommandNode<S>> result = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            result.add(literal);
            return result;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> && child.canUse(source)) {
                result.add(child);
            }
        }
        return result;
    }
}
