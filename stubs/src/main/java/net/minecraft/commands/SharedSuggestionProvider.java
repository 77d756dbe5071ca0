// Stand-in for the host's suggestion helpers: offer the candidates that start with what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** m_5982_: getOnlinePlayerNames. */
    Collection<String> m_5982_();

    private static boolean matches(String candidate, String typed) {
        return candidate.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT));
    }

    /** m_82970_: suggest from strings. */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        for (String c : candidates) if (matches(c, typed)) builder.suggest(c);
        return builder.buildFuture();
    }

    /** m_82967_: suggest from an array. */
    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(candidates), builder);
    }

    /** m_82981_: suggest from a stream. */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82970_(candidates::iterator, builder);
    }

    /** m_82926_: suggest ids; a typed text without a colon also matches the path alone. */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        boolean namespaced = typed.indexOf(':') >= 0;
        for (ResourceLocation id : ids) {
            if (matches(id.toString(), typed) || !namespaced && matches(id.m_135815_(), typed)) builder.suggest(id.toString());
        }
        return builder.buildFuture();
    }
}
