/*
 * Draws a top-down map of one layer of a blueprint the server sent: each non-air block whose y
 * equals the current layer becomes a square in its map colour, x across and z down. The layer is
 * clamped to 0..sy-1 both when set from the floor and when the wheel moves it, and the parent list
 * is kept so closing goes back to it.
 */
package com.prisato.client;

import com.prisato.network.BlueprintViewPayload;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/** Looks at a blueprint one layer at a time from above; the wheel changes the layer. Closing it
 *  returns to the blueprint list. */
public class BlueprintViewScreen extends Screen {
    private final BlueprintViewPayload view;
    private final BlueprintsScreen parent;
    /** The layer shown, starting at the floor layer. */
    private int layer;

    public BlueprintViewScreen(BlueprintViewPayload p, BlueprintsScreen parent) {
        super(Component.literal(p.id()));
        this.view = p;
        this.parent = parent;
        // Clamped into the height: floor 5 with sy 3 gives 2, a negative floor gives 0, and sy 0
        // gives 0.
        this.layer = Math.max(0, Math.min(p.floor(), p.sy() - 1));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.blueprint_close"), b -> onClose())
                .bounds(width / 2 - 30, height - 28, 60, 18).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // signum makes each notch one layer whatever its size; scrolling up raises the layer.
        layer = Math.max(0, Math.min(view.sy() - 1, layer + (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The largest square that fits both width-40 and height-80, at least 1 pixel: width 400,
        // height 300, sx 9, sz 11 gives min(360/9, 220/11) = 20.
        int cell = Math.max(1, Math.min((width - 40) / Math.max(1, view.sx()), (height - 80) / Math.max(1, view.sz())));
        // Centred across; the top sits at 36, below the two title lines at 8 and 20.
        int px = (width - view.sx() * cell) / 2, py = 36;
        g.drawCenteredString(font, view.id() + "  " + view.sx() + " x " + view.sy() + " x " + view.sz(),
                width / 2, 8, 0xFFFFFF);
        g.drawCenteredString(font, "Layer " + (layer + 1) + " / " + view.sy()
                + (layer == view.floor() ? " (floor)" : "") + "  - scroll to change", width / 2, 20, 0xAAAAAA);
        g.fill(px - 1, py - 1, px + view.sx() * cell + 1, py + view.sz() * cell + 1, 0xFF404040);
        int count = 0;
        for (Map.Entry<BlockPos, BlockState> e : view.blocks().entrySet()) {
            BlockPos r = e.getKey();
            // Keys are used as offsets inside the sx by sz footprint, with y as the layer index.
            if (r.getY() != layer || e.getValue().isAir()) continue;
            count++;
            int c = e.getValue().getMapColor(minecraft.level, r).col;
            // The map colour has no alpha byte, so 0xFF000000 is ORed in to make the square
            // opaque.
            g.fill(px + r.getX() * cell, py + r.getZ() * cell, px + (r.getX() + 1) * cell, py + (r.getZ() + 1) * cell,
                    0xFF000000 | c);
        }
        g.drawCenteredString(font, count + " blocks on this layer", width / 2, py + view.sz() * cell + 4, 0xAAAAAA);
    }
}
