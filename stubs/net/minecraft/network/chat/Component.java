// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** A chat or GUI text: a literal or a translation key with arguments, a style, and appended parts. */
public interface Component extends FormattedText {
    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The text with translation keys resolved and the appended parts after it. */
    @Override
    String getString();

    /**
     * Plain text only; the host keeps each part's style.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }
}
