// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The renderer's stand-in: shapes and textures leave no trace, every text drawn is kept in
 * {@link #drawn()} in drawing order (tooltip lines too), and an item drawn is kept as
 * "[namespace:id]" or "[namespace:id xN]".
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();

    /** Host plumbing: a frame with nothing drawn yet. */
    public GuiGraphics() {
    }

    /** Host plumbing: the texts and items drawn so far, in order. */
    public List<String> drawn() {
        return drawn;
    }

    public PoseStack pose() {
        return pose;
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        // Textures leave no trace.
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        // Rectangles leave no trace.
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        // Outlines leave no trace.
    }

    /** Draws the text; returns the x where it ends. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        drawn.add(text);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.plainText(), x, y, color, dropShadow);
    }

    /** Draws the text (with a shadow) so that its middle is at x. */
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        if (text != null) {
            drawString(font, text, x - font.width(text) / 2, y, color, true);
        }
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text == null ? null : text.getString(), x, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        drawn.add("[" + id + (stack.getCount() > 1 ? " x" + stack.getCount() : "") + "]");
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        for (FormattedCharSequence line : lines) {
            drawString(font, line, mouseX + 12, mouseY - 12, 0xFFFFFF, true);
        }
    }

    /** The item's tooltip: its name. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (stack != null && !stack.isEmpty()) {
            // The game shows the item's whole tooltip here, not only its name.
            drawString(font, stack.getHoverName(), mouseX + 12, mouseY - 12, 0xFFFFFF, true);
        }
    }
}
