// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. While focused it takes typed characters at its cursor and the editing
 * keys (Backspace, Delete, Left, Right, Home, End). An edit that would break the filter, or make
 * the text longer than the maximum length (32 unless set), is refused. When empty and not
 * focused it shows its hint.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = Objects.requireNonNull(filter);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Sets the maximum length; a longer text is cut to it. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, value.length());
        }
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Control characters, DEL and the section sign are not typed into text.
        if (codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    /** Inserts the text at the cursor, cut to the room left; nothing happens when the filter refuses the result. */
    private void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String added = text.length() > room ? text.substring(0, room) : text;
        String candidate = value.substring(0, cursor) + added + value.substring(cursor);
        if (filter.test(candidate)) {
            value = candidate;
            cursor += added.length();
        }
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) {
            return;
        }
        String candidate = value.substring(0, from) + value.substring(to);
        if (filter.test(candidate)) {
            value = candidate;
            cursor = from;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // No selection, clipboard or word keys here; the game's box also takes Shift, Ctrl-A, -C,
        // -V and -X.
        switch (keyCode) {
            case KEY_BACKSPACE -> delete(cursor - 1, cursor);
            case KEY_DELETE -> delete(cursor, cursor + 1);
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the character clicked (text starts 4 pixels in). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int chars = (int) ((mouseX - getX() - 4) / Math.max(1, font.width("a")));
        cursor = Math.max(0, Math.min(value.length(), chars));
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + 4, textY, 0x707070, true);
        } else if (!value.isEmpty()) {
            // Always the start of the text; the game's box scrolls so the cursor stays in view.
            graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY, 0xE0E0E0, true);
        }
    }
}
