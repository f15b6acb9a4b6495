// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** A command source that can be asked for suggestions. */
public interface SharedSuggestionProvider {
    /**
     * Suggests each value that starts with what has been typed so far (ignoring case), or with it
     * after a '_', '-', '.' or ':' inside the value.
     */
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (matches(typed, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
        }
        return builder.buildFuture();
    }

    private static boolean matches(String typed, String value) {
        if (value.startsWith(typed)) return true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c == '_' || c == '-' || c == '.' || c == ':') && value.startsWith(typed, i + 1)) return true;
        }
        return false;
    }
}
