// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.util;

/** A line of text ready to draw; the stand-in keeps it as its plain characters. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters of this sequence, without styling. */
    String plainText();

    /** A sequence of the given text. */
    static FormattedCharSequence forward(String text) {
        String kept = text == null ? "" : text;
        return () -> kept;
    }

    /** The first sequence followed by the second. */
    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        return () -> first.plainText() + second.plainText();
    }
}
