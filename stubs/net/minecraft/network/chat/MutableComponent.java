// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * A literal text or a translation key with arguments, followed by appended components. getString()
 * looks the key up in Language (the key itself when it has no translation) and fills %s, %d,
 * %1$s ... with the arguments' strings (a component argument gives its getString()); %% is a
 * percent sign.
 */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component component) {
        siblings.add(Objects.requireNonNull(component));
        return this;
    }

    /** Adds the format (bold, underline, a colour; reset clears the style) to this component's style. */
    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /** The given style's settings replace this component's, the ones it leaves unset are kept. */
    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : format(Language.getInstance().getOrDefault(key)));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int nextArg = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            if (pattern.charAt(j) == '%') {
                out.append('%');
                i = j + 1;
                continue;
            }
            int digitsEnd = j;
            while (digitsEnd < pattern.length() && Character.isDigit(pattern.charAt(digitsEnd))) digitsEnd++;
            int index = -1;
            if (digitsEnd > j && digitsEnd < pattern.length() && pattern.charAt(digitsEnd) == '$') {
                index = Integer.parseInt(pattern.substring(j, digitsEnd)) - 1;
                j = digitsEnd + 1;
            }
            char conversion = j < pattern.length() ? pattern.charAt(j) : 0;
            // This stub accepts %d and copies other conversions as they stand; the host takes only
            // %s and %% and rejects the rest.
            if (conversion != 's' && conversion != 'd') {
                out.append(c);
                i++;
                continue;
            }
            if (index < 0) index = nextArg++;
            if (index < args.length) out.append(argString(args[index]));
            else out.append(pattern, i, j + 1);
            i = j + 1;
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && siblings.equals(m.siblings) && style.equals(m.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, style);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(text != null ? "literal{" + text + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}");
        if (!style.equals(Style.EMPTY)) b.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) b.append("[siblings=").append(siblings).append(']');
        return b.toString();
    }
}
