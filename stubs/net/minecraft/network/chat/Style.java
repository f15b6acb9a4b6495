// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;

/** How a text looks: colour (an RGB value or a named colour), bold, underlined, and a click action. Immutable. */
public class Style {
    /** ChatFormatting names that are formats rather than colours. */
    private static final Set<String> NOT_COLOURS = Set.of("BOLD", "ITALIC", "UNDERLINE", "STRIKETHROUGH", "OBFUSCATED", "RESET");

    public static final Style EMPTY = new Style(null, null, null, null, null);

    private final Integer rgb;
    private final ChatFormatting namedColor;
    private final Boolean bold;
    private final Boolean underlined;
    private final ClickEvent clickEvent;

    private Style(Integer rgb, ChatFormatting namedColor, Boolean bold, Boolean underlined, ClickEvent clickEvent) {
        this.rgb = rgb;
        this.namedColor = namedColor;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, null, bold, underlined, clickEvent);
    }

    /** A colour format sets the colour; any other format (or null) clears it. */
    public Style withColor(ChatFormatting color) {
        ChatFormatting named = color != null && !NOT_COLOURS.contains(color.name()) ? color : null;
        return new Style(null, named, bold, underlined, clickEvent);
    }

    public Style withBold(Boolean bold) {
        return new Style(rgb, namedColor, bold, underlined, clickEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(rgb, namedColor, bold, underlined, clickEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(rgb, namedColor, bold, underlined, clickEvent);
    }

    /** This style with one format added: BOLD, UNDERLINE, a colour; RESET gives the empty style. */
    Style applyFormat(ChatFormatting format) {
        switch (format.name()) {
            case "BOLD": return withBold(true);
            case "UNDERLINE": return withUnderlined(true);
            case "RESET": return EMPTY;
            case "ITALIC": case "STRIKETHROUGH": case "OBFUSCATED": return this;
            default: return withColor(format);
        }
    }

    /** This style over the base one: each setting this style has replaces the base's. */
    Style applyTo(Style base) {
        if (this == EMPTY) return base;
        if (base == EMPTY) return this;
        boolean ownColor = rgb != null || namedColor != null;
        return new Style(ownColor ? rgb : base.rgb, ownColor ? namedColor : base.namedColor,
                bold != null ? bold : base.bold,
                underlined != null ? underlined : base.underlined,
                clickEvent != null ? clickEvent : base.clickEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(rgb, s.rgb) && namedColor == s.namedColor
                && Objects.equals(bold, s.bold) && Objects.equals(underlined, s.underlined)
                && Objects.equals(clickEvent, s.clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rgb, namedColor, bold, underlined, clickEvent);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        if (rgb != null) b.append("color=#").append(String.format("%06X", rgb)).append(' ');
        if (namedColor != null) b.append("color=").append(namedColor.name().toLowerCase()).append(' ');
        if (bold != null) b.append("bold=").append(bold).append(' ');
        if (underlined != null) b.append("underlined=").append(underlined).append(' ');
        if (clickEvent != null) b.append("clickEvent=").append(clickEvent).append(' ');
        if (b.length() > 1) b.setLength(b.length() - 1);
        return b.append('}').toString();
    }
}
