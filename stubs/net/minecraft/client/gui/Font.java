// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The GUI font of the stand-in: every character is 6 pixels wide, a line is 9 pixels high. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** Host plumbing: the fixed-width font. */
    public Font() {
    }

    public int width(String text) {
        // Section-sign codes count as two characters here; the game's font gives them no width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    /** The longest start of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
        int chars = text.codePointCount(0, text.length());
        return chars <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /**
     * Word-wraps the text into lines at most maxWidth wide: breaks at spaces (and at line breaks
     * in the text); a word wider than a line is cut where the line is full.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        // Lines drop the text's styles; the game's keep them.
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && length(line) + 1 + length(word) > perLine) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
                while (length(line) > perLine) {
                    int cut = line.offsetByCodePoints(0, perLine);
                    lines.add(FormattedCharSequence.forward(line.substring(0, cut)));
                    line.delete(0, cut);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }

    private static int length(CharSequence s) {
        return Character.codePointCount(s, 0, s.length());
    }
}
