/*
 * Shows the Command Table menu as a vanilla six-row chest with a settings panel to its right. Each
 * button sends its numeric id to the server as a container button click, tagged with the menu's
 * container id. Button labels and panel text are rebuilt on every frame from the menu's getters,
 * so they follow the server's values without rebuilding any widgets. render dereferences
 * respawnBtn and tierBtn, so init must run before it.
 */
package com.prisato.client;

import com.prisato.menu.CommandTableMenu;
import com.prisato.util.ToolTier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Command Table screen: chest storage plus a settings panel on the right. */
public class CommandTableScreen extends AbstractContainerScreen<CommandTableMenu> {

    /**
     * Vanilla's six-row chest background; renderBg copies only its chest part and its inventory
     * part.
     */
    private static final ResourceLocation BG =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    private static final int PANEL_W = 116;
    private static final int CHEST_W = 176;

    private Button respawnBtn;
    private Button tierBtn;
    private Button stanceBtn;

    public CommandTableScreen(CommandTableMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Vanilla 9x6 chest geometry + settings panel on the right.
        this.imageWidth = CHEST_W + 2 + PANEL_W;
        // 114 + 108 gives 222, the vanilla six-row chest height, so the inventory label sits at
        // 222 - 94 = 128.
        this.imageHeight = 114 + 6 * 18;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    /**
     * Does nothing when there is no client or game mode, so a click without a connection is
     * ignored.
     */
    private void press(int id) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Returns the button so that a caller can keep it and set its label later.
     */
    private Button add(int x, int y, int w, int h, Component label, int id) {
        return addRenderableWidget(Button.builder(label, b -> press(id))
                .bounds(x, y, w, h).build());
    }

    @Override
    protected void init() {
        super.init();
        // The panel starts at leftPos + 178, so x = leftPos + 182 places buttons 4 pixels inside
        // it.
        int x = leftPos + CHEST_W + 6;
        int y = topPos;

        // Previous and next page, on either side of the page indicator.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> press(CommandTableMenu.BTN_PAGE_PREV))
                .bounds(leftPos + 118, topPos + 4, 14, 12).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> press(CommandTableMenu.BTN_PAGE_NEXT))
                .bounds(leftPos + 156, topPos + 4, 14, 12).build());
        // Created with an empty label, which render fills in.
        respawnBtn = add(x, y + 18, 108, 20, Component.empty(), CommandTableMenu.BTN_RESPAWN);
        add(x, y + 62, 52, 20, Component.literal("-5s"), CommandTableMenu.BTN_DELAY_DOWN);
        add(x + 56, y + 62, 52, 20, Component.literal("+5s"), CommandTableMenu.BTN_DELAY_UP);
        // Four buttons 26 wide, spaced 27 apart, fill the 108-pixel column.
        add(x, y + 108, 26, 20, Component.literal("-10"), CommandTableMenu.BTN_MAX_DOWN_10);
        add(x + 27, y + 108, 26, 20, Component.literal("-1"), CommandTableMenu.BTN_MAX_DOWN);
        add(x + 54, y + 108, 26, 20, Component.literal("+1"), CommandTableMenu.BTN_MAX_UP);
        add(x + 81, y + 108, 26, 20, Component.literal("+10"), CommandTableMenu.BTN_MAX_UP_10);
        add(x, y + 132, 108, 18,
                Component.translatable("gui.prisato.spawn"), CommandTableMenu.BTN_SPAWN);
        // Also created with an empty label, filled in render from the menu's tool tier.
        tierBtn = add(x, y + 154, 108, 20, Component.empty(), CommandTableMenu.BTN_TIER);
        // Stance button; its label is filled in from the menu in render().
        stanceBtn = addRenderableWidget(Button.builder(Component.empty(), b -> press(CommandTableMenu.BTN_STANCE))
                .bounds(x, y + 176, 108, 18).tooltip(Tooltip.create(
                Component.translatable("gui.prisato.stance.tip"))).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.prisato.pack"), b -> press(CommandTableMenu.BTN_PACK))
                .bounds(x, y + 196, 108, 18).tooltip(Tooltip.create(
                Component.translatable("gui.prisato.pack.tip"))).build());
        // Offered only while RTS mode is not already active: closes the table
        // and enters RTS mode at it.
        if (!com.prisato.client.RtsClient.isActive()) {
            // isActive is checked only when init runs, so the button appears or disappears only
            // when the screen is built again.
            addRenderableWidget(Button.builder(Component.translatable("gui.prisato.enter_rts"), b -> {
                // The table position is read before the container is closed, and RTS mode is then
                // entered at that position.
                BlockPos tablePos = menu.getPos();
                if (this.minecraft != null && this.minecraft.player != null) {
                    this.minecraft.player.closeContainer();
                }
                com.prisato.client.RtsClient.enter(tablePos);
            }).bounds(x, y + 218, 108, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (stanceBtn != null) {
            String[] keys = {"gui.prisato.stance.aggressive", "gui.prisato.stance.defensive",
                    "gui.prisato.stance.hold"};
            // Clamps the ordinal into the key range: -1 shows aggressive, and 5 shows hold.
            int idx = Math.min(Math.max(menu.stanceOrdinal(), 0), keys.length - 1);
            stanceBtn.setMessage(Component.translatable("gui.prisato.stance",
                    Component.translatable(keys[idx])));
        }
        respawnBtn.setMessage(Component.translatable("gui.prisato.respawn",
                Component.translatable(menu.respawnEnabled() ? "gui.prisato.on" : "gui.prisato.off")));
        // Values above the last tier are clamped to the last tier. The tier's lower-case name
        // completes the translation key.
        ToolTier tier = ToolTier.values()[Math.min(menu.toolTierOrdinal(), ToolTier.values().length - 1)];
        tierBtn.setMessage(Component.translatable("gui.prisato.tools",
                Component.translatable("gui.prisato.tier." + tier.name().toLowerCase())));
        super.render(g, mouseX, mouseY, partialTick);
        // Page indicator between the page buttons.
        String pageLabel = (menu.page() + 1) + "/4";
        // Centred on leftPos + 144, midway between the "<" button's right edge (132) and the ">"
        // button's left edge (156).
        g.drawString(font, pageLabel,
                leftPos + 144 - font.width(pageLabel) / 2, topPos + 6, 0x404040, false);
        // Drawn after everything else so the tooltip appears on top.
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Left half: chest rows + inventory.
        g.blit(BG, leftPos, topPos, 0, 0, CHEST_W, 125);
        // The chest part of the texture is 125 pixels tall, a header plus six rows. The inventory
        // part starts at texture row 126 and is 96 tall, and it is drawn directly under the chest
        // part.
        g.blit(BG, leftPos, topPos + 125, 0, 126, CHEST_W, 96);
        // Right: RTS settings panel.
        int px = leftPos + CHEST_W + 2;
        g.fill(px, topPos, px + PANEL_W, topPos + 208, 0xE0101010);
        g.renderOutline(px, topPos, PANEL_W, 208, 0xFF707070);

        int tx = px + 4;
        g.drawString(font, Component.translatable("gui.prisato.settings"), tx, topPos + 6, 0xFFFFFF, true);
        // Each label sits just above its buttons: the delay at 48, over the buttons at 62.
        g.drawString(font, Component.translatable("gui.prisato.delay", menu.respawnDelay()), tx, topPos + 48, 0xFFFFFF, true);
        // Alive and maximum worker counts, drawn at 94 just above the maximum buttons at 108.
        g.drawString(font, Component.translatable("gui.prisato.workers", menu.aliveWorkers(), menu.maxWorkers()), tx, topPos + 94, 0xFFFFFF, true);
    }
}
