// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A single word, or the whole rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Letters, digits and _ - . + only. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** Everything to the end of the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (greedy) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        // Brigadier's word() returns the empty word here instead of throwing.
        if (word.isEmpty()) {
            throw new CommandSyntaxException("Expected string" + reader.context(start));
        }
        return word;
    }

    @Override
    public String toString() {
        return greedy ? "greedyString()" : "word()";
    }
}
